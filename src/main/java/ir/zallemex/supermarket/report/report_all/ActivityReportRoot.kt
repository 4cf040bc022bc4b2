/*
 * Builds an Android report screen that totals stock movement, cash fund, in/out profit and person
 * activity over a chosen date range, and shows each total as a table row. Two selectors drive it:
 * time_selector sets the range fields (fromMillis/toMillis and startDate/endDate), and
 * part_selector picks which sections btnCalculate builds. Each build...Section method zeroes its
 * share of the companion's fields, calls loader objects that are handed this activity and fill
 * those fields, then renders rows from the filled values through addRow. Rows that carry a report
 * key open ActivityReportDetails or ActivityTops. An export round trip through
 * ActivityReportDetails leaves rows in excelArray, which onResume passes to the PDF screen or the
 * Excel column picker.
 */
package ir.zallemex.supermarket.report.report_all

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.media.BackgroundThenUi
import app.chart.BaseDrawerActivity
import export.ExcelExporter
import export.ExcelRow
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import app.marketer.PermissionManager
import app.person.balance.PersonDao
import premium.PremiumManager
import report.ReportKeys
import app.report.rows.ReportBuilder
import app.report.rows.ReportLoader
import app.report.rows.ReportRowLoader
import app.report.rows.ReportRowLoader2
import service.ServiceRepo
import sku.SkuRepo
import store.StoreTable
import tools.ActivityPdf
import tools.AppDialogs
import tools.AppUtils
import tools.PriceFormatter
import tools.activity.ActivityCounter
import tools.custom_views.MyDateView
import tools.custom_views.MyFlexView
import tools.custom_views.my_selector.MySelector
import tools.my_selector.other.ActivitySelectList
import tools.my_selector.product.ActivityProductSelect
import widgets.ExpandableSection
import widgets.FormViews

open class ActivityReportRoot : BaseDrawerActivity(){

    /**
     * Background colours for alternating table rows; addRow reloads both from resources on every
     * call and compares the previous row's colour against rowColor.
     */
    private var rowColor = 0
    private var altRowColor = 0
    /**
     * Set by the export dialog before ActivityReportDetails opens; onResume reads it to send the
     * rows waiting in excelArray to the PDF screen (true) or to the Excel column picker (false).
     */
    private var pdfMode = false
    /**
     * The pending section build; range handlers, refreshVisibility and each calculate press cancel
     * it before they clear results or start new work.
     */
    private var backgroundWork: BackgroundThenUi? = null
    /**
     * Currency label appended to every money value, read from SupermarketApp once in onCreate.
     */
    private var currency = ""
    private var reportName = ""

    /**
     * Static state shared by this screen and the loader objects: the loaders are handed the
     * activity and write totals into these fields, which the build...Section methods zero
     * beforehand and read afterwards. It lives in the companion, so it outlives any one activity
     * instance, and onCreate reassigns its lateinit views and lists each time.
     */
    companion object ReportRootState {

        /**
         * Rows waiting to be exported; onCreate replaces it with an empty list, and onResume
         * exports it whenever it is non-empty on return to the screen.
         */
        lateinit var excelArray: ArrayList<ExcelRow>
        /**
         * A checked box means all persons, products or services are covered: the listeners in
         * onCreate hide the matching chip view then, and show it for picking a subset when the box
         * is unchecked.
         */
        lateinit var chkPersons: CheckBox
        lateinit var chkProducts: CheckBox
        lateinit var chkServices: CheckBox
        /**
         * Selections from the chip views; products are kept as strings with a "product" or "sku"
         * prefix that addFlexRow parses, persons and services as plain ids.
         */
        lateinit var selectedPersons: ArrayList<Long>
        lateinit var selectedProducts: ArrayList<String>
        lateinit var selectedServices: ArrayList<Long>
        /**
         * True when both fromMillis and toMillis are above zero; every build method recomputes it,
         * and when it is true the to-date rows (stock, balances, capital) are left out.
         */
        var hasDateRange: Boolean = false
        /**
         * Millisecond window passed to the loaders and detail screens; toMillis is set to the
         * start of the day after the last day, so that day is covered in full. Zero in both means
         * no range.
         */
        var fromMillis: Long = 0
        var toMillis: Long = 0
        /**
         * Range bounds in the form returned by AppUtils.parseTimeToMillis and getPersianDateLong,
         * sent along with fromMillis/toMillis to ActivityReportDetails and ActivityTops;
         * refreshVisibility treats both being zero under custom dates as no dates entered yet.
         */
        var startDate: Long = 0
        var endDate: Long = 0

        // warehouse section
        var mostInputAmount: Double = 0.0
        /**
         * Product ids of the largest input and output; the warehouse section shows the amount with
         * the unit and name that ProductDao looks up by these ids.
         */
        var mostInputProductId: Long = 0
        var mostOutputAmount: Double = 0.0
        var mostOutputProductId: Long = 0
        var stockSum: Double = 0.0
        var positiveStockCount: Int = 0
        var negativeStockCount: Int = 0
        var productCount: Long = 0
        var expireCount: Long = 0
        var lowInventoryCount: Long = 0
        var inputSum: Double = 0.0
        var inputTotal: Double = 0.0
        var outputSum: Double = 0.0
        var outputTotal: Double = 0.0

        // persons section
        var mostBuyAmount: Double = 0.0
        var mostPayAmount: Double = 0.0
        var mostSellAmount: Double = 0.0
        var mostReceiveAmount: Double = 0.0
        var mostBuyPerson = ""
        var mostBuyPersonId: Long = 0
        var mostPayPerson: String = ""
        var mostPayPersonId: Long = 0
        var mostSellPerson: String = ""
        var mostSellPersonId: Long = 0
        var mostReceive = ""
        var mostReceivePersonId: Long = 0
        /**
         * Counts of persons with negative and positive balance, shown in the countDebt and
         * countRecive rows next to totalDebt and totalRecive.
         */
        var negativeBalanceCount = 0
        var positiveBalanceCount = 0
        var totalDebt: Double = 0.0
        var totalRecive: Double = 0.0
        var personCount = 0
        var personBuyTotal: Double = 0.0
        var personSellTotal: Double = 0.0
        var totalBalance: Double = 0.0
        var personPayTotal: Double = 0.0
        var personReceiveTotal: Double = 0.0

        // fund section
        var receivedCount: Long = 0
        var payedCount: Long = 0
        var receivedAmount: Double = 0.0
        var payedAmount: Double = 0.0
        var chequeReceivedAmount: Double = 0.0
        var chequePayedAmount: Double = 0.0
        /**
         * costTotal and expenseTotal are filled through ReportRowLoader.loadCosts for both the
         * fund and the in/out section; each of those sections zeroes them before loading, so each
         * starts from zero even when both are built in one pass.
         */
        var costTotal: Double = 0.0
        var expenseTotal: Double = 0.0
        var serviceCostTotal: Double = 0.0
        var chequeCount: Int = 0
        var chequeCountSub: Int = 0
        var chequeSum: Double = 0.0
        var chequeSumSub: Double = 0.0

        // in/out section
        var benefitTotal: Double = 0.0
        var deductAmount: Double = 0.0
        var capitalSellTotal: Double = 0.0
        var capitalBuyTotal: Double = 0.0

        /**
         * Int view of expireCount: reading converts with toInt(), writing widens to Long, so both
         * names refer to the same stored count.
         */
        var expiryCount: Int
            get() = expireCount.toInt()
            set(value) { expireCount = value.toLong() }
        // Totals the loaders keep that no row of this screen shows.
        var payCount: Long = 0
        var receiveCount: Long = 0
        var fundAccountCount: Int = 0
        var fundAccountCountB: Int = 0
        var depositRecive: Double = 0.0
        var depositPay: Double = 0.0
        var withdrawalRecive: Double = 0.0
        var withdrawalPay: Double = 0.0

        /** Current time in millis; ActivityCharts counts its periods back from it. */
        fun nowMillis(): Long = System.currentTimeMillis()

        /** Start (00:00) of today in millis. */
        fun startOfToday(): Long = AppUtils.persianDateToMillis(AppUtils.getPersianDate())

        /**
         * Replaces the person selection with the ids the selector returned, rebuilds the chips
         * from scratch and clears shown results, which were computed for the old selection.
         */
        private fun updatePersonSelection(root: ActivityReportRoot, selectedIds: ArrayList<Long>) {
            selectedPersons.clear()
            selectedPersons.addAll(selectedIds)
            root.flexPersons.reset()
            root.lytAll.removeAllViews()
            for (id in selectedPersons) root.addFlexRow(root.flexPersons, id, "")
        }

        /**
         * Same steps for services; the list is filled before the chips are added, because each
         * chip's remove button deletes its id from this list.
         */
        private fun updateServiceSelection(root: ActivityReportRoot, selectedIds: ArrayList<Long>) {
            selectedServices.clear()
            selectedServices.addAll(selectedIds)
            root.flexServices.reset()
            root.lytAll.removeAllViews()
            for (id in selectedServices) root.addFlexRow(root.flexServices, id, "")
        }

        /**
         * Product ids are prefixed strings, so each chip is added with id 0 and the string, which
         * addFlexRow parses.
         */
        private fun updateProductSelection(root: ActivityReportRoot, selectedIds: ArrayList<String>) {
            selectedProducts.clear()
            selectedProducts.addAll(selectedIds)
            root.flexProducts.reset()
            root.lytAll.removeAllViews()
            for (sdkId in selectedProducts) root.addFlexRow(root.flexProducts, 0L, sdkId)
        }
    }

    /**
     * Views looked up in onCreate; lytAll holds the built report sections and is emptied on range,
     * part and selection changes.
     */
    lateinit var lytDate: LinearLayout
    lateinit var lytAll: LinearLayout
    lateinit var fromDateView: MyDateView
    lateinit var toDateView: MyDateView
    /**
     * Item indices are fixed by the addItem order in onCreate: 0 custom dates, 1 last month, 2
     * last week, 3 today, 4 full range.
     */
    lateinit var time_selector: MySelector
    /**
     * Item indices: 0 all sections, 1 in/out, 2 fund, 3 warehouse, 4 persons; refreshVisibility
     * and the calculate button switch on these values.
     */
    lateinit var part_selector: MySelector
    /**
     * Chip views listing the chosen persons, products and services; refreshVisibility points their
     * clicks at the matching selector screen.
     */
    lateinit var flexPersons: MyFlexView
    lateinit var flexProducts: MyFlexView
    lateinit var flexServices: MyFlexView
    lateinit var btnCalculate: TextView

    /**
     * Reads the custom From/To date views. It returns without changing the range when either
     * string is shorter than 5 characters, or when an option other than custom dates (item 0) is
     * active, so a preset keeps its own range.
     */
    fun validateDateRange() {
        // Results are cleared first, even when one of the checks below returns early.
        lytAll.removeAllViews()
        if (fromDateView.getString().length < 5) return
        if (toDateView.getString().length < 5) return
        if (time_selector.getCurrentSelectedItem() != 0) return
        fromMillis = AppUtils.persianDateToMillis(fromDateView.getString())
        // Adding 24 × 60 × 60 × 1000 = 86,400,000 ms moves toMillis from the start of the To day
        // to the start of the next day, so entries dated on the To day fall inside the window.
        toMillis = AppUtils.persianDateToMillis(toDateView.getString()) + 24 * 60 * 60 * 1000
        startDate = AppUtils.parseTimeToMillis(fromDateView.getString())
        endDate = AppUtils.parseTimeToMillis(toDateView.getString())
        // A To date earlier than the From date shows a message and returns before
        // refreshVisibility runs.
        if (endDate < startDate) { AppUtils.showMessage(this, R.string.invalid_date_range); return }
        refreshVisibility()
    }

    /**
     * Handler of the full range option (item 4): zeroes every bound so the loaders see no range,
     * hides the date inputs and refreshes. Unlike clearDates it keeps the custom date inputs
     * hidden.
     */
    fun clearDateRange() {
        backgroundWork?.cancel()
        lytAll.removeAllViews()
        lytDate.visibility = android.view.View.GONE
        fromMillis = 0L
        toMillis = 0L
        startDate = 0L
        endDate = 0L
        hasDateRange = false
        refreshVisibility()
    }

    /**
     * Builds the in/out section. The order is zero the totals, run the loaders, then add rows,
     * because addRow formats each field's value at the moment it is called.
     */
    fun buildInOutSection(): ViewGroup {
        val secInOut = ExpandableSection(self, title = getString(R.string.inout_title))
        val tbInOut = TableLayout(self)
        secInOut.lytBody.addView(tbInOut)
        hasDateRange = toMillis > 0 && fromMillis > 0
        benefitTotal = 0.0
        deductAmount = 0.0
        costTotal = 0.0
        expenseTotal = 0.0
        serviceCostTotal = 0.0
        capitalSellTotal = 0.0
        capitalBuyTotal = 0.0
        // The loaders below receive this activity and leave their results in the companion fields
        // zeroed above; the rows that follow read those fields.
        ReportLoader.loadReport(this)
        ReportRowLoader.loadCosts(this)
        ReportRowLoader.sumServiceFixTotals()
        ReportRowLoader.sumInOutTotals()
        // The benefit row carries a small-font note built from serviceCostTotal; its key "Benefit"
        // gives it the detail and export buttons.
        addRow(tbInOut, getString(R.string.benefit) + "<br>" + AppUtils.wrapSmallFont("\u0628\u0627 \u0627\u062d\u062a\u0633\u0627\u0628 " + PriceFormatter.formatSignedOption(serviceCostTotal) + " " + currency + " \u0647\u0632\u06cc\u0646\u0647 \u062a\u0645\u0627\u0645 \u0634\u062f\u0647 \u062e\u062f\u0645\u0627\u062a"), PriceFormatter.formatSignedOption(benefitTotal) + " " + currency, "Benefit")
        addRow(tbInOut, getString(R.string.deductions), PriceFormatter.formatSignedOption(deductAmount) + " " + currency, "")
        addRow(tbInOut, getString(R.string.cost), PriceFormatter.formatSignedOption(costTotal) + " " + currency, "")
        addRow(tbInOut, getString(R.string.expenses), PriceFormatter.formatSignedOption(expenseTotal) + " " + currency, "")
        // Net benefit is benefit minus cost, deductions and expenses, summed through sumPrecise
        // with negated terms; for example 1000, 200, 50 and 100 give 1000 − 200 − 50 − 100 = 650.
        addRow(tbInOut, getString(R.string.net_benefit), PriceFormatter.formatSignedOption(AppUtils.sumPrecise(benefitTotal, -costTotal, -deductAmount, -expenseTotal)) + " " + currency, "")
        // These calls run before the capital rows, which read capitalBuyTotal and capitalSellTotal
        // after them.
        ReportLoader.addProductEntries(this)
        ReportLoader.calculateProductValue(this)
        // Capital rows describe current stock value, so they are shown only when no date range is
        // set.
        if (!hasDateRange) {
            // per-store capital, only when more than one store exists
            if (PremiumManager.hasMultipleStores()) {
                // One row per store id, each showing the value that calculateProductValue returns
                // for that store.
                if (StoreTable.storeIds.size > 1) {
                    for (storeId in StoreTable.storeIds) {
                        addRow(tbInOut, getString(R.string.capital_sell) + " | " + StoreTable.getStoreName(storeId), PriceFormatter.formatSignedOption(ReportLoader.calculateProductValue(this, storeId)) + " " + currency, "")
                    }
                }
            }
            addRow(tbInOut, getString(R.string.capital_buy), PriceFormatter.formatSignedOption(capitalBuyTotal) + " " + currency, "sarmayeBuy")
            addRow(tbInOut, getString(R.string.capital_sell), PriceFormatter.formatSignedOption(capitalSellTotal) + " " + currency, "sarmayeSell")
        }
        return secInOut
    }

    /**
     * Builds the fund section: zeroes counts, amounts and cheque totals, runs the ReportBuilder
     * and ReportRowLoader calls that fill them, then adds one row per value.
     */
    fun buildFundSection(): ViewGroup {
        val secFund = ExpandableSection(self, title = getString(R.string.fund_title))
        val tbFund = TableLayout(self)
        secFund.lytBody.addView(tbFund)
        receivedCount = 0L
        payedCount = 0L
        receivedAmount = 0.0
        payedAmount = 0.0
        chequeReceivedAmount = 0.0
        chequePayedAmount = 0.0
        costTotal = 0.0
        expenseTotal = 0.0
        chequeCount = 0
        chequeCountSub = 0
        chequeSum = 0.0
        chequeSumSub = 0.0
        hasDateRange = toMillis > 0 && fromMillis > 0
        ReportBuilder.loadReceiveCount(this)
        ReportBuilder.loadPayCount(this)
        ReportBuilder.loadReceivedAmount(this)
        ReportBuilder.loadPayedAmount(this)
        ReportRowLoader.loadCosts(this)
        ReportRowLoader.loadCheques(this)
        // Counts are converted to Double so the same signed formatter serves counts and amounts;
        // the ReportKeys value gives the row its detail list.
        addRow(tbFund, getString(R.string.receive_count), PriceFormatter.formatSignedOption(receivedCount.toDouble()) + " " + getString(R.string.transaction) + " ", ReportKeys.receiveList)
        addRow(tbFund, getString(R.string.pay_count), PriceFormatter.formatSignedOption(payedCount.toDouble()) + " " + getString(R.string.transaction) + " ", ReportKeys.payList)
        addRow(tbFund, getString(R.string.received_amount), PriceFormatter.formatSignedOption(receivedAmount) + " " + currency, ReportKeys.receivedAmountList)
        addRow(tbFund, getString(R.string.payed_amount), PriceFormatter.formatSignedOption(payedAmount) + " " + currency, ReportKeys.payedAmountList)
        addRow(tbFund, getString(R.string.cheque_received_amount), PriceFormatter.formatSignedOption(chequeReceivedAmount) + " " + currency, ReportKeys.chequeReceivedList)
        addRow(tbFund, getString(R.string.cheque_payed_amount), PriceFormatter.formatSignedOption(chequePayedAmount) + " " + currency, ReportKeys.chequePayedList)
        addRow(tbFund, getString(R.string.cost), PriceFormatter.formatSignedOption(costTotal) + " " + currency, "cost")
        addRow(tbFund, getString(R.string.cheque_count), PriceFormatter.formatSignedOption(chequeCount.toDouble()) + " " + getString(R.string.cheque_unit) + " ", ReportKeys.chequeList)
        addRow(tbFund, getString(R.string.cheque_count_sub), PriceFormatter.formatSignedOption(chequeCountSub.toDouble()) + " " + getString(R.string.cheque_unit) + " ", ReportKeys.chequeSubList)
        addRow(tbFund, getString(R.string.cheque_sum), PriceFormatter.formatSignedOption(chequeSum) + " " + currency, "")
        addRow(tbFund, getString(R.string.cheque_sum_sub), PriceFormatter.formatSignedOption(chequeSumSub) + " " + currency, "")
        return secFund
    }

    /**
     * Builds the warehouse section. The rows for most input and output, expiry and low inventory
     * are added only when chkProducts is checked, which means all products are covered.
     */
    fun buildProductSection(): ViewGroup {
        val secProducts = ExpandableSection(self, title = getString(R.string.warehouse_title))
        val tbProducts = TableLayout(self)
        secProducts.lytBody.addView(tbProducts)
        hasDateRange = toMillis > 0 && fromMillis > 0
        // Read once, so every row below uses the same checkbox state.
        val checked = chkProducts.isChecked
        mostInputAmount = 0.0
        mostInputProductId = 0L
        mostOutputAmount = 0.0
        mostOutputProductId = 0L
        stockSum = 0.0
        positiveStockCount = 0
        negativeStockCount = 0
        productCount = 0L
        inputSum = 0.0
        inputTotal = 0.0
        outputSum = 0.0
        outputTotal = 0.0
        expireCount = 0L
        lowInventoryCount = 0L
        // The four ReportBuilder calls run in this order, after the fields are zeroed and before
        // any row is added.
        ReportBuilder.buildProductReport(this)
        ReportBuilder.addInOutTotals(this)
        ReportBuilder.buildProductSummary(this)
        ReportBuilder.updateMaxima(this)
        // Under a range the count is labelled as products with activity, otherwise as the product
        // count; both open ReportKeys.productList.
        if (!hasDateRange) {
            addRow(tbProducts, getString(R.string.products_count), PriceFormatter.formatSignedOption(productCount.toDouble()) + " " + getString(R.string.item) + " ", ReportKeys.productList)
        } else {
            addRow(tbProducts, getString(R.string.products_activity), PriceFormatter.formatSignedOption(productCount.toDouble()) + " " + getString(R.string.item) + " ", ReportKeys.productList)
        }
        addRow(tbProducts, getString(R.string.input_sum), PriceFormatter.formatSignedOption(inputSum) + " " + getString(R.string.item) + " ", ReportKeys.productInput)
        addRow(tbProducts, getString(R.string.output_sum), PriceFormatter.formatSignedOption(outputSum) + " " + getString(R.string.item) + " ", ReportKeys.productOutput)
        // Stock sum and the positive and negative stock counts are to-date figures, so they are
        // left out under a date range.
        if (!hasDateRange) {
            addRow(tbProducts, getString(R.string.stock_sum), PriceFormatter.formatSignedOption(stockSum) + " " + getString(R.string.item) + " ", "")
            addRow(tbProducts, getString(R.string.positive_stock), PriceFormatter.formatSignedOption(positiveStockCount.toDouble()) + " " + getString(R.string.item) + " ", ReportKeys.positiveStock)
            addRow(tbProducts, getString(R.string.negative_stock), PriceFormatter.formatSignedOption(negativeStockCount.toDouble()) + " " + getString(R.string.item) + " ", ReportKeys.negativeStock)
        }
        addRow(tbProducts, getString(R.string.input_total), PriceFormatter.formatSignedOption(inputTotal) + " " + currency, "")
        addRow(tbProducts, getString(R.string.output_total), PriceFormatter.formatSignedOption(outputTotal) + " " + currency, "")
        // These rows appear only for an amount above zero; the unit and name come from ProductDao
        // by the stored product id.
        if (checked && mostInputAmount > 0.0) {
            addRow(tbProducts, getString(R.string.most_input), PriceFormatter.formatSignedOption(mostInputAmount) + " " + ProductDao.getUnit(mostInputProductId) + "<br> " + getString(R.string.product_name) + " : " + ProductDao.getProductName(mostInputProductId), ReportKeys.mostInput)
        }
        if (checked && mostOutputAmount > 0.0) {
            addRow(tbProducts, getString(R.string.most_output), PriceFormatter.formatSignedOption(mostOutputAmount) + " " + ProductDao.getUnit(mostOutputProductId) + "<br> " + getString(R.string.product_name) + " : " + ProductDao.getProductName(mostOutputProductId), ReportKeys.mostOutput)
        }
        // The expiry and low inventory loaders run only here, when their rows will be shown;
        // otherwise expireCount and lowInventoryCount stay at the zero set above.
        if (checked && !hasDateRange) {
            ReportBuilder.buildExpiryReport(this)
            ReportBuilder.buildLowInventoryReport(this)
            addRow(tbProducts, getString(R.string.expire_soon), PriceFormatter.formatSignedOption(expireCount.toDouble()) + " " + getString(R.string.product_unit), "product_by_expire_soon")
            addRow(tbProducts, getString(R.string.low_inventory), PriceFormatter.formatSignedOption(lowInventoryCount.toDouble()) + " " + getString(R.string.product_unit), "product_by_low_inventory")
        }
        return secProducts
    }

    /**
     * Adds one row to tb with the title and value rendered as HTML. s1 is the report key: it must
     * not be null, since the s1!! below throws on null. An empty string hides the detail and
     * export buttons. A key containing one of the six most-keys turns the export button into a
     * link to ActivityTops.
     */
    fun addRow(tb: TableLayout, title: String, desc: String, s1: String?) {
        val tr = layoutInflater.inflate(R.layout.layout_table_row, null) as TableRow
        val txtTitle = tr.findViewById<TextView>(R.id.txtTitle)
        val txtDetails = tr.findViewById<TextView>(R.id.txtDetails)
        val btnExcel = tr.findViewById<TextView>(R.id.btnExcel)
        val txtDAta = tr.findViewById<TextView>(R.id.txtDesc1)
        txtTitle.text = Html.fromHtml(title)
        txtDAta.text = Html.fromHtml(desc)
        altRowColor = ContextCompat.getColor(this, R.color.light_gray_odd_row)
        rowColor    = ContextCompat.getColor(this, R.color.white)
        // Alternation reads the previous row's background. The first row has none (colour 0), so
        // it gets rowColor. A row after a rowColor row gets altRowColor, and after an altRowColor
        // row the comparison fails and rowColor follows again.
        val lastRow = if (tb.childCount > 0) tb.getChildAt(tb.childCount - 1) else null
        val lastBg = lastRow?.background
        val lastColor = if (lastBg is ColorDrawable) lastBg.color else 0
        val isSameAsRowColor = lastColor == rowColor
        if (isSameAsRowColor) tr.setBackgroundColor(altRowColor) else tr.setBackgroundColor(rowColor)
        // Long press copies the raw title and value strings, HTML tags included, and returns
        // false, so the event is not reported as consumed.
        tr.setOnLongClickListener { AppUtils.copyToClipboard(this, "$title : $desc");AppUtils.showMessage(this, R.string.copy_successful);false }
        if (s1 != null && s1.length >= 1) {
            btnExcel.visibility = android.view.View.VISIBLE
            txtDetails.visibility = android.view.View.VISIBLE
            // The detail screen is given the key and all four range values.
            txtDetails.setOnClickListener { startActivity(Intent(this, ActivityReportDetails::class.java).putExtra("reportName",s1).putExtra("startDate",startDate).putExtra("endDate",endDate).putExtra("toMillis",toMillis).putExtra("fromMillis",fromMillis)) }
            // The reportName field keeps the row title; the export dialog receives the key.
            btnExcel.setOnClickListener { reportName=title;showExportDialog(s1) }
        } else {
            txtDetails.visibility = android.view.View.INVISIBLE
            btnExcel.visibility = android.view.View.INVISIBLE
        }
        s1!!
        // contains() matches substrings, so keys that have "@" and an id appended, as the person
        // section builds them, are caught as well.
        if (s1.contains(ReportKeys.mostBuy) || s1.contains(ReportKeys.mostPay) || s1.contains(ReportKeys.mostSell) || s1.contains(ReportKeys.mostRecive) || s1.contains(ReportKeys.mostInput) || s1.contains(ReportKeys.mostOutput)) {
            txtDetails.visibility = android.view.View.GONE
            btnExcel.text = getString(R.string.details)
            btnExcel.setOnClickListener {
                // Describes the selected time option: item 0 uses the date views, items 1 and 2
                // show today shifted back 30 and 7 days, item 3 shows today as both ends, and item
                // 4 shows the full range label.
                val info = when (time_selector.getCurrentSelectedItem()) {
                    0 -> "${getString(R.string.time)}  ${AppUtils.wrapBold(fromDateView.getString())}  ${getString(R.string.to)}  ${AppUtils.wrapBold(toDateView.getString())}"
                    1 -> "${getString(R.string.time)}  ${AppUtils.wrapBold(AppUtils.shiftPersianDate(AppUtils.getPersianDate(), -30))}  ${getString(R.string.to)}  ${AppUtils.wrapBold(AppUtils.getPersianDate())}"
                    2 -> "${getString(R.string.time)}  ${AppUtils.wrapBold("" + AppUtils.shiftPersianDate(AppUtils.getPersianDate(), -7))}  ${getString(R.string.to)}  ${AppUtils.wrapBold(AppUtils.getPersianDate())}"
                    3 -> "${getString(R.string.time)}   ${AppUtils.wrapBold(AppUtils.getPersianDate())}   ${getString(R.string.to)}   ${AppUtils.wrapBold(AppUtils.getPersianDate())}"
                    4 -> getString(R.string.full_range)
                    else -> ""
                }
                // Only the part before "@" is sent as reportName; for a key such as mostBuy@42
                // that is the plain mostBuy key.
                startActivity(Intent(this, ActivityTops::class.java).putExtra("reportName",s1.split("@")[0]).putExtra("startDate",startDate).putExtra("endDate",endDate).putExtra("info",info))
            }
        }
        tb.addView(tr)
    }

    /**
     * Handler of the custom dates option (item 0): clears results and bounds and shows the date
     * inputs. It does not call refreshVisibility, which returns early under item 0 while both
     * dates are zero.
     */
    fun clearDates() {
        backgroundWork?.cancel()
        lytAll.removeAllViews()
        lytDate.visibility = android.view.View.VISIBLE
        fromMillis = 0L
        toMillis = 0L
        startDate = 0L
        endDate = 0L
    }

    fun setLast30Days() {
        backgroundWork?.cancel()
        lytAll.removeAllViews()
        lytDate.visibility = android.view.View.GONE
        // toMillis is the start of tomorrow: the start of today plus 86,400,000 ms.
        toMillis = AppUtils.persianDateToMillis(AppUtils.getPersianDate()) + 86400000
        // 2,505,600,000 = 29 × 86,400,000, so fromMillis lies 29 days before toMillis, which is 28
        // days before the start of today.
        fromMillis = toMillis - 2505600000L
        endDate = AppUtils.getPersianDateLong()
        // startDate is today shifted back 29 days through the Persian date helpers; endDate is
        // today's value from getPersianDateLong.
        startDate = AppUtils.parseTimeToMillis(AppUtils.shiftPersianDate(AppUtils.getPersianDate(), -29))
        refreshVisibility()
    }

    fun setLast7Days() {
        backgroundWork?.cancel()
        lytAll.removeAllViews()
        lytDate.visibility = android.view.View.GONE
        toMillis = AppUtils.persianDateToMillis(AppUtils.getPersianDate()) + 86400000
        // 518,400,000 = 6 × 86,400,000, so fromMillis lies six days before toMillis; startDate
        // below uses a shift of −6 days.
        fromMillis = toMillis - 518400000
        endDate = AppUtils.getPersianDateLong()
        startDate = AppUtils.parseTimeToMillis(AppUtils.shiftPersianDate(AppUtils.getPersianDate(), -6))
        refreshVisibility()
    }

    /**
     * Adds one removable chip to flexView, and the view that is passed decides the lookup: product
     * chips use product_sdk_id, person and service chips use id. Each remove button drops the
     * chip, removes the entry from the shared selection list and clears results.
     */
    fun addFlexRow(flexView: MyFlexView, id: Long, product_sdk_id: String) {
        if (flexView == flexProducts) {
            var pid = 0L
            var sid = 0L
            // The prefix is stripped and the rest is parsed: "product12" gives pid 12, "sku5"
            // gives sid 5. A remainder that is not a number makes toLong() throw
            // NumberFormatException.
            if (product_sdk_id.contains("product")) pid = product_sdk_id.replace("product", "").toLong()
            if (product_sdk_id.contains("sku")) sid = product_sdk_id.replace("sku", "").toLong()
            var flexItem: View
            // Any string without a positive product id is shown as a sku, including one whose sid
            // stayed 0.
            if (pid > 0) {
                flexItem = FormViews.inflateItem(this, ProductDao.getProductName(pid)) { ProductDao.openProductView(self, pid) }
                flexView.addItem(flexItem)
                val btnRemove = flexItem.findViewById<View>(R.id.btnRemove)
                // Removal uses the original prefixed string, so selectedProducts loses the same
                // value that was added.
                btnRemove.setOnClickListener {
                    flexView.removeItem(flexItem)
                    selectedProducts.remove(product_sdk_id)
                    lytAll.removeAllViews()
                }
            } else {
                flexItem = FormViews.inflateItem(this, SkuRepo.getName(sid)) { SkuRepo.openDetail(self, sid) }
                flexView.addItem(flexItem)
                val btnRemove = flexItem.findViewById<View>(R.id.btnRemove)
                btnRemove.setOnClickListener {
                    flexView.removeItem(flexItem)
                    selectedProducts.remove(product_sdk_id)
                    lytAll.removeAllViews()
                }
            }
        } else if (flexView == flexPersons) {
            val flexItem = FormViews.inflateItem(this, PersonDao.getName(id)) { PersonDao.openPersonView(self, id) }
            flexView.addItem(flexItem)
            val btnRemove = flexItem.findViewById<View>(R.id.btnRemove)
            btnRemove.setOnClickListener {
                flexView.removeItem(flexItem)
                selectedPersons.remove(id)
                lytAll.removeAllViews()
            }
        } else if (flexView == flexServices) {
            val flexItem = FormViews.inflateItem(this, ServiceRepo.getName(id)) { ServiceRepo.openDetail(self, id) }
            flexView.addItem(flexItem)
            val btnRemove = flexItem.findViewById<View>(R.id.btnRemove)
            btnRemove.setOnClickListener {
                flexView.removeItem(flexItem)
                selectedServices.remove(id)
                lytAll.removeAllViews()
            }
        }
    }

    /**
     * Today preset: the window runs from the start of today to the start of tomorrow (86,400,000
     * ms later), and startDate and endDate both hold today's value.
     */
    fun setToday() {
        backgroundWork?.cancel()
        lytAll.removeAllViews()
        lytDate.visibility = android.view.View.GONE
        fromMillis = AppUtils.persianDateToMillis(AppUtils.getPersianDate())
        toMillis = fromMillis + 86400000
        startDate = AppUtils.getPersianDateLong()
        endDate = AppUtils.getPersianDateLong()
        refreshVisibility()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Turns off the transition animation before super.onCreate runs; the views are looked up
        // only after super.onCreate.
        overridePendingTransition(0,0)
        super.onCreate(savedInstanceState)
        currency = SupermarketApp.currency
        lytAll = findViewById(R.id.lytAll)
        lytDate = findViewById(R.id.lytDate)
        time_selector = findViewById(R.id.selectTime)
        part_selector = findViewById(R.id.selectPart)
        setHeaderTitle(getString(R.string.report))
        // excelArray and the three selection lists are companion fields, so each new instance
        // starts them empty here.
        excelArray = ArrayList()
        lytDate.visibility = android.view.View.GONE
        findViewById<View>(R.id.contentRefresh).visibility = android.view.View.GONE
        findViewById<View>(R.id.drawerProfile).visibility = android.view.View.VISIBLE

        disableRefresh()

        btnCalculate = findViewById(R.id.btnCalculate)

        flexPersons = findViewById(R.id.flexPersons)
        flexProducts = findViewById(R.id.flexProducts)
        flexServices = findViewById(R.id.flexServices)
        chkPersons  = findViewById<CheckBox>(R.id.chkPersons)
        chkProducts  = findViewById<CheckBox>(R.id.chkProducts)
        chkServices = findViewById<CheckBox>(R.id.chkServices)
        // chkServices is not hidden here; refreshVisibility sets all three checkbox visibilities
        // by the selected part once it gets past its early return.
        chkPersons.visibility = android.view.View.GONE
        chkProducts.visibility = android.view.View.GONE

        // Checked means every person is covered, so the chips are hidden; unchecked shows them for
        // picking a subset. Results are cleared because they were computed for the old state. The
        // product and service boxes below work the same way.
        chkPersons.setOnCheckedChangeListener { _, isChecked ->
            flexPersons.visibility = if (isChecked) android.view.View.GONE else android.view.View.VISIBLE
            btnCalculate.visibility = android.view.View.VISIBLE
            lytAll.removeAllViews()
        }

        chkProducts.setOnCheckedChangeListener { _, isChecked ->
            flexProducts.visibility = if (isChecked) android.view.View.GONE else android.view.View.VISIBLE
            btnCalculate.visibility = android.view.View.VISIBLE
            lytAll.removeAllViews()
        }

        chkServices.setOnCheckedChangeListener { _, isChecked ->
            flexServices.visibility = if (isChecked) android.view.View.GONE else android.view.View.VISIBLE
            btnCalculate.visibility = android.view.View.VISIBLE
            lytAll.removeAllViews()
        }
        btnCalculate.visibility = android.view.View.VISIBLE
        selectedProducts = ArrayList()
        selectedPersons = ArrayList()
        selectedServices = ArrayList()
        // The order of addItem calls fixes the getCurrentSelectedItem() indices tested in addRow,
        // validateDateRange and refreshVisibility.
        time_selector.addItem(getString(R.string.clear_dates)) { clearDates() }
        time_selector.addItem(getString(R.string.last_month)) { setLast30Days() }
        time_selector.addItem(getString(R.string.last_week)) { setLast7Days() }
        time_selector.addItem(getString(R.string.today)) { setToday() }
        time_selector.addItem(getString(R.string.full_range)) { clearDateRange() }
        time_selector.setDescText(getString(R.string.date))

        fromDateView = findViewById(R.id.fromDate)
        fromDateView.setHintAndDescText(getString(R.string.from_date))
        fromDateView.setDataOrTime1(MyDateView.modeDate)

        toDateView = findViewById(R.id.toDate)
        toDateView.setHintAndDescText(getString(R.string.to_date))
        toDateView.setDataOrTime1(MyDateView.modeDate)
        // Each part item only refreshes; the calculate button reads part_selector at the moment it
        // is pressed.
        part_selector.addItem(getString(R.string.full_range)) {  refreshVisibility() }
        part_selector.addItem(getString(R.string.inout)) {  refreshVisibility() }
        part_selector.addItem(getString(R.string.fund)) {  refreshVisibility() }
        part_selector.addItem(getString(R.string.warehouse)) {  refreshVisibility() }
        part_selector.addItem(getString(R.string.persons)) {  refreshVisibility() }

        part_selector.setDescText(getString(R.string.report_type))

        time_selector.setSelectionLast(true)
        part_selector.setSelectionLast(true)

        part_selector.setFullWidthLayout()
        time_selector.setFullWidthLayout()

        refreshVisibility()
    }

    /**
     * The view permission is checked first: when it is denied, a message is shown, ActivityCounter
     * opens and this screen finishes before any export.
     */
    override fun onResume() {
        super.onResume()
        val pm = PermissionManager
        if (pm.isDenied(pm._VIEW_REPORT_PART_PERMISSION, 0L)) { AppUtils.showMessage(this, R.string.no_access); startActivity(Intent(this, ActivityCounter::class.java));finish();return }
        // A non-empty excelArray means export rows are waiting, and pdfMode picks the output.
        if (excelArray.size>0) {
            // PDF branch: the rows are copied into ActivityPdf's list and excelArray is cleared,
            // the file is named from a file-safe timestamp in the export directory, and the page
            // title is taken from ActivityReportDetails.lastTitle. The Excel branch passes
            // excelArray itself to the column picker and does not clear it here.
            if (pdfMode) {val pdfPath = SupermarketApp.getExportDirectory()+AppUtils.getFileSafeTimestamp()+".pdf";ActivityPdf.pageTitle = ActivityReportDetails.lastTitle;ActivityPdf.outputPath = pdfPath;ActivityPdf.arrayList = ArrayList();ActivityPdf.arrayList.clear();ActivityPdf.arrayList.addAll(excelArray);excelArray.clear();ActivityPdf.showDialog = true;startActivity(Intent(this, ActivityPdf::class.java))}
            else ExcelExporter.showColumnPicker(this, excelArray, "excel_" + AppUtils.getFileSafeTimestamp(), null)
        }
    }

    /**
     * Stops without a dialog when storage permission is not granted. Both dialog actions open
     * ActivityReportDetails with exportExcel=true and the same key and range; they differ only in
     * the pdfMode value that onResume reads.
     */
    fun showExportDialog(reportName: String?) {
        if (!AppUtils.checkStoragePermission(self)) return
        val title = getString(R.string.export)
        val msg = getString(R.string.excelExportWarning)
        AppDialogs.showTwoButtonDialogAlt(self, title, msg, getString(R.string.excel_exel), getString(R.string.pdf), {
            pdfMode = true
            startActivity(Intent(this, ActivityReportDetails::class.java).putExtra("exportExcel",true).putExtra("reportName",reportName).putExtra("startDate",startDate).putExtra("endDate",endDate).putExtra("fromMillis",fromMillis).putExtra("toMillis",toMillis))
        }) {
            pdfMode = false
            startActivity(Intent(this, ActivityReportDetails::class.java).putExtra("exportExcel",true).putExtra("reportName",reportName).putExtra("startDate",startDate).putExtra("endDate",endDate).putExtra("fromMillis",fromMillis).putExtra("toMillis",toMillis))
        }
    }

    /**
     * Builds the persons section: zeroes the person fields, then runs the ReportRowLoader2 loads
     * for count, buy/sell, pay/receive and summary in that order, adding the rows that depend on
     * each load between them.
     */
    fun buildPersonSection(): ViewGroup {
        val secPersons = ExpandableSection(self, title = getString(R.string.persons_report))
        val tbPersons = TableLayout(self)
        secPersons.lytBody.addView(tbPersons)

        ReportRootState.personBuyTotal      =0.0
        ReportRootState.personSellTotal     =0.0
        ReportRootState.personPayTotal      =0.0
        ReportRootState.personReceiveTotal  =0.0
        ReportRootState.mostBuyPerson       =""
        ReportRootState.mostBuyPersonId     =0L
        ReportRootState.mostBuyAmount       =0.0
        ReportRootState.mostPayPerson       =""
        ReportRootState.mostPayPersonId     =0L
        ReportRootState.mostPayAmount       =0.0
        ReportRootState.mostSellPerson      =""
        ReportRootState.mostSellPersonId    =0L
        ReportRootState.mostSellAmount      =0.0
        ReportRootState.mostReceive         =""
        ReportRootState.mostReceivePersonId =0L
        ReportRootState.mostReceiveAmount   =0.0
        ReportRootState.positiveBalanceCount  =0
        ReportRootState.negativeBalanceCount  =0
        ReportRootState.totalBalance          =0.0

        ReportRootState.totalRecive           =0.0
        ReportRootState.totalDebt             =0.0
        ReportRootState.personCount           =0


        hasDateRange = toMillis>0 && fromMillis>0
        // This local Boolean shadows the companion's selectedPersons list inside this method; it
        // holds whether all persons are covered.
        val selectedPersons = chkPersons.isChecked
        val reportRowLoader = ReportRowLoader2
        reportRowLoader.loadPersons(this)
        // Under a range the count is labelled as active persons, otherwise as the person count;
        // both rows open ReportKeys.personList.
        if (hasDateRange) addRow(tbPersons, getString(R.string.personActivity), PriceFormatter.formatPlain(ReportRootState.personCount) + " " + getString(R.string.person)+" ", ReportKeys.personList)
        else addRow(tbPersons, getString(R.string.persons_count), PriceFormatter.formatPlain(ReportRootState.personCount) + " " + getString(R.string.person)+" ", ReportKeys.personList)
        reportRowLoader.loadBuySell(this)
        reportRowLoader.loadPayRecives(this)
        addRow(tbPersons, getString(R.string.totalPersonsBuy), PriceFormatter.formatSignedOption(ReportRootState.personBuyTotal)+" "+currency, ReportKeys.buy)
        addRow(tbPersons, getString(R.string.totalPersonsSell), PriceFormatter.formatSignedOption(ReportRootState.personSellTotal)+" "+currency, ReportKeys.sell)
        addRow(tbPersons, getString(R.string.totalPersonsPay), PriceFormatter.formatSignedOption(ReportRootState.personPayTotal)+" "+currency, ReportKeys.pay)
        addRow(tbPersons, getString(R.string.totalPersonsRecive), PriceFormatter.formatSignedOption(ReportRootState.personReceiveTotal)+" "+currency, ReportKeys.recive)
        // Fills the balance counts and the totalDebt and totalRecive values read below.
        reportRowLoader.loadPersonSummary(this)
        if (!hasDateRange) {
            // Total balance is totalDebt and totalRecive summed with sumPrecise, for example −300
            // and 500 give 200. It is a to-date figure, so it is skipped under a range.
            ReportRootState.totalBalance = AppUtils.sumPrecise(ReportRootState.totalDebt, ReportRootState.totalRecive)
            addRow(tbPersons, getString(R.string.totalBalance), PriceFormatter.formatSignedOption(ReportRootState.totalBalance)+" "+currency, "")
        }
        // The debt and receive counts and the top-person rows are added only when all persons are
        // covered.
        if (selectedPersons) {
            if (!hasDateRange) {
                addRow(tbPersons, getString(R.string.countDebt), PriceFormatter.formatSignedOption(ReportRootState.negativeBalanceCount.toDouble()) + " ${getString(R.string.person)}" + " (" + AppUtils.wrapSmallFont("${PriceFormatter.formatSignedOption(ReportRootState.totalDebt)} ${currency})"), ReportKeys.personByDebt)
                addRow(tbPersons, getString(R.string.countRecive), PriceFormatter.formatSignedOption(ReportRootState.positiveBalanceCount.toDouble()) + " ${getString(R.string.person)}" + " (" + AppUtils.wrapSmallFont("${PriceFormatter.formatSignedOption(ReportRootState.totalRecive)} $currency)"), ReportKeys.personByRequest)
            }
            // Top rows appear only for a positive amount. The key gets "@" plus the person id,
            // which addRow detects by substring and strips before it opens ActivityTops.
            if (ReportRootState.mostBuyAmount > 0)addRow(tbPersons, getString(R.string.mostBuy), PriceFormatter.formatSignedOption(ReportRootState.mostBuyAmount) + " $currency<br>${getString(R.string.name)} : ${ReportRootState.mostBuyPerson}", ReportKeys.mostBuy+"@${ReportRootState.mostBuyPersonId}")
            if (ReportRootState.mostPayAmount > 0)addRow(tbPersons, getString(R.string.mostPay), PriceFormatter.formatSignedOption(ReportRootState.mostPayAmount) + " $currency<br>${getString(R.string.name)} : ${ReportRootState.mostPayPerson}", ReportKeys.mostPay+"@${ReportRootState.mostPayPersonId}")
            if (ReportRootState.mostSellAmount > 0)addRow(tbPersons, getString(R.string.mostSell), PriceFormatter.formatSignedOption(ReportRootState.mostSellAmount) + " $currency<br>${getString(R.string.name)} : ${ReportRootState.mostSellPerson}", ReportKeys.mostSell+"@${ReportRootState.mostSellPersonId}")
            if (ReportRootState.mostReceiveAmount > 0)addRow(tbPersons, getString(R.string.mostRecive), PriceFormatter.formatSignedOption(ReportRootState.mostReceiveAmount) + " $currency<br>${getString(R.string.name)} : ${ReportRootState.mostReceive}", ReportKeys.mostRecive+"@${ReportRootState.mostReceivePersonId}")
        }
        return secPersons
    }

    /**
     * Rebinds the chip and calculate handlers and sets which checkboxes and chips show for the
     * selected part. Under custom dates with no dates set it returns at once, leaving the views
     * and results as they are.
     */
    fun refreshVisibility() {
        if (time_selector.getCurrentSelectedItem() == 0 && startDate == 0L && endDate == 0L) return
        lytAll.removeAllViews()
        btnCalculate.visibility = android.view.View.VISIBLE
        backgroundWork?.cancel()
        // Each selector is opened with the current selection list, and its result replaces that
        // list through the companion's update functions.
        flexProducts.setOnClickListener { ActivityProductSelect.openSelector(this, selected = selectedProducts) { data -> updateProductSelection(this, data) } }
        flexServices.setOnClickListener { ActivitySelectList.startForMultiSelect(this, "service", selected = selectedServices) { data -> updateServiceSelection(this, data) } }
        flexPersons.setOnClickListener { ActivitySelectList.startForMultiSelect(this, "person", selected = selectedPersons) { data -> updatePersonSelection(this, data) } }
        // Part 0 (all sections) checks all three boxes and hides every checkbox and chip view, so
        // the full report covers all persons, products and services.
        when (part_selector.getCurrentSelectedItem()) {
            0 -> {
                chkPersons.setChecked(true)
                chkProducts.setChecked(true)
                chkServices.setChecked(true)
                flexPersons.visibility = android.view.View.GONE
                flexServices.visibility = android.view.View.GONE
                flexProducts.visibility = android.view.View.GONE
                chkPersons.visibility = android.view.View.GONE
                chkProducts.visibility = android.view.View.GONE
                chkServices.visibility = android.view.View.GONE
            }
            // In/out shows all three checkboxes, and a chip view is made visible only when its box
            // is unchecked; hiding chips when a box is checked is left to the checkbox listeners.
            1 -> {
                chkPersons.visibility = android.view.View.VISIBLE
                chkProducts.visibility = android.view.View.VISIBLE
                chkServices.visibility = android.view.View.VISIBLE
                if (!chkPersons.isChecked ) {
                    flexPersons.visibility = android.view.View.VISIBLE
                }
                if (!chkProducts.isChecked ) {
                    flexProducts.visibility = android.view.View.VISIBLE
                }
                if (!chkServices.isChecked ) {
                    flexServices.visibility = android.view.View.VISIBLE
                }
            }
            // The fund section uses no selection, so every checkbox and chip view is hidden.
            2 -> {
                flexPersons.visibility = android.view.View.GONE
                flexProducts.visibility = android.view.View.GONE
                chkPersons.visibility = android.view.View.GONE
                chkProducts.visibility = android.view.View.GONE
                flexServices.visibility = android.view.View.GONE
                chkServices.visibility = android.view.View.GONE
            }
            // Warehouse shows only the product checkbox and, when it is unchecked, the product
            // chips.
            3 -> {
                chkPersons.visibility = android.view.View.GONE
                chkProducts.visibility = android.view.View.VISIBLE
                if (!chkProducts.isChecked ) {
                    flexProducts.visibility = android.view.View.VISIBLE
                }
                flexPersons.visibility = android.view.View.GONE
                flexServices.visibility = android.view.View.GONE
                chkServices.visibility = android.view.View.GONE
            }
            // Persons shows only the person checkbox and, when it is unchecked, the person chips.
            4 -> {
                chkProducts.visibility = android.view.View.GONE
                chkPersons.visibility = android.view.View.VISIBLE
                if (!chkPersons.isChecked ) {
                    flexPersons.visibility = android.view.View.VISIBLE
                }
                flexProducts.visibility = android.view.View.GONE
                flexServices.visibility = android.view.View.GONE
                chkServices.visibility = android.view.View.GONE
            }
        }
        // Cancels any pending build, shows a loading dialog, reads the custom dates and recomputes
        // hasDateRange before any builder runs.
        btnCalculate.setOnClickListener {
            backgroundWork?.cancel()
            val loading = AppUtils.createLoadingDialog(this, false)
            // validateDateRange can call refreshVisibility, which rebinds this listener and
            // cancels backgroundWork; both happen before the new BackgroundThenUi is created
            // below.
            validateDateRange()
            hasDateRange = toMillis>0 && fromMillis>0
            lytAll.removeAllViews()
            var secPersons: ViewGroup?=null
            var secProducts: ViewGroup?=null
            var secFund: ViewGroup?=null
            var secInOut: ViewGroup?=null
            // sections are built in the background and attached on the UI thread
            backgroundWork = BackgroundThenUi( this, {
                when (part_selector.getCurrentSelectedItem()) {
                    0 -> {secPersons = buildPersonSection();secProducts = buildProductSection();secFund = buildFundSection();secInOut = buildInOutSection()}
                    1 -> secInOut = buildInOutSection()
                    2 -> secFund = buildFundSection()
                    3 -> secProducts = buildProductSection()
                    4 -> secPersons = buildPersonSection()
                }
            }, {
                AppUtils.dismissSafely(loading)
                val select = part_selector.getCurrentSelectedItem()
                // part_selector is read again, so a section is attached only if it was built and
                // matches the part selected at that moment; a null section is skipped.
                if ((select == 4 || select == 0) && secPersons != null) {lytAll.addView(secPersons);AppUtils.applyFontToViews(secPersons!!)}
                if ((select == 3 || select == 0) && secProducts != null) {AppUtils.applyFontToViews(secProducts!!);lytAll.addView(secProducts)}
                if ((select == 2 || select == 0) && secFund != null) {AppUtils.applyFontToViews(secFund!!);lytAll.addView(secFund)}
                if ((select == 1 || select == 0) && secInOut != null) {AppUtils.applyFontToViews(secInOut!!);lytAll.addView(secInOut)}
                AppUtils.applyFontToViews(window.decorView as ViewGroup)
            }
            )
        }

    }


}
