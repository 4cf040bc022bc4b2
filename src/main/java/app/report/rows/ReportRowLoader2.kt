/*
 * Builds report data for the report screens from the buy_sell, pay_recive and person tables,
 * producing either running totals on the ActivityReportRoot companion state or rows for
 * ActivityReportDetails. Each load method reads a cursor and filters rows by the person selection
 * and date range held on ActivityReportRoot. It then branches on which screen it was handed. The
 * root screen gets totals and counts, while the details screen gets ReportItem list rows or, when
 * exportExcel is true, ExcelRow entries in ActivityReportRoot.excelArray. In export mode the
 * header row is inserted at index 0 only after the loop, and the details activity is then
 * finished. Totals and lists are only ever added to here, so each call builds on whatever the
 * shared state already holds.
 */
package app.report.rows

import android.app.Activity
import android.database.Cursor
import app.cheque.ChequeRepository
import app.media.Constants
import app.person.balance.PersonDao
import buysell.BuySellRepository
import database.LedgerQueries
import export.ExcelRow
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.person.buy_sell.ActivityViewBuySell
import ir.zallemex.supermarket.person.pay_recive.ActivityViewPayResive
import ir.zallemex.supermarket.person.person.ActivityViewPerson
import ir.zallemex.supermarket.report.report_all.ActivityReportDetails
import ir.zallemex.supermarket.report.report_all.ActivityReportDetails.ReportItem
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import payment.PayReceiveTable
import report.ReportKeys
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import java.util.Collections

/**
 * Holds no state of its own; every result goes into the companion objects of ActivityReportRoot
 * and ActivityReportDetails, so callers read those after a load method returns.
 */
object ReportRowLoader2 {
    /**
     * Walks every non-removed buy_sell row; the activity passed in only selects the output path.
     * Person filters always come from the ActivityReportRoot companion, while the date bounds for
     * the details path come from the details activity itself.
     */
    fun loadBuySell(activityReportRoot: Activity) {
        // sqlFilter is appended as raw SQL right after the remove = 0 condition, so it must be
        // text that can follow that condition in the WHERE clause.
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM buy_sell WHERE remove = 0 " + SupermarketApp.sqlFilter,
            null
        )
        while (cursor.moveToNext()) {
            val buyerId = Extensions.getCursorLong(cursor, "buyer_id")
            val sellerId = Extensions.getCursorLong(cursor, "seller_id")
            val root = ActivityReportRoot
            // The larger of buyer and seller id is taken as the counterparty; the row is skipped
            // unless all persons are checked or that id is among the selected ones.
            if (!root.chkPersons.isChecked && !root.selectedPersons.contains(maxOf(buyerId, sellerId))) continue
            // Rows whose counterparty no longer exists are dropped before any total or row is
            // made.
            if (!PersonDao.existsPerson(maxOf(buyerId, sellerId))) continue

            // The stored date-time text is turned into milliseconds so it can be compared with the
            // inclusive startDate..endDate bounds.
            val time = AppUtils.parseTimeToMillis(
                Extensions.getCursorString(
                    cursor,
                    BuySellRepository.dateTimeColumn
                )
            )
            val amount = Extensions.getCursorDouble(cursor, "amount")

            if (activityReportRoot is ActivityReportRoot) {
                // With a date range only deals inside the inclusive bounds count; without one
                // every deal counts. For example, with bounds 1000..2000, times 1000 and 2000 are
                // added and 2001 is not.
                if (root.hasDateRange && root.startDate <= time && root.endDate >= time) {
                    addToReportTotal(buyerId, amount)
                } else if (!root.hasDateRange) {
                    addToReportTotal(buyerId, amount)
                }
            } else if (activityReportRoot is ActivityReportDetails) {
                val reportDetails = activityReportRoot
                // The buy report keeps only deals where the self person is the buyer, and the sell
                // report only those where it is the seller; other report keys add nothing here.
                if (reportDetails.reportKey == ReportKeys.buy) {
                    if (buyerId == Constants.SELF_PERSON_ID) {
                        addBuySellEntry(reportDetails, time, cursor)
                    }
                } else if (reportDetails.reportKey == ReportKeys.sell) {
                    if (sellerId == Constants.SELF_PERSON_ID) {
                        addBuySellEntry(reportDetails, time, cursor)
                    }
                }
            }
        }
        cursor.close()
        if (activityReportRoot is ActivityReportDetails) {
            // Sorts the collected list rows by count, largest first; in export mode this call adds
            // no ReportItem rows, so the sort only affects the on-screen list.
            Collections.sort(ActivityReportDetails.items) { item1, item2 ->
                compareDescending(
                    item1,
                    item2
                )
            }
            // The header goes in after all data rows so that add(0, ...) puts it on top, and the
            // details screen is closed once the Excel rows are collected.
            if (activityReportRoot.exportExcel == true) {
                addBuySellDetails(0)
                activityReportRoot.finish()
            }
        }
    }

    /**
     * Reversed comparison: for counts 5 and 9 it returns 9.compareTo(5), a positive value, so the
     * item with 9 is placed first.
     */
    private fun compareDescending(item1: ReportItem, item2: ReportItem): Int {
        return item2.count.compareTo(item1.count)
    }

    /**
     * Applies the details screen's own date range, inclusive at both ends, then either appends an
     * Excel row by buy_sell_id or adds a list row from the current cursor position. When
     * hasDateRange is false the first test may still pass, but the else branch catches every row
     * it misses, so no row is lost.
     */
    private fun addBuySellEntry(reportDetails: ActivityReportDetails, time: Long, cursor: Cursor) {
        if (reportDetails.startDate <= time && reportDetails.endDate >= time) {
            if (reportDetails.exportExcel == true) {
                addBuySellDetails(
                    Extensions.getCursorLong(
                        cursor,
                        "buy_sell_id"
                    )
                )
            } else {
                createBuySellRow(cursor)
            }
        } else if (!reportDetails.hasDateRange) {
            if (reportDetails.exportExcel == true) {
                addBuySellDetails(
                    Extensions.getCursorLong(
                        cursor,
                        "buy_sell_id"
                    )
                )
            } else {
                createBuySellRow(cursor)
            }
        }
    }

    /**
     * Any deal whose buyer is the self person adds to personBuyTotal; every other deal, whoever
     * the buyer is, adds to personSellTotal. The doubles are combined through sumPrecise rather
     * than plain addition.
     */
    private fun addToReportTotal(buyerId: Long, amount: Double) {
        val root = ActivityReportRoot
        if (buyerId == Constants.SELF_PERSON_ID) {
            root.personBuyTotal = AppUtils.sumPrecise(
                root.personBuyTotal,
                amount
            )
        } else {
            root.personSellTotal = AppUtils.sumPrecise(root.personSellTotal, amount)
        }
    }

    /**
     * Reads the row at the cursor's current position, so it must be called before the cursor moves
     * on.
     */
    fun createBuySellRow(cursor: Cursor) {
        val buyerId = Extensions.getCursorLong(cursor, "buyer_id")
        val sellerId = Extensions.getCursorLong(cursor, "seller_id")
        val title: String
        // The title names the other party in bold: the seller when the self person bought,
        // otherwise the buyer.
        if (buyerId == Constants.SELF_PERSON_ID) {
            title = SupermarketApp.context.getString(R.string.customerPlusValueTxt) + " : " + AppUtils.wrapBold(
                PersonDao.getName(sellerId)
            )
        } else {
            title = SupermarketApp.context.getString(R.string.seller_plus_value_txt) + " : " + AppUtils.wrapBold(
                PersonDao.getName(buyerId)
            )
        }
        val item = ReportItem()
        // extraValue holds the buy_sell_id, extraKey below names that key, and ActivityViewBuySell
        // is set as targetActivity for the row.
        item.extraValue = Extensions.getCursorLong(cursor, "buy_sell_id")
        item.title = title
        item.subtitle = SupermarketApp.context.getString(R.string.amount) + " : " + PriceFormatter.formatPlain(
            Extensions.getCursorDouble(
                cursor,
                "amount"
            )
        ) + " " + SupermarketApp.currency
        item.detail = SupermarketApp.context.getString(R.string.date_plus_value_txt) + " : " + AppUtils.wrapBold(
            Extensions.getCursorString(
                cursor,
                BuySellRepository.dateTimeColumn
            )
        )
        item.tag = "person_"
        item.targetActivity = ActivityViewBuySell::class.java
        item.extraKey = "buy_sell_id"
        item.note = SupermarketApp.context.getString(R.string.generalReportTxt)
        // count holds the deal date parsed as a number, which is the key compareDescending sorts
        // on after the loop.
        item.count = AppUtils.parseNumericDate(
            Extensions.getCursorString(
                cursor,
                BuySellRepository.dateTimeColumn
            )
        )
        // The row id (a column every table has) is kept as the item's timestamp.
        item.timestamp = Extensions.getCursorLong(cursor, PersonDao.idColumn)
        // Rows are appended to the shared companion list, so it keeps rows from earlier loads
        // unless something else clears it.
        ActivityReportDetails.Companion.items.add(item)
    }

    // An id of 0 inserts the header row at the top; any other id appends that deal's row.
    fun addBuySellDetails(idLong: Long) {
        if (idLong == 0L) {
            val row = ExcelRow()
            row.addCell(SupermarketApp.context.getString(R.string.serialTxt))
            row.addCell(SupermarketApp.context.getString(R.string.dateTxt))
            row.addCell(SupermarketApp.context.getString(R.string.person))
            row.addCell(SupermarketApp.context.getString(R.string.amount) + " (" + SupermarketApp.currency + ")")
            row.addCell(SupermarketApp.context.getString(R.string.sale_price) + " (" + SupermarketApp.currency + ")")
            row.addCell(SupermarketApp.context.getString(R.string.profit_amount) + " (" + SupermarketApp.currency + ")")
            row.addCell(SupermarketApp.context.getString(R.string.details), 2.0)
            row.addCell(SupermarketApp.context.getString(R.string.product_name))
            row.addCell(SupermarketApp.context.getString(R.string.phone))
            row.addCell(SupermarketApp.context.getString(R.string.address))
            row.addCell(SupermarketApp.context.getString(R.string.note))
            ActivityReportRoot.excelArray.add(0, row)
        } else {
            // Each data row reloads the deal by id instead of reading the cursor, and the larger
            // party id is the person whose name, phone and address are written.
            val data: LedgerQueries.BuySell = LedgerQueries.loadBuySell(idLong)
            val maxId: Long = maxOf(data.buyerId, data.sellerId)
            // Cells must stay in the same order and count as the header built above, eleven in
            // each, with the same 2.0 argument on the details cell.
            val row = ExcelRow()
            row.addCell("" + idLong)
            row.addCell(data.dateTime)
            row.addCell(PersonDao.getName(maxId))
            row.addCell("" + data.sellPrice)
            row.addCell("" + data.pay)
            row.addCell("" + ChequeRepository.getTotalForDeal(idLong))
            row.addCell("" + BuySellRepository.buildInvoiceText(idLong), 2.0)
            row.addCell("" + data.invoiceNumberValue)
            row.addCell(PersonDao.getPhone(maxId))
            row.addCell(PersonDao.getAddress(maxId))
            row.addCell(data.invoiceNumber)
            ActivityReportRoot.excelArray.add(row)
        }
    }

    /**
     * Same flow as loadBuySell over pay_recive rows, with payer and receiver in place of buyer and
     * seller; unlike the buy/sell path, the details rows are not sorted afterwards.
     */
    fun loadPayRecives(activityReportRoot: Activity) {
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM pay_recive WHERE remove = 0 " + SupermarketApp.sqlFilter,
            null
        )
        while (cursor.moveToNext()) {
            val payerId = Extensions.getCursorLong(cursor, "payer_id")
            val receiverId = Extensions.getCursorLong(cursor, "receiver_id")
            val root = ActivityReportRoot
            // Same counterparty rule as for deals: the larger of payer and receiver id must be
            // selected, unless all persons are checked, and must still exist.
            if (!root.chkPersons.isChecked && !root.selectedPersons.contains(maxOf(payerId, receiverId))) continue
            if (!PersonDao.existsPerson(maxOf(payerId, receiverId))) continue

            val time = AppUtils.parseTimeToMillis(
                Extensions.getCursorString(
                    cursor,
                    PayReceiveTable.dateTimeColumn
                )
            )
            val amount = Extensions.getCursorDouble(cursor, "amount")

            if (activityReportRoot is ActivityReportRoot) {
                // Inclusive date bounds when a range is set; without a range every payment reaches
                // the totals.
                if (root.hasDateRange && root.startDate <= time && root.endDate >= time) {
                    addToPaymentTotal(payerId, amount, receiverId)
                } else if (!root.hasDateRange) {
                    addToPaymentTotal(payerId, amount, receiverId)
                }
            } else if (activityReportRoot is ActivityReportDetails) {
                val reportDetails = activityReportRoot
                // The pay report keeps payments made by the self person and the recive report
                // payments it received; the two key checks are separate ifs, so each row is tested
                // against both.
                if (reportDetails.reportKey == ReportKeys.pay) {
                    if (payerId == Constants.SELF_PERSON_ID) {
                        addPayReciveEntry(reportDetails, time, this, cursor)
                    }
                }
                if (reportDetails.reportKey == ReportKeys.recive) {
                    if (receiverId == Constants.SELF_PERSON_ID) {
                        addPayReciveEntry(reportDetails, time, this, cursor)
                    }
                }
            }
        }
        cursor.close()
        if (activityReportRoot is ActivityReportDetails) {
            if (activityReportRoot.exportExcel == true) {
                addPayReciveDetails(0)
                activityReportRoot.finish()
            }
        }
    }

    /**
     * Same inclusive date test as addBuySellEntry; loadPayRecives passes this as the loader, and
     * pay_recive_id is the id used for the Excel row.
     */
    private fun addPayReciveEntry(
        reportDetails: ActivityReportDetails,
        time: Long,
        reportRowLoader: ReportRowLoader2,
        cursor: Cursor
    ) {
        if (reportDetails.startDate <= time && reportDetails.endDate >= time) {
            if (reportDetails.exportExcel == true) {
                reportRowLoader.addPayReciveDetails(
                    Extensions.getCursorLong(
                        cursor,
                        "pay_recive_id"
                    )
                )
            } else {
                reportRowLoader.createPayReciveRow(cursor)
            }
        } else if (!reportDetails.hasDateRange) {
            if (reportDetails.exportExcel == true) {
                reportRowLoader.addPayReciveDetails(
                    Extensions.getCursorLong(
                        cursor,
                        "pay_recive_id"
                    )
                )
            } else {
                reportRowLoader.createPayReciveRow(cursor)
            }
        }
    }

    /**
     * Unlike addToReportTotal, a row where the self person is neither payer nor receiver adds to
     * no total, and when it is the payer the receiver is not checked.
     */
    private fun addToPaymentTotal(payerId: Long, amount: Double, receiverId: Long) {
        val root = ActivityReportRoot
        if (payerId == Constants.SELF_PERSON_ID) {
            root.personPayTotal = AppUtils.sumPrecise(root.personPayTotal, amount)
        } else if (receiverId == Constants.SELF_PERSON_ID) {
            root.personReceiveTotal = AppUtils.sumPrecise(
                root.personReceiveTotal,
                amount
            )
        }
    }

    /**
     * Builds the list row from the cursor's current position; the title names the receiver when
     * the self person paid and the payer otherwise, and count is again the numeric date.
     */
    fun createPayReciveRow(cursor: Cursor) {
        val payerId = Extensions.getCursorLong(cursor, "payer_id")
        val receiverId = Extensions.getCursorLong(cursor, "receiver_id")
        val title: String
        if (payerId == Constants.SELF_PERSON_ID) {
            title = SupermarketApp.context.getString(R.string.pay_plus_value_txt) + " : " + AppUtils.wrapBold(
                PersonDao.getName(receiverId)
            )
        } else {
            title = SupermarketApp.context.getString(R.string.receive_plus_value_txt) + " : " + AppUtils.wrapBold(
                PersonDao.getName(payerId)
            )
        }
        val item = ReportItem()
        item.extraValue = Extensions.getCursorLong(cursor, "pay_recive_id")
        item.title = title
        item.subtitle = SupermarketApp.context.getString(R.string.amount_plus_value_txt) + " : " + PriceFormatter.formatPlain(
            Extensions.getCursorDouble(
                cursor,
                "amount"
            )
        ) + " " + SupermarketApp.currency
        item.detail = SupermarketApp.context.getString(R.string.person_date) + " : " + AppUtils.wrapBold(
            Extensions.getCursorString(
                cursor,
                PayReceiveTable.dateTimeColumn
            )
        )
        item.tag = "pay_recive_"
        item.targetActivity = ActivityViewPayResive::class.java
        item.extraKey = "pay_recive_id"
        item.note = SupermarketApp.context.getString(R.string.payReciveReportTxt)
        item.count = AppUtils.parseNumericDate(
            Extensions.getCursorString(
                cursor,
                PayReceiveTable.dateTimeColumn
            )
        )
        item.timestamp = Extensions.getCursorLong(cursor, PersonDao.idColumn)
        ActivityReportDetails.Companion.items.add(item)
    }

    // An id of 0 inserts the header row; data rows are inserted at the top as well.
    fun addPayReciveDetails(idLong: Long) {
        if (idLong == 0L) {
            val row = ExcelRow()
            row.addCell(SupermarketApp.context.getString(R.string.serialTxt))
            row.addCell(SupermarketApp.context.getString(R.string.person))
            row.addCell(SupermarketApp.context.getString(R.string.amountTxt) + " (" + SupermarketApp.currency + ")")
            row.addCell(SupermarketApp.context.getString(R.string.description))
            row.addCell(SupermarketApp.context.getString(R.string.date_plus_value_txt))
            row.addCell(SupermarketApp.context.getString(R.string.documentTxt))
            ActivityReportRoot.excelArray.add(0, row)
        } else {
            // Reloads the payment by id, and the person column shows the larger of payer and
            // receiver id. Because every data row is also inserted at index 0, rows end up in
            // reverse cursor order, with the header placed above them last; header and rows have
            // six cells each.
            val data: LedgerQueries.PayReceive = LedgerQueries.loadPayReceive(idLong)
            val row = ExcelRow()
            row.addCell("" + data.id)
            row.addCell(PersonDao.getName(maxOf(data.payerId, data.receiverId)))
            row.addCell(data.amount.toString() + "")
            row.addCell(data.info)
            row.addCell(data.dateTime)
            row.addCell(data.method)
            ActivityReportRoot.excelArray.add(0, row)
        }
    }

    /**
     * Counts or lists non-removed persons. With a date range, the SQL limits persons to those
     * whose insert time lies between the root's startDate and endDate, inclusive as SQL BETWEEN
     * is, and this bound applies to both screens.
     */
    fun loadPersons(activityReportRoot: Activity) {
        val root = ActivityReportRoot
        val query = if (root.hasDateRange
        ) "SELECT * FROM person WHERE remove = 0 AND " + PersonDao.insertTimeColumn + " between " + root.startDate + " AND " + root.endDate
        else "SELECT * FROM person WHERE remove = 0"
        val cursor = SupermarketApp.database.rawQuery(query, null)
        while (cursor.moveToNext()) {
            if (activityReportRoot is ActivityReportRoot) {
                // The root screen counts a person only when all persons are checked or the id is
                // selected.
                if (!root.chkPersons.isChecked && !root.selectedPersons.contains(
                        Extensions.getCursorLong(
                            cursor,
                            "person_id"
                        )
                    )
                ) {
                    continue
                }
                root.personCount++
            } else if (activityReportRoot is ActivityReportDetails) {
                // The details screen ignores chkPersons: it takes a person when includeDetails is
                // set or the id is among selectedPersons.
                if (activityReportRoot.includeDetails || root.selectedPersons.contains(
                        Extensions.getCursorLong(cursor, "person_id")
                    )
                ) {
                    if (activityReportRoot.exportExcel == true) {
                        addPersonDetails(Extensions.getCursorLong(cursor, "person_id"))
                    } else {
                        createPersonRow(cursor)
                    }
                }
            }
        }
        cursor.close()
        // Header inserted after the loop so it lands above the appended person rows, then the
        // details screen is finished.
        if (activityReportRoot is ActivityReportDetails) {
            if (activityReportRoot.exportExcel == true) {
                addPersonDetails(0)
                activityReportRoot.finish()
            }
        }
    }

    /**
     * Returns the item after adding it to the shared list, so callers such as loadPersonSummary
     * can still set its subtitle and the change shows in the listed entry.
     */
    fun createPersonRow(cursor: Cursor): ReportItem {
        val person = Extensions.getCursorString(cursor, "name")
        val item = ReportItem()
        item.extraValue = Extensions.getCursorLong(cursor, "person_id")
        item.title =
            SupermarketApp.context.getString(R.string.person) + " : " + AppUtils.wrapBold(
                person
            )
        item.tag = "person_"
        item.targetActivity = ActivityViewPerson::class.java
        item.extraKey = "person_id"
        item.note = SupermarketApp.context.getString(R.string.item_for_person)
        item.timestamp = Extensions.getCursorLong(cursor, PersonDao.idColumn)
        ActivityReportDetails.Companion.items.add(item)
        return item
    }

    // An id of 0 inserts the header row at the top; any other id appends that person's row.
    fun addPersonDetails(idLong: Long) {
        if (idLong == 0L) {
            val row = ExcelRow()
            row.addCell(SupermarketApp.context.getString(R.string.serialTxt))
            row.addCell(SupermarketApp.context.getString(R.string.person))
            row.addCell(SupermarketApp.context.getString(R.string.type))
            row.addCell(SupermarketApp.context.getString(R.string.customerTxt) + " (" + SupermarketApp.currency + ")")
            row.addCell(SupermarketApp.context.getString(R.string.sellerTxt) + " (" + SupermarketApp.currency + ")")
            row.addCell(SupermarketApp.context.getString(R.string.getTxt) + " (" + SupermarketApp.currency + ")")
            row.addCell(SupermarketApp.context.getString(R.string.pay_txt) + " (" + SupermarketApp.currency + ")")
            row.addCell(SupermarketApp.context.getString(R.string.remain) + " (" + SupermarketApp.currency + ")")
            row.addCell(SupermarketApp.context.getString(R.string.phone_plus_value_txt))
            row.addCell(SupermarketApp.context.getString(R.string.address_plus_value_txt))
            row.addCell(SupermarketApp.context.getString(R.string.address))
            row.addCell(SupermarketApp.context.getString(R.string.invoiceReturnSale))
            row.addCell(SupermarketApp.context.getString(R.string.invoiceBuyReturn))
            row.addCell(SupermarketApp.context.getString(R.string.cheque))
            row.addCell(SupermarketApp.context.getString(R.string.documentTxt))
            ActivityReportRoot.excelArray.add(0, row)
        } else {
            // The type label comes from personGroup: containing "1" sets the first label, and
            // containing "2" appends the second after a space. So a group of "12" yields both
            // labels, and a group with neither leaves the cell empty.
            val person: LedgerQueries.Person = LedgerQueries.loadPerson(idLong)
            var personType = person.personGroup
            var typeLabel = ""
            if (personType.contains("1")) {
                typeLabel = "مشتری"
            }
            if (personType.contains("2")) {
                typeLabel = "$typeLabel فروشنده "
            }

            val row = ExcelRow()
            row.addCell("" + person.id)
            row.addCell(person.name)
            row.addCell(typeLabel)
            row.addCell("" + person.sell)
            row.addCell("" + person.buy)
            row.addCell("" + person.receive)
            row.addCell("" + person.pay)
            // The remain cell is the current balance from PersonDao formatted by format2, while
            // the other amount cells print the loaded values as they are.
            row.addCell("" + PriceFormatter.format2(PersonDao.getBalance(idLong)))
            row.addCell(person.phone)
            row.addCell(person.address)
            row.addCell(person.info)
            row.addCell("" + person.backFromSell)
            row.addCell("" + person.backFromBuy)
            row.addCell("" + ChequeRepository.getBalanceForAccount(idLong))
            row.addCell(person.insertByUser)
            ActivityReportRoot.excelArray.add(row)
        }
    }

    /**
     * Runs over every non-removed person with no date filter in the query; balances come from
     * PersonDao without date bounds, while the most-active figures use the root's date bounds
     * through loadPersonTransactions.
     */
    fun loadPersonSummary(activityReportRoot: Activity) {
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM person WHERE remove = 0",
            null
        )
        while (cursor.moveToNext()) {
            val personId = Extensions.getCursorLong(cursor, "person_id")
            val root = ActivityReportRoot
            if (!root.chkPersons.isChecked && !root.selectedPersons.contains(personId)) continue

            val balance = PersonDao.getBalance(personId)
            // A positive balance raises negativeBalanceCount and adds to totalDebt, a negative one
            // adds the negative value to totalRecive and raises positiveBalanceCount, and a zero
            // balance touches neither. For example, balances 50, -20 and 0 add 50 to totalDebt and
            // -20 to totalRecive, with one count each.
            if (balance > 0.0) {
                root.negativeBalanceCount = root.negativeBalanceCount + 1
                root.totalDebt = root.totalDebt + balance
            } else if (balance < 0.0) {
                root.totalRecive = root.totalRecive + balance
                root.positiveBalanceCount = root.positiveBalanceCount + 1
            }

            if (activityReportRoot is ActivityReportRoot) {
                val txn =
                    ReportKeys.loadPersonTransactions(personId, root.startDate, root.endDate)
                val payValue = txn.selfPay
                val receiveValue = txn.pay
                val debtValue = txn.buy
                val requestValue = txn.selfBuy

                // Each maximum is replaced only on a strictly greater value, so on a tie the
                // person read first keeps the spot. The fields map selfPay to mostPay, pay to
                // mostReceive, buy to mostSell and selfBuy to mostBuy.
                if (payValue > root.mostPayAmount) {
                    root.mostPayAmount = payValue
                    root.mostPayPerson = PersonDao.getName(personId)
                    root.mostPayPersonId = personId
                }
                if (receiveValue > root.mostReceiveAmount) {
                    root.mostReceiveAmount = receiveValue
                    root.mostReceive = PersonDao.getName(personId)
                    root.mostReceivePersonId = personId
                }
                if (debtValue > root.mostSellAmount) {
                    root.mostSellAmount = debtValue
                    root.mostSellPerson = PersonDao.getName(personId)
                    root.mostSellPersonId = personId
                }
                if (requestValue > root.mostBuyAmount) {
                    root.mostBuyAmount = requestValue
                    root.mostBuyPerson = PersonDao.getName(personId)
                    root.mostBuyPersonId = personId
                }
            } else if (activityReportRoot is ActivityReportDetails) {
                val reportDetails = activityReportRoot
                if (reportDetails.reportKey == ReportKeys.personByDebt) {
                    // The debt list takes only existing persons with a positive balance, and only
                    // when the details screen has no date range; with a range set this report adds
                    // nothing.
                    if (PersonDao.existsPerson(personId) && balance > 0.0 && !reportDetails.hasDateRange) {
                        if (reportDetails.exportExcel == true) {
                            addPersonDetails(personId)
                        } else {
                            val item = createPersonRow(cursor)
                            item.subtitle =
                                reportDetails.getString(R.string.net_debt) + " : " + PriceFormatter.formatWithoutSign(
                                    balance
                                ) + " " + SupermarketApp.currency
                        }
                    }
                }
                if (reportDetails.reportKey == ReportKeys.personByRequest) {
                    // Mirror of the debt case for negative balances, with the negative balance
                    // passed to formatWithoutSign for the subtitle.
                    if (PersonDao.existsPerson(personId) && balance < 0.0 && !reportDetails.hasDateRange) {
                        if (reportDetails.exportExcel == true) {
                            addPersonDetails(personId)
                        } else {
                            val item = createPersonRow(cursor)
                            item.subtitle =
                                reportDetails.getString(R.string.txt_total_cost) + " : " + PriceFormatter.formatWithoutSign(
                                    balance
                                ) + " " + SupermarketApp.currency
                        }
                    }
                }
            }
        }
        cursor.close()
        // Header inserted after the loop so it sits above the person rows appended during it, then
        // the details screen is finished.
        if (activityReportRoot is ActivityReportDetails) {
            if (activityReportRoot.exportExcel == true) {
                addPersonDetails(0)
                activityReportRoot.finish()
            }
        }
    }
}
