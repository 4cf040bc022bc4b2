/*
 * Defines the string keys that name each report type, and sums one person's buy and pay amounts
 * from the database. Most keys are private constants that callers reach only through read-only
 * getters. A few are public constants or plain properties. loadPersonTransactions runs one raw
 * query over buy_sell and one over pay_recive. Each row that passes the date check goes to
 * addBuyAmount or addPayAmount, which split the amount between the self and the other totals on
 * the returned Person.
 */
package report

import android.database.Cursor
import buysell.BuySellRepository
import app.media.Constants
import database.LedgerQueries
import ir.zallemex.supermarket.SupermarketApp
import payment.PayReceiveTable
import tools.AppUtils
import tools.Extensions

object ReportKeys {

    private const val PAYED_CHEQUE = "payed_cheque"
    private const val RECIVED_CHEQUE = "recived_cheque"
    /**
     * These four keys are public compile-time constants, and INPUT, OUTPUT and the two goods keys
     * can also be read through the getters below.
     */
    const val INPUT = "input"
    const val OUTPUT = "output"
    private const val PERSON_LIST = "person_list"
    private const val CUSTOMER_LIST = "customer_list"
    private const val SELLER_LIST = "seller_list"
    private const val BUY = "buy"
    private const val SELL = "sell"
    private const val PAY = "pay"
    private const val RECIVE = "recive"
    private const val MOST_BUY = "most_buy"
    private const val MOST_PAY = "most_pay"
    private const val MOST_SELL = "most_sell"
    private const val MOST_RECIVE = "most_recive"
    private const val MOST_INPUT = "most_input"
    private const val MOST_OUTPUT = "most_output"
    private const val PERSON_BY_DEBT = "person_by_debt"
    private const val PERSON_BY_REQUEST = "person_by_request"
    private const val PRODUCT_LIST = "product_list"
    const val GOODS_BY_INVENTORY = "goods_by_inventory"
    const val GOODS_BY_NO_INVENTORY = "goods_by_no_inventory"
    private const val FUND_LIST = "fund_list"
    private const val ACC_LIST = "acc_list"
    private const val DEPOSIT_TO_FUND = "deposit_to_fund"
    private const val DEPOSIT_TO_ACC = "deposit_to_acc"
    private const val WITHDRAWAL_FROM_FUND = "withdrawal_from_fund"
    private const val WITHDRAWAL_FROM_ACC = "withdrawal_from_acc"
    private const val CHEQUE_LIST = "cheque_list"

    // Keys of the report screen's rows that no details branch lists yet.
    val receiveList = "receive_list"
    val payList = "pay_list"
    val receivedAmountList = "received_amount_list"
    val payedAmountList = "payed_amount_list"
    val chequeReceivedList = "cheque_received_list"
    val chequePayedList = "cheque_payed_list"
    val chequeSubList = "cheque_sub_list"
    val productInput = "product_input"
    val productOutput = "product_output"
    val positiveStock = "positive_stock"
    val negativeStock = "negative_stock"

    /**
     * Each getter below returns its private constant unchanged.
     */
    val recive: String get() {
        return RECIVE
    }

    val recivedCheque: String get() {
        return RECIVED_CHEQUE
    }

    val sell: String get() {
        return SELL
    }

    val sellerList: String get() {
        return SELLER_LIST
    }

    val withdrawalFromAcc: String get() {
        return WITHDRAWAL_FROM_ACC
    }

    val withdrawalFromFund: String get() {
        return WITHDRAWAL_FROM_FUND
    }

    val accList: String get() {
        return ACC_LIST
    }

    val buy: String get() {
        return BUY
    }

    val chequeList: String get() {
        return CHEQUE_LIST
    }

    val customerList: String get() {
        return CUSTOMER_LIST
    }

    val depositToAcc: String get() {
        return DEPOSIT_TO_ACC
    }

    val depositToFund: String get() {
        return DEPOSIT_TO_FUND
    }

    val fundList: String get() {
        return FUND_LIST
    }

    val input: String get() {
        return INPUT
    }

    val mostBuy: String get() {
        return MOST_BUY
    }

    val mostInput: String get() {
        return MOST_INPUT
    }

    val mostOutput: String get() {
        return MOST_OUTPUT
    }

    val mostPay: String get() {
        return MOST_PAY
    }

    val mostRecive: String get() {
        return MOST_RECIVE
    }

    val mostSell: String get() {
        return MOST_SELL
    }

    val output: String get() {
        return OUTPUT
    }

    val pay: String get() {
        return PAY
    }

    val payedCheque: String get() {
        return PAYED_CHEQUE
    }

    val personByDebt: String get() {
        return PERSON_BY_DEBT
    }

    val personByRequest: String get() {
        return PERSON_BY_REQUEST
    }

    val personList: String get() {
        return PERSON_LIST
    }

    val goodsByInventory: String get() {
        return GOODS_BY_INVENTORY
    }

    val productList: String get() {
        return PRODUCT_LIST
    }

    val goodsByNoInventory: String get() {
        return GOODS_BY_NO_INVENTORY
    }

    // Amounts where the own account is the buyer go to selfBuy, others to buy
    private fun addBuyAmount(sellerId: Long, p: LedgerQueries.Person, dAmount: Double) {
        // With dAmount 50, a row whose id equals Constants.SELF_PERSON_ID raises selfBuy by 50 and
        // leaves buy as it was. The addition goes through AppUtils.sumPrecise rather than a plain
        // +.
        if (sellerId == Constants.SELF_PERSON_ID) p.selfBuy = AppUtils.sumPrecise(p.selfBuy, dAmount)
        else p.buy = AppUtils.sumPrecise(p.buy, dAmount)
    }

    // Amounts where the own account is the payer go to selfPay, others to pay
    private fun addPayAmount(payer: Long, p: LedgerQueries.Person, dAmount: Double) {
        if (payer == Constants.SELF_PERSON_ID) p.selfPay = AppUtils.sumPrecise(p.selfPay, dAmount)
        else p.pay = AppUtils.sumPrecise(p.pay, dAmount)
    }

    /**
     * Returns a new Person holding buy, selfBuy, pay and selfPay. Each is the sum over the
     * non-removed rows in which the given id takes either side.
     */
    fun loadPersonTransactions(id: Long, fromDate: Long, toDate: Long): LedgerQueries.Person {
        val p = LedgerQueries.Person()
        val app = SupermarketApp
        var where: String

        var cursor: Cursor
        // buy list
        `where` = "buy_sell WHERE remove = 0 " + app.sqlFilter
        where += " AND (buyer_id = '" + id + "'"
        where += " OR  seller_id = '" + id + "'" + " )"

        cursor = app.database.rawQuery(
            "SELECT amount , " + BuySellRepository.dateTimeColumn + ", buyer_id, seller_id FROM " + where,
            null
        )
        // The range check includes both ends: with fromDate 1000 and toDate 2000, a row at 2000
        // counts and one at 2001 does not. Every row counts only when both bounds are 0; if just
        // one bound is 0, the range check still applies.
        while (cursor.moveToNext()) {
            val mPrice = AppUtils.parseTimeToMillis(Extensions.getCursorString(cursor, BuySellRepository.dateTimeColumn))
            val cash = Extensions.getCursorDouble(cursor, "amount")
            // The buyer column decides whether the amount goes to selfBuy or buy.
            val sellerId = Extensions.getCursorLong(cursor, "buyer_id")
            if (fromDate == 0L && toDate == 0L) addBuyAmount(sellerId, p, cash)
            else if (fromDate <= mPrice && mPrice <= toDate) addBuyAmount(sellerId, p, cash)
        }
        // The cursor is closed before the variable is reused for the pay query.
        cursor.close()

        // pay list
        where = "pay_recive WHERE remove = 0 " + app.sqlFilter
        where += " AND (payer_id = " + id
        where += " OR receiver_id = " + id + " )"
        cursor = app.database.rawQuery(
            "SELECT amount , " + PayReceiveTable.dateTimeColumn + ", payer_id, receiver_id FROM " + where,
            null
        )
        while (cursor.moveToNext()) {
            val mPrice = AppUtils.parseTimeToMillis(Extensions.getCursorString(cursor, PayReceiveTable.dateTimeColumn))
            val cash = Extensions.getCursorDouble(cursor, "amount")
            val payer = Extensions.getCursorLong(cursor, "payer_id")
            if (fromDate == 0L && toDate == 0L) addPayAmount(payer, p, cash)
            else if (fromDate <= mPrice && mPrice <= toDate) addPayAmount(payer, p, cash)
        }
        cursor.close()
        return p
    }

}
