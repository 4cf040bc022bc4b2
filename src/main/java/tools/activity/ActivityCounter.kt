package tools.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.account.AccountManager
import app.chart.BaseDrawerActivity
import app.chart.ChartDrawInvoker
import app.chart.ChartSetupInvoker
import app.chart.CounterSummaryTask
import app.chart.CounterTotalsTask
import app.media.BackgroundThenUi
import app.media.Constants
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.ActivityMarketerList
import ir.zallemex.supermarket.order.catalog.ActivityCatalogList
import ir.zallemex.supermarket.person.group.ActivityAddOrEditPersonGroup
import ir.zallemex.supermarket.product.product.invoice_cost.ActivityListObneTec
import ir.zallemex.supermarket.product.product.service.ActivityListService
import ir.zallemex.supermarket.sms.ActivitySmsDraftList
import kotlin.jvm.internal.Ref
import lecho.lib.hellocharts.model.Axis
import lecho.lib.hellocharts.model.AxisValue
import lecho.lib.hellocharts.model.Line
import lecho.lib.hellocharts.model.LineChartData
import lecho.lib.hellocharts.model.PointValue
import lecho.lib.hellocharts.model.Viewport
import lecho.lib.hellocharts.view.LineChartView
import tools.AppDialogs
import tools.AppUtils
import tools.PriceFormatter
import tools.DB.year.ActivityYear
import tools.activity.onlineshop.ActivityOnlineShop
import tools.sms_panel.ActivitySmsPanel

/**
 * The main screen (counter) that the splash opens: the sales of the last seven days as a chart,
 * and the totals of today or of the week on request, then one row per screen that opens from here.
 * The data is read on a background thread (ChartSetupInvoker, CounterTotalsTask) and shown on the
 * UI thread (ChartDrawInvoker, CounterSummaryTask).
 */
class ActivityCounter : BaseDrawerActivity() {
    lateinit var chart: LineChartView
    lateinit var txtChartTitle: TextView
    lateinit var txtChartTotal: TextView
    private var chartTask: BackgroundThenUi? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chart = findViewById(R.id.counterChart)
        txtChartTitle = findViewById(R.id.txtChartTitle)
        txtChartTotal = findViewById(R.id.txtChartTotal)
        findViewById<View>(R.id.btnTodaySummary).setOnClickListener {
            showSummary(getString(R.string.counter_today_summary), AppUtils.getPersianDate())
        }
        findViewById<View>(R.id.btnWeekSummary).setOnClickListener {
            showSummary(
                getString(R.string.counter_week_summary),
                AppUtils.shiftPersianDate(AppUtils.getPersianDate(), -(weekDays - 1))
            )
        }
        val rows = findViewById<LinearLayout>(R.id.lytCounterRows)
        listOf(
            R.string.year to ActivityYear::class.java, R.string.marketers to ActivityMarketerList::class.java,
            R.string.online_shop to ActivityOnlineShop::class.java, R.string.sms_panel_information to ActivitySmsPanel::class.java,
            R.string.headerSmsDrafts to ActivitySmsDraftList::class.java, R.string.services to ActivityListService::class.java,
            R.string.ObneTec to ActivityListObneTec::class.java, R.string.catalog to ActivityCatalogList::class.java,
            R.string.person_group to ActivityAddOrEditPersonGroup::class.java
        ).forEach { (word, screen) ->
            AppUtils.addTitledRow(this, rows, getString(word), null) { startActivity(Intent(this, screen)) }
        }
        AppUtils.addTitledRow(this, rows, getString(R.string.tools), null) { ActivityPriceToWord.showOptionsDialog(this) }
    }

    override fun onResume() {
        super.onResume()
        // Without a login the base class has already sent the user to the login screen.
        if (AccountManager.isLoggedIn()) loadChart()
    }

    override fun onPause() {
        super.onPause()
        chartTask?.cancel()
    }

    private fun loadChart() {
        chartTask?.cancel()
        val days = ArrayList<Any?>()
        val total = Ref.DoubleRef()
        val xValues = ArrayList<AxisValue>()
        val yValues = ArrayList<AxisValue>()
        val points = ArrayList<Any?>()
        val amounts = ArrayList<Double>()
        val activity = this
        chartTask = BackgroundThenUi(this, {
            ChartSetupInvoker(
                activity, days, total, xValues, yValues, points, amounts, txtChartTotal, txtChartTitle
            ).invoke()
        }, {
            ChartDrawInvoker(
                xValues, activity, yValues, Axis(), Axis(), chart,
                amounts.maxOrNull() ?: 0.0, total, amounts.size.toDouble(),
                amounts.minOrNull() ?: 0.0, points, txtChartTotal
            ).invoke()
        })
    }

    private fun showSummary(title: String, fromDay: String) {
        val dialog = AppUtils.createLoadingDialog(this)
        dialog.show()
        val sales = Ref.DoubleRef()
        val purchases = Ref.DoubleRef()
        val received = Ref.DoubleRef()
        val paid = Ref.DoubleRef()
        val salesReturns = Ref.DoubleRef()
        val purchaseReturns = Ref.DoubleRef()
        val activity = this
        BackgroundThenUi(this, {
            CounterTotalsTask(
                activity, fromDay, sales, purchases, received, paid, salesReturns, purchaseReturns
            ).invoke()
        }, {
            CounterSummaryTask(
                dialog, activity, sales, purchases, received, paid, salesReturns, purchaseReturns, title
            ).invoke()
        })
    }

    companion object {
        private const val weekDays = 7
        private var pendingSession = false
        private var lockEnabled = true

        /** True once a login has been made and the splash has not yet been shown for it. */
        fun hasPendingSession(): Boolean = pendingSession

        fun setPendingSession(pending: Boolean) {
            pendingSession = pending
        }

        /** Cleared (by the settings screen) before the data is moved to another install. */
        fun setLockEnabled(enabled: Boolean) {
            lockEnabled = enabled
        }

        /** Sum of the amount column of table rows that match where, with the year filter. */
        private fun sum(table: String, where: String, args: Array<String>): Double {
            val cursor = SupermarketApp.database.rawQuery(
                "SELECT TOTAL(CAST(amount AS REAL)) FROM " + table + " WHERE remove = 0 AND " + where +
                        " " + SupermarketApp.sqlFilter, args
            )
            var result = 0.0
            if (cursor.moveToFirst()) result = cursor.getDouble(0)
            cursor.close()
            return result
        }

        /**
         * Background part of the chart: the sales of each of the last seven days (oldest first),
         * as chart points and x labels, with four y labels from 0 to the highest day.
         */
        fun loadWeeklyChart(
            activity: ActivityCounter,
            days: ArrayList<Any?>,
            total: Ref.DoubleRef,
            xValues: List<Any?>,
            yValues: List<Any?>,
            points: List<Any?>,
            amounts: List<Any?>,
            txtTotal: TextView,
            txtTitle: TextView
        ): Any? {
            @Suppress("UNCHECKED_CAST") val xList = xValues as MutableList<AxisValue>
            @Suppress("UNCHECKED_CAST") val yList = yValues as MutableList<AxisValue>
            @Suppress("UNCHECKED_CAST") val pointList = points as MutableList<Any?>
            @Suppress("UNCHECKED_CAST") val amountList = amounts as MutableList<Double>
            val today = AppUtils.getPersianDate()
            val self = "" + Constants.SELF_PERSON_ID
            total.element = 0.0
            for (i in 0 until weekDays) {
                val day = AppUtils.shiftPersianDate(today, i - (weekDays - 1))
                // A sale is a buy_sell row whose buyer is not the shop itself.
                val amount = sum("buy_sell", "buyer_id != ? AND date_time LIKE ?", arrayOf(self, "$day%"))
                days.add(day)
                amountList.add(amount)
                pointList.add(PointValue(i.toFloat(), amount.toFloat()))
                xList.add(AxisValue(i.toFloat()).setLabel(day.substring(5)))
                total.element += amount
            }
            val max = amountList.maxOrNull() ?: 0.0
            for (i in 0..3) {
                val value = max * i / 3
                yList.add(AxisValue(value.toFloat()).setLabel(PriceFormatter.format2(value)))
            }
            val title = activity.getString(R.string.counter_week_sales, days.first(), days.last())
            txtTitle.post { txtTitle.text = title }
            return null
        }

        /**
         * UI part of the chart: one filled line through the points, the given axes and a viewport
         * that shows every day with a tenth of margin above the highest amount.
         */
        fun drawChart(
            xValues: List<Any?>,
            activity: ActivityCounter,
            yValues: List<Any?>,
            axisX: Axis,
            axisY: Axis,
            chart: LineChartView,
            maxAmount: Double,
            total: Ref.DoubleRef,
            dayCount: Double,
            minAmount: Double,
            points: ArrayList<Any?>,
            txtTotal: TextView
        ): Any? {
            if (activity.isFinishing) return null
            val color = activity.getColorOf(R.color.colorAccent)
            val line = Line(points.filterIsInstance<PointValue>())
            line.setColor(color).setCubic(true).setFilled(true)
            axisX.values = xValues.filterIsInstance<AxisValue>()
            axisX.setHasLines(true)
            axisY.values = yValues.filterIsInstance<AxisValue>()
            axisY.setHasLines(true)
            val data = LineChartData(listOf(line))
            data.axisXBottom = axisX
            data.axisYLeft = axisY
            chart.lineChartData = data
            val bottom = if (minAmount < 0) minAmount else 0.0
            val viewport = Viewport(
                -0.5f, (maxAmount + maxAmount / 10 + 1).toFloat(), (dayCount - 0.5).toFloat(), bottom.toFloat()
            )
            chart.maximumViewport = viewport
            chart.currentViewport = viewport
            txtTotal.text = activity.getString(R.string.counter_week_total, PriceFormatter.format2(total.element))
            return null
        }

        /**
         * Background part of a summary: the totals of sales, purchases, received and paid money,
         * and returns of sales and of purchases, from the day fromDay ("yyyy/MM/dd") on.
         */
        fun computeTotals(
            activity: ActivityCounter,
            fromDay: String,
            sales: Ref.DoubleRef,
            purchases: Ref.DoubleRef,
            received: Ref.DoubleRef,
            paid: Ref.DoubleRef,
            salesReturns: Ref.DoubleRef,
            purchaseReturns: Ref.DoubleRef
        ): Any? {
            val self = "" + Constants.SELF_PERSON_ID
            val args = arrayOf(self, fromDay)
            sales.element = sum("buy_sell", "buyer_id != ? AND date_time >= ?", args)
            purchases.element = sum("buy_sell", "buyer_id = ? AND date_time >= ?", args)
            received.element = sum("pay_recive", "payer_id != ? AND date_time >= ?", args)
            paid.element = sum("pay_recive", "payer_id = ? AND date_time >= ?", args)
            // back_buy_sell keeps the parties of the invoice returned: the shop as buyer marks the
            // return of a purchase.
            salesReturns.element = sum("back_buy_sell", "buyer_id != ? AND date_time >= ?", args)
            purchaseReturns.element = sum("back_buy_sell", "buyer_id = ? AND date_time >= ?", args)
            return null
        }

        /** UI part of a summary: closes the loading dialog and shows the six totals. */
        fun showSummaryDialog(
            loading: Dialog,
            activity: ActivityCounter,
            sales: Ref.DoubleRef,
            purchases: Ref.DoubleRef,
            received: Ref.DoubleRef,
            paid: Ref.DoubleRef,
            salesReturns: Ref.DoubleRef,
            purchaseReturns: Ref.DoubleRef,
            title: String
        ): Any? {
            AppUtils.dismissSafely(loading)
            if (activity.isFinishing) return null
            val rows = listOf(
                R.string.counter_sales to sales, R.string.counter_purchases to purchases,
                R.string.counter_received to received, R.string.counter_paid to paid,
                R.string.counter_sales_returns to salesReturns, R.string.counter_purchase_returns to purchaseReturns
            )
            val text = rows.joinToString("<br>") { (label, value) ->
                activity.getString(label) + ": " + PriceFormatter.format2(value.element)
            }
            AppDialogs.showTwoButtonDialog(activity, title, text)
            return null
        }
    }
}
