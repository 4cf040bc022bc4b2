/*
 * Draws a line chart of one person's trade history with the store: buys, sells, payments and
 * receipts (cheques included), returns each way, and a running-balance series marked as debt.
 * onCreate checks the report permission and the `person_id` extra, then wires up the date pickers,
 * the period and zoom selectors, and one colored checkbox per series. Every period change, valid
 * date edit or checkbox toggle calls buildChart. buildChart reads four tables, merges rows of the
 * same type and day into ChartEntry objects, appends balance entries, filters by fromDay/toDay and
 * hands hellocharts one Line per checked series. ChartTouchListener maps a tapped point back to
 * its series by line color and shows it in a popup.
 */
package ir.zallemex.supermarket

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import belvara.BelvaRaRepository
import buysell.BuySellRepository
import app.cheque.ChequeRepository
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import lecho.lib.hellocharts.gesture.ZoomType
import lecho.lib.hellocharts.view.LineChartView
import app.media.BackgroundThenUi
import app.media.Constants
import lecho.lib.hellocharts.model.Axis
import lecho.lib.hellocharts.model.AxisValue
import lecho.lib.hellocharts.model.Line
import lecho.lib.hellocharts.model.LineChartData
import lecho.lib.hellocharts.model.PointValue
import lecho.lib.hellocharts.model.Viewport
import payment.PayReceiveTable
import app.marketer.PermissionManager
import app.person.balance.PersonDao
import java.util.ArrayList
import java.util.Collections
import kotlin.math.abs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyDateView
import tools.custom_views.flexbox.FlexboxLayout
import tools.custom_views.my_selector.MySelector
import widgets.FormViews

class ActivityCharts : SecureBaseActivity() {
    /**
     * Read from the `person_id` extra with -1 as default; onCreate finishes the activity unless it
     * is above 0, so buildChart always runs with a positive id.
     */
    private var personId: Long = 0
    lateinit var chart: LineChartView
    lateinit var chkBuy: CheckBox
    lateinit var chkSell: CheckBox
    lateinit var chkPay: CheckBox
    lateinit var chkRecive: CheckBox
    lateinit var chkBackFromSell: CheckBox
    lateinit var chkBackFromBuy: CheckBox
    lateinit var chkDebt: CheckBox
    lateinit var timeSelector: MySelector
    lateinit var lytDate: LinearLayout
    /**
     * fromTime/toTime are millisecond bounds set by the period handlers. buildChart filters only
     * on fromDay/toDay, and only when both are above 0, so 0 in either means no date filter.
     */
    private var fromTime = 0L
    private var fromDay: Long = 0
    private var toTime = 0L
    private var toDay: Long = 0
    lateinit var fromDateView: MyDateView
    lateinit var toDateView: MyDateView
    lateinit var txtDateView: TextView
    /**
     * Each period handler cancels this before changing the range, and a null value is skipped by
     * the safe call.
     */
    private var pendingTask: BackgroundThenUi? = null
    /**
     * The series colors have public getters because ChartTouchListener compares a tapped line's
     * color against them to tell which series was hit.
     */
    var colorDebt = 0
        private set
    var colorBuy = 0
        private set
    var colorPay = 0
        private set
    var colorSell = 0
        private set
    lateinit var lytCheckBoxes: FlexboxLayout
    var colorRecive = 0
        private set
    var colorBackFromSell = 0
        private set
    var colorBackFromBuy = 0
        private set
    /**
     * Type codes stored in ChartEntry.type. typeDebt marks the derived running-balance entries,
     * not rows read from a table.
     */
    private val typeBuy = 1
    private val typeSell = 2
    private val typePay = 3
    private val typeRecive = 4
    private val typeBackBuy = 5
    private val typeBackSell = 6
    private val typeDebt = 7
    /**
     * Parsed with Color.parseColor for both axes' line color.
     */
    private var lineColor = "#55888888"
    private var defaultText = ""
    /**
     * Set from SupermarketApp.currency in onCreate. It names the y axis and is appended to each
     * popup amount.
     */
    var currencyUnit = ""
        private set
    /**
     * The order of setup matters: the colors must be resolved before createCheckBoxes tints with
     * them, and the checkboxes must exist before buildChart reads their isChecked state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_charts)
        personId = intent.getLongExtra("person_id", -1)
        val lytRoot: LinearLayout = findViewById(R.id.root)
        timeSelector = findViewById(R.id.time_selector)
        chart = findViewById(R.id.chart)
        lytDate = findViewById(R.id.date_horizontal_layout)
        setShowBottom(false)
        // Admins skip this check. Any other user denied the report permission gets a message and
        // the activity closes before any view state or query is set up.
        if (!PermissionManager.isAdmin() && PermissionManager.isDenied(PermissionManager._VIEW_REPORT_PART_PERMISSION, 0L)) {
            AppUtils.showMessage(this, R.string.msg_permission_denied)
            finish()
            return
        }

        currencyUnit = SupermarketApp.currency

        val lytDateRoot: LinearLayout = findViewById(R.id.main_date_layout)
        // Inserted at child index 2 of the date root and hidden. Only the last-week and last-month
        // presets show it, with their computed range.
        txtDateView = FormViews.createTextView(self, null, "", 0, 0f, Gravity.CENTER)
        lytDateRoot.addView(txtDateView, 2)
        txtDateView.visibility = View.GONE

        fromDateView = findViewById(R.id.start_date_view)
        fromDateView.setHintAndDescText(getString(R.string.from_date))
        fromDateView.setDataOrTime1(MyDateView.modeDate)

        toDateView = findViewById(R.id.end_date_view)
        toDateView.setHintAndDescText(getString(R.string.to_date))
        toDateView.setDataOrTime1(MyDateView.modeDate)

        // Both date views call validators that ignore the lambda's arguments and re-read the two
        // fields themselves.
        fromDateView.work = { from, to, lastClick -> fromDateWork(from, to, lastClick) }

        toDateView.work = { from, to, lastClick -> toDateWork(from, to, lastClick) }

        timeSelector.addItem(getString(R.string.custom_date)) {
            showCustomDates()
        }

        timeSelector.addItem(getString(R.string.last_month)) {
            showLastMonth()
        }

        timeSelector.addItem(getString(R.string.last_week)) {
            showLastWeek()
        }

        timeSelector.addItem(getString(R.string.today)) {
            showToday()
        }

        timeSelector.addItem(getString(R.string.all)) {
            resetFilter()
        }

        timeSelector.setDescText(getString(R.string.information_time_period))

        val zoomSelector: MySelector = findViewById(R.id.zoom_type)
        zoomSelector.setDescText(getString(R.string.zoom_type))

        zoomSelector.addItem(getString(R.string.vertical)) {
            chart.zoomType = ZoomType.VERTICAL
        }

        zoomSelector.addItem(getString(R.string.horizontal)) {
            chart.zoomType = ZoomType.HORIZONTAL
        }

        zoomSelector.addItem(getString(R.string.all)) {
            chart.zoomType = ZoomType.HORIZONTAL_AND_VERTICAL
        }
        // Selects the last item added, so zoom starts as HORIZONTAL_AND_VERTICAL.
        zoomSelector.setSelectionLast(true)

        // Each color is both the checkbox tint and the line color of one series, so the checkbox
        // row works as the legend.
        colorDebt = ContextCompat.getColor(this, R.color.colorAccent)
        colorBuy = ContextCompat.getColor(this, R.color.buyColor)
        colorPay = ContextCompat.getColor(this, R.color.payColor)
        colorSell = ContextCompat.getColor(this, R.color.sellColor)
        colorRecive = ContextCompat.getColor(this, R.color.receiveColor)
        colorBackFromSell = ContextCompat.getColor(this, R.color.backFromSellColor)
        colorBackFromBuy = ContextCompat.getColor(this, R.color.backFromBuyColor)
        // The container for the series checkboxes, appended as the last child of the root layout.
        lytCheckBoxes = FlexboxLayout(self)
        lytCheckBoxes.alignContent = 2
        lytCheckBoxes.alignItems = 2
        lytCheckBoxes.flexDirection = 1
        lytCheckBoxes.flexWrap = 1
        lytCheckBoxes.justifyContent = 2
        lytCheckBoxes.setPadding(0, 0, 0, 20)
        lytRoot.addView(lytCheckBoxes)

        // removeAllViews makes sure createCheckBoxes starts from an empty container. buildChart
        // must follow createCheckBoxes, because its lateinit checkbox fields are read inside
        // buildChart.
        if (personId > 0) {
            lytCheckBoxes.removeAllViews()
            createCheckBoxes()
            buildChart()
        } else {
            finish()
            return
        }
        // Index 4 is the fifth item added, the "all" entry, whose callback is resetFilter.
        timeSelector.selectItemAt(4, true)
    }

    /**
     * Redraws only when validateDateRange accepts both fields; otherwise the chart keeps its
     * previous content.
     */
    private fun fromDateWork(from: String, to: String, lastClick: Int) {
        if (!validateDateRange()) return
        buildChart()
    }

    private fun toDateWork(from: String, to: String, lastClick: Int) {
        if (!validateDateRange()) return
        buildChart()
    }

    /**
     * Clears all four bounds and shows the pickers, but does not redraw. The chart keeps its last
     * data until both dates are entered and validated.
     */
    fun showCustomDates() {
        pendingTask?.cancel()
        lytDate.visibility = View.VISIBLE
        fromTime = 0
        toTime = 0
        fromDay = 0
        toDay = 0
        txtDateView.visibility = View.GONE
    }

    /**
     * toTime is the start of today plus 86,400,000 ms, one day. fromTime is now minus
     * 2,592,000,000 ms, 30 days; the L suffix keeps that product in Long. The bounds buildChart
     * actually filters on are fromDay, from the date 30 days back, and toDay, from
     * getPersianDateLong.
     */
    fun showLastMonth() {
        pendingTask?.cancel()
        lytDate.visibility = View.GONE
        toTime = AppUtils.persianDateToMillis(AppUtils.getPersianDate()) + (24 * 60 * 60 * 1000)
        fromTime = ActivityReportRoot.nowMillis() - (30 * 24 * 60 * 60 * 1000L)
        toDay = AppUtils.getPersianDateLong()
        fromDay = AppUtils.parseTimeToMillis(AppUtils.shiftPersianDate(AppUtils.getPersianDate(), -30))
        txtDateView.text =
            getString(R.string.from) + " " + AppUtils.shiftPersianDate(AppUtils.getPersianDate(), -30) + "     " + getString(
                R.string.to
            ) + "     " + AppUtils.getPersianDate()
        txtDateView.visibility = View.VISIBLE
        buildChart()
    }

    /**
     * Same as showLastMonth with 7 days. 7 * 86,400,000 = 604,800,000 still fits in Int, so this
     * product needs no L suffix.
     */
    fun showLastWeek() {
        pendingTask?.cancel()
        lytDate.visibility = View.GONE
        toTime = AppUtils.persianDateToMillis(AppUtils.getPersianDate()) + (24 * 60 * 60 * 1000)
        fromTime = ActivityReportRoot.nowMillis() - (7 * 24 * 60 * 60 * 1000)
        toDay = AppUtils.getPersianDateLong()
        fromDay = AppUtils.parseTimeToMillis(AppUtils.shiftPersianDate(AppUtils.getPersianDate(), -7))
        txtDateView.text =
            getString(R.string.from) + " " + AppUtils.shiftPersianDate(AppUtils.getPersianDate(), -7) + "     " + getString(
                R.string.to
            ) + "     " + AppUtils.getPersianDate()
        txtDateView.visibility = View.VISIBLE
        buildChart()
    }

    /**
     * Both fromDay and toDay come from today's date, so the filter keeps only entries whose date
     * value lies between them.
     */
    fun showToday() {
        pendingTask?.cancel()
        lytDate.visibility = View.GONE
        fromTime = AppUtils.persianDateToMillis(AppUtils.getPersianDate())
        toTime = ActivityReportRoot.startOfToday() + (24 * 60 * 60 * 1000)
        fromDay = AppUtils.getPersianDateLong()
        toDay = AppUtils.getPersianDateLong()
        txtDateView.visibility = View.GONE
        buildChart()
    }

    /**
     * With all bounds at 0, the `fromDay > 0 && toDay > 0` check in buildChart fails and every
     * entry is kept.
     */
    fun resetFilter() {
        pendingTask?.cancel()
        lytDate.visibility = View.GONE
        fromTime = 0
        toTime = 0
        fromDay = 0
        toDay = 0
        txtDateView.visibility = View.GONE
        buildChart()
    }

    /**
     * A field shorter than 5 characters counts as not filled in, and the method returns false
     * without a message. All four bounds are written before the order check, so a rejected
     * reversed range still leaves them holding the new values.
     */
    private fun validateDateRange(): Boolean {
        if (fromDateView.getString().length < 5) {
            return false
        }
        if (toDateView.getString().length < 5) {
            return false
        }
        fromTime = AppUtils.persianDateToMillis(fromDateView.getString())
        toTime = AppUtils.persianDateToMillis(toDateView.getString()) + (24 * 60 * 60 * 1000)
        fromDay = AppUtils.parseTimeToMillis(fromDateView.getString())
        toDay = AppUtils.parseTimeToMillis(toDateView.getString())
        if (toDay < fromDay) {
            AppUtils.showMessage(this, R.string.msg_from_to_date)
            return false
        }
        return true
    }

    /**
     * Every checkbox starts checked, so all series are drawn at first. Each toggle redraws the
     * whole chart, including the database queries.
     */
    fun addCheckBox(checkBox: CheckBox) {
        lytCheckBoxes.setPadding(0, 20, 0, 0)
        checkBox.setPadding(15, 0, 15, 0)
        lytCheckBoxes.addView(checkBox)
        checkBox.tag = "m"
        checkBox.layoutDirection = View.LAYOUT_DIRECTION_RTL
        checkBox.isChecked = true
        checkBox.setOnCheckedChangeListener { _, _ ->
            buildChart()
        }
    }

    /**
     * Checkboxes appear in the order they are added here: debt, sell, buy, receive, pay,
     * return-from-sell, return-from-buy.
     */
    fun createCheckBoxes() {
        chkDebt = CheckBox(this)
        chkDebt.text = getString(R.string.debt)
        chkDebt.setTextColor(colorDebt)
        CompoundButtonCompat.setButtonTintList(chkDebt, ColorStateList.valueOf(colorDebt))
        addCheckBox(chkDebt)

        chkSell = CheckBox(this)
        chkSell.text = getString(R.string.sell)
        chkSell.setTextColor(colorSell)
        CompoundButtonCompat.setButtonTintList(chkSell, ColorStateList.valueOf(colorSell))
        addCheckBox(chkSell)

        chkBuy = CheckBox(this)
        chkBuy.text = getString(R.string.buy)
        chkBuy.setTextColor(colorBuy)
        CompoundButtonCompat.setButtonTintList(chkBuy, ColorStateList.valueOf(colorBuy))
        addCheckBox(chkBuy)

        chkRecive = CheckBox(this)
        chkRecive.text = getString(R.string.receive)
        chkRecive.setTextColor(colorRecive)
        CompoundButtonCompat.setButtonTintList(chkRecive, ColorStateList.valueOf(colorRecive))
        addCheckBox(chkRecive)

        chkPay = CheckBox(this)
        chkPay.text = getString(R.string.pay)
        chkPay.setTextColor(colorPay)
        CompoundButtonCompat.setButtonTintList(chkPay, ColorStateList.valueOf(colorPay))
        addCheckBox(chkPay)

        chkBackFromSell = CheckBox(this)
        chkBackFromSell.text = getString(R.string.back_from_sell)
        chkBackFromSell.setTextColor(colorBackFromSell)
        CompoundButtonCompat.setButtonTintList(chkBackFromSell, ColorStateList.valueOf(colorBackFromSell))
        addCheckBox(chkBackFromSell)

        chkBackFromBuy = CheckBox(this)
        chkBackFromBuy.text = getString(R.string.back_from_buy)
        chkBackFromBuy.setTextColor(colorBackFromBuy)
        CompoundButtonCompat.setButtonTintList(chkBackFromBuy, ColorStateList.valueOf(colorBackFromBuy))
        addCheckBox(chkBackFromBuy)
    }

    /**
     * One chart point. refId is the source row id. label is the raw date-time text shown on the x
     * axis. dayKey groups rows by day and orders them. date is compared against fromDay/toDay.
     * amount is either a transaction total or, for typeDebt, a running balance.
     */
    class ChartEntry {
        var refId: Long = 0
        var label = ""
        var type: Int = 0
        var dayKey: Long = 0
        var date: Long = 0
        var amount: Double = 0.0
    }

    /**
     * labels is the same list buildChart passes to the x axis, so every plotted x value has at
     * least one label with that x.
     */
    class ChartTouchListener(
        private val labels: MutableList<AxisValue>,
        private val charts: ActivityCharts
    ) : lecho.lib.hellocharts.listener.LineChartOnValueSelectListener {
        /**
         * Takes the first label whose x equals the tapped point. When a debt point and a
         * transaction point share an x, the label added first for that x wins.
         */
        override fun onValueSelected(lineIndex: Int, pointIndex: Int, value: PointValue) {
            val labelFilter = ArrayList<AxisValue>()
            for (chartLabel in labels) {
                if (chartLabel.value == value.x) {
                    labelFilter.add(chartLabel)
                }
            }
            val position = String(labelFilter[0].labelAsChars)
            val valueString: String
            // The series is found by its line color. lineIndex indexes the lines that buildChart
            // added for checked series only, which are also the lines of the current chart data.
            // If two color resources resolve to the same int, the first matching branch below
            // wins.
            val valueColor = charts.chart.lineChartData.lines[lineIndex].color
            valueString = when (valueColor) {
                charts.colorBuy -> charts.getString(R.string.buy) + " " + PriceFormatter.format2(value.y) + " " + charts.currencyUnit
                charts.colorSell -> charts.getString(R.string.sell) + " " + PriceFormatter.format2(value.y) + " " + charts.currencyUnit
                charts.colorPay -> charts.getString(R.string.pay) + " " + PriceFormatter.format2(value.y) + " " + charts.currencyUnit
                charts.colorRecive -> charts.getString(R.string.receive) + " " + PriceFormatter.format2(value.y) + " " + charts.currencyUnit
                charts.colorBackFromSell -> charts.getString(R.string.back_from_sell) + " " + PriceFormatter.format2(value.y) + " " + charts.currencyUnit
                charts.colorBackFromBuy -> charts.getString(R.string.back_from_buy) + " " + PriceFormatter.format2(value.y) + " " + charts.currencyUnit
                // A non-negative balance shows R.string.debt with its value. A negative one shows
                // R.string.Debt with the absolute value, so -1500 is shown as 1500 under the other
                // label.
                charts.colorDebt -> if (value.y >= 0) " " + charts.getString(R.string.debt) + " " + PriceFormatter.format2(value.y) + " " + charts.currencyUnit
                else " " + charts.getString(R.string.Debt) + " " + PriceFormatter.format2(abs(value.y)) + " " + charts.currencyUnit
                else -> ""
            }
            // The popup text uses `<br>` to put the amount and the date label on separate lines,
            // anchored to the chart.
            AppUtils.showPopupMessage(charts.self, "$valueString<br>$position", charts.chart)
        }

        override fun onValueDeselected() {}
    }

    /**
     * Rebuilds everything from the database on each call: merges rows into entries, derives
     * balances, filters, then builds lines, axes and the viewport.
     */
    fun buildChart() {
        setHeaderTitle(getString(R.string.chart_person) + " " + PersonDao.getName(personId))

        val listBuy: MutableList<PointValue> = ArrayList()
        val listPay: MutableList<PointValue> = ArrayList()
        val listSell: MutableList<PointValue> = ArrayList()
        val listRecive: MutableList<PointValue> = ArrayList()
        val listBackFromBuy: MutableList<PointValue> = ArrayList()
        val listBackFromSell: MutableList<PointValue> = ArrayList()
        val listDebt: MutableList<PointValue> = ArrayList()
        val labelList = ArrayList<AxisValue>()
        val yLabels = ArrayList<AxisValue>()
        val itemList = ArrayList<ChartEntry>()

        // The minimums start at 1,000,000 and the maximums at 0, so yEnd never drops below 0 and a
        // yStart above 1,000,000 is never reached.
        var xEnd = 0.0
        var xStart = 1000000.0
        var yEnd = 0.0
        var yStart = 1000000.0

        var maxLenLbl = 0
        // Rows where the person is buyer or seller, not removed, plus the app-wide
        // SupermarketApp.sqlFilter clause appended at the end.
        var csr = SupermarketApp.database.rawQuery(
            "SELECT * FROM buy_sell WHERE " +
                    "(buyer_id = " + personId + " OR " +
                    "seller_id = " + personId + " ) and " +
                    BuySellRepository.removeColumn + " = 0 " + SupermarketApp.sqlFilter,
            null
        )
        while (csr.moveToNext()) {
            var buyId = 0L
            var amount = 0.0
            var dateTime = ""
            buyId = AppUtils.getLongFromCursor(csr, BuySellRepository.idColumn)
            amount = AppUtils.getDoubleFromCursor(csr, "amount")
            dateTime = AppUtils.getCursorValue(csr, BuySellRepository.dateTimeColumn)
            // When the store itself (SELF_PERSON_ID) is the buyer, the row is a buy from this
            // person; otherwise it counts as a sell.
            val isBuy = Extensions.getCursorLong(csr, "buyer_id") == Constants.SELF_PERSON_ID
            val day: Long = AppUtils.parseNumericDate(dateTime)
            // Add the amount to an existing entry of the same type and day
            for (entry in itemList) {
                // An existing entry takes this row's amount only if it has the same type and
                // dayKey and a different refId. Amount is then set to 0, so any later match adds
                // nothing. For example, sells of 100 and 50 on one day give a single entry of 150.
                if (isBuy && entry.type != typeBuy) {
                    continue
                }
                if (isBuy && entry.dayKey != day) {
                    continue
                }
                if (isBuy && entry.refId == buyId) {
                    continue
                }

                if (!isBuy && entry.type != typeSell) {
                    continue
                }
                if (!isBuy && entry.dayKey != day) {
                    continue
                }
                if (!isBuy && entry.refId == buyId) {
                    continue
                }

                // This loop adds with sumPrecise, while the other three tables use plain `+=`.
                entry.amount = AppUtils.sumPrecise(amount, entry.amount)
                amount = 0.0
            }
            // A row whose amount was merged, or was 0 or negative from the start, creates no new
            // entry.
            if (amount > 0) {
                val buySell = ChartEntry()
                buySell.refId = buyId
                buySell.amount = amount
                buySell.label = dateTime
                buySell.dayKey = day
                buySell.date = AppUtils.parseTimeToMillis(dateTime)
                buySell.type = if (isBuy) typeBuy else typeSell
                itemList.add(buySell)
            }
        }
        csr.close()

        // Payments and receipts: when the store is the payer the row is typePay, otherwise
        // typeRecive.
        csr = SupermarketApp.database.rawQuery(
            "SELECT * FROM pay_recive WHERE " +
                    "(payer_id = " + personId + " OR " +
                    "receiver_id = " + personId + " ) and " +
                    PayReceiveTable.removeColumn + " = 0 " + SupermarketApp.sqlFilter,
            null
        )
        while (csr.moveToNext()) {
            var payId = 0L
            var amount = 0.0
            var dateTime = ""
            payId = AppUtils.getLongFromCursor(csr, "pay_recive_id")
            amount = AppUtils.getDoubleFromCursor(csr, "amount")
            dateTime = AppUtils.getCursorValue(csr, PayReceiveTable.dateTimeColumn)
            val isPay = Extensions.getCursorLong(csr, "payer_id") == Constants.SELF_PERSON_ID
            val day: Long = AppUtils.parseNumericDate(dateTime)
            for (entry in itemList) {
                if (isPay && entry.type != typePay) {
                    continue
                }
                if (isPay && entry.dayKey != day) {
                    continue
                }
                if (isPay && entry.refId == payId) {
                    continue
                }

                if (!isPay && entry.type != typeRecive) {
                    continue
                }
                if (!isPay && entry.dayKey != day) {
                    continue
                }
                if (!isPay && entry.refId == payId) {
                    continue
                }

                entry.amount += amount
                amount = 0.0
            }
            if (amount > 0) {
                val reciveEntry = ChartEntry()
                reciveEntry.refId = payId
                reciveEntry.amount = amount
                reciveEntry.label = dateTime
                reciveEntry.dayKey = day
                reciveEntry.date = AppUtils.parseTimeToMillis(dateTime)
                reciveEntry.type = if (isPay) typePay else typeRecive
                itemList.add(reciveEntry)
            }
        }
        csr.close()

        csr = SupermarketApp.database.rawQuery(
            "SELECT * FROM cheque WHERE " +
                    "(payer_id = " + personId + " OR " +
                    "receiver_id = " + personId + " ) and " +
                    ChequeRepository.removeColumn + " = 0 " + SupermarketApp.sqlFilter,
            null
        )
        while (csr.moveToNext()) {
            // Cheque rows whose is_passed equals 3 are left out.
            if (Extensions.getCursorInt(csr, "is_passed") == 3) continue
            var payId = 0L
            var amount = 0.0
            var dateTime = ""
            payId = AppUtils.getLongFromCursor(csr, "cheque_id")
            amount = AppUtils.getDoubleFromCursor(csr, "amount")
            dateTime = AppUtils.getCursorValue(csr, ChequeRepository.dateTimeColumn)
            val isPay = Extensions.getCursorLong(csr, "payer_id") == Constants.SELF_PERSON_ID
            val day: Long = AppUtils.parseNumericDate(dateTime)
            // Cheques merge into the same typePay/typeRecive entries as cash rows. A cheque and a
            // payment on the same day therefore become one point, provided their ids differ.
            for (entry in itemList) {
                if (isPay && entry.type != typePay) {
                    continue
                }
                if (isPay && entry.dayKey != day) {
                    continue
                }
                if (isPay && entry.refId == payId) {
                    continue
                }

                if (!isPay && entry.type != typeRecive) {
                    continue
                }
                if (!isPay && entry.dayKey != day) {
                    continue
                }
                if (!isPay && entry.refId == payId) {
                    continue
                }

                entry.amount += amount
                amount = 0.0
            }
            if (amount > 0) {
                val reciveEntry = ChartEntry()
                reciveEntry.refId = payId
                reciveEntry.amount = amount
                reciveEntry.label = dateTime
                reciveEntry.dayKey = day
                reciveEntry.date = AppUtils.parseTimeToMillis(dateTime)
                reciveEntry.type = if (isPay) typePay else typeRecive
                itemList.add(reciveEntry)
            }
        }
        csr.close()

        // Return rows: when the store is the buyer the row is typeBackBuy, otherwise typeBackSell.
        csr = SupermarketApp.database.rawQuery(
            "SELECT * FROM back_buy_sell WHERE " +
                    "(seller_id = " + personId + " OR " +
                    "buyer_id = " + personId + " ) and " +
                    BelvaRaRepository.removeColumn + " = 0 " + SupermarketApp.sqlFilter,
            null
        )
        while (csr.moveToNext()) {
            var backId = 0L
            var amount = 0.0
            var dateTime = ""
            backId = AppUtils.getLongFromCursor(csr, "back_buy_sell_id")
            amount = AppUtils.getDoubleFromCursor(csr, "amount")
            dateTime = AppUtils.getCursorValue(csr, BelvaRaRepository.dateTimeColumn)
            val isBackBuy = Extensions.getCursorLong(csr, "buyer_id") == Constants.SELF_PERSON_ID
            val day: Long = AppUtils.parseNumericDate(dateTime)
            for (entry in itemList) {
                if (isBackBuy && entry.type != typeBackBuy) {
                    continue
                }
                if (isBackBuy && entry.dayKey != day) {
                    continue
                }
                if (isBackBuy && entry.refId == backId) {
                    continue
                }

                if (!isBackBuy && entry.type != typeBackSell) {
                    continue
                }
                if (!isBackBuy && entry.dayKey != day) {
                    continue
                }
                if (!isBackBuy && entry.refId == backId) {
                    continue
                }

                entry.amount += amount
                amount = 0.0
            }
            if (amount > 0) {
                val belvaRa = ChartEntry()
                belvaRa.refId = backId
                belvaRa.amount = amount
                belvaRa.label = dateTime
                belvaRa.dayKey = day
                belvaRa.date = AppUtils.parseTimeToMillis(dateTime)
                belvaRa.type = if (isBackBuy) typeBackBuy else typeBackSell
                itemList.add(belvaRa)
            }
        }
        csr.close()


        // Collections.sort is stable, so rows on the same day keep their query order: buy/sell,
        // then pay/receive, cheques, returns. The running balance below depends on this order.
        Collections.sort(itemList) { o1: ChartEntry, o2: ChartEntry ->
            o1.dayKey.compareTo(o2.dayKey)
        }

        // Running balance after each entry, added as debt entries
        val oldTimeList = ArrayList<ChartEntry>()
        // A copy is iterated because the loop appends to itemList, and appending to the list being
        // iterated would throw ConcurrentModificationException.
        oldTimeList.addAll(itemList)
        var sum = 0.0
        // Sell, pay and return-from-sell add to the balance; buy, receive and return-from-buy
        // subtract. For example, sell 200, receive 150, buy 30 gives 200, 50, 20. `sum` keeps the
        // final balance and is read again in the plotting loop.
        for (chartEntry in oldTimeList) {
            if (chartEntry.type == typeBuy) {
                sum = AppUtils.sumPrecise(sum, -chartEntry.amount)
            } else if (chartEntry.type == typeSell) {
                sum = AppUtils.sumPrecise(sum, chartEntry.amount)
            } else if (chartEntry.type == typePay) {
                sum = AppUtils.sumPrecise(sum, chartEntry.amount)
            } else if (chartEntry.type == typeRecive) {
                sum = AppUtils.sumPrecise(sum, -chartEntry.amount)
            } else if (chartEntry.type == typeBackSell) {
                sum = AppUtils.sumPrecise(sum, chartEntry.amount)
            } else if (chartEntry.type == typeBackBuy) {
                sum = AppUtils.sumPrecise(sum, -chartEntry.amount)
            }

            // The balance entry copies the date fields of its source, so it sorts and filters on
            // the same day.
            val chartEntTemp = ChartEntry()
            chartEntTemp.refId = chartEntry.refId
            chartEntTemp.amount = sum
            chartEntTemp.label = chartEntry.label
            chartEntTemp.date = chartEntry.date
            chartEntTemp.dayKey = chartEntry.dayKey
            chartEntTemp.type = typeDebt
            itemList.add(chartEntTemp)
        }
        oldTimeList.clear()

        // The balance is computed over all history before this filter. The first visible debt
        // point therefore already includes every earlier transaction.
        if (fromDay > 0 && toDay > 0) {
            val oldList = ArrayList<ChartEntry>()
            oldList.addAll(itemList)
            itemList.clear()
            for (chartEntry in oldList) {
                if (fromDay <= chartEntry.date && chartEntry.date <= toDay) {
                    itemList.add(chartEntry)
                }
            }
        }

        // Sorted again so the appended balance entries fall into their days. Stability keeps each
        // day's transactions ahead of that day's balance entries.
        Collections.sort(itemList) { o1: ChartEntry, o2: ChartEntry ->
            o1.dayKey.compareTo(o2.dayKey)
        }

        // x is the entry's position in the sorted list, so points are spaced one unit per entry,
        // not by elapsed time. indexOf finds this same object because ChartEntry keeps identity
        // equality.
        for (chartEntry in itemList) {
            val index = itemList.indexOf(chartEntry)
            if (chartEntry.type == typeDebt && chkDebt.isChecked) {
                // Balance points sit one position to the left of their own index, so a debt entry
                // at index 3 is drawn at x = 2. Its x-axis label uses the same shifted x.
                listDebt.add(PointValue((index - 1).toFloat(), chartEntry.amount.toFloat()))
                // Each plotted amount also gets a y-axis label at its own value, formatted by
                // PriceFormatter.format2.
                yLabels.add(AxisValue(chartEntry.amount.toFloat()).setLabel(PriceFormatter.format2(chartEntry.amount)))
                labelList.add(AxisValue((index - 1).toFloat()).setLabel(chartEntry.label))
            }
            if (chartEntry.type == typeBuy && chkBuy.isChecked) {
                listBuy.add(PointValue(index.toFloat(), chartEntry.amount.toFloat()))
                yLabels.add(AxisValue(chartEntry.amount.toFloat()).setLabel(PriceFormatter.format2(chartEntry.amount)))
                labelList.add(AxisValue(index.toFloat()).setLabel(chartEntry.label))
            }
            if (chartEntry.type == typePay && chkPay.isChecked) {
                listPay.add(PointValue(index.toFloat(), chartEntry.amount.toFloat()))
                yLabels.add(AxisValue(chartEntry.amount.toFloat()).setLabel(PriceFormatter.format2(chartEntry.amount)))
                labelList.add(AxisValue(index.toFloat()).setLabel(chartEntry.label))
            }
            if (chartEntry.type == typeRecive && chkRecive.isChecked) {
                listRecive.add(PointValue(index.toFloat(), chartEntry.amount.toFloat()))
                yLabels.add(AxisValue(chartEntry.amount.toFloat()).setLabel(PriceFormatter.format2(chartEntry.amount)))
                labelList.add(AxisValue(index.toFloat()).setLabel(chartEntry.label))
            }
            if (chartEntry.type == typeSell && chkSell.isChecked) {
                listSell.add(PointValue(index.toFloat(), chartEntry.amount.toFloat()))
                yLabels.add(AxisValue(chartEntry.amount.toFloat()).setLabel(PriceFormatter.format2(chartEntry.amount)))
                labelList.add(AxisValue(index.toFloat()).setLabel(chartEntry.label))
            }
            if (chartEntry.type == typeBackSell && chkBackFromSell.isChecked) {
                listBackFromSell.add(PointValue(index.toFloat(), chartEntry.amount.toFloat()))
                yLabels.add(AxisValue(chartEntry.amount.toFloat()).setLabel(PriceFormatter.format2(chartEntry.amount)))
                labelList.add(AxisValue(index.toFloat()).setLabel(chartEntry.label))
            }
            if (chartEntry.type == typeBackBuy && chkBackFromBuy.isChecked) {
                listBackFromBuy.add(PointValue(index.toFloat(), chartEntry.amount.toFloat()))
                yLabels.add(AxisValue(chartEntry.amount.toFloat()).setLabel(PriceFormatter.format2(chartEntry.amount)))
                labelList.add(AxisValue(index.toFloat()).setLabel(chartEntry.label))
            }

            // Bounds and label width are taken from every entry, including those in unchecked
            // series. So hiding a series does not rescale the axes.
            if (maxLenLbl < PriceFormatter.format2(chartEntry.amount).length) {
                maxLenLbl = PriceFormatter.format2(chartEntry.amount).length
            }
            if (xEnd < index) {
                xEnd = index.toDouble()
            }
            if (yEnd < chartEntry.amount) {
                yEnd = chartEntry.amount
            }
            if (xStart > index) {
                xStart = index.toDouble()
            }
            if (yStart > chartEntry.amount) {
                yStart = chartEntry.amount
            }

            // `sum` is the final balance from the earlier loop. It is the same on every pass and
            // widens the bounds the same way each time.
            if (maxLenLbl < PriceFormatter.format2(sum).length) {
                maxLenLbl = PriceFormatter.format2(sum).length
            }
            if (xEnd < index) {
                xEnd = index.toDouble()
            }
            if (yEnd < sum) {
                yEnd = sum
            }
            if (xStart > index) {
                xStart = index.toDouble()
            }
            if (yStart > sum) {
                yStart = sum
            }
        }

        // Every series is a cubic, unfilled line in its own color, which is the only link
        // ChartTouchListener has back to the series.
        val listAxisBuy = Line(listBuy)
        listAxisBuy.setCubic(true)
        listAxisBuy.setColor(colorBuy).setFilled(false)

        val listAxisPay = Line(listPay)
        listAxisPay.setCubic(true)
        listAxisPay.setColor(colorPay).setFilled(false)

        val listAxisSell = Line(listSell)
        listAxisSell.setCubic(true)
        listAxisSell.setColor(colorSell).setFilled(false)

        val listAxisRecive = Line(listRecive)
        listAxisRecive.setCubic(true)
        listAxisRecive.setColor(colorRecive).setFilled(false)

        val listAxisBackBuy = Line(listBackFromBuy)
        listAxisBackBuy.setCubic(true)
        listAxisBackBuy.setColor(colorBackFromBuy).setFilled(false)

        val listAxisBackSell = Line(listBackFromSell)
        listAxisBackSell.setCubic(true)
        listAxisBackSell.setColor(colorBackFromSell).setFilled(false)

        val listAxisDebt = Line(listDebt)
        listAxisDebt.setCubic(true)
        listAxisDebt.setColor(colorDebt).setFilled(false)

        // A new listener is created on each rebuild, holding this call's labelList.
        var touchListener = ChartTouchListener(labelList, this)
        chart.setOnValueTouchListener(touchListener)

        // Lines are added in the order buy, sell, pay, receive, return-from-sell, return-from-buy,
        // debt, skipping unchecked ones. A tapped point's lineIndex refers to this list.
        val xyAxisValue: MutableList<Line> = ArrayList()
        if (chkBuy.isChecked) {
            xyAxisValue.add(listAxisBuy)
        }
        if (chkSell.isChecked) {
            xyAxisValue.add(listAxisSell)
        }
        if (chkPay.isChecked) {
            xyAxisValue.add(listAxisPay)
        }
        if (chkRecive.isChecked) {
            xyAxisValue.add(listAxisRecive)
        }
        if (chkBackFromSell.isChecked) {
            xyAxisValue.add(listAxisBackSell)
        }
        if (chkBackFromBuy.isChecked) {
            xyAxisValue.add(listAxisBackBuy)
        }
        if (chkDebt.isChecked) {
            xyAxisValue.add(listAxisDebt)
        }

        val xAxis = Axis(labelList)
        xAxis.setName(getString(R.string.time))
        xAxis.setTextColor(getColorOf(R.color.secondaryTextColor))
        xAxis.setLineColor(Color.parseColor(lineColor))
        xAxis.setHasLines(true)
        xAxis.setTypeface(SupermarketApp.textTypeface())
        val yAxis = Axis(yLabels)
        yAxis.setName(currencyUnit)
        yAxis.setTextColor(getColorOf(R.color.secondaryTextColor))
        yAxis.setLineColor(Color.parseColor(lineColor))
        yAxis.setHasLines(true)
        // Reserves y-axis width for the longest formatted amount seen in the loop.
        yAxis.setMaxLabelChars(maxLenLbl)
        yAxis.setTypeface(SupermarketApp.textTypeface())
        val axis = LineChartData(xyAxisValue)
        axis.axisXBottom = xAxis
        axis.axisYLeft = yAxis
        chart.lineChartData = axis
        chart.setValueSelectionEnabled(true)

        // Viewport takes left, top, right, bottom. x is padded by one unit on each side. The top
        // is yEnd plus 10%, and the bottom is yStart lowered by 10% of its magnitude. For x 0..9
        // and y -500..2000, that gives -1, 2200, 10, -550.
        val finalChartViewPort = Viewport(
            (xStart - 1).toFloat(),
            (yEnd + (yEnd / 10)).toFloat(),
            (xEnd + 1).toFloat(),
            (yStart - abs(yStart) / 10).toFloat()
        )
        // The maximum viewport is set before the current one, so the user can zoom in but cannot
        // scroll or zoom out past this box.
        chart.maximumViewport = finalChartViewPort
        chart.currentViewport = finalChartViewPort
    }
}
