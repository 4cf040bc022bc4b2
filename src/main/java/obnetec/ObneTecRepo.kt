/*
 * Defines the columns of an invoice cost table and reads and writes single values in the
 * "invoice_cost" table, and it can also open the detail screen. Reads use the typed getters
 * inherited from TableSchema. Writes go through TableOps and match rows on invoice_cost_id.
 */
package obnetec

import android.app.Activity
import android.content.Intent
import database.ColumnDef
import database.KeyValue
import database.TableOps
import database.TableSchema
import ir.zallemex.supermarket.product.product.invoice_cost.ActivityViewObneTec

object ObneTecRepo: TableSchema() {
    val instance get() = this

    /**
     * Price is stored as text, and getPrice reads it back as a Double through getDoubleValue.
     */
    override val columns: List<ColumnDef> get() = listOf(
        ColumnDef(idColumn, primaryKeyType),
        ColumnDef("invoice_cost_id", integerType),

        ColumnDef("name", textType),
        ColumnDef("price", textType),
        ColumnDef("unit", textType),

        ColumnDef(infoColumn, textType),
        ColumnDef("invoice_info", textType),

        ColumnDef(sendToServerColumn, integerDefaultZeroType),
        ColumnDef(updateTimeColumn, textType),
        ColumnDef(insertTimeColumn, textType),
        ColumnDef(updateByUserColumn, textType),
        ColumnDef(insertByUserColumn, textType),
        ColumnDef(removeColumn, integerDefaultZeroType),
    )

    fun getName(id:Long):String {
        return getStringValue("invoice_cost", "name", id)
    }

    fun getPrice(id:Long):Double {
        return getDoubleValue("invoice_cost", "price", id)
    }

    /**
     * An empty stored unit falls back to the caller's default, so a stored "" with defult "kg"
     * returns "kg".
     */
    fun getUnit(id:Long, defult:String = "") : String {
        val unit = getStringValue("invoice_cost", "unit", id)
        return if(unit.isNotEmpty())unit else defult
    }

    fun setRemoved(id:Long, remove:Boolean) {
        // The row is matched on invoice_cost_id, not on the primary key column, and remove chooses
        // whether the row is flagged or unflagged.
        TableOps.markDeletedOne("invoice_cost", KeyValue("invoice_cost_id", id.toString()), remove)
    }

    fun setPrice(id:Long, price:Double) {
        val keyVal = ArrayList<KeyValue>()
        // The Double is written as its toString text, so 12.5 is stored as "12.5" in the text
        // price column.
        keyVal.add(KeyValue("price", price.toString()))
        TableOps.updateRowsWhere("invoice_cost", keyVal, KeyValue("invoice_cost_id", id.toString()), true)
    }

    fun openDetail(activity:Activity, id:Long) {
        // The detail screen receives the id under the extra key invoice_cost_id.
        activity.startActivity(Intent(activity, ActivityViewObneTec::class.java)
            .putExtra("invoice_cost_id", id))
    }

}
