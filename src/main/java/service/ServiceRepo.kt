/*
 * Defines the service table's columns and gives typed single-value reads of name, price, tax and
 * unit by id. It also lists the ids of non-removed rows, updates a price, toggles the remove flag
 * and opens the service detail screen. Reads use the getters inherited from TableSchema or a raw
 * query on the app database. Writes go through TableOps and match on service_id.
 */
package service

import android.app.Activity
import android.content.Intent
import database.ColumnDef
import database.KeyValue
import database.TableOps
import database.TableSchema
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.service.ActivityViewService
import tools.Extensions.Companion.getCursorLong

object ServiceRepo:TableSchema() {
    val instance get() = this

    /**
     * Besides the shared bookkeeping columns, this schema adds fix_price, tax and the must-update
     * flag column whose name comes from getMustUpdateKeyName.
     */
    override val columns: List<ColumnDef> get() = listOf(
        ColumnDef(idColumn, primaryKeyType),
        ColumnDef("service_id", integerType),

        ColumnDef("name", textType),
        ColumnDef("unit", textType),

        ColumnDef("fix_price", textType),
        ColumnDef("price", textType),
        ColumnDef("tax", textType),

        ColumnDef(infoColumn, textType),
        ColumnDef("invoice_info", textType),

        ColumnDef(sendToServerColumn, integerDefaultZeroType),
        ColumnDef(updateTimeColumn, textType),
        ColumnDef(insertTimeColumn, textType),
        ColumnDef(updateByUserColumn, textType),
        ColumnDef(insertByUserColumn, textType),
        ColumnDef(removeColumn, integerDefaultZeroType),
        ColumnDef(getMustUpdateKeyName(), integerDefaultZeroType),
    )

    fun getName(id:Long):String {
        return getStringValue("service", "name", id)
    }

    fun getPrice(id:Long):Double {
        return getDoubleValue("service", "price", id)
    }

    fun getTax(id:Long):Double {
        return getDoubleValue("service", "tax", id)
    }

    /**
     * An empty stored unit falls back to the caller's default, so a stored "" with defult "hour"
     * gives "hour".
     */
    fun getUnit(id:Long, defult:String = "") : String {
        val unit = getStringValue("service", "unit", id)
        return if(unit.isNotEmpty())unit else defult
    }

    fun isActive(id:Long):Boolean {
        // A row counts as active only while its remove flag is 0, and any nonzero value makes it
        // inactive.
        return getIntValue("service", removeColumn, id) == 0
    }

    fun setRemoved(id:Long, remove:Boolean) {
        TableOps.markDeletedOne("service", KeyValue("service_id", id.toString()), remove)
    }

    fun getAllIds():ArrayList<Long> {
        val ids = ArrayList<Long>()
        // Only rows whose remove flag is 0 are returned, in the order SQLite yields them. An empty
        // or fully removed table gives an empty list.
        val cursor = SupermarketApp.instance.database.rawQuery("SELECT service_id FROM service WHERE remove = 0", null)
        while (cursor.moveToNext())
            ids.add(cursor.getCursorLong("service_id"))

        // The cursor is closed once every row has been read, before the list is returned.
        cursor.close()
        return ids
    }

    fun setPrice(id:Long, price:Double) {
        val keyVal = ArrayList<KeyValue>()
        keyVal.add(KeyValue("price", price.toString()))
        // The row is matched on service_id, and the price is stored as its Double text, so 3.0
        // becomes "3.0".
        TableOps.updateRowsWhere("service", keyVal, KeyValue("service_id", id.toString()), true)
    }

    fun openDetail(activity:Activity, id:Long) {
        // The detail screen receives the id under the extra key service_id.
        activity.startActivity(Intent(activity, ActivityViewService::class.java)
            .putExtra("service_id", id))
    }


}
