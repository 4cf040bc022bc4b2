/*
 * Declares the columns of the local catalog table for TableSchema, offers small reads and writes
 * on its rows, and opens a catalog screen. Writes go through TableOps and match rows on
 * catalog_id, not on the primary key column.
 */
package app.catalog

import android.app.Activity
import android.content.Intent
import database.ColumnDef
import database.KeyValue
import database.TableOps
import database.TableSchema
import ir.zallemex.supermarket.order.catalog.ActivityViewCatalog

/**
 * Schema and helpers for the local `catalog` table.
 */

object CatalogRepository : TableSchema() {
    /**
     * Returns the object itself, so callers can reach it through instance as well as by name.
     */
    val instance get() = this
    /**
     * Built anew on each read; is_online and the send and remove flags default to zero.
     */
    override val columns: List<ColumnDef> get() = listOf(
        ColumnDef(idColumn, primaryKeyType),
        ColumnDef("catalog_id", integerType),
        ColumnDef("title", textType),
        ColumnDef("is_online", integerDefaultZeroType),
        ColumnDef(dateTimeColumn, textType),
        ColumnDef("content", textType),
        ColumnDef(infoColumn, textType),
        ColumnDef(sendToServerColumn, integerDefaultZeroType),
        ColumnDef(updateTimeColumn, textType),
        ColumnDef(insertTimeColumn, textType),
        ColumnDef(updateByUserColumn, textType),
        ColumnDef(insertByUserColumn, textType),
        ColumnDef(removeColumn, integerDefaultZeroType)
    )

    fun getContent(id: Long): String {
        return getStringValue("catalog", "content", id)
    }

    fun isOnline(id: Long): Int {
        return getIntValue("catalog","is_online", id)
    }

    fun setOnline(id: Long, isOnline: Boolean) {
        TableOps.markDeletedOne("catalog", KeyValue("catalog_id", "$id"),isOnline)
    }

    fun setOnlineState(id: Long, state: Int) {
        val data = arrayListOf(
            KeyValue("is_online", "$state")
        )
        // Writes state as text into is_online of every row whose catalog_id equals id.
        TableOps.updateRowsWhere("catalog",data, KeyValue("catalog_id", "$id"), true)
    }

    fun openCatalog(activity: Activity,id:Long){
        // The id is passed as a Long extra under catalog_id.
        val i = Intent(activity, ActivityViewCatalog::class.java).putExtra("catalog_id", id)
        activity.startActivity(i)
    }
}
