/*
 * Describes the cost table's columns to TableSchema and adds helpers for one cost, keyed by its
 * cost_id. The helpers read the last inserted row id, mark a cost as removed, and open
 * ActivityViewCost for a given cost.
 */
package cost

import android.app.Activity
import android.content.Intent
import database.ColumnDef
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import database.TableSchema
import ir.zallemex.supermarket.cost.ActivityViewCost

/**
 * The cost table: the shop's running costs, each in a cost group, paid from a fund or account and
 * spread over the from_date .. to_date range.
 */
object CostDateField : TableSchema() {
    val instance get() = this

    /**
     * The getter builds a new list on every read. The helpers match rows on cost_id, which is a
     * column of its own, separate from the idColumn primary key.
     */
    override val columns: List<ColumnDef>
        get() = listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("cost_id", integerType),
            ColumnDef("cost_group_id", integerType),
            ColumnDef("name", textType),
            ColumnDef("price", textType),
            ColumnDef("from_date", textType),
            ColumnDef("to_date", textType),
            ColumnDef("pay_from_id", integerType),
            ColumnDef(dateTimeColumn, textType),
            ColumnDef(infoColumn, textType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType),
            ColumnDef(getMustUpdateKeyName(), integerDefaultZeroType),
            ColumnDef(yearColumn, integerDefaultZeroType)
        )

    // The id of the cost inserted last
    fun nextCostId(): Long = DatabaseSetup.lastRowId("cost")

    /**
     * The row is matched on cost_id, not on the idColumn key, and sendUpdate goes to
     * TableOps.markDeletedOne unchanged.
     */
    fun setRemoved(costId: Long, sendUpdate: Boolean) {
        TableOps.markDeletedOne("cost", KeyValue("cost_id", "$costId"), sendUpdate)
    }

    /**
     * ActivityViewCost gets the cost as a Long under the extra "cost_id".
     */
    fun openCost(activity: Activity, costId: Long) {
        activity.startActivity(Intent(activity, ActivityViewCost::class.java).putExtra("cost_id", costId))
    }
}
