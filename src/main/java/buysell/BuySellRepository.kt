/*
 * Defines the buy_sell invoice table and the queries around it: single-column reads by
 * buy_sell_id, invoice number checks, recomputing the stored amount and pay, soft deletion, and a
 * text and view rendering of an invoice's lines. amount is rebuilt from the live in_out rows and
 * pay from the live, non-draft pay_recive rows, both written back as text. Invoices flagged in the
 * must-update column are recomputed by recalculateAllPending, which then clears the flag. Deleting
 * an invoice also removes its in_out rows and refreshes the other party's balance.
 */
package buysell

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.inout.InOutTable
import app.media.Constants
import app.person.balance.PersonDao
import database.ColumnDef
import database.KeyValue
import database.TableOps
import database.TableSchema
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.buy_sell.ActivityViewBuySell
import tools.AppUtils
import tools.PriceFormatter
import tools.Extensions.Companion.getCursorDouble
import tools.Extensions.Companion.getCursorLong
import tools.Extensions.Companion.getCursorString

/**
 * The buy_sell table: one row per purchase or sale invoice. Its rows are the in_out rows that
 * carry the invoice's buy_sell_id.
 */
object BuySellRepository : TableSchema() {
    val instance get() = this

    val nameColumn = "name"

    /**
     * The list is rebuilt on each read; amount, pay and both discounts are text columns, so
     * computed numbers are stored in their string form.
     */
    override val columns: List<ColumnDef>
        get() = listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("buy_sell_id", integerType),
            ColumnDef("buyer_id", integerType),
            ColumnDef("seller_id", integerType),
            ColumnDef(nameColumn, textType),
            ColumnDef("amount", textType),
            ColumnDef("pay", textType),
            ColumnDef("off", textType),
            ColumnDef("off_percent", textType),
            ColumnDef("invoice_number", textType),
            ColumnDef("send_status", integerDefaultZeroType),
            ColumnDef("have_tax", integerDefaultZeroType),
            ColumnDef("fund_acc_id", integerType),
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

    fun fundColumn() = "fund_acc_id"

    fun getBuyerIdValue(buySellId: Long): Long = getLongValue("buy_sell", "buyer_id", buySellId)
    fun getSellerId(buySellId: Long): Long = getLongValue("buy_sell", "seller_id", buySellId)
    fun getDate(buySellId: Long): String = getStringValue("buy_sell", dateTimeColumn, buySellId)
    fun getPay(buySellId: Long): Double = getDoubleValue("buy_sell", "pay", buySellId)
    /**
     * Only a stored 1 counts as having tax.
     */
    fun hasTax(buySellId: Long): Boolean = getIntValue("buy_sell", "have_tax", buySellId) == 1

    /**
     * A purchase has the self person as buyer; a sale has it as seller.
     */
    fun isDefaultBuyer(buySellId: Long): Boolean = getBuyerIdValue(buySellId) == Constants.SELF_PERSON_ID

    fun setSendStatus(buySellId: Long, status: Int) {
        TableOps.updateOneRow("buy_sell", KeyValue("send_status", "$status"), KeyValue("buy_sell_id", "$buySellId"), true)
    }

    /**
     * The invoice itself is left out, so saving an edited invoice under its own number is no
     * clash; removed invoices never clash.
     */
    fun invoiceNumberExists(invoiceNumber: Long, buySellId: Long): Boolean {
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT buy_sell_id FROM buy_sell WHERE invoice_number = ? AND buy_sell_id != ? AND $removeColumn = 0",
            arrayOf("$invoiceNumber", "$buySellId")
        )
        val exists = cursor.count > 0
        cursor.close()
        return exists
    }

    fun nextInvoiceNumber(): Long {
        // The CAST compares numbers, so 10 beats 9; removed rows count too. On an empty table MAX
        // is NULL, which the cursor reads as 0, so the result is 1.
        val cursor = SupermarketApp.database.rawQuery("SELECT MAX(CAST(invoice_number AS INTEGER)) AS n FROM buy_sell", null)
        var number = 0L
        if (cursor.moveToFirst()) number = cursor.getLong(0)
        cursor.close()
        return number + 1
    }

    /**
     * Same sum as the invoice editor: each live row's fee less its discount (a percent wins over
     * the fixed one), plus tax when the invoice has tax, times the count; then the invoice
     * discount is taken off.
     */
    fun updateTotals(buySellId: Long) {
        // 0 stands for no invoice, so nothing is written.
        if (buySellId == 0L) return
        val withTax = hasTax(buySellId)
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM in_out WHERE buy_sell_id = ? AND ${InOutTable.removeColumn} = 0", arrayOf("$buySellId")
        )
        // Example: fee 100 with off_percent 10 gives 90, tax 9 on a taxed invoice adds 8.1 for
        // 98.1, and output 2 makes 196.2; an invoice off of 5 with no percent then leaves 191.2.
        var amount = 0.0
        while (cursor.moveToNext()) {
            val fee = cursor.getCursorDouble("fee")
            val offPercent = cursor.getCursorDouble("off_percent")
            val off = if (offPercent > 0.0) fee * offPercent / 100 else cursor.getCursorDouble("off")
            val onePrice = AppUtils.sumPrecise(fee, -off)
            val tax = cursor.getCursorDouble("tax")
            val rowPrice = AppUtils.sumPrecise(onePrice, if (withTax && tax > 0.0) tax * onePrice / 100 else 0.0)
            val count = Math.max(cursor.getCursorDouble("input"), cursor.getCursorDouble("output"))
            amount = AppUtils.sumPrecise(amount, rowPrice * count)
        }
        cursor.close()
        val offPercent = getDoubleValue("buy_sell", "off_percent", buySellId)
        // A percent discount applies to the summed amount; otherwise the fixed off column is
        // subtracted.
        val priceOff = if (offPercent > 0.0) amount * offPercent / 100 else getDoubleValue("buy_sell", "off", buySellId)
        amount = AppUtils.sumPrecise(amount, -priceOff)
        SupermarketApp.database.execSQL(
            "UPDATE buy_sell SET amount = ? WHERE buy_sell_id = ?", arrayOf<Any>("$amount", buySellId)
        )
    }

    /**
     * The paid amount is the sum of the live, non-draft pay_recive rows of the invoice.
     */
    fun updatePay(buySellId: Long) {
        if (buySellId == 0L) return
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT amount FROM pay_recive WHERE buy_sell_id = ? AND remove = 0 AND is_draft = 0", arrayOf("$buySellId")
        )
        var pay = 0.0
        // With no matching rows pay is written as 0.
        while (cursor.moveToNext()) pay = AppUtils.sumPrecise(pay, cursor.getCursorDouble("amount"))
        cursor.close()
        SupermarketApp.database.execSQL(
            "UPDATE buy_sell SET pay = ? WHERE buy_sell_id = ?", arrayOf<Any>("$pay", buySellId)
        )
    }

    fun recalculateBuySell(buySellId: Long) {
        updateTotals(buySellId)
        updatePay(buySellId)
    }

    /**
     * Flagged live invoices are recomputed, then the flag is cleared on every row.
     */
    fun recalculateAllPending() {
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT buy_sell_id FROM buy_sell WHERE ${getMustUpdateKeyName()} = 1 AND $removeColumn = 0", null
        )
        while (cursor.moveToNext()) recalculateBuySell(cursor.getCursorLong("buy_sell_id"))
        cursor.close()
        // The clear covers every row, removed ones included, and runs after all flagged invoices
        // are recomputed.
        SupermarketApp.database.execSQL("UPDATE buy_sell SET ${getMustUpdateKeyName()} = 0")
    }

    fun recalculateAll() {
        val cursor = SupermarketApp.database.rawQuery("SELECT buy_sell_id FROM buy_sell WHERE $removeColumn = 0", null)
        while (cursor.moveToNext()) recalculateBuySell(cursor.getCursorLong("buy_sell_id"))
        cursor.close()
    }

    /**
     * Soft-deletes the invoice's live in_out rows, then the invoice, then refreshes the person.
     */
    fun deleteBuySell(buySellId: Long, sendUpdateFlag: Boolean) {
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT in_out_id FROM in_out WHERE buy_sell_id = ? AND remove = 0", arrayOf("$buySellId")
        )
        while (cursor.moveToNext()) InOutTable.setRemove(cursor.getCursorLong("in_out_id"), true)
        cursor.close()
        TableOps.markDeletedOne("buy_sell", KeyValue("buy_sell_id", "$buySellId"), sendUpdateFlag)
        // The shop is -1 on one side, so the larger id is the other party: buyer -1 and seller 42
        // refreshes 42; with both sides -1 it is -1.
        PersonDao.updateBalance(Math.max(getBuyerIdValue(buySellId), getSellerId(buySellId)))
    }

    /**
     * One line per live row of the invoice (or of the return when backBuySellId is given):
     * name, count × fee.
     */
    fun buildInvoiceText(buySellId: Long, backBuySellId: Long = 0L): String {
        // A positive backBuySellId selects rows by back_buy_sell_id and ignores buySellId.
        val cursor = if (backBuySellId > 0L)
            SupermarketApp.database.rawQuery("SELECT * FROM in_out WHERE back_buy_sell_id = ? AND remove = 0", arrayOf("$backBuySellId"))
        else
            SupermarketApp.database.rawQuery("SELECT * FROM in_out WHERE buy_sell_id = ? AND remove = 0", arrayOf("$buySellId"))
        val text = StringBuilder()
        while (cursor.moveToNext()) {
            val count = Math.max(cursor.getCursorDouble("input"), cursor.getCursorDouble("output"))
            val fee = cursor.getCursorDouble("fee")
            text.append(cursor.getCursorString("name")).append(" : ")
                .append(PriceFormatter.format2(count)).append(" × ").append(PriceFormatter.format2(fee))
                .append(" = ").append(PriceFormatter.format2(count * fee)).append("\n")
        }
        cursor.close()
        // trim drops the final newline; an invoice without live rows gives an empty string.
        return text.toString().trim()
    }

    fun createInvoiceView(activity: Activity, buySellId: Long, backBuySellId: Long): View {
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        // An empty text still yields one empty TextView, since split returns a single empty
        // element.
        for (line in buildInvoiceText(buySellId, backBuySellId).split("\n")) {
            val text = TextView(activity)
            text.text = line
            layout.addView(text)
        }
        return layout
    }

    fun openBuySellView(activity: Activity, buySellId: Long) {
        // The id travels in the buy_sell_id extra.
        activity.startActivity(Intent(activity, ActivityViewBuySell::class.java).putExtra("buy_sell_id", buySellId))
    }
}
