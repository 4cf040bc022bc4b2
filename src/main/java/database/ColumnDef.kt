package database

/**
 * One column of a table: its name and its SQL type with constraints ("INTEGER PRIMARY KEY ...",
 * "TEXT" ...), as TableSchema.createTable writes them into CREATE TABLE / ALTER TABLE.
 */
class ColumnDef(columnName: String, val dataType: String) {
    val columeName: String = columnName
}
