/*
 * Shows one report as a scrolling list of cards, chosen by a report name passed in the launching
 * intent. onCreate builds the list, reads the report options from the intent and from
 * ActivityReportRoot, then has BackgroundThenUi run populateReport in the background and
 * onLoadFinished afterwards. populateReport picks a loader by reportKey and hands it this
 * activity, so the loader can read the public getters for the key, dates, include flags and
 * exportExcel. When loading ends, a copy of the shared items list goes to the adapter. Tapping a
 * card starts the activity stored in that row, passing one long extra.
 */
package ir.zallemex.supermarket.report.report_all

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.zallemex.supermarket.R
import app.report.rows.ReportBuilder
import app.report.rows.ReportLoader
import app.report.rows.ReportRowLoader
import app.report.rows.ReportRowLoader2
import report.ReportKeys
import tools.AppUtils
import tools.activity.SecureBaseActivity
import tools.custom_views.MyImageView
import tools.custom_views.MyRecyclerView
import app.media.BackgroundThenUi
import app.media.ImageLoader

class ActivityReportDetails : SecureBaseActivity() {

    /**
     * One card's data. targetActivity, extraKey and extraValue build the intent fired on tap. tag
     * followed by extraValue forms the image key, and timestamp goes to the image loader with it.
     * title, subtitle and detail are rendered as HTML, while label and note are shown as plain
     * text.
     */
    class ReportItem {
        var targetActivity: Class<*>? = null
        var extraKey: String = ""
        var extraValue: Long = 0
        var tag: String = ""
        var timestamp: Long = 0
        var title: String = ""
        var subtitle: String = ""
        var detail: String = ""
        var count: Long = 0
        var value: Double = 0.0
        var label: String = ""
            private set
        var note: String = ""
    }

    /**
     * Public to read but set only here, so loaders receiving this activity can branch on it but
     * not change it.
     */
    var reportKey = ""
        private set
    private var reportName = ""
    private var sortOrder = "DESC"
    private var separator = "  |  "
    var includeSummary = false
        private set
    var includeDetails = false
        private set
    /**
     * True only when both dates are positive. For example, startDate 0 with any endDate gives
     * false.
     */
    var hasDateRange = false
        private set
    var startDate = 0L
        private set
    var endDate = 0L
        private set
    private var fromMillis = 0L
    private var toMillis = 0L
    var exportExcel = false
        private set

    /**
     * Public so code given this activity can reach the list view.
     */
    lateinit var recyclerView: MyRecyclerView
    private lateinit var adapter: ReportAdapter
    private lateinit var loadingDialog: Dialog

    /**
     * State held on the class rather than the instance, so it is shared by every open report
     * screen.
     */
    companion object {
        /**
         * Header text of the most recent load, kept after the screen closes.
         */
        var lastTitle = ""
            private set
        /**
         * Shared by every instance. It is cleared at the start of each load and filled by the
         * loaders off the UI thread; the adapter shows the copy onLoadFinished takes of it.
         */
        val items = ArrayList<ReportItem>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_page_my_recycler)
        recyclerView = findViewById(R.id.cardRecycler)
        findViewById<View>(R.id.lyt_progress).visibility = View.GONE
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        adapter = ReportAdapter()
        recyclerView.setAdapter(adapter)

        exportExcel = intent.getBooleanExtra("exportExcel", false)
        // If the extra is missing, the concatenation yields the text "null" instead of failing.
        reportName = "" + intent.getStringExtra("reportName")
        startDate = intent.getLongExtra("startDate", 0)
        endDate = intent.getLongExtra("endDate", 0)
        fromMillis = intent.getLongExtra("fromMillis", 0)
        toMillis = intent.getLongExtra("toMillis", 0)
        // Must be set after both dates are read, since it depends on them.
        hasDateRange = startDate > 0 && endDate > 0

        // Only the part of the report name before '@' selects the report
        reportKey = if (reportName.contains("@")) reportName.substring(0, reportName.indexOf("@")) else reportName

        // The two flags come from checkboxes on ActivityReportRoot, and its excelArray is emptied
        // before this report fills anything. Any exception thrown here is caught and ignored,
        // which leaves both flags false. In that case excelArray may not have been cleared.
        try {
            val rootState = ActivityReportRoot
            includeDetails = rootState.chkPersons.isChecked()
            includeSummary = rootState.chkProducts.isChecked()
            rootState.excelArray.clear()
        } catch (e: Exception) { }

        // Dismissed by onLoadFinished once loading ends.
        loadingDialog = AppUtils.createLoadingDialog(this)
        // Rows are loaded in the background, then the list is refreshed on the UI thread
        BackgroundThenUi(this, { runLoad(this) }, { onLoadFinished(this) })
    }

    /**
     * Runs on the background side of BackgroundThenUi. The activity is passed in explicitly rather
     * than taken from the enclosing instance.
     */
    private fun runLoad(activity: ActivityReportDetails) {
        activity.populateReport()
    }

    /**
     * Runs after runLoad. It must follow the load, because it reads items only once the loaders
     * have filled it.
     */
    private fun onLoadFinished(activity: ActivityReportDetails) {
        AppUtils.dismissSafely(activity.loadingDialog)
        // The adapter takes a copy, so a later clear of the shared list by another load cannot
        // change the rows already on screen.
        activity.adapter.rows = ArrayList(items)
        activity.adapter.notifyDataSetChanged()
        // lyt_progress was hidden in onCreate and is shown again only once rows are in place.
        activity.findViewById<View>(R.id.lyt_progress).visibility = View.VISIBLE
    }

    /**
     * reportKey holds the name up to any '@', so "sell@2" selects the sell branch. The shared list
     * is cleared first so rows from an earlier report do not carry over. Each branch sets the
     * header and then calls a loader. Several keys share one loader, which receives this activity
     * and can tell them apart through reportKey. A key matching no branch leaves the header
     * unchanged and the list empty.
     */
    fun populateReport() {
        items.clear()
        when (reportKey) {
            ReportKeys.personList -> {
                setHeaderTitle(getString(R.string.persona_list))
                ReportRowLoader2.loadPersons(this)
            }
            ReportKeys.customerList -> {
                setHeaderTitle(getString(R.string.costumer_list))
                ReportRowLoader2.loadPersons(this)
            }
            ReportKeys.sellerList -> {
                setHeaderTitle(getString(R.string.seller_list))
                ReportRowLoader2.loadPersons(this)
            }
            ReportKeys.buy -> {
                setHeaderTitle(getString(R.string.buy_list))
                ReportRowLoader2.loadBuySell(this)
            }
            ReportKeys.sell -> {
                setHeaderTitle(getString(R.string.sell_list))
                ReportRowLoader2.loadBuySell(this)
            }
            ReportKeys.recive -> {
                setHeaderTitle(getString(R.string.recive_list))
                ReportRowLoader2.loadPayRecives(this)
            }
            ReportKeys.pay -> {
                setHeaderTitle(getString(R.string.pay_list))
                ReportRowLoader2.loadPayRecives(this)
            }
            ReportKeys.personByDebt -> {
                setHeaderTitle(getString(R.string.person_by_debt))
                ReportRowLoader2.loadPersonSummary(this)
            }
            ReportKeys.personByRequest -> {
                setHeaderTitle(getString(R.string.person_by_request))
                ReportRowLoader2.loadPersonSummary(this)
            }
            ReportKeys.productList -> {
                setHeaderTitle(getString(R.string.goods_list))
                ReportBuilder.buildProductReport(this)
            }
            ReportKeys.goodsByInventory -> {
                setHeaderTitle(getString(R.string.goods_by_inventory))
                ReportBuilder.buildProductSummary(this)
            }
            ReportKeys.goodsByNoInventory -> {
                setHeaderTitle(getString(R.string.goods_by_no_Inventory))
                ReportBuilder.buildProductSummary(this)
            }
            ReportKeys.accList -> {
                setHeaderTitle(getString(R.string.accounts_list))
                ReportRowLoader.loadFundAccounts(this)
            }
            ReportKeys.fundList -> {
                setHeaderTitle(getString(R.string.fund_list))
                ReportRowLoader.loadFundAccountTotals(this)
            }
            ReportKeys.depositToFund -> {
                setHeaderTitle(getString(R.string.deposits_to_fund))
                ReportRowLoader.loadDeposits(this)
            }
            ReportKeys.depositToAcc -> {
                setHeaderTitle(getString(R.string.deposits_to_account))
                ReportRowLoader.loadDeposits(this)
            }
            ReportKeys.withdrawalFromFund -> {
                setHeaderTitle(getString(R.string.withdrawal_from_fund))
                ReportRowLoader.loadWithdrawals(this)
            }
            ReportKeys.withdrawalFromAcc -> {
                setHeaderTitle(getString(R.string.withdrawal_from_account))
                ReportRowLoader.loadWithdrawals(this)
            }
            ReportKeys.chequeList -> {
                setHeaderTitle(getString(R.string.cheque_list))
                ReportRowLoader.loadCheques(this)
            }
            ReportKeys.payedCheque -> {
                setHeaderTitle(getString(R.string.payed_cheque))
                ReportRowLoader.loadCheques(this)
            }
            ReportKeys.recivedCheque -> {
                setHeaderTitle(getString(R.string.recived_cheque))
                ReportRowLoader.loadCheques(this)
            }
            ReportKeys.input -> {
                setHeaderTitle(getString(R.string.input))
                ReportBuilder.addInOutTotals(this)
            }
            ReportKeys.output -> {
                setHeaderTitle(getString(R.string.output))
                ReportBuilder.addInOutTotals(this)
            }
            "Benefit" -> {
                setHeaderTitle(getString(R.string.benefit))
                ReportLoader.loadReport(this)
            }
            "sarmayeBuy" -> {
                setHeaderTitle(getString(R.string.total_buy_card))
                ReportLoader.addProductEntries(this)
            }
            "sarmayeSell" -> {
                setHeaderTitle(getString(R.string.total_sell_card))
                ReportLoader.calculateProductValue(this)
            }
            "cost" -> {
                setHeaderTitle(getString(R.string.cost))
                ReportRowLoader.loadCosts(this)
            }
            "product_by_expire_soon" -> {
                setHeaderTitle(getString(R.string.expire_soon))
                ReportBuilder.buildExpiryReport(this)
            }
            "product_by_low_inventory" -> {
                setHeaderTitle(getString(R.string.low_inventory_goods_list))
                ReportBuilder.buildLowInventoryReport(this)
            }
        }
        // Read after the when block, so it holds whatever header the chosen branch set.
        lastTitle = titleText
        // The header text is returned to the caller as the "title" result. It is set here, while
        // the screen is open, since a result set once it has finished never reaches the caller.
        val resultIntent = Intent()
        resultIntent.putExtra("title", titleText)
        // Called at the end of each load, so the result always carries the latest header.
        setResult(RESULT_OK, resultIntent)
    }

    override fun onDestroy() {
        super.onDestroy()
        finish()
    }

    /**
     * Shows a card for each ReportItem in rows. rows is swapped whole by onLoadFinished, not
     * edited in place.
     */
    inner class ReportAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Starts empty, so the list shows nothing until the first load finishes.
         */
        var rows = ArrayList<ReportItem>()

        /**
         * Holds the views of one card. The views are looked up once here, so binding does not
         * search the layout again.
         */
        inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val container: LinearLayout = view.findViewById(R.id.linear_container)
            val titleText: TextView = view.findViewById(R.id.text_view_options_title)
            val firstText: TextView = view.findViewById(R.id.text_view_options_prefix)
            val secondText: TextView = view.findViewById(R.id.text_view_options_persian_translation)
            val thirdText: TextView = view.findViewById(R.id.text_view_options_suffix)
            val footerText: TextView = view.findViewById(R.id.text_view_footer)
            // The inner ImageView inside the custom MyImageView is the one that receives the
            // loaded picture.
            val image: ImageView = view.findViewById<MyImageView>(R.id.imageView).imageView
            // Each holder has its own loader instance, so cards do not share image-loading state.
            val helper = ImageLoader()

            init {
                // Applies the font once per holder, at creation, not on every bind.
                AppUtils.applyFontToViews(container)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(self).inflate(R.layout.style_option_item_card, parent, false)
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            viewHolder as ItemViewHolder
            // position always lies within rows, because getItemCount reports rows.size.
            val item = rows[position]
            // The image key joins tag and extraValue as text. For example, tag "p" and extraValue
            // 12 give "p12".
            viewHolder.helper.loadImage(self, item.tag + item.extraValue, viewHolder.image, item.timestamp)
            viewHolder.titleText.text = Html.fromHtml(item.title)
            viewHolder.firstText.text = Html.fromHtml(item.subtitle)
            viewHolder.secondText.text = Html.fromHtml(item.detail)
            // The third line is shown only when the row carries a label.
            if (item.label.isNotEmpty()) {
                viewHolder.thirdText.visibility = View.VISIBLE
                viewHolder.thirdText.text = item.label
            }
            // Set as plain text, unlike the three HTML fields above.
            viewHolder.footerText.text = item.note
            // The listener captures this bind's item, so a recycled card opens the row it
            // currently shows.
            viewHolder.container.setOnClickListener { view ->
                openDetail(item, view)
            }
        }

        override fun getItemCount(): Int = rows.size

        /**
         * Builds an intent for the row's targetActivity and puts extraValue under extraKey as a
         * long. That one extra is all the target screen receives from this row.
         */
        private fun openDetail(item: ReportItem, view: View) {
            startActivity(
                Intent(self, item.targetActivity)
                    .putExtra(item.extraKey, item.extraValue)
            )
        }
    }
}
