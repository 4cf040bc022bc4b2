/*
 * Builds the ledger report by reading fund accounts, deposits, withdrawals, cheques, costs and
 * in/out lines from the app database and keeping rows that fall inside the shared date range. Each
 * loader then acts on the caller's screen type. For ActivityReportRoot it only counts rows or adds
 * amounts into totals on the shared state. For ActivityReportDetails it either builds list items
 * into the shared items list or, when exporting, appends spreadsheet rows to the state's excel
 * array. In export mode a loader ends by adding the header row at index 0, above the data rows
 * already added, and then finishes the activity.
 */
package app.report.rows

import android.app.Activity
import android.database.Cursor
import app.cheque.ChequeRepository
import cost.CostDateField
import costgroup.CostTypes
import fundacc.FundAccFieldNames
import app.inout.InOutTable
import app.media.Constants
import app.person.balance.PersonDao
import app.withdrawal.WithdrawalTable
import deposit.DepositRepository
import database.LedgerQueries
import export.ExcelRow
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.cheque.ActivityViewCheque
import ir.zallemex.supermarket.cost.ActivityViewCost
import ir.zallemex.supermarket.fund_acc.deposit.ActivityViewDeposit
import ir.zallemex.supermarket.fund_acc.fund.ActivityViewFund
import ir.zallemex.supermarket.fund_acc.withdrawal.ActivityViewWithdrawal
import ir.zallemex.supermarket.report.report_all.ActivityReportDetails
import ir.zallemex.supermarket.report.report_all.ActivityReportDetails.ReportItem
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import report.ReportKeys
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import kotlin.math.max

object ReportRowLoader {

    /**
     * Refers to the companion of ActivityReportRoot, so every method reads the same date range and
     * writes the same totals and excel array. The loaders add onto existing totals rather than
     * zeroing them; only sumInOutTotals resets its own total.
     */
    private val state get() = ActivityReportRoot

    /**
     * Counts or lists non-removed pay-type fund accounts. Unlike the loaders that use sqlFilter,
     * it applies the date range in SQL as an inclusive BETWEEN on the fund account's date column.
     * With no range, all pay-type accounts are read.
     */
    fun loadFundAccounts(activity: Activity) {
        val s = state
        var sql = "SELECT * FROM fund_acc where remove = 0 AND type = ${FundAccFieldNames.payType} "
        if (s.hasDateRange) {
            val db = FundAccFieldNames
            // startDate and endDate are numbers, so they are placed into the SQL unquoted; the
            // leading space in the base string keeps the added clause separate.
            sql += "AND ${db.dateTimeColumn} between ${s.startDate} AND ${s.endDate}"
        }
        val fundCursor = SupermarketApp.instance.database.rawQuery(sql, null)
        if (activity is ActivityReportRoot) {
            // The root screen needs only the row count, so the cursor's rows are never walked
            // here.
            state.fundAccountCount = fundCursor.count
        } else if (activity is ActivityReportDetails) {
            while (fundCursor.moveToNext()) {
                // Export mode passes only the id, and the row builder reloads the full record by
                // id; list mode builds the item straight from the current cursor position.
                if (activity.exportExcel) addFundAccountFullRow(Extensions.getCursorLong(fundCursor,"fund_acc_id")) else buildFundAccountItem(fundCursor)
            }
        }
        fundCursor.close()
        // The header is added after the data rows, but it is inserted at index 0, so it ends up
        // first; finishing closes the details screen once the export array is complete.
        if (activity is ActivityReportDetails && activity.exportExcel) {
            addFundAccountFullRow(0)
            activity.finish()
        }
    }

    /**
     * Sums or lists deposits. sqlFilter is appended to the query, and the date range is also
     * checked in code on each row's parsed date. Each deposit is classified by the type of its
     * fund account. Receive-type deposits feed depositRecive or the depositToFund report, and
     * pay-type deposits feed depositPay or the depositToAcc report. Any other type matches no when
     * branch and is ignored.
     */
    fun loadDeposits(activity: Activity) {
        val app = SupermarketApp.instance
        val sql = "SELECT * FROM deposit where remove = 0 " + app.sqlFilter
        val cursor = app.database.rawQuery(sql, null)
        while (cursor.moveToNext()) {
            val fid = Extensions.getCursorLong(cursor, "fund_acc_id")
            val type = FundAccFieldNames.getType(fid)
            val dt = AppUtils.parseTimeToMillis(Extensions.getCursorString(cursor, DepositRepository.dateTimeColumn))
            val price = Extensions.getCursorDouble(cursor, "price")
            if (activity is ActivityReportRoot) {
                when (type) {
                    FundAccFieldNames.receiveType -> {
                        // A row counts when a range is set and its date lies inside it
                        // inclusively, or when no range is set; both branches do the same work.
                        // Example: with startDate 100 and endDate 200, a date of 200 is added and
                        // 201 is skipped.
                        if (state.hasDateRange && state.startDate<=dt && state.endDate>=dt)
                            state.depositRecive = AppUtils.sumPrecise(state.depositRecive,price)
                        else if (!state.hasDateRange)
                            state.depositRecive = AppUtils.sumPrecise(state.depositRecive,price)
                    }
                    FundAccFieldNames.payType -> {
                        if (state.hasDateRange && state.startDate<=dt && state.endDate>=dt)
                            state.depositPay = AppUtils.sumPrecise(state.depositPay,price)
                        else if (!state.hasDateRange)
                            state.depositPay = AppUtils.sumPrecise(state.depositPay,price)
                    }
                }
            } else if (activity is ActivityReportDetails) {
                when (type) {
                    FundAccFieldNames.receiveType -> {
                        if (state.hasDateRange && state.startDate<=dt && state.endDate>=dt)
                            appendDepositEntryA(activity, cursor)
                        else if (!state.hasDateRange)
                            appendDepositEntryA(activity, cursor)
                    }
                    FundAccFieldNames.payType -> {
                        if (state.hasDateRange && state.startDate<=dt && state.endDate>=dt)
                            appendDepositEntryB(activity, cursor)
                        else if (!state.hasDateRange)
                            appendDepositEntryB(activity, cursor)
                    }
                }
            }
        }
        cursor.close()
        // Header row with id 0 goes to the front of the export, after all data rows are in place.
        if (activity is ActivityReportDetails && activity.exportExcel) {
            addDepositRow(0)
            activity.finish()
        }
    }

    /**
     * Mirrors loadDeposits for the withdrawal table, but the mapping is crossed in details mode.
     * Receive-type accounts go to entry B, the withdrawalFromFund report, and pay-type accounts go
     * to entry A, the withdrawalFromAcc report. On the root screen, receive type still adds to
     * withdrawalRecive and pay type to withdrawalPay.
     */
    fun loadWithdrawals(activity: Activity) {
        val app = SupermarketApp.instance
        val sql = "SELECT * FROM withdrawal where remove = 0 " + app.sqlFilter
        val cursor = app.database.rawQuery(sql, null)
        while (cursor.moveToNext()) {
            val fid = Extensions.getCursorLong(cursor, "fund_acc_id")
            val type = FundAccFieldNames.getType(fid)
            val dt = AppUtils.parseTimeToMillis(Extensions.getCursorString(cursor, WithdrawalTable.dateTimeColumn))
            val price = Extensions.getCursorDouble(cursor, "price")
            if (activity is ActivityReportRoot) {
                when (type) {
                    FundAccFieldNames.receiveType -> {
                        if (state.hasDateRange && state.startDate<=dt && state.endDate>=dt)
                            state.withdrawalRecive = AppUtils.sumPrecise(state.withdrawalRecive,price)
                        else if (!state.hasDateRange)
                            state.withdrawalRecive = AppUtils.sumPrecise(state.withdrawalRecive,price)
                    }
                    FundAccFieldNames.payType -> {
                        if (state.hasDateRange && state.startDate<=dt && state.endDate>=dt)
                            state.withdrawalPay = AppUtils.sumPrecise(state.withdrawalPay,price)
                        else if (!state.hasDateRange)
                            state.withdrawalPay = AppUtils.sumPrecise(state.withdrawalPay,price)
                    }
                }
            } else if (activity is ActivityReportDetails) {
                when (type) {
                    FundAccFieldNames.receiveType -> {
                        if (state.hasDateRange && state.startDate<=dt && state.endDate>=dt)
                            appendWithdrawalEntryB(activity, cursor)
                        else if (!state.hasDateRange)
                            appendWithdrawalEntryB(activity, cursor)
                    }
                    FundAccFieldNames.payType -> {
                        if (state.hasDateRange && state.startDate<=dt && state.endDate>=dt)
                            appendWithdrawalEntryA(activity, cursor)
                        else if (!state.hasDateRange)
                            appendWithdrawalEntryA(activity, cursor)
                    }
                }
            }
        }
        cursor.close()
        if (activity is ActivityReportDetails && activity.exportExcel) {
            addWithdrawalRow(0)
            activity.finish()
        }
    }

    /**
     * Sums or lists cheques. On the root screen the range test uses the shared state and sends
     * matches to accumulateChequeTotals. On the details screen the test reads the details
     * activity's own startDate, endDate and hasDateRange, and matches go through
     * appendChequeDetail, which filters by report key.
     */
    fun loadCheques(activity: Activity) {
        val app = SupermarketApp.instance
        val sql = "SELECT * FROM cheque where remove = 0 " + app.sqlFilter
        val cursor = app.database.rawQuery(sql, null)
        while (cursor.moveToNext()) {
            val dt = AppUtils.parseTimeToMillis(Extensions.getCursorString(cursor, ChequeRepository.dateTimeColumn))
            val receiver = Extensions.getCursorLong(cursor, "receiver_id")
            val payer    = Extensions.getCursorLong(cursor, "payer_id")
            val amount   = Extensions.getCursorDouble(cursor, "amount")
            if (activity is ActivityReportRoot) {
                if (state.hasDateRange && state.startDate<=dt && state.endDate>=dt)
                    accumulateChequeTotals(activity, payer, amount, receiver)
                else if (!state.hasDateRange)
                    accumulateChequeTotals(activity, payer, amount, receiver)
            } else if (activity is ActivityReportDetails) {
                // A row inside the activity's range is listed; otherwise it is listed only when
                // that activity has no range set.
                if (activity.startDate <= dt && activity.endDate >= dt)
                    appendChequeDetail(activity, receiver, payer, cursor)
                else if (!activity.hasDateRange)
                    appendChequeDetail(activity, receiver, payer, cursor)
            }
        }
        cursor.close()
        if (activity is ActivityReportDetails && activity.exportExcel) {
            addChequeRow(0)
            activity.finish()
        }
    }

    /**
     * Adds costs to costTotal and lists them on the details screen; rows with a price of 0.0 are
     * skipped. With no range, each cost counts in full. With a range, a cost that has both
     * from_date and to_date is split into equal daily shares, and only the days inside the range
     * are counted. A cost missing either date counts in full when its own date column lies inside
     * the range.
     */
    fun loadCosts(activity: Activity) {
        val app = SupermarketApp.instance
        val sql = "SELECT * FROM cost WHERE remove = 0 " + app.sqlFilter
        val cursor = app.database.rawQuery(sql, null)
        while (cursor.moveToNext()) {
            val price = Extensions.getCursorDouble(cursor, "price")
            if (price == 0.0) continue
            var date = AppUtils.parseTimeToMillis(Extensions.getCursorString(cursor, "from_date"))
            val dt   = AppUtils.parseTimeToMillis(Extensions.getCursorString(cursor, "to_date"))
            val dt0  = AppUtils.parseTimeToMillis(Extensions.getCursorString(cursor, CostDateField.dateTimeColumn))
            // Day count between to_date and from_date; the +1 below makes the span inclusive of
            // both ends. Example: price 300 with diff 2 gives a share of 100 for each of three
            // days.
            val diff = AppUtils.daysBetweenPersianDates(
                Extensions.getCursorString(cursor, "to_date"),
                Extensions.getCursorString(cursor, "from_date")
            )
            if (state.hasDateRange) {
                if (dt != 0L && date != 0L) {
                    // Spread the cost evenly over each valid day of its range that falls inside the filter
                    val share = price / (diff + 1)
                    var cpt = 0.0
                    // A from date later than the to date skips the loop, so cpt stays 0.0 and the
                    // cost is neither added nor listed.
                    if (date <= dt) {
                        // Steps the parsed value up by one each pass until it equals the to value.
                        // Many of the numbers it passes are not valid days, and the checks below
                        // skip them without adding a share.
                        while (true) {
                            if (date != 0L) {
                                // Reads digits 4–5 as month and 6–7 as day from the decimal form
                                // of the value, so the value needs at least eight digits or
                                // substring throws.
                                val mo = date.toString().substring(4, 6).toInt()
                                val da = date.toString().substring(6, 8).toInt()
                                // Accepts months 1–12, days 1–31 in months 1–6 and days 1–30 in
                                // months 7–12, and only days inside the filter. Example: after day
                                // 31 of month 6, days 32 to 99 and day 00 are skipped until day 01
                                // of month 7.
                                if (mo <= 12 && !((mo < 7 && da > 31) || (mo > 6 && da > 30))
                                    && da <= 32 && mo != 0 && da != 0
                                    && state.startDate <= date && date <= state.endDate
                                ) {
                                    state.costTotal = AppUtils.sumPrecise(state.costTotal, share)
                                    cpt = AppUtils.sumPrecise(cpt, share)
                                }
                            }
                            // The exit check comes after the day is processed, so the to date
                            // itself also receives a share.
                            if (date == dt) break
                            date++
                        }
                    }
                    // cpt holds only the in-range part of this cost. A cost with no in-range day
                    // is neither listed nor exported, and the listed amount is cpt rather than the
                    // full price.
                    if (cpt != 0.0 && activity is ActivityReportDetails) {
                        if (activity.exportExcel)
                            addCostRow(Extensions.getCursorLong(cursor, "cost_id"), cpt)
                        else
                            buildCostItem(cursor, cpt)
                    }
                } else {
                    // Uses the single date column, so the full price is counted only when that
                    // date falls inside the filter.
                    if (state.startDate <= dt0 && dt0 <= state.endDate) {
                        state.costTotal = AppUtils.sumPrecise(state.costTotal,price)
                        if (activity is ActivityReportDetails) {
                            if (activity.exportExcel)
                                addCostRow(Extensions.getCursorLong(cursor, "cost_id"), price)
                            else
                                buildCostItem(cursor, price)
                        }
                    }
                }
            } else {
                state.costTotal = AppUtils.sumPrecise(state.costTotal,price)
                if (activity is ActivityReportDetails) {
                    if (activity.exportExcel)
                        addCostRow(Extensions.getCursorLong(cursor, "cost_id"), price)
                    else
                        buildCostItem(cursor, price)
                }
            }
        }
        cursor.close()
        if (activity is ActivityReportDetails && activity.exportExcel) {
            // Header row for the cost export; the 0.0 amount is ignored when id is 0.
            addCostRow(0, 0.0)
            activity.finish()
        }
    }

    /**
     * Same flow as loadFundAccounts for receive-type accounts. The root count goes into
     * fundAccountCountB, and details mode uses the brief export row or the summary list item.
     */
    fun loadFundAccountTotals(activity: Activity) {
        val s = state
        var sql = "SELECT * FROM fund_acc where remove = 0 AND type = ${FundAccFieldNames.receiveType} "
        if (s.hasDateRange) {
            val db = FundAccFieldNames
            sql += "AND ${db.dateTimeColumn} between ${s.startDate} AND ${s.endDate}"
        }
        val fundCursor = SupermarketApp.instance.database.rawQuery(sql, null)
        if (activity is ActivityReportRoot) {
            state.fundAccountCountB = fundCursor.count
        } else if (activity is ActivityReportDetails) {
            while (fundCursor.moveToNext()) {
                if (activity.exportExcel) addFundAccountBriefRow(Extensions.getCursorLong(fundCursor,"fund_acc_id")) else buildFundAccountSummaryItem(fundCursor)
            }
        }
        fundCursor.close()
        if (activity is ActivityReportDetails && activity.exportExcel) {
            addFundAccountBriefRow(0)
            activity.finish()
        }
    }

    // ----- helper functions for entry B/A -----
    private fun appendDepositEntryA(activity: ActivityReportDetails, cursor: Cursor) {
        // Keeps the deposit only when the details screen shows the depositToFund report; under any
        // other key the row is dropped.
        if (activity.reportKey == ReportKeys.depositToFund) {
            if (activity.exportExcel) addDepositRow(Extensions.getCursorLong(cursor,"deposit_id")) else buildDepositItem(cursor)
        }
    }
    private fun appendDepositEntryB(activity: ActivityReportDetails, cursor: Cursor) {
        // Keeps the deposit only for the depositToAcc report.
        if (activity.reportKey == ReportKeys.depositToAcc) {
            if (activity.exportExcel) addDepositRow(Extensions.getCursorLong(cursor,"deposit_id")) else buildDepositItem(cursor)
        }
    }
    private fun appendWithdrawalEntryA(activity: ActivityReportDetails, cursor: Cursor) {
        // Keeps the withdrawal only for the withdrawalFromAcc report.
        if (activity.reportKey == ReportKeys.withdrawalFromAcc) {
            if (activity.exportExcel) addWithdrawalRow(Extensions.getCursorLong(cursor,"withdrawal_id")) else buildWithdrawalItem(cursor)
        }
    }
    private fun appendWithdrawalEntryB(activity: ActivityReportDetails, cursor: Cursor) {
        // Keeps the withdrawal only for the withdrawalFromFund report.
        if (activity.reportKey == ReportKeys.withdrawalFromFund) {
            if (activity.exportExcel) addWithdrawalRow(Extensions.getCursorLong(cursor,"withdrawal_id")) else buildWithdrawalItem(cursor)
        }
    }
    private fun appendChequeDetail(activity: ActivityReportDetails, receiver: Long, payer: Long, cursor: Cursor) {
        // The payedCheque report drops cheques whose receiver is SELF_PERSON_ID, and the
        // recivedCheque report drops cheques whose payer is SELF_PERSON_ID. Any other report key
        // lists every cheque it is given.
        when {
            activity.reportKey == ReportKeys.payedCheque && receiver == Constants.SELF_PERSON_ID -> return
            activity.reportKey == ReportKeys.recivedCheque && payer == Constants.SELF_PERSON_ID  -> return
        }
        if (activity.exportExcel) addChequeRow(Extensions.getCursorLong(cursor,"cheque_id")) else buildChequeItem(cursor)
    }

    // ----- builder functions -----

    fun buildFundAccountItem(cursor: Cursor): ReportItem {
        // Balance is deposit minus withdrawal through a precise sum. Example: deposit 500 and
        // withdrawal 120 give 380, which is shown with two decimals and the currency.
        val depositValue = AppUtils.sumPrecise(
            Extensions.getCursorDouble(cursor, "deposit"), -Extensions.getCursorDouble(cursor, "withdrawal")
        )
        val item = ReportItem()
        // extraValue carries the row id, paired with extraKey and targetActivity further down, so
        // the item names which record and screen it refers to.
        item.extraValue = Extensions.getCursorLong(cursor,"fund_acc_id")
        val app = SupermarketApp.instance
        item.title = app.context.getString(2131951676) + " : " + AppUtils.wrapBold(Extensions.getCursorString(cursor,"name"))
        item.subtitle = app.context.getString(2131951677) + " : " + AppUtils.wrapBold(
            PriceFormatter.format2(depositValue) + " " + app.currency)
        item.tag = "fund_acc_"
        item.targetActivity = ActivityViewFund::class.java
        item.extraKey = "fund_acc_id"
        item.note = app.context.getString(2131952693)
        item.timestamp = Extensions.getCursorLong(cursor, PersonDao.updateTimeColumn)
        // The item is appended to the details screen's shared list and also returned; callers in
        // this object ignore the return value.
        ActivityReportDetails.items.add(item)
        return item
    }

    fun addFundAccountFullRow(id: Long) {
        // An id of 0 means the header row. Its eleven cells line up with the eleven cells of a
        // data row.
        if (id == 0L) {
            val app = SupermarketApp.instance
            val row = ExcelRow()
            row.addCell(app.context.getString(R.string.row_number))
            row.addCell(app.context.getString(R.string.name))
            row.addCell(app.context.getString(2131951690))
            row.addCell(app.context.getString(R.string.person_id))
            row.addCell(app.context.getString(R.string.all_deposit_size))
            row.addCell(app.context.getString(R.string.all_with_draw))
            row.addCell(app.context.getString(2131952052))
            row.addCell(app.context.getString(R.string.type))
            row.addCell(app.context.getString(R.string.limit_type))
            row.addCell(app.context.getString(R.string.currency))
            row.addCell(app.context.getString(2131952844))
            state.excelArray.add(0, row)
        } else {
            val r = LedgerQueries.loadFundAccount(id)
            val row = ExcelRow()
            row.addCell("" + r.id); row.addCell(r.name); row.addCell(r.info)
            row.addCell(r.ownerName); row.addCell("" + r.deposit); row.addCell("" + r.withdrawal)
            // The column under the limit_type header is always written empty.
            row.addCell("" + r.balance); row.addCell("" + r.type); row.addCell("")
            row.addCell("" + SupermarketApp.instance.currency); row.addCell("" + r.updateTime)
            state.excelArray.add(row)
        }
    }

    fun buildChequeItem(cursor: Cursor): ReportItem {
        val payer    = Extensions.getCursorLong(cursor, "payer_id")
        val receiver = Extensions.getCursorLong(cursor, "receiver_id")
        val item = ReportItem()
        item.extraValue = Extensions.getCursorLong(cursor,"cheque_id")
        val app = SupermarketApp.instance
        // Uses one title label when the receiver is SELF_PERSON_ID and the other label otherwise.
        // The name shown is that of whichever of payer or receiver has the larger id.
        if (receiver == Constants.SELF_PERSON_ID)
            item.title = app.context.getString(2131953453) + " : " + PersonDao.getName(max(payer, receiver))
        else
            item.title = app.context.getString(2131953666) + " : " + PersonDao.getName(max(payer, receiver))
        // Amount is shown in plain price format, unlike the fund account items, which use format2.
        item.subtitle = app.context.getString(R.string.cheque_amount) + " : " + PriceFormatter.formatPlain(
                Extensions.getCursorDouble(cursor, "amount")
            ) + " " + app.currency
        item.detail = app.context.getString(2131952205) + " : " + AppUtils.wrapBold(
                Extensions.getCursorString(cursor, WithdrawalTable.dateTimeColumn)
            )
        item.tag = "cheque_"
        item.targetActivity = ActivityViewCheque::class.java
        item.extraKey = "cheque_id"
        item.note = app.context.getString(2131952708)
        item.timestamp = Extensions.getCursorLong(cursor, PersonDao.updateTimeColumn)
        ActivityReportDetails.items.add(item)
        return item
    }

    fun addChequeRow(id: Long) {
        // Header row of eleven cells matching the eleven data cells below: payer and receiver
        // names, amount, status, reference, two cheque number fields, bank, transfer person and
        // info.
        if (id == 0L) {
            val app = SupermarketApp.instance
            val row = ExcelRow()
            row.addCell(app.context.getString(R.string.row_number))
            row.addCell(app.context.getString(2131953453))
            row.addCell(app.context.getString(2131953666))
            row.addCell(app.context.getString(R.string.cheque_amount))
            row.addCell(app.context.getString(R.string.status))
            row.addCell(app.context.getString(R.string.reference_info))
            row.addCell(app.context.getString(R.string.cheque_number))
            row.addCell(app.context.getString(2131951942))
            row.addCell(app.context.getString(R.string.bank_name))
            row.addCell(app.context.getString(R.string.associated_person))
            row.addCell(app.context.getString(2131953097))
            state.excelArray.add(0, row)
        } else {
            val r = LedgerQueries.loadCheque(id)
            val row = ExcelRow()
            row.addCell("" + r.id)
            row.addCell(PersonDao.getName(r.payerId)); row.addCell(PersonDao.getName(r.receiverId))
            // Status text comes from getStatusLabel applied to the cheque's isPassed value.
            row.addCell("" + r.amount); row.addCell(ChequeRepository.getStatusLabel(r.isPassed))
            row.addCell("" + r.buySellId); row.addCell("" + r.chequeNumberText); row.addCell(r.chequeNumber)
            row.addCell(r.bankName); row.addCell(PersonDao.getName(r.transferToId)); row.addCell(r.info)
            state.excelArray.add(row)
        }
    }

    /**
     * totalAmount is what loadCosts counted for this cost, either the in-range daily shares or the
     * full price, so it can be smaller than the stored price.
     */
    fun buildCostItem(cursor: Cursor, totalAmount: Double): ReportItem {
        val from = Extensions.getCursorString(cursor, "from_date")
        val to   = Extensions.getCursorString(cursor, "to_date")
        val date = Extensions.getCursorString(cursor, CostDateField.dateTimeColumn)
        val item = ReportItem()
        item.extraValue = Extensions.getCursorLong(cursor,"cost_id")
        val app = SupermarketApp.instance
        item.title = app.context.getString(R.string.cost_title) + " : " + AppUtils.wrapBold(Extensions.getCursorString(cursor, "name"))
        item.subtitle = app.context.getString(2131951855) + " : " + PriceFormatter.formatPlain(totalAmount) + " " + app.currency
        // A cost with both from and to empty shows its single date; otherwise it shows the from–to
        // span, even if only one of the two is set.
        if (from.isEmpty() && to.isEmpty())
            item.detail = app.context.getString(2131953768) + " : " + AppUtils.wrapBold(date)
        else
            item.detail = app.context.getString(2131952564) + " : " + AppUtils.wrapBold(from) +
                          "  " + app.context.getString(R.string.tapply) + " : " + AppUtils.wrapBold(to)
        item.tag = "cost_"
        item.targetActivity = ActivityViewCost::class.java
        item.extraKey = "cost_id"
        item.note = app.context.getString(2131952665)
        // Unlike the other builders, this one sets no timestamp on the item.
        ActivityReportDetails.items.add(item)
        return item
    }

    fun addCostRow(id: Long, amount: Double) {
        // Header of seven cells; the amount column's title includes the currency, matching the
        // bare number written for data rows.
        if (id == 0L) {
            val app = SupermarketApp.instance
            val row = ExcelRow()
            row.addCell(app.context.getString(R.string.cost_title))
            row.addCell(app.context.getString(2131952160) + " " + app.currency)
            row.addCell(app.context.getString(2131952562))
            row.addCell(app.context.getString(R.string.tapply))
            row.addCell(app.context.getString(R.string.description))
            row.addCell(app.context.getString(2131953097))
            row.addCell(app.context.getString(R.string.cost_type))
            state.excelArray.add(0, row)
        } else {
            val r = LedgerQueries.loadCost(id)
            val row = ExcelRow()
            // Writes the passed amount rather than the stored price, so the export matches what
            // loadCosts counted; the payer column is the name of the fund account in payFromId.
            row.addCell(r.name); row.addCell("" + amount); row.addCell(r.fromDate)
            row.addCell(r.toDate); row.addCell(r.info); row.addCell(FundAccFieldNames.getFundAccName(r.payFromId))
            row.addCell(CostTypes.getCostGroupName(r.costGroupId))
            state.excelArray.add(row)
        }
    }

    fun addDepositRow(id: Long) {
        // Header of six cells matching the six data cells written below.
        if (id == 0L) {
            val app = SupermarketApp.instance
            val row = ExcelRow()
            row.addCell(app.context.getString(R.string.row_number))
            row.addCell(app.context.getString(R.string.fund_account_name))
            row.addCell(app.context.getString(2131951855))
            row.addCell(app.context.getString(2131952205))
            row.addCell(app.context.getString(2131952844))
            row.addCell(app.context.getString(R.string.made_cheque))
            state.excelArray.add(0, row)
        } else {
            // Data row for one deposit, reloaded by id. The fund account appears as its label, not
            // its id.
            val r = LedgerQueries.loadDeposit(id)
            val row = ExcelRow()
            row.addCell("" + id)
            row.addCell(FundAccFieldNames.getFundAccountLabel(r.fundAccId))
            row.addCell("" + r.personId); row.addCell("" + r.chequeId)
            row.addCell("" + r.payReceiveId)
            // The made-cheque column shows the deposit's cheque.
            row.addCell("" + r.chequeId)
            state.excelArray.add(row)
        }
    }

    fun buildDepositItem(cursor: Cursor): ReportItem {
        // Builds a list item for the deposit at the cursor's current row; the cursor must already
        // be positioned on it.
        val item = ReportItem()
        item.extraValue = Extensions.getCursorLong(cursor,"deposit_id")
        val app = SupermarketApp.instance
        item.title = app.context.getString(R.string.account_to_deposit) + " : " + FundAccFieldNames.getFundAccountLabel(Extensions.getCursorLong(cursor,"fund_acc_id"))
        item.subtitle = app.context.getString(2131952280) + " : " + PriceFormatter.formatPlain(
            Extensions.getCursorDouble(cursor, "price")
        ) + " " + app.currency
        item.detail = app.context.getString(2131952205) + " : " + AppUtils.wrapBold(
            Extensions.getCursorString(cursor, DepositRepository.dateTimeColumn)
        )
        item.tag = "deposit_"
        item.targetActivity = ActivityViewDeposit::class.java
        item.extraKey = "deposit_id"
        item.note = app.context.getString(2131952714)
        item.timestamp = Extensions.getCursorLong(cursor, PersonDao.updateTimeColumn)
        ActivityReportDetails.items.add(item)
        return item
    }

    fun buildFundAccountSummaryItem(cursor: Cursor): ReportItem {
        // Same deposit-minus-withdrawal balance as buildFundAccountItem, but with different title
        // and note labels for receive-type accounts.
        val depositValue = AppUtils.sumPrecise(Extensions.getCursorDouble(cursor, "deposit"), -Extensions.getCursorDouble(cursor, "withdrawal")
        )
        val item = ReportItem()
        item.extraValue = Extensions.getCursorLong(cursor,"fund_acc_id")
        val app = SupermarketApp.instance
        item.title = app.context.getString(2131952583) + " : " + AppUtils.wrapBold(Extensions.getCursorString(cursor, "name"))
        item.subtitle = app.context.getString(R.string.money) + " : " + AppUtils.wrapBold(PriceFormatter.format2(depositValue) + " " + app.currency)
        item.tag = "fund_acc_"
        item.targetActivity = ActivityViewFund::class.java
        item.extraKey = "fund_acc_id"
        item.note = app.context.getString(R.string.tap_to_edit_delete)
        item.timestamp = Extensions.getCursorLong(cursor, PersonDao.updateTimeColumn)
        ActivityReportDetails.items.add(item)
        return item
    }

    fun addFundAccountBriefRow(id: Long) {
        // Header of six cells for the brief fund account export, without the info, balance, type,
        // limit and currency columns of the full row.
        if (id == 0L) {
            val app = SupermarketApp.instance
            val row = ExcelRow()
            row.addCell(app.context.getString(R.string.row_number))
            row.addCell(app.context.getString(R.string.name))
            row.addCell(app.context.getString(R.string.person_id))
            row.addCell(app.context.getString(R.string.all_deposit_size))
            row.addCell(app.context.getString(R.string.all_with_draw))
            row.addCell(app.context.getString(2131952844))
            state.excelArray.add(0, row)
        } else {
            val r = LedgerQueries.loadFundAccount(id)
            val row = ExcelRow()
            row.addCell("" + r.id); row.addCell(r.name); row.addCell(r.ownerName)
            row.addCell("" + r.deposit); row.addCell("" + r.withdrawal); row.addCell("" + r.updateTime)
            state.excelArray.add(row)
        }
    }

    fun addWithdrawalRow(id: Long) {
        // Header of six cells; same column titles as the deposit export.
        if (id == 0L) {
            val app = SupermarketApp.instance
            val row = ExcelRow()
            row.addCell(app.context.getString(R.string.row_number))
            row.addCell(app.context.getString(R.string.fund_account_name))
            row.addCell(app.context.getString(2131951855))
            row.addCell(app.context.getString(2131952205))
            row.addCell(app.context.getString(2131952844))
            row.addCell(app.context.getString(R.string.made_cheque))
            state.excelArray.add(0, row)
        } else {
            val r = LedgerQueries.loadWithdrawal(id)
            val row = ExcelRow()
            row.addCell("" + id)
            row.addCell(FundAccFieldNames.getFundAccountLabel(r.fundAccId))
            row.addCell("" + r.personId); row.addCell("" + r.chequeId)
            // The last cell is the payment label that WithdrawalTable looks up for this withdrawal
            // id.
            row.addCell("" + r.costId); row.addCell("" + WithdrawalTable.getPaymentLabel(id))
            state.excelArray.add(row)
        }
    }

    fun buildWithdrawalItem(cursor: Cursor): ReportItem {
        // Builds a list item for the withdrawal at the cursor's current row, keyed by
        // withdrawal_id.
        val item = ReportItem()
        item.extraValue = Extensions.getCursorLong(cursor,"withdrawal_id")
        val app = SupermarketApp.instance
        item.title = app.context.getString(R.string.account_to_withdrawal) + " : " + FundAccFieldNames.getFundAccountLabel(
            Extensions.getCursorLong(cursor, "fund_acc_id")
        )
        item.subtitle = app.context.getString(R.string.size_of_withdrawal) + " : " + PriceFormatter.formatPlain(
            Extensions.getCursorDouble(cursor, "price")
        ) + " " + app.currency
        item.detail = app.context.getString(2131952205) + " : " + AppUtils.wrapBold(
            Extensions.getCursorString(cursor, WithdrawalTable.dateTimeColumn)
        )
        item.tag = "withdrawal_"
        item.targetActivity = ActivityViewWithdrawal::class.java
        item.extraKey = "withdrawal_id"
        item.note = app.context.getString(2131952780)
        item.timestamp = Extensions.getCursorLong(cursor, PersonDao.updateTimeColumn)
        ActivityReportDetails.items.add(item)
        return item
    }

    // ----- cheque accumulation helper -----
    private fun accumulateChequeTotals(activity: Activity, payer: Long, amount: Double, receiver: Long) {
        // A cheque whose payer is SELF_PERSON_ID increases receiveCount and personReceiveTotal,
        // and one whose receiver is that id increases payCount and personPayTotal. The payer test
        // comes first, so a cheque with both ids equal to it is counted once, under receive. A
        // cheque with neither id is ignored.
        val cashId = Constants.SELF_PERSON_ID
        when {
            payer == cashId -> { state.receiveCount++; state.personReceiveTotal = AppUtils.sumPrecise(state.personReceiveTotal, amount) }
            receiver == cashId -> { state.payCount++; state.personPayTotal = AppUtils.sumPrecise(state.personPayTotal, amount) }
        }
    }

    // ----- InOut and ServiceFix totals -----
    fun sumInOutTotals() {
        // Zeroes expenseTotal before summing, so repeated calls do not double it, unlike the other
        // totals here.
        state.expenseTotal = 0.0
        val app = SupermarketApp.instance
        val cursor = app.database.rawQuery("SELECT * FROM in_out WHERE remove = 0 " + app.sqlFilter, null)
        while (cursor.moveToNext()) {
            // Only in/out lines linked to an invoice cost count; lines with a zero price or zero
            // input are skipped.
            if (Extensions.getCursorLong(cursor, "invoice_cost_id") != 0L) {
                val price = Extensions.getCursorDouble(cursor, "price")
                val input = Extensions.getCursorDouble(cursor, "input")
                if (price == 0.0 || input == 0.0) continue
                val dt = AppUtils.parseTimeToMillis(Extensions.getCursorString(cursor, InOutTable.dateTimeColumn))
                if (state.hasDateRange) {
                    if (state.startDate <= dt && dt <= state.endDate)
                        // Each line adds price times input. Example: a price of 2.5 and an input
                        // of 4 add 10.
                        state.expenseTotal = AppUtils.sumPrecise(state.expenseTotal, price * input)
                } else state.expenseTotal = AppUtils.sumPrecise(state.expenseTotal, price * input)
            }
        }
        cursor.close()
    }

    fun sumServiceFixTotals() {
        val app = SupermarketApp.instance
        // The SQL keeps only lines with a service_id above 0. Lines with a zero service_fix_price
        // are skipped, and serviceCostTotal is added onto without being reset here.
        val cursor = app.database.rawQuery("SELECT * FROM in_out WHERE remove = 0 and service_id > 0 " + app.sqlFilter, null)
        while (cursor.moveToNext()) {
            val fix = Extensions.getCursorDouble(cursor, "service_fix_price")
            if (fix == 0.0) continue
            val dt = AppUtils.parseTimeToMillis(Extensions.getCursorString(cursor, InOutTable.dateTimeColumn))
            if (state.hasDateRange) {
                if (state.startDate <= dt && dt <= state.endDate)
                    state.serviceCostTotal = AppUtils.sumPrecise(state.serviceCostTotal, fix)
            } else state.serviceCostTotal = AppUtils.sumPrecise(state.serviceCostTotal, fix)
        }
        cursor.close()
    }
}
