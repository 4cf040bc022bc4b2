/*
 * Lists stock transfers of one product, optionally narrowed to one SKU, read from the in_out
 * table, and lets the user search them and open a detail or options screen for a row.
 * loadTransfers fills allItems from the database and then copies it into filteredItems.
 * filterItems rebuilds filteredItems from allItems on every change to the search text.
 * TransferAdapter binds only from filteredItems, so that list must be updated before
 * notifyDataSetChanged is called. Reloads happen on create, on every resume, and after a
 * swipe-triggered sync.
 */
package ir.zallemex.supermarket.product.transfer

import app.account.AccountManager
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import app.inout.InOutTable
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import java.util.Locale
import app.marketer.PermissionManager
import store.StoreTable
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyRecyclerView

class ActivityTransferList : SecureBaseActivity() {

    lateinit var recyclerView: MyRecyclerView
    lateinit var mAdapter: TransferAdapter
    lateinit var edtSearch: EditText
    /**
     * Both ids come from the launching intent and are 0 when the extra is absent; a skuId of 0 or
     * less lists rows of every SKU.
     */
    private var productId: Long = 0
    private var skuId: Long = 0
    /**
     * What the adapter shows: a subset of allItems, or all of it when the search box is empty.
     */
    val filteredItems = ArrayList<TransferItem>()
    /**
     * Every row the current permission level may see, newest id first; each search filters from
     * this list.
     */
    val allItems = ArrayList<TransferItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_distribution_list)
        productId = intent.getLongExtra("product_id", 0)
        skuId = intent.getLongExtra("sku_id", 0)
        recyclerView = findViewById(R.id.list)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        mAdapter = TransferAdapter()
        recyclerView.setAdapter(mAdapter)
        edtSearch = findViewById(R.id.search)
        edtSearch.hint = getString(R.string.search_shift)
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                           after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                filterItems()
            }
        })
        // The add screen gets only the product id; the SKU id is not passed on.
        findViewById<View>(R.id.add).visibility = View.VISIBLE
        findViewById<View>(R.id.add).setOnClickListener { v ->
            startActivity(Intent(this, ActivityAddOrEditProductTransfer::class.java)
                    .putExtra("product_id", productId))
        }
        loadTransfers()
        // The reload runs in the sync callback whether or not the sync succeeded, and
        // loadTransfers is what turns the refresh indicator off.
        swipeRefreshLayout.setOnRefreshListener {
            val syncController = SupermarketApp.syncController
            syncController.start(this@ActivityTransferList) { isSuccess -> loadTransfers() }
        }
    }

    /**
     * Reloading here makes rows created on the add screen appear when the user comes back; on
     * first launch it runs right after the load in onCreate.
     */
    override fun onResume() {
        super.onResume()
        loadTransfers()
    }

    /**
     * Rebuilds allItems from the database under the order-viewing permission, resets filteredItems
     * to all of it and redraws. Levels other than the view and granted ones list every row the
     * query returns.
     */
    fun loadTransfers() {
        val permissionLevel = PermissionManager.getPermissionLevel(
            PermissionManager._VIEW_ORDER_PERMISSION)
        // At the view level the method returns before the list is cleared or queried, so rows
        // already loaded stay on screen; only the refresh indicator is turned off.
        if (permissionLevel == PermissionManager._VIEW_LEVEL) {
            swipeRefreshLayout.isRefreshing = false
            return
        }
        val userName = AccountManager.getUserName()
        // Both unit labels are fetched once per load, with the piece string as the fallback, and
        // reused for every row.
        val unit = ProductDao.getUnit(productId, getString(R.string.piece))
        val unitS = ProductDao.getUnitSub(productId, getString(R.string.piece))
        allItems.clear()
        // Only rows not marked removed and with a positive from_store_id are taken, ordered by
        // descending id.
        var sql = ("SELECT * FROM in_out WHERE  "
                + InOutTable.removeColumn.toString() + " = 0 and from_store_id > 0 and product_id ="
                + productId + " order by id desc")
        // With a SKU id the same query is also narrowed by sku_id; for example, product 5 and SKU
        // 9 give "... product_id = 5 and sku_id =9 order by id desc".
        if (skuId > 0) {
            sql = ("SELECT * FROM in_out WHERE  "
                    + InOutTable.removeColumn.toString() + " = 0 and from_store_id > 0 and product_id = "
                    + productId + " and sku_id =" + skuId + " order by id desc")
        }
        val cursor = SupermarketApp.database.rawQuery(sql, null)
        while (cursor.moveToNext()) {
            // At this permission level only rows belonging to the current user are listed
            if (permissionLevel == PermissionManager._GRANTED_LEVEL
                && Extensions.getCursorString(cursor, ProductDao.insertByUserColumn) != userName)
                continue
            val item = TransferItem()
            item.inOutId = Extensions.getCursorLong(cursor, "in_out_id")
            item.amount = Extensions.getCursorDouble(cursor, "input")
            // Store ids are turned into names with one lookup per row, once for the source and
            // once for the destination.
            item.fromStore = StoreTable.getStoreName(Extensions.getCursorLong(cursor, "from_store_id"))
            item.toStore = StoreTable.getStoreName(Extensions.getCursorLong(cursor, "store_id"))
            // productName is filled from the date-time column, so the search and the info line
            // work on that date text.
            item.productName = Extensions.getCursorString(cursor, InOutTable.dateTimeColumn)
            // A row with is_sub = 1 gets the sub-unit label; 0 or any other value gets the main
            // unit.
            item.typeLabel = if (Extensions.getCursorInt(cursor, "is_sub") == 1)
                unitS
            else
                unit
            item.skuId = Extensions.getCursorLong(cursor, InOutTable.insertTimeColumn)
            allItems.add(item)
        }
        cursor.close()
        // The empty message is only requested here; the list is still reset and notified below.
        if (allItems.size == 0) {
            recyclerView.showMessage(R.drawable.delivery_24px, R.string.no_transfer)
        }
        filteredItems.clear()
        filteredItems.addAll(allItems)
        mAdapter.notifyDataSetChanged()
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * A row is kept when any of its fields contains the search text. The id is compared with the
     * query after AppUtils.normalizeDigits, and the other fields are compared case-insensitively
     * in the default locale. For example, the query "12" keeps a row with id 112 and a row whose
     * amount 12.5 prints as "12.5".
     */
    fun filterItems() {
        try {
            val query = edtSearch.text.toString()
            // An empty query restores the full list and returns without scanning.
            if (query.isEmpty()) {
                filteredItems.clear()
                filteredItems.addAll(allItems)
                mAdapter.notifyDataSetChanged()
                return
            }
            filteredItems.clear()
            mAdapter.notifyDataSetChanged()
            for (transfer in allItems) {
                if (transfer.inOutId.toString().contains(AppUtils.normalizeDigits(
                        query))
                    || transfer.amount.toString().lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))
                    || transfer.productName.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))
                    || transfer.toStore.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))
                    || transfer.fromStore.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))
                ) {
                    filteredItems.add(transfer)
                }
            }
            mAdapter.notifyDataSetChanged()
        } catch (e: Exception) {
        }
    }

    /**
     * Binds rows from filteredItems, so its count and positions follow whatever the last load or
     * filter left there.
     */
    inner class TransferAdapter : RecyclerView.Adapter<TransferAdapter.TransferViewHolder>() {
        override fun onBindViewHolder(viewHolder: TransferViewHolder, position: Int) {
            val item = filteredItems[position]
            // The bracketed age, taken from item.skuId, is appended after the date text on the
            // info line.
            val timeAgo = " (" + AppUtils.formatTimeAgo(item.skuId) + ")"
            // Store names go through toCleanText before being placed in the HTML string, and the
            // two lines are split by a br tag.
            viewHolder.getSummaryView().setText(Html.fromHtml(
                getString(R.string.from_store) + ": " + Extensions.toCleanText(item.fromStore) + "<br>" +
                getString(R.string.to_store) + ": " + Extensions.toCleanText(item.toStore)))
            viewHolder.getPriceView().setText(Html.fromHtml(getString(R.string.amount) + ": " +
                PriceFormatter.formatPlain(item.amount) + " " + item.typeLabel))
            val info = Html.fromHtml(item.productName + " " + Extensions.toCompactText(timeAgo))
            viewHolder.getInfoView().setText(info)
            // The info line's listener is cleared on every bind because holders are reused across
            // rows.
            viewHolder.getInfoView().setOnClickListener(null)
            // Each bind sets a new listener that captures this row's item, so a reused holder
            // opens the transfer it now shows.
            viewHolder.getContainer().setOnClickListener {
                startActivity(Intent(this@ActivityTransferList, ActivityViewTransfer::class.java)
                    .putExtra("in_out_id", item.inOutId))
            }
            viewHolder.getDateView().setOnClickListener {
                // item.skuId holds the row's insert time, the version of the sheet's image.
                ActivityViewTransfer.showOptions(this@ActivityTransferList, item, item.inOutId,
                    item.skuId)
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): TransferViewHolder {
            val v = LayoutInflater.from(this@ActivityTransferList)
                .inflate(R.layout.row_stk_journal, viewGroup, false)
            return TransferViewHolder(v)
        }

        override fun getItemCount(): Int {
            return filteredItems.size
        }

        /**
         * Looks up the row views once per inflated layout and exposes the four it fills; the image
         * view is looked up but not set here.
         */
        inner class TransferViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val container: LinearLayout =
                view.findViewById<LinearLayout>(R.id.list_container)
            private val summaryView: TextView = view.findViewById<TextView>(R.id.txt_title)
            private val infoView: TextView = view.findViewById<TextView>(R.id.txt_sub_title)
            private val dateView: TextView = view.findViewById<TextView>(R.id.txt_value)
            private val priceView: TextView = view.findViewById<TextView>(R.id.txt_value_2)
            private val imageView: RoundedImageView = view.findViewById<RoundedImageView>(R.id.image)

            /**
             * For every holder the price and date views are made visible, one more view is hidden,
             * and fonts are applied to the whole container once.
             */
            init {
                priceView.visibility = View.VISIBLE
                dateView.visibility = View.VISIBLE
                view.findViewById<View>(2131362227).visibility = View.GONE
                AppUtils.applyFontToViews(container)
            }

            fun getContainer(): LinearLayout {
                return container
            }

            fun getInfoView(): TextView {
                return infoView
            }

            fun getPriceView(): TextView {
                return priceView
            }

            fun getDateView(): TextView {
                return dateView
            }

            fun getSummaryView(): TextView {
                return summaryView
            }
        }
    }

    /**
     * One list row as loadTransfers fills it: skuId and productName hold the insert time and the
     * date-time text of the in_out row.
     */
    class TransferItem {
        var inOutId: Long = 0
        var fromStore: String = ""
        var toStore: String = ""
        var amount: Double = 0.toDouble()
        var typeLabel: String = ""
        var productName: String = ""
        var skuId: Long = 0
    }
}
