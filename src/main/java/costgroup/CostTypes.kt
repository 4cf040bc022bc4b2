/*
 * Describes the cost_group table's columns to TableSchema and adds a lookup of a group's name by
 * its cost_group_id.
 */
package costgroup

import database.ColumnDef
import database.TableSchema

/**
 * The cost_group table: the groups (types) costs are filed under.
 */
object CostTypes : TableSchema() {
    val instance get() = this

    override val columns: List<ColumnDef>
        get() = listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("cost_group_id", integerType),
            ColumnDef("name", textType),
            ColumnDef(infoColumn, textType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType)
        )

    /**
     * Reads the name column through the inherited getStringValue, with the table name passed in by
     * name.
     */
    fun getCostGroupName(costGroupId: Long): String = getStringValue("cost_group", "name", costGroupId)
}
