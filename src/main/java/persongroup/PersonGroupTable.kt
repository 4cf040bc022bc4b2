/*
 * Defines the person_group table and seeds its two default groups. insertDefaults checks only for
 * group id 1. If that group exists nothing is inserted; otherwise groups 1 and 2 are added with
 * names from string resources. Repeated calls therefore don't duplicate the defaults.
 */
package persongroup

import database.ColumnDef
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import database.TableSchema
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp

object PersonGroupTable : TableSchema() {
    val instance get() = this
    override val columns: List<ColumnDef> get() {
        return listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("person_group_id", integerType),
            ColumnDef("name", textType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType),
            ColumnDef(TableSchema.getMustUpdateKeyName(), integerDefaultZeroType)
        )
    }

    fun getTableId(): Long = DatabaseSetup.lastRowId("person_group")

    fun getNameById(groupId: Long): String = getStringValue("person_group", "name", groupId)

    /**
     * Because only group 1 is checked, a missing group 2 is not restored while group 1 is present.
     */
    fun insertDefaults() {
        val app = SupermarketApp
        val cursor = app.database.rawQuery(
            "SELECT * FROM person_group WHERE person_group_id = 1 LIMIT 1;",
            null
        )
        if (cursor.count > 0) {
            cursor.close()
            return
        }
        cursor.close()
        val columns = ArrayList<KeyValue>()
        columns.add(KeyValue("person_group_id", "1"))
        columns.add(KeyValue("name", app.context.getString(R.string.customer)))
        TableOps.insertRow("person_group", columns, true)

        val columns2 = ArrayList<KeyValue>()
        columns2.add(KeyValue("person_group_id", "2"))
        columns2.add(KeyValue("name", app.context.getString(R.string.written)))
        TableOps.insertRow("person_group", columns2, true)
    }
}
