/*
 * Builds the row list shown by ActivityReport for five ledgers: one person's invoices, payments,
 * cheques and returns; a fund account's deposits and withdrawals; a store's stock movements; a
 * service's movements; and one product's or sku's stock movements. Each loader clears
 * activity.rows, reads records with remove = 0 and app.sqlFilter appended, and turns each record
 * into a ReportRow whose numericDate and timeMillis are parsed from its date text. When both
 * dateFromValue and dateFrom are positive, only rows with dateFromValue <= timeMillis <= dateFrom
 * are kept. The person, fund and product loaders first sort by numericDate, add up the rows before
 * that window into activity.firstRow placed at the head, and then give every other row a running
 * total. Every loader ends by calling activity.sortRows, copying rows into selectedRows, clearing
 * isRefreshing and posting adapter.notifyDataSetChanged and updateTotals(true) through
 * runOnUiThread.
 */
package ir.zallemex.supermarket.report.report_product_person

import belvara.BelvaRaRepository
import buysell.BuySellRepository
import app.cheque.ChequeRepository
import app.media.Constants
import deposit.DepositRepository
import app.inout.InOutTable
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao.getUnit
import ir.zallemex.supermarket.product.product.ProductDao.getProductName
import ir.zallemex.supermarket.product.product.ProductDao.getUnitSub
import ir.zallemex.supermarket.report.report_product_person.ActivityReport.ReportRow
import payment.PayReceiveTable
import app.person.balance.PersonDao
import service.ServiceRepo
import sku.SkuRepo
import tools.AppUtils.parseNumericDate
import tools.AppUtils.parseTimeToMillis
import tools.AppUtils.sumPrecise
import tools.Extensions.Companion.getCursorDouble
import tools.Extensions.Companion.getCursorInt
import tools.Extensions.Companion.getCursorLong
import tools.Extensions.Companion.getCursorString
import app.withdrawal.WithdrawalTable
import kotlin.math.max

object ReportDataLoader {

    /**
     * Builds one person's ledger from invoices, payments, cheques and returns. The filter is the
     * inserting user name (insert_by_user) when it has at least two characters; otherwise buyer, payer or receiver ids are
     * compared with activity.totalTime.
     */
    fun loadTransactions(activity: ActivityReport) {

        val app = SupermarketApp
        val preferences = app.prefs
        // Defaults to true when the preference is missing. When true, a payment or cheque that
        // carries a buy_sell_id is added onto the matching invoice row instead of getting a row of
        // its own.
        val mergePayChequeToOwnDocument = preferences.getBoolean("merge_pay_cheque_to_own_doc", true)

        // Cleared before any query so that rows from an earlier load are not matched by the merge
        // loops below or counted in the totals.
        activity.rows.clear()

        // The header uses length > 0 for the name case, while the queries below need at least two
        // characters before they filter by name.
        activity.runOnUiThread {
            if (activity.username.length > 0) {
                activity.setHeaderTitle(
                    activity.getString(R.string.name) + " '" + activity.intent.getStringExtra("name") + "'"
                )
            } else if (activity.totalTime > 0) {
                activity.setHeaderTitle(
                    activity.getString(R.string.person) + " '" + PersonDao.getName(activity.totalTime) + "'"
                )
            }
        }

        // The name filter is passed to the queries as a bound argument
        val usernameArgs = if (activity.username.length > 1) arrayOf(activity.username) else null

        // With a name filter the value is bound to the "?" placeholder. With a person filter the
        // id in totalTime is written into the SQL text, and usernameArgs is null because that text
        // has no placeholder.
        var query =
            if (activity.username.length > 1) "SELECT * FROM buy_sell WHERE remove = 0 " +
                    app.sqlFilter + " AND " + BuySellRepository.insertByUserColumn + " = ?"
            else if (activity.totalTime > 0) "SELECT * FROM buy_sell WHERE remove = 0 " +
                    app.sqlFilter + " AND ( buyer_id = " + activity.totalTime +
                    " OR seller_id = " + activity.totalTime + " )" else ""

        var cursor = app.database.rawQuery(query, usernameArgs)

        while (cursor.moveToNext()) {

            val movement = ReportRow()

            val buyerId = getCursorLong(cursor, "buyer_id")
            val sellerId = getCursorLong(cursor, "seller_id")

            // When the self person is the buyer, the amount counts as buyAmount under typeOutput.
            // When it is the seller, the amount counts as sellAmount under typeBackFromSell. If
            // neither side is SELF_PERSON_ID, no amount or type is set from this record.
            if (buyerId == Constants.SELF_PERSON_ID) {
                movement.buyAmount = getCursorDouble(cursor, "amount")
                movement.type = activity.typeOutput
            } else if (sellerId == Constants.SELF_PERSON_ID) {
                movement.sellAmount = getCursorDouble(cursor, "amount")
                movement.type = activity.typeBackFromSell
            }

            // The payment and cheque loops below look for this buy_sell_id among rows' rowId to
            // merge their amounts into the invoice.
            movement.rowId = getCursorLong(cursor, "buy_sell_id")
            movement.dateTimeText = getCursorString(cursor, BuySellRepository.dateTimeColumn)
            movement.info = getCursorString(cursor, BuySellRepository.infoColumn)

            // Only invoices where the self person sold get the invoice number appended, after an
            // HTML line break when info already has text.
            if (sellerId == Constants.SELF_PERSON_ID) {
                if (movement.info.length > 0) {
                    movement.info += "<br>"
                }
                movement.info += "\u0634\u0645\u0627\u0631\u0647 \u0641\u0627\u06a9\u062a\u0648\u0631: " +
                        getCursorString(cursor, "invoice_number")
            }

            // numericDate orders rows for the running sums, and timeMillis is what the date-window
            // tests compare.
            movement.numericDate = parseNumericDate(movement.dateTimeText)
            movement.timeMillis = parseTimeToMillis(movement.dateTimeText)
            activity.rows.add(movement)
        }
        cursor.close()

        val payReceiveTable = PayReceiveTable

        // Same pattern as the invoice query, but the person may appear as payer_id or receiver_id.
        query = if (activity.username.length > 1) "SELECT * FROM pay_recive WHERE remove = 0 " +
                app.sqlFilter + " AND " + payReceiveTable.insertByUserColumn + " = ?" else if (activity.totalTime > 0) "SELECT * FROM pay_recive" +
                " WHERE remove = 0 " + app.sqlFilter + " AND ( payer_id" +
                " = " + activity.totalTime + " OR receiver_id = " + activity.totalTime + " )" else ""

        cursor = app.database.rawQuery(query, usernameArgs)

        // The label lets the inner row loop skip straight to the next payment record once its
        // amount has been merged.
        merge@ while (cursor.moveToNext()) {

            // Records with pay_recive_id 0 produce no row at all.
            if (getCursorLong(cursor, "pay_recive_id") != 0L) {

                val buySellId = getCursorLong(cursor, "buy_sell_id")

                // Payments tied to an invoice are folded into that invoice's row
                if (mergePayChequeToOwnDocument && buySellId > 0) {

                    // The row loop does not stop at the first match, so every row with this rowId
                    // gets the amount.
                    var found = false
                    for (row in activity.rows) {
                        if (row.rowId == buySellId) {
                            // A typeOutput row gets the payment as payAmount, and a
                            // typeBackFromSell row gets it as receiveAmount.
                            if (row.type == activity.typeOutput) {
                                row.payAmount = sumPrecise(row.payAmount, getCursorDouble(cursor, "amount"))
                            }
                            if (row.type == activity.typeBackFromSell) {
                                row.receiveAmount = sumPrecise(row.receiveAmount, getCursorDouble(cursor, "amount"))
                            }
                            // balance is rebuilt from the row's totals, e.g. buyAmount 1,000 with
                            // payAmount 400 and no receiveAmount gives -600.
                            row.balance = sumPrecise(
                                -row.buyAmount,
                                row.payAmount,
                                -row.receiveAmount
                            )
                            found = true
                        }
                    }

                    // When no loaded row has this buy_sell_id, the payment falls through and is
                    // listed as a row of its own.
                    if (found) {
                        continue@merge
                    }
                }

                val reportRow = ReportRow()

                val payerId = getCursorLong(cursor, "payer_id")
                val receiverId = getCursorLong(cursor, "receiver_id")

                // When the self person pays, the row has payAmount and typeBuy. When it receives,
                // the row has receiveAmount and the type colorBackFromSell.
                if (payerId == Constants.SELF_PERSON_ID) {
                    reportRow.payAmount = getCursorDouble(cursor, "amount")
                    reportRow.type = activity.typeBuy
                } else if (receiverId == Constants.SELF_PERSON_ID) {
                    reportRow.receiveAmount = getCursorDouble(cursor, "amount")
                    reportRow.type = activity.colorBackFromSell
                }

                reportRow.rowId = getCursorLong(cursor, "pay_recive_id")
                reportRow.dateTimeText = getCursorString(cursor, payReceiveTable.dateTimeColumn)
                reportRow.info = getCursorString(cursor, payReceiveTable.infoColumn)
                reportRow.numericDate = parseNumericDate(reportRow.dateTimeText)
                reportRow.timeMillis = parseTimeToMillis(reportRow.dateTimeText)
                activity.rows.add(reportRow)
            }
        }
        cursor.close()

        // For a person, cheques where the person is transfer_to_id are included as well, so
        // cheques passed on to them appear in their ledger.
        query = if (activity.username.length > 1) "SELECT * FROM cheque WHERE remove = 0 " +
                app.sqlFilter + " AND " + ChequeRepository.insertByUserColumn + " = ?"
            else if (activity.totalTime > 0) "SELECT * FROM cheque WHERE remove = 0 " +
                    app.sqlFilter + " AND (payer_id = " + activity.totalTime +
                    " OR receiver_id = " + activity.totalTime +
                    " OR transfer_to_id = " + activity.totalTime + ")"
            else ""

        cursor = app.database.rawQuery(query, usernameArgs)

        while (cursor.moveToNext()) {

            // Cheques with id 0 and cheques whose is_passed value is 3 are left out.
            if (getCursorLong(cursor, "cheque_id") == 0L ||
                getCursorInt(cursor, "is_passed") == 3
            ) continue

            val transferToId = getCursorLong(cursor, "transfer_to_id")
            val amount = getCursorDouble(cursor, "amount")
            val buySellId = getCursorLong(cursor, "buy_sell_id")

            // Merging works as for payments: every invoice row with this buy_sell_id takes the
            // amount, and the cheque then gets no row of its own.
            var merged = false
            if (mergePayChequeToOwnDocument && buySellId > 0) {
                for (row in activity.rows) {
                    if (row.rowId == buySellId) {
                        if (row.type == activity.typeOutput) {
                            row.payAmount = sumPrecise(row.payAmount, amount)
                        }
                        if (row.type == activity.typeBackFromSell) {
                            row.receiveAmount = sumPrecise(row.receiveAmount, amount)
                        }
                        row.balance = sumPrecise(
                            -row.buyAmount,
                            row.payAmount,
                            -row.receiveAmount
                        )
                        merged = true
                    }
                }
            }
            if (merged) continue

            val row = ReportRow()
            val payerId = getCursorLong(cursor, "payer_id")
            val receiverId = getCursorLong(cursor, "receiver_id")

            row.rowId = getCursorLong(cursor, "cheque_id")
            row.dateTimeText = getCursorString(cursor, ChequeRepository.dateTimeColumn)

            // info is set only when a due date exists. Otherwise the row keeps ReportRow's default
            // info, and the cheque's own note is not shown.
            val dueDate = getCursorString(cursor, "due_date")
            if (dueDate.length > 0) {
                row.info = getCursorString(cursor, ChequeRepository.infoColumn) + " | " +
                        activity.getString(R.string.due_date) + " : " + dueDate
            }

            // A cheque transferred to the person being viewed always counts as a payment out
            // (typeChequeOut), whoever the payer or receiver is, and is dated by its transfer
            // time.
            if (activity.totalTime > 0 && transferToId == activity.totalTime) {
                row.payAmount = amount
                row.type = activity.typeChequeOut
                row.info += " (" + activity.getString(R.string.transfer_to) + ")"
                row.dateTimeText = getCursorString(cursor, "transfer_date_time")
                // An empty transfer_date_time falls back to the cheque's own date.
                if (row.dateTimeText.length == 0) {
                    row.dateTimeText = getCursorString(cursor, ChequeRepository.dateTimeColumn)
                }
                // A date stored without a time part, i.e. with no "-", gets " - 00:00:00" appended
                // before it is parsed below.
                if (!row.dateTimeText.contains("-")) {
                    row.dateTimeText += " - 00:00:00"
                }
            } else {
                if (payerId == Constants.SELF_PERSON_ID) {
                    row.payAmount = amount
                    row.type = activity.typeChequeOut
                } else if (receiverId == Constants.SELF_PERSON_ID) {
                    row.receiveAmount = amount
                    row.type = activity.typeChequeIn
                }
            }

            row.numericDate = parseNumericDate(row.dateTimeText)
            row.timeMillis = parseTimeToMillis(row.dateTimeText)
            activity.rows.add(row)
        }
        cursor.close()

        val belvaRa = BelvaRaRepository

        // Returns are read after payments and cheques, so they are never merge targets for those
        // amounts.
        query = if (activity.username.length > 1) "SELECT * FROM back_buy_sell WHERE remove = 0 " +
                app.sqlFilter + " AND " + belvaRa.insertByUserColumn + " = ?"
            else if (activity.totalTime > 0) "SELECT * FROM back_buy_sell WHERE remove = 0 " +
                    app.sqlFilter + " AND ( buyer_id = " + activity.totalTime +
                    " OR seller_id = " + activity.totalTime + " )"
            else ""

        cursor = app.database.rawQuery(query, usernameArgs)

        while (cursor.moveToNext()) {

            val movement = ReportRow()

            val buyerId = getCursorLong(cursor, "buyer_id")
            val sellerId = getCursorLong(cursor, "seller_id")

            // The sides are reversed compared with invoices. With the self person as buyer, the
            // amount counts as sellAmount under typeBackFromSellFlag, and as seller it counts as
            // buyAmount under typeDeposit.
            if (buyerId == Constants.SELF_PERSON_ID) {
                movement.sellAmount = getCursorDouble(cursor, "amount")
                movement.type = activity.typeBackFromSellFlag
            } else if (sellerId == Constants.SELF_PERSON_ID) {
                movement.buyAmount = getCursorDouble(cursor, "amount")
                movement.type = activity.typeDeposit
            }

            movement.rowId = getCursorLong(cursor, "back_buy_sell_id")
            movement.dateTimeText = getCursorString(cursor, belvaRa.dateTimeColumn)
            movement.info = getCursorString(cursor, belvaRa.infoColumn)

            movement.numericDate = parseNumericDate(movement.dateTimeText)
            movement.timeMillis = parseTimeToMillis(movement.dateTimeText)
            activity.rows.add(movement)
        }
        cursor.close()

        // An ascending sort by numericDate lets the opening sum and the running balances below
        // build up in date order.
        activity.rows.sortWith { arg0, arg1 -> arg0.numericDate.compareTo(arg1.numericDate) }

        var remainSum = 0.0

        // Both bounds must be positive for a window. For example, with dateFromValue 100 and
        // dateFrom 200, a row at 50 goes into the opening sum, a row at 150 is kept, and a row at
        // 250 is dropped entirely.
        if (activity.dateFromValue > 0 && activity.dateFrom > 0) {

            activity.selectedRows.clear()

            // This refresh is posted right after selectedRows is emptied, before it is filled
            // again.
            activity.runOnUiThread { activity.adapter.notifyDataSetChanged() }

            for (row in activity.rows) {
                if (activity.dateFromValue > row.timeMillis) {
                    // The opening sum uses the same sell - buy + pay - receive rule as the running
                    // balance below.
                    remainSum = sumPrecise(
                        remainSum,
                            row.sellAmount, -row.buyAmount,
                            row.payAmount, -row.receiveAmount
                    )
                }
                if (activity.dateFrom >= row.timeMillis && activity.dateFromValue <= row.timeMillis) {
                    activity.selectedRows.add(row)
                }
            }

            // Opening balance row for the period
            activity.firstRow.apply {
                rowId = 0
                timeMillis = 0
                numericDate = 0
                dateTimeText = activity.getString(R.string.remain) + " : " + activity.currentPeriod
                // typeRowLimit marks this row so that the running-balance loop below skips it.
                type = activity.typeRowLimit
                // The opening sum is shown as this row's running balance.
                runningBalance = remainSum
                if (!activity.selectedRows.contains(activity.firstRow)) {
                    activity.selectedRows.add(0, activity.firstRow)
                }
            }

            // From here on, rows holds only the window contents, with the opening row first.
            activity.rows.clear()
            activity.rows.addAll(activity.selectedRows)
        }

        for (row in activity.rows) {
            // The opening row is skipped so its total is not counted again. The sum continues from
            // remainSum, which is the opening total or 0 when there is no window. Each row adds
            // sell - buy + pay - receive, e.g. a sale of 1,000 with 300 received gives 700.
            if (row.type != activity.typeRowLimit) {
                remainSum = sumPrecise(
                    remainSum,
                        row.sellAmount,
                        -row.buyAmount,
                        row.payAmount,
                        -row.receiveAmount
                )
                row.runningBalance = remainSum
            }
        }

        // Running balances are already stored on each row, so reordering for display does not
        // change them.
        activity.sortRows(activity.rows)
        activity.selectedRows.clear()
        activity.selectedRows.addAll(activity.rows)

        // Set before the UI post, so the flag is already false when the adapter refreshes.
        activity.isRefreshing = false

        activity.runOnUiThread {
            activity.adapter.notifyDataSetChanged()
            activity.updateTotals(true)
        }
    }

    /**
     * Lists deposits and withdrawals of the fund account whose id is held in activity.personDebt,
     * with a running total where deposits add price and withdrawals subtract it.
     */
    fun loadFundMovements(activity: ActivityReport) {

        activity.rows.clear()

        val app = SupermarketApp
        val fundAccountId = activity.personDebt

        var cursor = app.database.rawQuery(
            "SELECT * FROM deposit WHERE remove = 0 " +
                    app.sqlFilter + " AND fund_acc_id = " + fundAccountId,
            null
        )

        // Deposit records become typeProductSale rows, which the sums below count as positive.
        while (cursor.moveToNext()) {

            val movement = ReportRow()

            movement.rowId = getCursorLong(cursor, "deposit_id")
            movement.dateTimeText = getCursorString(cursor, DepositRepository.dateTimeColumn)
            movement.price = getCursorDouble(cursor, "price")
            movement.info = getCursorString(cursor, DepositRepository.infoColumn)
            movement.numericDate = parseNumericDate(movement.dateTimeText)
            movement.timeMillis = parseTimeToMillis(movement.dateTimeText)
            movement.type = activity.typeProductSale

            activity.rows.add(movement)
        }

        cursor.close()

        cursor = app.database.rawQuery(
            "SELECT * FROM withdrawal WHERE remove = 0 " + app.sqlFilter +
                    " AND fund_acc_id = " + fundAccountId,
            null
        )

        // Withdrawal records become typeWidthrawal rows, which the sums below count as negative.
        while (cursor.moveToNext()) {

            val movement = ReportRow()

            movement.rowId = getCursorLong(cursor, "withdrawal_id")
            movement.dateTimeText = getCursorString(cursor, WithdrawalTable.dateTimeColumn)
            movement.price = getCursorDouble(cursor, "price")
            movement.info = getCursorString(cursor, WithdrawalTable.infoColumn)
            movement.numericDate = parseNumericDate(movement.dateTimeText)
            movement.timeMillis = parseTimeToMillis(movement.dateTimeText)
            movement.type = activity.typeWidthrawal

            try {
                activity.rows.add(movement)
            } catch (e: Exception) {
            }

        }

        cursor.close()

        try {
            activity.rows.sortWith { arg0, arg1 ->
                arg0.numericDate.compareTo(arg1.numericDate)
            }
        } catch (e: Exception) {
        }

        var remainSum = 0.0

        // As in the person ledger, only rows before the window add to the opening sum here.
        if (activity.dateFromValue > 0 && activity.dateFrom > 0) {

            activity.selectedRows.clear()

            activity.runOnUiThread { activity.adapter.notifyDataSetChanged() }

            try {
                for (row in activity.rows) {
                    // A row is either kept in the window or, when it is earlier, added to the
                    // opening sum. For example, a deposit of 500 and a withdrawal of 200 before
                    // the window give an opening total of 300.
                    if (activity.dateFrom >= row.timeMillis && activity.dateFromValue <= row.timeMillis) {
                        activity.selectedRows.add(row)
                    } else if (activity.dateFromValue > row.timeMillis) {
                        if (row.type == activity.typeProductSale) {
                            remainSum = sumPrecise(remainSum, row.price)
                        } else if (row.type == activity.typeWidthrawal) {
                            remainSum = sumPrecise(remainSum, -row.price)
                        }
                    }
                }
            } catch (e: Exception) {
            }

            // Opening balance row for the period
            activity.firstRow.apply {
                rowId = 0
                timeMillis = 0
                numericDate = 0
                dateTimeText = activity.getString(R.string.remain) + " : " + activity.currentPeriod
                runningTotal = remainSum
                // typeInput marks the opening row so that the running loop below skips it.
                type = activity.typeInput
                // Unlike the person ledger, this has no contains check, so firstRow is added
                // without a guard.
                activity.selectedRows.add(0, activity.firstRow)
            }

            activity.rows.clear()
            activity.rows.addAll(activity.selectedRows)
        }

        // Every row type other than typeProductSale subtracts its price. Continuing the example,
        // an opening total of 300 followed by a 100 deposit in the window gives a runningTotal of
        // 400.
        for (row in activity.rows) {
            if (row.type != activity.typeInput) {
                remainSum = sumPrecise(
                    remainSum,
                        if (row.type == activity.typeProductSale) row.price else -row.price
                )
                row.runningTotal = remainSum
            }
        }

        activity.sortRows(activity.rows)
        activity.selectedRows.clear()
        activity.selectedRows.addAll(activity.rows)

        activity.isRefreshing = false

        activity.runOnUiThread {
            activity.adapter.notifyDataSetChanged()
            activity.updateTotals(true)
        }
    }

    /**
     * Lists stock movements of the store whose id is held in activity.dateTo. These rows have no
     * opening row and no running total.
     */
    fun loadStoreMovements(activity: ActivityReport) {

        activity.rows.clear()

        val app = SupermarketApp

        val inOutTable = InOutTable
        // The store id is written into the SQL as a quoted value.
        val query = "SELECT * FROM in_out WHERE remove = 0 " +
                app.sqlFilter + " AND store_id = '" + activity.dateTo + "'"

        val cursor = app.database.rawQuery(query, null)

        while (cursor.moveToNext()) {

            val productId = getCursorLong(cursor, "product_id")
            val skuId = getCursorLong(cursor, "sku_id")

            // Records that name neither a product nor an sku are skipped.
            if (productId == 0L && skuId == 0L) continue

            val reportRow = ReportRow()

            reportRow.rowId = getCursorLong(cursor, "in_out_id")
            reportRow.dateTimeText = getCursorString(cursor, inOutTable.dateTimeColumn)
            reportRow.price = getCursorDouble(cursor, "price")
            reportRow.info = getCursorString(cursor, inOutTable.infoColumn)
            // Only one of input and output is expected to be set, so the larger one is the
            // movement size, e.g. input 0 and output 5 give amount 5.
            reportRow.amount = max(
                getCursorDouble(cursor, "input"),
                getCursorDouble(cursor, "output")
            )
            reportRow.numericDate = parseNumericDate(reportRow.dateTimeText)
            reportRow.timeMillis = parseTimeToMillis(reportRow.dateTimeText)
            // The title is the product name, followed by the sku name when an sku is set.
            reportRow.title = getProductName(productId)

            if (skuId > 0) {
                reportRow.title += " " + SkuRepo.getName(skuId)
            }

            // is_sub = 1 picks the product's sub unit as category; otherwise its main unit is
            // used.
            if (getCursorInt(cursor, "is_sub") == 1) {
                reportRow.category = getUnitSub(productId)
            } else {
                reportRow.category = getUnit(productId)
            }

            // Input above zero gives typeCheque, and otherwise output above zero gives
            // paymentTypeOutput.
            if (getCursorDouble(cursor, "input") > 0) {
                reportRow.type = activity.typeCheque
            } else if (getCursorDouble(cursor, "output") > 0) {
                reportRow.type = activity.paymentTypeOutput
            }

            // Records with neither input nor output above zero get no type above, and this check
            // keeps rows of type 0 out of the list.
            if (reportRow.type != 0) {
                activity.rows.add(reportRow)
            }
        }
        cursor.close()

        activity.rows.sortWith { arg0, arg1 ->
            arg0.numericDate.compareTo(arg1.numericDate)
        }

        // Only the window filter is applied here; earlier rows are simply dropped and no opening
        // row is added.
        if (activity.dateFromValue > 0 && activity.dateFrom > 0) {

            activity.selectedRows.clear()

            for (row in activity.rows) {
                if (activity.dateFrom >= row.timeMillis && activity.dateFromValue <= row.timeMillis) {
                    activity.selectedRows.add(row)
                }
            }

            activity.rows.clear()
            activity.rows.addAll(activity.selectedRows)
        }

        activity.sortRows(activity.rows)
        activity.selectedRows.clear()
        activity.selectedRows.addAll(activity.rows)

        activity.isRefreshing = false

        activity.runOnUiThread {
            activity.adapter.notifyDataSetChanged()
            activity.updateTotals(true)
        }
    }

    /**
     * Lists in_out records for activity.quantityServiceId. Unlike the other loaders, the date
     * window is applied while reading, and there is no opening row and no numericDate sort.
     */
    fun loadServiceMovements(activity: ActivityReport) {

        // Computed once so that each record can be tested against the window as it is read.
        val hasFilter = activity.dateFromValue > 0 && activity.dateFrom > 0

        activity.rows.clear()

        // The service's unit text is looked up once and set as the category of every row.
        val serviceLabel = ServiceRepo.getUnit(activity.quantityServiceId)
        val app = SupermarketApp

        val inOutTable = InOutTable
        val query = "SELECT * FROM in_out WHERE remove = 0 " +
                app.sqlFilter + " AND service_id = " + activity.quantityServiceId

        val cursor = app.database.rawQuery(query, null)

        while (cursor.moveToNext()) {

            val timeMillis = parseTimeToMillis(
                getCursorString(cursor, inOutTable.dateTimeColumn)
            )

            // Without a window every record is taken. With one, only records where dateFromValue
            // <= timeMillis <= dateFrom are taken.
            if ((hasFilter && activity.dateFrom >= timeMillis &&
                        activity.dateFromValue <= timeMillis) || !hasFilter
            ) {

                val row = ReportRow()

                row.rowId = getCursorLong(cursor, "in_out_id")
                row.dateTimeText = getCursorString(cursor, inOutTable.dateTimeColumn)
                row.price = getCursorDouble(cursor, "price")
                row.info = getCursorString(cursor, inOutTable.infoColumn)
                row.numericDate = parseNumericDate(row.dateTimeText)
                row.timeMillis = parseTimeToMillis(row.dateTimeText)

                // Input above zero gives a typeCheque row with the input amount. Any other record,
                // including one where both are zero, becomes a paymentTypeOutput row with the
                // output amount.
                if (getCursorDouble(cursor, "input") > 0) {
                    row.type = activity.typeCheque
                    row.amount = getCursorDouble(cursor, "input")
                } else {
                    row.type = activity.paymentTypeOutput
                    row.amount = getCursorDouble(cursor, "output")
                }

                row.category = serviceLabel
                activity.rows.add(row)
            }
        }

        cursor.close()

        // With no rows the method returns early after clearing selectedRows, ending the refresh
        // and updating the totals.
        if (activity.rows.size == 0) {
            activity.selectedRows.clear()
            activity.isRefreshing = false
            activity.runOnUiThread {
                activity.adapter.notifyDataSetChanged()
                activity.updateTotals(true)
            }
            return
        }

        // Rows go straight to sortRows, since this loader needs no date-ordered sum.
        activity.sortRows(activity.rows)
        activity.selectedRows.clear()
        activity.selectedRows.addAll(activity.rows)

        activity.isRefreshing = false

        activity.runOnUiThread {
            activity.adapter.notifyDataSetChanged()
            activity.updateTotals(true)
        }
    }

    /**
     * Keeps two running balances for one product: remainSum for main-unit quantities and
     * dependsRemainSum for sub-unit quantities, each stored on every row as runningAmount and
     * runningValue.
     */
    fun loadProductMovements(activity: ActivityReport) {

        activity.rows.clear()

        val app = SupermarketApp

        var remainSum = 0.0
        var dependsRemainSum = 0.0

        // These units apply when only productId is set; an sku filter replaces them below.
        var category = getUnit(activity.productId)
        var subCategory = getUnitSub(activity.productId)

        val productId = activity.productId
        val inOutTable = InOutTable
        val query: String

        // An sku filter takes precedence over productId, and the category then comes from the
        // sku's product. subCategory comes from the sku's product as well.
        if (activity.skuId > 0) {

            // The sku id is written into the SQL as a quoted value, as is the product id in the
            // next branch.
            query = "SELECT * FROM in_out WHERE remove = 0 " +
                    app.sqlFilter + " AND sku_id = '" + activity.skuId + "'"

            category = getUnit(SkuRepo.getProductId(activity.skuId))
            subCategory = getUnitSub(SkuRepo.getProductId(activity.skuId))

        } else if (productId > 0) {

            query = "SELECT * FROM in_out WHERE remove = 0 " +
                    app.sqlFilter + " AND product_id = '" + productId + "'"

        } else {
            // The query is empty text when neither an sku nor a product is selected.
            query = ""
        }

        val cursor = app.database.rawQuery(query, null)

        while (cursor.moveToNext()) {

            // Records with a positive from_store_id are left out of this ledger.
            if (getCursorLong(cursor, "from_store_id") > 0) {
                continue
            }

            val movement = ReportRow()

            movement.rowId = getCursorLong(cursor, "in_out_id")
            movement.personId = getCursorLong(cursor, "person_id")
            movement.dateTimeText = getCursorString(cursor, inOutTable.dateTimeColumn)
            movement.price = getCursorDouble(cursor, "price")
            movement.info = getCursorString(cursor, inOutTable.infoColumn)
            movement.numericDate = parseNumericDate(movement.dateTimeText)
            movement.timeMillis = parseTimeToMillis(movement.dateTimeText)
            movement.category = category
            movement.subCategory = subCategory
            movement.isSub = getCursorInt(cursor, "is_sub") == 1

            val input: Double
            val output: Double
            val dependsInput: Double
            val dependsOutput: Double

            // Sub-unit records only feed dependsInput and dependsOutput. For main-unit records,
            // the local output takes the input column and input takes the output column, with both
            // depends values at zero.
            if (movement.isSub) {
                output = 0.0
                input = 0.0
                dependsInput = getCursorDouble(cursor, "input")
                dependsOutput = getCursorDouble(cursor, "output")
            } else {
                output = getCursorDouble(cursor, "input")
                input = getCursorDouble(cursor, "output")
                dependsInput = 0.0
                dependsOutput = 0.0
            }

            // For example, a main-unit record with input 10 gives typeCheque, amount 10 and
            // dependsAmount 0. A sub-unit record with output 4 gives paymentTypeOutput, amount 0
            // and dependsAmount 4.
            if (output > 0 || dependsInput > 0) {
                movement.type = activity.typeCheque
                movement.amount = output
                movement.dependsAmount = dependsInput
            } else if (input > 0 || dependsOutput > 0) {
                movement.type = activity.paymentTypeOutput
                movement.amount = input
                movement.dependsAmount = dependsOutput
            }

            // Records linked to a back_buy_sell entry are marked with the back_from_buy text as
            // their note.
            if (getCursorLong(cursor, "back_buy_sell_id") > 0) {
                movement.note = activity.getString(R.string.back_from_buy)
            }

            // Records with no quantity above zero in either unit keep type 0 and are not added.
            if (movement.type != 0) {
                activity.rows.add(movement)
            }
        }

        cursor.close()

        activity.rows.sortWith { arg0, arg1 ->
            arg0.numericDate.compareTo(arg1.numericDate)
        }

        if (activity.dateFromValue > 0 && activity.dateFrom > 0) {

            activity.selectedRows.clear()

            activity.runOnUiThread { activity.adapter.notifyDataSetChanged() }

            // Both unit totals follow the same sign rule, where typeCheque adds and every other
            // type subtracts. Rows before the window build the opening balances.
            for (row in activity.rows) {
                if (activity.dateFromValue > row.timeMillis) {
                    remainSum = sumPrecise(
                        remainSum,
                        if (row.type == activity.typeCheque) row.amount else -row.amount
                    )
                    dependsRemainSum = sumPrecise(
                        dependsRemainSum,
                        if (row.type == activity.typeCheque) row.dependsAmount else -row.dependsAmount
                    )
                }

                if (activity.dateFrom >= row.timeMillis && activity.dateFromValue <= row.timeMillis) {
                    activity.selectedRows.add(row)
                }
            }

            // Opening balance row for the period
            activity.firstRow.apply {
                rowId = 0
                timeMillis = 0
                numericDate = 0
                // typeBackFromBuy marks the opening row so that the running loop below skips it.
                type = activity.typeBackFromBuy
                dateTimeText = activity.edtFrom.getString()
                dateTimeText = activity.getString(R.string.remain) + " : " + activity.currentPeriod
                // The opening row carries both opening balances and the same units as the movement
                // rows.
                runningAmount = remainSum
                runningValue = dependsRemainSum
                this.category = category
                this.subCategory = subCategory
                activity.selectedRows.add(0, activity.firstRow)
            }

            activity.rows.clear()
            activity.rows.addAll(activity.selectedRows)
        }

        // For example, an opening main-unit balance of 6 becomes 16 after an input of 10 and then
        // 12 after an output of 4. The sub-unit balance is updated the same way in step.
        for (row in activity.rows) {
            if (row.type != activity.typeBackFromBuy) {
                remainSum = sumPrecise(
                    remainSum,
                    if (row.type == activity.typeCheque) row.amount else -row.amount
                )
                dependsRemainSum = sumPrecise(
                    dependsRemainSum,
                    if (row.type == activity.typeCheque) row.dependsAmount else -row.dependsAmount
                )
                row.runningAmount = remainSum
                row.runningValue = dependsRemainSum
            }
        }

        activity.sortRows(activity.rows)
        activity.selectedRows.clear()
        activity.selectedRows.addAll(activity.rows)

        activity.isRefreshing = false

        activity.runOnUiThread {
            activity.adapter.notifyDataSetChanged()
            activity.updateTotals(true)
        }
    }
}
