package database

/**
 * The extraDate table: saved texts (the SMS drafts), each a title, a value and extra info.
 */
object AppConfig : TableSchema() {
    val instance get() = this

    override val columns: List<ColumnDef>
        get() = listOf(
            ColumnDef("data_id", primaryKeyType),
            ColumnDef("title", textType),
            ColumnDef("value", textType),
            ColumnDef("extra_info", textType)
        )
}
