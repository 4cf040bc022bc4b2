/*
 * Builds a ranked "top" report screen. Depending on the report key in the launching intent, it
 * reads either in_out, pay_recive or buy_sell rows and merges them per product, per product plus
 * SKU, or per counterpart person. It sorts the merged entries by descending total and shows them
 * as horizontal bars scaled against the largest total. The work runs in a fixed order: onCreate
 * reads the extras, loadReportRows fills rows and then copies them into displayRows, and the UI
 * callback derives barScale from the top entry before attaching the adapter. The row menu can drop
 * entries from displayRows only. The companion also exports a per-product sales summary to Excel
 * or PDF through a picker dialog.
 */
package ir.zallemex.supermarket.report.report_all

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import buysell.BuySellRepository
import app.media.BackgroundThenUi
import app.media.Constants
import export.ExcelExporter
import export.ExcelRow
import app.inout.InOutTable
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import payment.PayReceiveTable
import app.person.balance.PersonDao
import report.ReportKeys
import sku.SkuRepo
import tools.ActivityPdf
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyBtn

class ActivityTops : SecureBaseActivity() {
    /**
     * Last measured pixel width of recyclerView; it is divided by the top entry's total to derive
     * barScale.
     */
    private var width: Int = 0
    /**
     * Pixels per unit of total, which the adapter multiplies by each entry's total to size its
     * bar. It stays 0 when there are no rows or when onCreate finds a top total that is not
     * positive, so every bar then has zero width.
     */
    var barScale: Float = 0f
        private set
    /**
     * Suffix appended to the money text of the person-based reports. It is read once in onCreate.
     */
    private var currency: String = ""
    /**
     * Selects which branch of loadReportRows runs and whether the row menu opens a product or a
     * person screen. When it is null, onCreate finishes the activity.
     */
    private var reportName: String? = null
    lateinit var recyclerView: RecyclerView
    lateinit var txtX: TextView
    lateinit var txtSummary: TextView
    /**
     * The date bounds are inclusive and compared against the parsed row time. The filter applies
     * only when both bounds are positive, so a startDate of 0 means all history even if endDate is
     * set.
     */
    private var startDate: Long = 0
    private var endDate: Long = 0
    private var hasDateRange = false

    /**
     * Created in onCreate before loading, and read with !! by RowRemoveListener.
     */
    var adapter: TopsAdapter? = null
        private set
    private var loadingDialog: Dialog? = null

    /**
     * Holds the merged results: one entry per person, per product without SKU, or per SKU. Only
     * loadReportRows and the accumulate helpers write to it, and findRowIndex searches it.
     */
    private val rows: ArrayList<ReportEntry> = ArrayList<ReportEntry>()
    /**
     * The list the adapter shows. It holds the same entry objects as rows, so the row menu can
     * remove an entry here by identity without touching rows.
     */
    val displayRows: ArrayList<ReportEntry> = ArrayList<ReportEntry>()

    /**
     * One bar of the report. id is a person id or a product id depending on the report, and skuId
     * stays 0 for rows without a SKU. total is the summed amount or quantity, count is the number
     * of source rows merged into it, and detail is the formatted total. unit is set only by
     * buildSalesReport.
     */
    class ReportEntry {
        var id: Long = 0
        var name: String = ""
        var detail: String = ""
        var total: Double = 0.0
        var count: Double = 0.0
        var skuId: Long = 0
        var unit: String = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tops)
        // Extras read here: reportName chooses the report, startDate and endDate default to 0 when
        // absent, and info is optional HTML for the header text.
        reportName = intent.getStringExtra("reportName")
        startDate = intent.getLongExtra("startDate", 0)
        endDate = intent.getLongExtra("endDate", 0)
        val infoString = intent.getStringExtra("info")
        hasDateRange = startDate > 0 && endDate > 0

        // Without a report key, no branch of loadReportRows could apply, so the screen shows an
        // error and closes before any views are touched.
        if (reportName == null) {
            AppUtils.showMessage(this, R.string.error_occurred)
            finish()
            return
        }

        currency = SupermarketApp.currency
        recyclerView = findViewById<RecyclerView?>(R.id.recyclerView) as RecyclerView
        txtX = findViewById<TextView?>(R.id.txtX) as TextView
        txtSummary = findViewById<TextView?>(R.id.txtSummary) as TextView
        // The info extra is rendered as HTML, so markup in it is interpreted rather than shown
        // literally.
        if (infoString != null) {
            txtX.text = Html.fromHtml(infoString)
        }
        recyclerView = findViewById<RecyclerView?>(R.id.recyclerView) as RecyclerView
        // The adapter only changes item count and content, never the RecyclerView's own size,
        // which is what setHasFixedSize assumes.
        recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        adapter = TopsAdapter()
        // The loading dialog is dismissed at the end of the second block below.
        loadingDialog = AppUtils.createLoadingDialog(this)
        // The first block fills rows and displayRows, and the second block reads displayRows and
        // the measured recyclerView width, so the second must run after the first has finished.
        BackgroundThenUi(this, {
            loadReportRows()
        }, {
            // Example: a width of 1000 px and a top total of 250 give a barScale of 4.0, so an
            // entry with total 125 later gets a 500 px bar.
            width = recyclerView.width
            // displayRows is already sorted descending, so index 0 holds the largest total, which
            // maps to the full width.
            if (displayRows.size > 0) {
                val total = displayRows[0].total
                if (total > 0) {
                    barScale = (width / total).toFloat()
                }
            }
            // The adapter is attached only after the data exists, so the first bind already sees
            // the final rows and barScale.
            recyclerView.adapter = adapter
            adapter!!.notifyDataSetChanged()
            AppUtils.dismissSafely(loadingDialog)
        })
    }

    /**
     * Clears both lists so a repeated call does not double-count. It then runs exactly one branch
     * chosen by reportName, sorts rows, and copies them into displayRows. An unknown key leaves
     * both lists empty. Every branch has the same shape: select non-removed rows plus
     * SupermarketApp.sqlFilter, skip rows by its filters, apply the optional inclusive date range,
     * then hand the cursor row to an accumulate or add helper.
     */
    fun loadReportRows() {
        rows.clear()
        displayRows.clear()
        // Most-output report: quantities in the output column of in_out, merged per product or per
        // SKU.
        if (reportName == ReportKeys.mostOutput) {
            setHeaderTitle(getString(R.string.the_most_output))
            val tableInOut = InOutTable
            // The selected column names must match the names later read through the Extensions
            // cursor helpers, or those reads would find no column.
            val columns = "in_out_id,product_id,output," + tableInOut.dateTimeColumn +
                    ",from_store_id,sku_id,is_sub"
            val query = "SELECT " + columns + " FROM in_out  WHERE " + tableInOut.removeColumn + " = 0 " +
                    SupermarketApp.sqlFilter
            val cursor = SupermarketApp.database.rawQuery(query, null)
            while (cursor.moveToNext()) {
                val fromStoreId = Extensions.getCursorLong(cursor, "from_store_id")
                // Rows with a positive from_store_id never count toward this report.
                if (fromStoreId > 0) {
                    continue
                }
                val productId = Extensions.getCursorLong(cursor, "product_id")
                val output = Extensions.getCursorDouble(cursor, "output")
                // Rows with zero output are ignored before any lookups are made.
                if (output != 0.0) {
                    // Only products for which ProductDao.isColumnZero returns true are included.
                    if (!ProductDao.isColumnZero(productId)) {
                        continue
                    }
                    val skuId = Extensions.getCursorLong(cursor, "sku_id")
                    // A skuId of 0 skips this check. A positive skuId must be active according to
                    // SkuRepo.
                    if (skuId > 0 && !SkuRepo.isActive(skuId)) {
                        continue
                    }
                    // When is_sub is 1, addOutputRow divides the quantity by the product's zarib.
                    val isSub = Extensions.getCursorInt(cursor, "is_sub") == 1
                    if (hasDateRange) {
                        val time = AppUtils.parseTimeToMillis(
                            Extensions.getCursorString(
                                cursor, tableInOut.dateTimeColumn
                            )
                        )
                        // Both ends are inclusive: a row whose time equals endDate is still
                        // counted.
                        if (time >= startDate && time <= endDate) {
                            addOutputRow(isSub, productId, cursor, skuId, this)
                        }
                    } else {
                        addOutputRow(isSub, productId, cursor, skuId, this)
                    }
                }
            }
            cursor.close()
        } else if (reportName == ReportKeys.mostInput) {
            setHeaderTitle(getString(R.string.the_most_input))
            val tableInOut = InOutTable
            val columns = "in_out_id,product_id,input," + tableInOut.dateTimeColumn +
                    ",from_store_id,sku_id,is_sub"
            val query = "SELECT " + columns + " FROM in_out WHERE " + tableInOut.removeColumn + " = 0 " +
                    SupermarketApp.sqlFilter
            val cursor = SupermarketApp.database.rawQuery(query, null)
            while (cursor.moveToNext()) {
                val fromStoreId = Extensions.getCursorLong(cursor, "from_store_id")
                if (fromStoreId > 0) {
                    continue
                }
                val productId = Extensions.getCursorLong(cursor, "product_id")
                val input = Extensions.getCursorDouble(cursor, "input")
                if (input == 0.0 || !ProductDao.isColumnZero(productId)) {
                    continue
                }
                val skuId = Extensions.getCursorLong(cursor, "sku_id")
                if (skuId > 0 && !SkuRepo.isActive(skuId)) {
                    continue
                }
                val isSub = Extensions.getCursorInt(cursor, "is_sub") == 1
                if (hasDateRange) {
                    val time = AppUtils.parseTimeToMillis(
                        Extensions.getCursorString(
                            cursor, tableInOut.dateTimeColumn
                        )
                    )
                    if (time >= startDate && time <= endDate) {
                        addInputRow(isSub, productId, cursor, skuId, this)
                    }
                } else {
                    addInputRow(isSub, productId, cursor, skuId, this)
                }
            }
            cursor.close()
        } else if (reportName == ReportKeys.mostPay) {
            setHeaderTitle(getString(R.string.the_most_payment))
            val tableReceive = PayReceiveTable
            val columns = "pay_recive_id,payer_id,receiver_id,amount," + tableReceive.dateTimeColumn
            val queryReceive = "SELECT " + columns + " FROM pay_recive  WHERE " +
                    tableReceive.removeColumn + " = 0 " + SupermarketApp.sqlFilter +
                    " AND payer_id = " + Constants.SELF_PERSON_ID
            val cursor = SupermarketApp.database.rawQuery(queryReceive, null)
            while (cursor.moveToNext()) {
                val receiverId =
                    Extensions.getCursorLong(cursor, "receiver_id")
                // Payments to the self person, or to a receiver id that PersonDao does not know,
                // never create a row.
                if (receiverId == Constants.SELF_PERSON_ID) {
                    continue
                }
                if (!PersonDao.existsPerson(receiverId)) {
                    continue
                }
                if (hasDateRange) {
                    val time = AppUtils.parseTimeToMillis(
                        Extensions.getCursorString(
                            cursor, tableReceive.dateTimeColumn
                        )
                    )
                    if (time >= startDate && time <= endDate) {
                        // The four person accumulate helpers have identical bodies, so the totals
                        // do not depend on which of them a branch calls.
                        accumulatePayReceived(cursor, this, receiverId)
                    }
                } else {
                    accumulatePayReceived(cursor, this, receiverId)
                }
            }
            cursor.close()
        } else if (reportName == ReportKeys.mostBuy) {
            setHeaderTitle(getString(R.string.the_most_purchase))
            val tableBuySell = BuySellRepository
            val columns = "buy_sell_id,seller_id,amount," + tableBuySell.dateTimeColumn
            val buyerBuyQuery = "SELECT " + columns + " FROM buy_sell WHERE " +
                    tableBuySell.removeColumn + " = 0 " + SupermarketApp.sqlFilter +
                    " AND buyer_id = " + Constants.SELF_PERSON_ID + " "
            val cursor = SupermarketApp.database.rawQuery(buyerBuyQuery, null)
            while (cursor.moveToNext()) {
                val sellerId =
                    Extensions.getCursorLong(cursor, "seller_id")
                if (sellerId == Constants.SELF_PERSON_ID) {
                    continue
                }
                if (!PersonDao.existsPerson(sellerId)) {
                    continue
                }
                if (hasDateRange) {
                    val time = AppUtils.parseTimeToMillis(
                        Extensions.getCursorString(
                            cursor, tableBuySell.dateTimeColumn
                        )
                    )
                    if (time >= startDate && time <= endDate) {
                        accumulateSellerSales(cursor, this, sellerId)
                    }
                } else {
                    accumulateSellerSales(cursor, this, sellerId)
                }
            }
            cursor.close()
        } else if (reportName == ReportKeys.mostRecive) {
            setHeaderTitle(getString(R.string.the_most_receives))
            val tablePayReceive = PayReceiveTable
            val columns = "pay_recive_id,payer_id,amount," + tablePayReceive.dateTimeColumn
            val receiverQuery = "SELECT " + columns + " FROM pay_recive  WHERE " +
                    tablePayReceive.removeColumn + " = 0 " +
                    SupermarketApp.sqlFilter + " AND receiver_id = " + Constants.SELF_PERSON_ID + " "
            val cursor = SupermarketApp.database.rawQuery(receiverQuery, null)
            while (cursor.moveToNext()) {
                val payerId =
                    Extensions.getCursorLong(cursor, "payer_id")
                if (payerId == Constants.SELF_PERSON_ID) {
                    continue
                }
                if (!PersonDao.existsPerson(payerId)) {
                    continue
                }
                if (hasDateRange) {
                    val time = AppUtils.parseTimeToMillis(
                        Extensions.getCursorString(
                            cursor, tablePayReceive.dateTimeColumn
                        )
                    )
                    if (time >= startDate && time <= endDate) {
                        accumulatePayPaid(cursor, this, payerId)
                    }
                } else {
                    accumulatePayPaid(cursor, this, payerId)
                }
            }
            cursor.close()
        } else if (reportName == ReportKeys.mostSell) {
            setHeaderTitle(getString(R.string.the_most_sale))
            val tableBuySell = BuySellRepository
            val columns = "buy_sell_id,buyer_id,amount," + tableBuySell.dateTimeColumn
            val sellerSalesQuery = "SELECT " + columns + " FROM buy_sell  WHERE " +
                    tableBuySell.removeColumn + " = 0 " + SupermarketApp.sqlFilter +
                    " AND seller_id = " + Constants.SELF_PERSON_ID + " "
            val cursor = SupermarketApp.database.rawQuery(sellerSalesQuery, null)
            while (cursor.moveToNext()) {
                val buyerId =
                    Extensions.getCursorLong(cursor, "buyer_id")
                if (buyerId == Constants.SELF_PERSON_ID) {
                    continue
                }
                if (!PersonDao.existsPerson(buyerId)) {
                    continue
                }
                if (hasDateRange) {
                    val time = AppUtils.parseTimeToMillis(
                        Extensions.getCursorString(
                            cursor, tableBuySell.dateTimeColumn
                        )
                    )
                    if (time >= startDate && time <= endDate) {
                        accumulateBuyerPurchases(cursor, this, buyerId)
                    }
                } else {
                    accumulateBuyerPurchases(cursor, this, buyerId)
                }
            }
            cursor.close()
        }
        // Largest total first
        rows.sortWith { r1: ReportEntry?, r2: ReportEntry? ->
            compareByTotalDesc(
                r1!!, r2!!
            )
        }
        // The sort runs on rows first, so displayRows starts out in descending order.
        displayRows.addAll(rows)
    }

    /**
     * Linear search by id only, ignoring skuId. It is used by the person reports, where id is a
     * person id. It returns the position of the first entry with that id, or -1.
     */
    fun findRowIndex(personId: Long): Int {
        for (row in rows) {
            if (personId == row.id) {
                return rows.indexOf(row)
            }
        }
        return -1
    }

    /**
     * Opens a two-item menu for one bar. The first item opens the product or person behind the
     * entry. The second removes the entry from displayRows, rescales the remaining bars, and
     * animates the row view v out.
     */
    fun showRowMenu(v: View, selectedStruct: ReportEntry) {
        val inflater = layoutInflater
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val dialogView = inflater.inflate(R.layout.dlg_btn, null)
        dialog.setContentView(dialogView)
        dialog.setCanceledOnTouchOutside(true)
        // The dialog is not shown when the activity is already finishing.
        if (!self.isFinishing) {
            dialog.show()
        }

        val title = dialogView.findViewById<TextView?>(R.id.dlgTitle) as TextView
        title.text = self.getString(R.string.menu)
        val linearLayout = dialogView.findViewById<LinearLayout?>(R.id.dlgPanBtn) as LinearLayout
        val txtX = dialogView.findViewById<View>(R.id.titleText)
        txtX.visibility = View.GONE
        val txtY = dialogView.findViewById<View>(R.id.txtY)
        txtY.visibility = View.GONE
        AppUtils.addTitledRow(
            self, linearLayout,
            getString(R.string.go_to_screen),
            getString(R.string.page_of_this_item)
        ) {
            // Product reports store a product id in the entry's id and person reports store a
            // person id, so the report key picks which screen to open.
            val reportType = reportName
            dialog.dismiss()
            when (reportType) {
                ReportKeys.mostOutput,
                ReportKeys.mostInput -> {
                    ProductDao.openProductView(self, selectedStruct.id)
                }

                ReportKeys.mostBuy,
                ReportKeys.mostSell,
                ReportKeys.mostPay,
                ReportKeys.mostRecive -> {
                    PersonDao.openPersonView(self, selectedStruct.id)
                }

                else -> {}
            }
        }
        AppUtils.addTitledRow(
            self, linearLayout, getString(R.string.remove_from_list),
            getString(R.string.hide_item_from_chart)
        ) {
            // The position is taken before removal, so RowRemoveListener notifies the adapter
            // about the slot the entry actually occupied.
            val position = displayRows.indexOf(selectedStruct)
            dialog.dismiss()
            displayRows.remove(selectedStruct)
            // Rescales against the new top entry. Example: totals 200 and 100 at a width of 800
            // give a scale of 4. After removing the 200 entry the scale becomes 8, and the 100 bar
            // grows to fill 800 px.
            width = recyclerView.width
            if (displayRows.size > 0) {
                val total = displayRows[0].total
                if (total != 0.0) {
                    barScale = (width.toFloat() / total).toFloat()
                }
            }
            val anim = AnimationUtils.loadAnimation(self, R.anim.hideout)
            // fillAfter keeps the row visually hidden until the adapter is told about the removal.
            anim.fillAfter = true
            anim.setAnimationListener(RowRemoveListener(this, position))
            v.startAnimation(anim)
            dialog.dismiss()
        }
        AppUtils.applyFontToViews(dialogView as ViewGroup)
    }

    /**
     * Animation callback that updates the adapter once the removed row has finished animating out.
     * Only onAnimationEnd does work.
     */
    class RowRemoveListener(private val tops: ActivityTops, private val index: Int) :
        Animation.AnimationListener {
        override fun onAnimationStart(arg0: Animation) {
        }

        override fun onAnimationRepeat(arg0: Animation) {
        }

        override fun onAnimationEnd(arg0: Animation) {
            // Lets the RecyclerView animate the gap closing at the recorded index.
            tops.adapter!!.notifyItemRemoved(index)
            val handler = Handler()
            // The full refresh 350 ms later rebinds every row, so the even/odd backgrounds and the
            // bar widths under the new barScale match the shifted positions.
            handler.postDelayed(Runnable {
                tops.adapter!!.notifyDataSetChanged()
            }, 350)
        }
    }

    /**
     * Inner class, so it can read displayRows and barScale and call showRowMenu on the activity.
     */
    inner class TopsAdapter : RecyclerView.Adapter<TopsAdapter.TopsViewHolder>() {
        inner class TopsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val container: LinearLayout = itemView.findViewById(R.id.container)
            val titleText: TextView = itemView.findViewById<TextView?>(R.id.titleText)
            val subtitleText: TextView = itemView.findViewById<TextView?>(R.id.subtitleText)
            val amountText: TextView = itemView.findViewById<TextView?>(R.id.amountText)

            init {
                // Fonts are applied once per holder when it is created, not on every bind.
                AppUtils.applyFontToViews(container)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopsViewHolder {
            val layoutInflater = LayoutInflater.from(this@ActivityTops)
            val view = layoutInflater.inflate(R.layout.template_tops, parent, false)
            return TopsViewHolder(view)
        }

        override fun onBindViewHolder(holder: TopsViewHolder, position: Int) {
            val data = displayRows[position]
            // The title shows the name followed by how many source rows were merged, formatted by
            // PriceFormatter.format2.
            holder.titleText.text = Html.fromHtml(
                data.name + " (" + PriceFormatter.format2(
                    data.count
                ) + " " + getString(R.string.times) + ") "
            )
            // The screen reports never set unit, because their detail text already ends with the
            // unit or the currency.
            holder.subtitleText.text = Html.fromHtml(data.detail + " " + data.unit)
            val params = holder.amountText.layoutParams
            // Example: with a barScale of 4.0 and a total of 37.5, the bar is 150 px wide. The
            // value is truncated to an Int.
            params.width = (barScale * data.total).toInt()
            holder.amountText.layoutParams = params
            // The entry and the container view are captured at bind time. Removing an entry
            // triggers a rebind, which refreshes these captures.
            holder.container.setOnClickListener(View.OnClickListener { v: View? -> showRowMenu(holder.container, data) })
            // Even positions get the listItemEven color. Odd ones clear their background so that
            // recycled holders do not keep a stale color.
            if (position % 2 == 0) {
                holder.container.setBackgroundColor(
                    ContextCompat.getColor(
                        self, R.color.listItemEven
                    )
                )
            } else {
                holder.container.background = null
            }
        }

        override fun getItemCount(): Int {
            return displayRows.size
        }
    }

    companion object {
        /**
         * Compares the second total to the first to get descending order. Example: totals 50 and
         * 80 return a positive value, so the 80 entry sorts first.
         */
        private fun compareByTotalDesc(r1: ReportEntry, r2: ReportEntry): Int {
            return r2.total.compareTo(r1.total)
        }

        /**
         * Adds the cursor row's amount to the entry for personId, creating it with count 1 on
         * first sight. detail is rebuilt from the running total each time. Example: amounts 100
         * then 50 give count 2, total 150, and detail "150" followed by the currency, as formatted
         * by PriceFormatter.formatPlain.
         */
        private fun accumulatePayReceived(cursor: Cursor, tops: ActivityTops, personId: Long) {
            val amount =
                Extensions.getCursorDouble(
                    cursor, "amount"
                )
            val index: Int = tops.findRowIndex(personId)
            if (index == -1) {
                val entry = ReportEntry()
                entry.id = personId
                entry.name = PersonDao.getName(personId)
                entry.count = 1.0
                entry.total = amount
                entry.detail = PriceFormatter.formatPlain(amount) + " " + tops.currency
                tops.rows.add(entry)
            } else {
                tops.rows[index].count = tops.rows[index].count + 1
                tops.rows[index].total = tops.rows[index].total + amount
                tops.rows[index].detail =
                    PriceFormatter.formatPlain(tops.rows[index].total) + " " + tops.currency
            }
        }

        /**
         * Same merge rule as accumulatePayReceived: find by person id, then either create an entry
         * with count 1 or add the amount and rebuild detail.
         */
        private fun accumulateSellerSales(cursor: Cursor, tops: ActivityTops, personId: Long) {
            val amount = Extensions.getCursorDouble(
                cursor, "amount"
            )
            val index: Int = tops.findRowIndex(personId)
            if (index == -1) {
                val entry = ReportEntry()
                entry.id = personId
                entry.name = PersonDao.getName(personId)
                entry.count = 1.0
                entry.total = amount
                entry.detail = PriceFormatter.formatPlain(amount) + " " + tops.currency
                tops.rows.add(entry)
            } else {
                tops.rows[index].count = tops.rows[index].count + 1
                tops.rows[index].total = tops.rows[index].total + amount
                tops.rows[index].detail =
                    PriceFormatter.formatPlain(tops.rows[index].total) + " " + tops.currency
            }
        }

        /**
         * Same merge rule as accumulatePayReceived, applied to the payer of a received payment.
         */
        private fun accumulatePayPaid(cursor: Cursor, tops: ActivityTops, personId: Long) {
            val amount = Extensions.getCursorDouble(
                cursor, "amount"
            )
            val index: Int = tops.findRowIndex(personId)
            if (index == -1) {
                val entry = ReportEntry()
                entry.id = personId
                entry.name = PersonDao.getName(personId)
                entry.count = 1.0
                entry.total = amount
                entry.detail = PriceFormatter.formatPlain(amount) + " " + tops.currency
                tops.rows.add(entry)
            } else {
                tops.rows[index].count = tops.rows[index].count + 1
                tops.rows[index].total = tops.rows[index].total + amount
                tops.rows[index].detail =
                    PriceFormatter.formatPlain(tops.rows[index].total) + " " + tops.currency
            }
        }

        /**
         * Same merge rule as accumulatePayReceived, applied to the buyer of a sale.
         */
        private fun accumulateBuyerPurchases(cursor: Cursor, tops: ActivityTops, personId: Long) {
            val amount = Extensions.getCursorDouble(
                cursor, "amount"
            )
            val index: Int = tops.findRowIndex(personId)
            if (index == -1) {
                val entry = ReportEntry()
                entry.id = personId
                entry.name = PersonDao.getName(personId)
                entry.count = 1.0
                entry.total = amount
                entry.detail = PriceFormatter.formatPlain(amount) + " " + tops.currency
                tops.rows.add(entry)
            } else {
                tops.rows[index].count = tops.rows[index].count + 1
                tops.rows[index].total = tops.rows[index].total + amount
                tops.rows[index].detail =
                    PriceFormatter.formatPlain(tops.rows[index].total) + " " + tops.currency
            }
        }

        /**
         * With a positive skuId it matches on skuId alone and ignores personId. Otherwise it
         * matches on id, which can also hit an entry that has a SKU. Returns the first match or
         * -1.
         */
        fun indexOfRow(array: ArrayList<ReportEntry>, personId: Long, skuId: Long): Int {
            for (entry in array) {
                if (skuId > 0) {
                    if (skuId == entry.skuId) {
                        return array.indexOf(entry)
                    }
                } else if (personId == entry.id) {
                    return array.indexOf(entry)
                }
            }
            return -1
        }

        /**
         * Matches only entries without a SKU. This keeps a product's plain row apart from its SKU
         * rows. Example: for [(id 5, sku 9), (id 5, sku 0)] and productId 5, it returns 1.
         */
        private fun indexOfBareRow(array: ArrayList<ReportEntry>, productId: Long): Int {
            for (i in array.indices) {
                if (array[i].skuId <= 0 && array[i].id == productId) return i
            }
            return -1
        }

        /**
         * Merges one output row into tops.rows. The quantity is first divided by the product's
         * zarib for sub rows: output 12 with zarib 6 counts as 2. A zarib of 0 or less leaves it
         * unchanged. SKU rows are keyed by skuId, and plain rows by productId through
         * indexOfBareRow.
         */
        private fun addOutputRow(
            isSub: Boolean,
            productId: Long,
            cursor: Cursor,
            skuId: Long,
            tops: ActivityTops
        ) {
            var zarib = if (isSub) ProductDao.getZarib(productId) else 0.0
            var output = Extensions.getCursorDouble(
                cursor, "output"
            )
            if (isSub && zarib > 0) {
                output /= zarib
            }
            // SKU entries are named "product - SKU" so that several SKUs of one product remain
            // distinguishable in the list.
            if (skuId > 0) {
                val index: Int = indexOfRow(tops.rows, productId, skuId)
                if (index == -1) {
                    val entry = ReportEntry()
                    entry.id = productId
                    entry.skuId = skuId
                    entry.name = ProductDao.getProductName(productId) + " - " + SkuRepo.getName(skuId)
                    entry.total = output
                    entry.count = 1.0
                    entry.detail = PriceFormatter.formatPlain(output) + " " + ProductDao.getUnit(
                        productId, tops.getString(R.string.defaultly)
                    )
                    tops.rows.add(entry)
                } else {
                    tops.rows[index].count = tops.rows[index].count + 1
                    tops.rows[index].total = tops.rows[index].total + output
                    tops.rows[index].detail =
                        PriceFormatter.formatPlain(tops.rows[index].total) + " " + ProductDao.getUnit(
                            productId, tops.getString(R.string.defaultly)
                        )
                }
            } else if (productId > 0) {
                val index: Int = indexOfBareRow(tops.rows, productId)
                if (index == -1) {
                    val entry = ReportEntry()
                    entry.id = productId
                    entry.name = ProductDao.getProductName(productId)
                    entry.total = output
                    entry.count = 1.0
                    entry.detail = PriceFormatter.formatPlain(output) + " " + ProductDao.getUnit(
                        productId, tops.getString(R.string.defaultly)
                    )
                    tops.rows.add(entry)
                } else {
                    tops.rows[index].count = tops.rows[index].count + 1
                    tops.rows[index].total = tops.rows[index].total + output
                    tops.rows[index].detail =
                        PriceFormatter.formatPlain(tops.rows[index].total) + " " + ProductDao.getUnit(
                            productId, tops.getString(R.string.defaultly)
                        )
                }
            }
        }

        /**
         * Merges one input row, following the same rules as addOutputRow but using the input
         * column.
         */
        private fun addInputRow(
            isSub: Boolean,
            productId: Long,
            cursor: Cursor,
            skuId: Long,
            tops: ActivityTops
        ) {
            var zarib = if (isSub) ProductDao.getZarib(productId) else 0.0
            var input = Extensions.getCursorDouble(
                cursor, "input"
            )
            if (isSub && zarib > 0) {
                input /= zarib
            }
            if (skuId > 0) {
                val index: Int = indexOfRow(tops.rows, productId, skuId)
                if (index == -1) {
                    val entry = ReportEntry()
                    entry.id = productId
                    entry.skuId = skuId
                    entry.name = ProductDao.getProductName(productId) + " - " + SkuRepo.getName(skuId)
                    entry.total = input
                    entry.count = 1.0
                    entry.detail = PriceFormatter.formatPlain(input) + " " + ProductDao.getUnit(
                        productId, tops.getString(R.string.defaultly)
                    )
                    tops.rows.add(entry)
                } else {
                    tops.rows[index].count = tops.rows[index].count + 1
                    tops.rows[index].total = tops.rows[index].total + input
                    tops.rows[index].detail =
                        PriceFormatter.formatPlain(tops.rows[index].total) + " " + ProductDao.getUnit(
                            productId, tops.getString(R.string.defaultly)
                        )
                }
            } else if (productId > 0) {
                val index: Int = indexOfBareRow(tops.rows, productId)
                if (index == -1) {
                    val entry = ReportEntry()
                    entry.id = productId
                    entry.name = ProductDao.getProductName(productId)
                    entry.total = input
                    entry.count = 1.0
                    entry.detail = PriceFormatter.formatPlain(input) + " " + ProductDao.getUnit(
                        productId, tops.getString(R.string.defaultly)
                    )
                    tops.rows.add(entry)
                } else {
                    tops.rows[index].count = tops.rows[index].count + 1
                    tops.rows[index].total = tops.rows[index].total + input
                    tops.rows[index].detail =
                        PriceFormatter.formatPlain(tops.rows[index].total) + " " + ProductDao.getUnit(
                            productId, tops.getString(R.string.defaultly)
                        )
                }
            }
        }

        /**
         * Offers Excel and PDF export of already-built ExcelRow data. It returns early without any
         * dialog when the storage permission check fails, and shows a query_is_empty message when
         * reportData has no rows. Any header row is expected to be part of reportData.
         */
        fun showReportDialog(
            activity: Activity,
            reportData: ArrayList<ExcelRow>,
            title: String,
            description: String
        ) {
            val utils: AppUtils = AppUtils
            if (!utils.checkStoragePermission(activity)) {
                return
            }

            if (reportData.size == 0) {
                utils.showMessage(activity, R.string.query_is_empty)
                return
            }

            val dialogView = activity.layoutInflater.inflate(R.layout.dlg_btn, null)
            val appDialogs: AppDialogs = AppDialogs
            val dialog = appDialogs.createStyledDialog(activity, dialogView)
            // The dialog is only shown when the activity is still alive. The buttons are still
            // wired up either way.
            if (!activity.isFinishing) dialog.show()

            val dialogTitle = dialogView.findViewById<TextView?>(R.id.dlgTitle) as TextView
            dialogTitle.text = activity.getString(R.string.print)
            val linearLayout = dialogView.findViewById<LinearLayout>(R.id.dlgPanBtn)
            val txtX = dialogView.findViewById<TextView>(R.id.titleText)
            val txtY = dialogView.findViewById<TextView>(R.id.txtY)

            // A horizontal, centered row that holds the two export buttons side by side inside the
            // dialog's button panel.
            val rowBtn = LinearLayout(activity)
            rowBtn.orientation = LinearLayout.HORIZONTAL
            rowBtn.gravity = Gravity.CENTER
            linearLayout.addView(rowBtn)

            txtX.text = title
            txtY.text = description

            MyBtn(
                activity,
                rowBtn,
                text = activity.getString(R.string.as_excel_file),
                icon = R.string.excel_file
            ) {
                // The suggested file name is the localized word for report plus a timestamp from
                // getFileSafeTimestamp.
                ExcelExporter.showColumnPicker(
                    activity,
                    reportData,
                    activity.getString(R.string.report) + " " + utils.getFileSafeTimestamp(),
                    null
                )
                dialog.dismiss()
            }

            MyBtn(
                activity,
                rowBtn,
                text = activity.getString(R.string.as_pdf_file),
                icon = R.string.dl_pdf
            ) {
                // The PDF settings are handed to ActivityPdf through its shared fields rather than
                // through intent extras, so they are all assigned before startActivity.
                val outPutFile = SupermarketApp.getExportDirectory() +
                        utils.getFileSafeTimestamp() + ".pdf"
                ActivityPdf.pageTitle = activity.getString(R.string.report) +
                        " " + utils.getPersianDateTime()
                ActivityPdf.outputPath = outPutFile
                // A fresh list receives the rows, so later changes to the caller's reportData list
                // do not alter what was handed over.
                ActivityPdf.arrayList = ArrayList()
                ActivityPdf.arrayList.clear()
                ActivityPdf.arrayList.addAll(reportData)
                ActivityPdf.showDialog = true
                val intent = Intent(activity, ActivityPdf::class.java)
                activity.startActivity(intent)
                dialog.dismiss()
            }
            AppUtils.applyFontToViews(dialogView as ViewGroup)
        }

        /**
         * Builds a per-product quantity summary of the given sales and opens the export dialog for
         * it. For each sale id it reads that sale's non-removed in_out rows, applies the output
         * report's filters (no source store, non-zero output, isColumnZero) and the zarib
         * division, and merges them per product or SKU. There is no date filter and no SKU-active
         * check here. Every element of sellsId must be a Number, or the cast throws.
         */
        fun buildSalesReport(
            activity: Activity,
            sellsId: ArrayList<*>
        ) {
            val reportData = ArrayList<ReportEntry>()
            for (id in sellsId) {
                val sellId = (id as Number).toLong()
                // Each sale id gets its own query and cursor, and the cursor is closed after its
                // rows have been merged.
                val query = "SELECT * FROM in_out WHERE buy_sell_id = $sellId and remove = 0"
                val c = SupermarketApp.database.rawQuery(query, null)
                while (c.moveToNext()) {
                    val fromStoreId = Extensions.getCursorLong(c, "from_store_id")
                    if (fromStoreId > 0 || Extensions.getCursorDouble(c, "output") == 0.0) continue
                    val productId = Extensions.getCursorLong(c, "product_id")
                    if (!ProductDao.isColumnZero(productId)) continue
                    val skuId = Extensions.getCursorLong(c, "sku_id")
                    val isSub = Extensions.getCursorInt(c, "is_sub") == 1
                    var zarib = 0.0
                    if (isSub) {
                        zarib = ProductDao.getZarib(productId)
                    }
                    var output = Extensions.getCursorDouble(c, "output")
                    if (isSub && zarib > 0) {
                        output /= zarib
                    }
                    // SKU rows merge by skuId and plain rows by productId, the same keying as
                    // addOutputRow.
                    val rowIndex: Int = if (skuId > 0) indexOfRow(reportData, productId, skuId)
                    else indexOfBareRow(reportData, productId)
                    if (rowIndex == -1) {
                        val entry = ReportEntry()
                        entry.id = productId
                        entry.skuId = skuId
                        entry.name = ProductDao.getProductName(productId)
                        if (skuId > 0) {
                            entry.name = entry.name + " - " + SkuRepo.getName(skuId)
                        }
                        entry.total = output
                        entry.count = 1.0
                        // Unlike the screen reports, unit goes in its own field and detail holds
                        // only the number, so each gets a separate Excel column.
                        entry.unit = ProductDao.getUnit(productId, activity.getString(R.string.defaultly))
                        entry.detail = PriceFormatter.format2(output)
                        reportData.add(entry)
                    } else {
                        // Example: two rows of 3 and 2 units for one product give count 2, total
                        // 5, and detail formatted from 5.
                        reportData[rowIndex].count = reportData[rowIndex].count + 1
                        reportData[rowIndex].total = reportData[rowIndex].total + output
                        reportData[rowIndex].detail = PriceFormatter.format2(reportData[rowIndex].total)
                    }
                }
                c.close()
            }

            // When no row survives the filters, a message is shown and the export dialog is never
            // opened.
            if (reportData.isEmpty()) {
                AppUtils.showMessage(activity, R.string.query_is_empty)
                return
            }

            // The first row holds four header cells, in the same order as the cells of each data
            // row below: name, quantity, unit and merge count.
            val excelRows = ArrayList<ExcelRow>()
            val headerRow = ExcelRow()
            headerRow.addCell("کالا")
            headerRow.addCell("مقدار")
            headerRow.addCell("واحد")
            headerRow.addCell("تکرار در فروش")
            excelRows.add(headerRow)

            for (entry in reportData) {
                val dataRow = ExcelRow()
                dataRow.addCell(entry.name)
                dataRow.addCell(entry.detail)
                dataRow.addCell(entry.unit)
                // count is the number of sale rows merged into the entry, formatted with format2.
                dataRow.addCell(PriceFormatter.format2(entry.count))
                excelRows.add(dataRow)
            }

            val title = activity.getString(R.string.will_be_create_excel_report)
            val description = activity.getString(R.string.choose_column_to_export)
            // The title and description strings become the dialog's two header texts above the
            // export buttons.
            showReportDialog(activity, excelRows, title, description)
        }
    }
}
