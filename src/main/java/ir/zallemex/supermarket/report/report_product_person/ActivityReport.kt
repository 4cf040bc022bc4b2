package ir.zallemex.supermarket.report.report_product_person

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.media.BackgroundThenUi
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.back_from_buy_sale.ActivityViewBackFromBuySell
import ir.zallemex.supermarket.cheque.ActivityViewCheque
import ir.zallemex.supermarket.fund_acc.deposit.ActivityViewDeposit
import ir.zallemex.supermarket.fund_acc.withdrawal.ActivityViewWithdrawal
import ir.zallemex.supermarket.person.buy_sell.ActivityViewBuySell
import ir.zallemex.supermarket.person.pay_recive.ActivityViewPayResive
import ir.zallemex.supermarket.product.input_output.ActivityViewInOut
import tools.AppUtils
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyDateView
import tools.custom_views.MyRecyclerView
import tools.custom_views.my_selector.MySelector
import java.util.Collections

/**
 * The report of one person, fund or bank account, store, service, product or sku, picked by the
 * id extra it is opened with ("person_id" or "username", "fund_acc_id", "store_id", "service_id",
 * "product_id" / "sku_id"). ReportDataLoader fills rows and selectedRows in the background; the
 * period selector sets the window dateFromValue..dateFrom and loads again. A row tap opens its
 * record; a long press opens the record's options, which remove the row here when it is deleted.
 */
class ActivityReport : SecureBaseActivity() {

    /**
     * One line of the report. type is one of the activity's type codes; date and tieBreak are set
     * by sortRows for the comparators.
     */
    class ReportRow {
        var rowId: Long = 0
        var type: Int = 0
        var dateTimeText = ""
        var info = ""
        var numericDate: Long = 0
        var timeMillis: Long = 0
        var date: Long = 0
        var tieBreak: Long = 0
        var buyAmount = 0.0
        var sellAmount = 0.0
        var payAmount = 0.0
        var receiveAmount = 0.0
        var balance = 0.0
        var runningBalance = 0.0
        var runningTotal = 0.0
        var runningAmount = 0.0
        var runningValue = 0.0
        var price = 0.0
        var amount = 0.0
        var dependsAmount = 0.0
        var title = ""
        var category = ""
        var subCategory = ""
        var personId: Long = 0
        var isSub = false
        var note = ""
    }

    // Row type codes. Person ledger: invoices, payments, cheques, returns and the opening row.
    val typeOutput = 1
    val typeBackFromSell = 2
    val typeBuy = 3
    val colorBackFromSell = 4
    val typeChequeOut = 5
    val typeChequeIn = 6
    val typeBackFromSellFlag = 7
    val typeDeposit = 8
    val typeRowLimit = 9
    // Fund movements: deposit, withdrawal and the opening row.
    val typeProductSale = 10
    val typeWidthrawal = 11
    val typeInput = 12
    // Stock movements (store, service, product): input, output and the opening row.
    val typeCheque = 13
    val paymentTypeOutput = 14
    val typeBackFromBuy = 15

    val rows = ArrayList<ReportRow>()
    val selectedRows = ArrayList<ReportRow>()
    val firstRow = ReportRow()
    lateinit var adapter: ReportAdapter
    lateinit var recyclerView: MyRecyclerView
    lateinit var edtFrom: MyDateView
    lateinit var edtTo: MyDateView
    private lateinit var lytDate: LinearLayout
    private lateinit var txtTotal: TextView

    /** Name filter of the person ledger (used from two characters up). */
    var username = ""
    /** Person id of the ledger. */
    var totalTime: Long = 0
    /** Fund or bank account id. */
    var personDebt: Long = 0
    /** Store id. */
    var dateTo: Long = 0
    /** End of the date window (yyyyMMdd, as the loader's parseTimeToMillis gives); 0 = no window. */
    var dateFrom: Long = 0
    /** Start of the date window (yyyyMMdd, as the loader's parseTimeToMillis gives); 0 = no window. */
    var dateFromValue: Long = 0
    var productId: Long = 0
    var skuId: Long = 0
    var quantityServiceId: Long = 0
    var currentPeriod = ""
    var isRefreshing = false
    private var reloadPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        recyclerView = findViewById(R.id.recyclerView)
        lytDate = findViewById(R.id.date_horizontal_layout)
        edtFrom = findViewById(R.id.start_date_view)
        edtTo = findViewById(R.id.end_date_view)
        txtTotal = findViewById(R.id.txtTotal)
        val timeSelector: MySelector = findViewById(R.id.time_selector)

        username = "" + (intent.getStringExtra("username") ?: "")
        totalTime = intent.getLongExtra("person_id", 0)
        personDebt = intent.getLongExtra("fund_acc_id", 0)
        dateTo = intent.getLongExtra("store_id", 0)
        quantityServiceId = intent.getLongExtra("service_id", 0)
        productId = intent.getLongExtra("product_id", 0)
        skuId = intent.getLongExtra("sku_id", 0)

        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        adapter = ReportAdapter()
        recyclerView.setAdapter(adapter)

        edtFrom.setHintAndDescText(getString(R.string.from_date))
        edtFrom.setDataOrTime1(MyDateView.modeDate)
        edtTo.setHintAndDescText(getString(R.string.to_date))
        edtTo.setDataOrTime1(MyDateView.modeDate)
        edtFrom.work = { _, _, _ -> onCustomDates() }
        edtTo.work = { _, _, _ -> onCustomDates() }

        timeSelector.addItem(getString(R.string.custom_date)) {
            lytDate.visibility = View.VISIBLE
        }
        timeSelector.addItem(getString(R.string.last_month)) {
            setWindow(AppUtils.parseTimeToMillis(AppUtils.shiftPersianDate(AppUtils.getPersianDate(), -29)), getString(R.string.last_month))
        }
        timeSelector.addItem(getString(R.string.last_week)) {
            setWindow(AppUtils.parseTimeToMillis(AppUtils.shiftPersianDate(AppUtils.getPersianDate(), -6)), getString(R.string.last_week))
        }
        timeSelector.addItem(getString(R.string.today)) {
            setWindow(AppUtils.getPersianDateLong(), getString(R.string.today))
        }
        timeSelector.addItem(getString(R.string.all)) {
            lytDate.visibility = View.GONE
            dateFromValue = 0
            dateFrom = 0
            currentPeriod = getString(R.string.all)
            load()
        }
        // The last item, the whole period, is the start.
        timeSelector.selectItemAt(4, true)
    }

    /** The window runs from the given start to the end of today. */
    private fun setWindow(from: Long, period: String) {
        lytDate.visibility = View.GONE
        dateFromValue = from
        dateFrom = AppUtils.getPersianDateLong()
        currentPeriod = period
        load()
    }

    private fun onCustomDates() {
        if (edtFrom.getString().length < 5 || edtTo.getString().length < 5) return
        val from = AppUtils.parseTimeToMillis(edtFrom.getString())
        // The loader's window is inclusive, so the end day's rows are inside it.
        val to = AppUtils.parseTimeToMillis(edtTo.getString())
        if (to < from) {
            AppUtils.showMessage(this, R.string.msg_from_to_date)
            return
        }
        dateFromValue = from
        dateFrom = to
        currentPeriod = edtFrom.getString() + " - " + edtTo.getString()
        load()
    }

    /** Picks the loader from the extra the screen was opened with and runs it off the UI thread. */
    fun load() {
        if (isRefreshing) {
            reloadPending = true
            return
        }
        isRefreshing = true
        BackgroundThenUi(this, {
            when {
                personDebt > 0 -> ReportDataLoader.loadFundMovements(this)
                dateTo > 0 -> ReportDataLoader.loadStoreMovements(this)
                quantityServiceId > 0 -> ReportDataLoader.loadServiceMovements(this)
                productId > 0 || skuId > 0 -> ReportDataLoader.loadProductMovements(this)
                else -> ReportDataLoader.loadTransactions(this)
            }
        }, {
            isRefreshing = false
            if (reloadPending) {
                reloadPending = false
                load()
            }
        })
    }

    /**
     * Chronological display order; rows of the same date keep their load order. The opening row
     * (time 0) stays first.
     */
    fun sortRows(list: ArrayList<ReportRow>) {
        for (i in list.indices) {
            list[i].date = list[i].timeMillis
            list[i].tieBreak = i.toLong()
        }
        Collections.sort(list, ReportTieBreakComparator(ReportDateComparator()))
    }

    /** Shows the row count and the closing balance (or stock) of the report in the footer. */
    fun updateTotals(show: Boolean) {
        txtTotal.visibility = if (show) View.VISIBLE else View.GONE
        if (selectedRows.isEmpty()) {
            txtTotal.text = ""
            return
        }
        val last = selectedRows[selectedRows.size - 1]
        val remain = when {
            personDebt > 0 -> PriceFormatter.formatPlain(last.runningTotal) + " " + SupermarketApp.currency
            dateTo > 0 || quantityServiceId > 0 -> ""
            productId > 0 || skuId > 0 -> PriceFormatter.formatPlain(last.runningAmount)
            else -> PriceFormatter.formatPlain(last.runningBalance) + " " + SupermarketApp.currency
        }
        txtTotal.text = Html.fromHtml(getString(R.string.count) + ": " + selectedRows.count { it !== firstRow } +
                (if (remain.isEmpty()) "" else "    " + getString(R.string.remain) + ": " + remain))
    }

    private fun typeLabel(type: Int): String = when (type) {
        typeOutput -> getString(R.string.buy)
        typeBackFromSell -> getString(R.string.sell)
        typeBuy -> getString(R.string.pay)
        colorBackFromSell -> getString(R.string.receive)
        typeChequeOut -> getString(R.string.issued_cheque)
        typeChequeIn -> getString(R.string.received_cheque)
        typeBackFromSellFlag -> getString(R.string.back_from_buy)
        typeDeposit -> getString(R.string.back_from_sell)
        typeProductSale -> getString(R.string.deposit)
        typeWidthrawal -> getString(R.string.withdrawal)
        typeCheque -> getString(R.string.input)
        paymentTypeOutput -> getString(R.string.output)
        else -> ""
    }

    /** The amount of the row: money for the ledger and fund rows, quantity for stock rows. */
    private fun amountText(row: ReportRow): String = when (row.type) {
        typeOutput -> PriceFormatter.formatPlain(row.buyAmount)
        typeBackFromSell, typeBackFromSellFlag -> PriceFormatter.formatPlain(row.sellAmount)
        typeDeposit -> PriceFormatter.formatPlain(row.buyAmount)
        typeBuy, typeChequeOut -> PriceFormatter.formatPlain(row.payAmount)
        colorBackFromSell, typeChequeIn -> PriceFormatter.formatPlain(row.receiveAmount)
        typeProductSale, typeWidthrawal -> PriceFormatter.formatPlain(row.price)
        typeCheque, paymentTypeOutput -> PriceFormatter.formatPlain(row.amount) +
                (if (row.dependsAmount != 0.0) " / " + PriceFormatter.formatPlain(row.dependsAmount) else "")
        else -> ""
    }

    private fun remainText(row: ReportRow): String = when {
        personDebt > 0 -> PriceFormatter.formatPlain(row.runningTotal)
        dateTo > 0 || quantityServiceId > 0 -> ""
        productId > 0 || skuId > 0 -> PriceFormatter.formatPlain(row.runningAmount)
        else -> PriceFormatter.formatPlain(row.runningBalance)
    }

    /** Opens the record behind the row; the opening row opens nothing. */
    private fun openRow(row: ReportRow) {
        val intent = when (row.type) {
            typeOutput, typeBackFromSell -> Intent(this, ActivityViewBuySell::class.java).putExtra("buy_sell_id", row.rowId)
            typeBuy, colorBackFromSell -> Intent(this, ActivityViewPayResive::class.java).putExtra("pay_recive_id", row.rowId)
            typeChequeOut, typeChequeIn -> Intent(this, ActivityViewCheque::class.java).putExtra("cheque_id", row.rowId)
            typeBackFromSellFlag, typeDeposit -> Intent(this, ActivityViewBackFromBuySell::class.java).putExtra("back_buy_sell_id", row.rowId)
            typeProductSale -> Intent(this, ActivityViewDeposit::class.java).putExtra("deposit_id", row.rowId)
            typeWidthrawal -> Intent(this, ActivityViewWithdrawal::class.java).putExtra("withdrawal_id", row.rowId)
            typeCheque, paymentTypeOutput -> Intent(this, ActivityViewInOut::class.java).putExtra("in_out_id", row.rowId)
            else -> null
        }
        if (intent != null) startActivity(intent)
    }

    /** Options of the record; deleting it there removes the row at this position. */
    private fun showRowOptions(row: ReportRow, position: Int) {
        when (row.type) {
            typeOutput, typeBackFromSell -> ActivityViewBuySell.showActionMenu(this, row.rowId, position)
            typeBuy, colorBackFromSell -> ActivityViewPayResive.showOptionsDialog(this, row.rowId, position)
            typeCheque, paymentTypeOutput -> ActivityViewInOut.showOptionsDialog(this, row.rowId, position)
            typeChequeOut, typeChequeIn -> ActivityViewCheque.showChequeOptions(this, row.rowId, position)
            typeBackFromSellFlag, typeDeposit -> ActivityViewBackFromBuySell.showItemActionsDialog(this, row.rowId, position)
            typeProductSale -> ActivityViewDeposit.showOptions(this, row.rowId, position)
            typeWidthrawal -> ActivityViewWithdrawal.showOptionsDialog(this, row.rowId, position)
            else -> openRow(row)
        }
    }

    inner class ReportAdapter : RecyclerView.Adapter<ReportAdapter.RowHolder>() {

        inner class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
            val lytRow: LinearLayout = view.findViewById(R.id.lytRow)
            val txtTitle: TextView = view.findViewById(R.id.txtTitle)
            val txtDate: TextView = view.findViewById(R.id.txtDate)
            val txtAmount: TextView = view.findViewById(R.id.txtAmount)
            val txtRemain: TextView = view.findViewById(R.id.txtRemain)
            val txtInfo: TextView = view.findViewById(R.id.txtInfo)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder =
            RowHolder(LayoutInflater.from(this@ActivityReport).inflate(R.layout.row_report, parent, false))

        override fun getItemCount(): Int = selectedRows.size

        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            val row = selectedRows[position]
            val title = StringBuilder(typeLabel(row.type))
            for (part in arrayOf(row.title, row.category, row.subCategory, row.note)) {
                if (part.isNotEmpty()) title.append(if (title.isEmpty()) "" else " - ").append(part)
            }
            holder.txtTitle.text = title.toString()
            holder.txtDate.text = row.dateTimeText
            holder.txtAmount.text = Html.fromHtml(amountText(row))
            val remain = remainText(row)
            holder.txtRemain.text = Html.fromHtml(if (remain.isEmpty()) "" else getString(R.string.remain) + ": " + remain)
            holder.txtInfo.text = Html.fromHtml(row.info)
            holder.txtInfo.visibility = if (row.info.isEmpty()) View.GONE else View.VISIBLE
            holder.lytRow.setOnClickListener { openRow(row) }
            holder.lytRow.setOnLongClickListener {
                showRowOptions(row, holder.adapterPosition)
                true
            }
        }
    }
}
