/*
 * Defines the back_buy_sell table schema and the operations on its rows, which are returns linked
 * to in_out product rows through back_buy_sell_id. recalculateAmount derives a row's amount from
 * its in_out rows. clearFlaggedRecords recomputes only rows whose must-update flag is set and then
 * resets that flag on every row, while recalculateAllAmounts recomputes every non-removed row.
 * Deletion marks the linked in_out rows and the row itself removed, then flags the related person.
 * Every query runs on SupermarketApp.database with ids written straight into the SQL.
 */
package belvara

import android.app.Activity
import android.content.Intent
import app.inout.InOutTable
import app.media.Constants
import database.ColumnDef
import database.KeyValue
import database.TableOps
import database.TableSchema
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.back_from_buy_sale.ActivityViewBackFromBuySell
import tools.AppUtils
import tools.Extensions.Companion.getCursorDouble
import tools.Extensions.Companion.getCursorLong

object BelvaRaRepository : TableSchema() {
    val instance get() = this

    /**
     * Builds a new list on each read.
     */
    override val columns: List<ColumnDef>
        get() = listOf(
                ColumnDef(idColumn, primaryKeyType),
                ColumnDef("back_buy_sell_id", integerType),
                ColumnDef("buyer_id", integerType),
                ColumnDef("seller_id", integerType),
                ColumnDef("amount", textType),
                ColumnDef(infoColumn, textType),
                ColumnDef(dateTimeColumn, textType),
                ColumnDef(sendToServerColumn, integerDefaultZeroType),
                ColumnDef(updateTimeColumn, textType),
                ColumnDef(insertTimeColumn, textType),
                ColumnDef(updateByUserColumn, textType),
                ColumnDef(insertByUserColumn, textType),
                ColumnDef(removeColumn, integerDefaultZeroType),
                ColumnDef(getMustUpdateKeyName(), integerDefaultZeroType),
                ColumnDef(yearColumn, integerDefaultZeroType)
        )

    /**
     * Finds in_out ids that share a back_attach_id with the in_out rows of buySellId. It first
     * takes that record's non-removed in_out ids, then the distinct back_attach_id values equal to
     * one of them, and then every in_out id carrying such an attach id, with no remove filter.
     * E.g. if record 5 owns in_out 10 and 11 and rows 20 and 21 have back_attach_id 10, the result
     * is [20, 21].
     */
    fun getLinkedInOutIds(buySellId: Long): ArrayList<Long> {
        val buySellInIds = arrayListOf<Long>()
        val tmpList = arrayListOf<Long>()

        val buySellInCursor = SupermarketApp.database.rawQuery("SELECT in_out_id FROM in_out WHERE buy_sell_id = $buySellId AND remove = 0 ", null)
        while (buySellInCursor.moveToNext()) {
            buySellInIds.add(buySellInCursor.getCursorLong("in_out_id"))
        }
        buySellInCursor.close()

        val backAttachCursor = SupermarketApp.database.rawQuery("SELECT back_attach_id FROM in_out WHERE back_attach_id > 0 AND remove = 0 ", null)
        val backAttachs = arrayListOf<Long>()
        while (backAttachCursor.moveToNext()) {
            backAttachs.add(backAttachCursor.getCursorLong("back_attach_id"))
        }
        backAttachCursor.close()

        for (backAttach in backAttachs) {
            if (buySellInIds.contains(backAttach) && backAttach != 0L && !tmpList.contains(backAttach)) {
                tmpList.add(backAttach)
            }
        }

        val list = arrayListOf<Long>()

        for (attach in tmpList) {
            val linkedInOutCursor = SupermarketApp.database.rawQuery("SELECT in_out_id FROM in_out WHERE back_attach_id = $attach ", null)
            while (linkedInOutCursor.moveToNext()) {
                list.add(linkedInOutCursor.getCursorLong("in_out_id"))
            }
            linkedInOutCursor.close()
        }
        return list
    }


    /**
     * Reads one column of the back_buy_sell row with this id.
     */
    fun getBuyerId(belvaRaId: Long): Long = getLongValue("back_buy_sell", "buyer_id", belvaRaId)

    /**
     * Returns the row's dateTimeColumn value.
     */
    fun getStringColumn(belvaRaId: Long): String = getStringValue("back_buy_sell", dateTimeColumn, belvaRaId)


    fun getSellerId(belvaRaId: Long): Long = getLongValue("back_buy_sell", "seller_id", belvaRaId)

    /**
     * A return where the shop itself is the seller stores Constants.SELF_PERSON_ID in seller_id.
     */
    fun isSellerSelf(belvaRaId: Long): Boolean = getSellerId(belvaRaId) == Constants.SELF_PERSON_ID


    fun clearFlaggedRecords() {
        val flaggedCursor = SupermarketApp.database.rawQuery("SELECT back_buy_sell_id FROM back_buy_sell WHERE ${getMustUpdateKeyName()} = 1 and remove = 0", null)
        while (flaggedCursor.moveToNext()) {
            recalculateAmount(flaggedCursor.getCursorLong("back_buy_sell_id"))
        }
        flaggedCursor.close()
        // Clears the flag on all rows, removed ones included, so later calls see only newly
        // flagged rows.
        SupermarketApp.database.execSQL("UPDATE back_buy_sell SET ${getMustUpdateKeyName()} = 0")
    }


    /**
     * sendUpdateFlag is passed through unchanged to TableOps.markDeletedOne.
     */
    fun deleteBelvaRa(belvaRaId: Long, sendUpdateFlag: Boolean) {

        val relationsCursor = SupermarketApp.database.rawQuery("SELECT product_id , in_out_id FROM in_out WHERE back_buy_sell_id = $belvaRaId AND remove = 0 ", null)

        while (relationsCursor.moveToNext()) {

            val inOutId = relationsCursor.getCursorLong("in_out_id")
            InOutTable.setRemove(inOutId, true)
        }

        relationsCursor.close()

        TableOps.markDeletedOne("back_buy_sell", KeyValue("back_buy_sell_id", belvaRaId.toString()), sendUpdateFlag)
        // Flags the larger of the buyer and seller ids; e.g. buyer 0 and seller 7 flags person 7.
        setMustUpdateFlag("person", Math.max(getBuyerId(belvaRaId), getSellerId(belvaRaId)))
    }



    fun recalculateAmount(belvaRaId: Long) {
        // Id 0 is treated as no record and changes nothing.
        if (belvaRaId == 0L) return
        val table = InOutTable
        val localApp = SupermarketApp
        // SupermarketApp.sqlFilter is appended after the remove condition as extra SQL.
        val cursor = localApp.database.rawQuery(
                "SELECT * FROM in_out WHERE back_buy_sell_id = $belvaRaId and ${table.removeColumn} = 0 " + localApp.sqlFilter,
                null)
        var amount = 0.0
        while (cursor.moveToNext()) {
            val input = cursor.getCursorDouble("input")
            val output = cursor.getCursorDouble("output")
            val fee = cursor.getCursorDouble("fee")
            // Each row counts whichever of input or output is larger, so the formula fits both
            // directions; e.g. input 0, output 3, fee 2.5 adds 7.5.
            val count = Math.max(input, output)
            amount = AppUtils.sumPrecise(amount, count * fee)
        }
        cursor.close()
        // Runs even when no rows match, which resets amount to 0.0.
        SupermarketApp.database.execSQL("UPDATE back_buy_sell SET amount = $amount  WHERE back_buy_sell_id = $belvaRaId")
    }

    /**
     * Issues one query plus one update per non-removed row.
     */
    fun recalculateAllAmounts() {
        val cursor = SupermarketApp.database.rawQuery("SELECT back_buy_sell_id FROM back_buy_sell WHERE $removeColumn = 0", null)
        while (cursor.moveToNext()) {
            recalculateAmount(cursor.getCursorLong("back_buy_sell_id"))
        }
        cursor.close()
    }


    /**
     * Opens the view screen with the row id under the extra key back_buy_sell_id.
     */
    fun openBelvaRa(activity: Activity, belvaRaId: Long) {
        activity.startActivity(
                Intent(activity, ActivityViewBackFromBuySell::class.java).putExtra("back_buy_sell_id", belvaRaId)
        )
    }
}
