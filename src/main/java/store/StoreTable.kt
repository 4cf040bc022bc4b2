/*
 * Describes the store table's columns and offers helpers to count live stores, list their ids,
 * read a store name and open a store screen. It also keeps the default store id in settings. Rows
 * with the remove flag set are left out of the count and the id list. ensureDefaultStore makes
 * sure exactly one live row with store_id 1 exists. When it finds none, it inserts that row and
 * saves 1 as the default id.
 */
package store

import android.app.Activity
import android.content.Intent
import database.ColumnDef
import database.KeyValue
import database.TableOps
import database.TableSchema
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.store.ActivityViewStore
import tools.Extensions
import tools.SettingTable

object StoreTable : TableSchema() {
    val instance get() = this

    /**
     * The getter builds a new list on each access.
     */
    override val columns: List<ColumnDef>
        get() = listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("store_id", integerType),
            ColumnDef("name", textType),
            ColumnDef(infoColumn, textType),
            ColumnDef("phone", textType),
            ColumnDef("address", textType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType)
        )

    /**
     * The count comes from the cursor's row count, so a table with no live rows gives 0.
     */
    val countStores: Int
        get() {
            val app = SupermarketApp
            val cursor =
                app.database.rawQuery("SELECT store_id FROM store WHERE $removeColumn = 0", null)
            val empty = cursor.count
            cursor.close()
            return empty
        }

    fun getStoreName(recordId: Long) = getStringValue("store", "name", recordId)

    /**
     * Each call returns a new list, with ids in the order the query yields them.
     */
    val storeIds: ArrayList<Long>
        get() {
            val out = arrayListOf<Long>()
            val app = SupermarketApp
            val where = "$removeColumn = 0"
            val cursor = app.database.rawQuery("SELECT store_id FROM store WHERE $where", null)
            while (cursor.moveToNext()) {
                out.add(Extensions.getCursorLong(cursor, "store_id"))
            }
            cursor.close()
            return out
        }

    fun setDefaultStoreId(code: Long) {
        SettingTable.putStringSetting("def_store_id", code.toString())
    }

    fun openStore(activity: Activity, storeId: Long) {
        activity.startActivity(Intent(activity, ActivityViewStore::class.java).putExtra("store_id", storeId))
    }

    /**
     * The fallback 1 matches the store_id that ensureDefaultStore inserts.
     */
    fun getDefaultStoreId(): Long {
        return SettingTable.getLongSettingOr("def_store_id", 1)
    }

    // Creates the default store (id 1) if missing, or rebuilds it if duplicated
    fun ensureDefaultStore() {
        val app = SupermarketApp
        val c = app.database.rawQuery("SELECT store_id FROM store WHERE store_id = 1 and $removeColumn = 0", null)
        val count = c.count
        c.close()

        if (count == 0) {
            val values = ArrayList<KeyValue>()
            values.add(KeyValue("store_id", "1"))
            values.add(KeyValue("name", app.getResources().getString(R.string.default_store)))
            values.add(KeyValue(insertByUserColumn, "SYSTEM"))
            values.add(KeyValue(updateByUserColumn, "SYSTEM"))
            TableOps.insertRow("store", values, false)
            setDefaultStoreId(1)
        } else if (count > 1) {
            // This delete has no remove check, so it also clears removed rows with store_id 1. The
            // recursive call then sees a count of 0 and inserts one row. For example, two live
            // rows give a count of 2, both are deleted, and the second pass inserts a single row.
            // A count of exactly 1 leaves the table untouched.
            app.database.execSQL("DELETE FROM store WHERE store_id = 1")
            ensureDefaultStore()
        }
    }
}
