/*
 * Shows the SKUs of one product as a searchable list whose price and stock lines depend on the
 * user's permission levels and display preferences. onCreate reads the product id from the intent,
 * the three permission levels, the account user name and the preferences, then wires the search
 * bar, refresh gestures and add button. onResume calls loadSkus, which reads the product's
 * non-removed sku rows into allItems and copies them into filteredItems. filterSkus narrows
 * filteredItems by the search text, and SkuAdapter binds only filteredItems, fetching each row's
 * inventory balance on a background thread and caching it on the item.
 */
package ir.zallemex.supermarket.product.product.sku

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.makeramen.roundedimageview.RoundedImageView

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao

import app.account.AccountManager
import app.inventory.InventoryDao
import app.marketer.PermissionManager
import app.media.BackgroundThenUi
import app.media.ImageLoader

import sku.SkuRepo

import java.util.ArrayList

import tools.AppUtils
import tools.Extensions as CursorUtils
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyRecyclerView
import tools.custom_views.SearchBar

class ActivitySKUList : SecureBaseActivity() {

    // Ui elements
    lateinit var recyclerView: MyRecyclerView
    lateinit var mAdapter: SkuAdapter
    lateinit var searchBar: SearchBar

    /**
     * Read from the "product_id" intent extra, 0 when absent; used in the sku query, the action
     * menu and the add screen.
     */
    var productId = 0L
        private set

    var showInventory = false
        private set
    var showBuyPrice = false
        private set
    var showSellPrice = false
        private set
    private var showExpireDate = false

    /**
     * allItems keeps every row from the last load; filteredItems is the subset the adapter shows,
     * so adapter positions index filteredItems.
     */
    private val allItems = ArrayList<SkuItem>()
    val filteredItems = ArrayList<SkuItem>()
    /**
     * Level of the view-product permission: at _VIEW_LEVEL nothing is loaded, and at
     * _GRANTED_LEVEL only rows whose insertByUserColumn value equals searchKey are kept.
     */
    private var filterMode = PermissionManager._VIEW_LEVEL
    /**
     * stockMode gates the buy price line and expireMode gates the inventory line, on top of the
     * preference flags.
     */
    var stockMode = PermissionManager._VIEW_LEVEL
        private set
    var expireMode = PermissionManager._VIEW_LEVEL
        private set
    /**
     * onCreate sets this to the account user name; it is compared with SkuItem.expireDate, not
     * with the search bar text.
     */
    var searchKey = ""
        private set

    var unit = ""
        private set
    var currency = ""
        private set

    /**
     * One loaded row. pendingPrice stays null until the inventory balance is fetched, then caches
     * it until loadSkus rebuilds the items. expireDate holds the insertByUserColumn value, and
     * barcode the value SkuRepo.getColor returns for the attributes.
     */
    class SkuItem {
        var skuId: Long = 0
        var imageId: Long = 0L
        var sellPrice: Double = 0.0
        var buyPrice: Double = 0.0
        var pendingPrice: Double? = null
        var name: String = ""
        var attributes: String = ""
        var barcode: String = "  "
        var searchName = ""
        var expireDate = ""
    }

    inner class SkuAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            return filteredItems.size
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(this@ActivitySKUList).inflate(R.layout.inflate_list_item, viewGroup, false)
            return SkuViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindItem(holder as SkuViewHolder, position)
        }

        /**
         * Holders are recycled, so every line's text, badges and visibility are set here on each
         * bind rather than left from the previous row.
         */
        fun bindItem(viewHolder: SkuViewHolder, position: Int) {
            val item = filteredItems[position]

            viewHolder.imageHolder.loadImage(self, "sku_" + item.skuId, viewHolder.imageView, item.imageId)
            viewHolder.nameView.text = Html.fromHtml(AppUtils.wrapBold(item.name))
            if (item.attributes.isNotEmpty()) viewHolder.nameView.append(Html.fromHtml("<br>" + AppUtils.wrapSmallFont(item.attributes)))

            // load the remaining amount asynchronously
            if (showInventory) {
                // A cached balance is shown at once; otherwise a "remain :" placeholder is shown
                // while the balance loads.
                if (item.pendingPrice != null)
                    bindPriceText(this@ActivitySKUList, item, viewHolder)
                else {
                    viewHolder.priceView.text = Html.fromHtml(getString(R.string.remain) + " : ")
                    // Runs off the UI thread and only writes the balance into the item, so the
                    // result survives even if the holder has moved on.
                    val work = { item.pendingPrice = InventoryDao.getSkuRow(item.skuId).balance }
                    BackgroundThenUi(this@ActivitySKUList, work) {
                        // By the time the fetch ends, the holder may be bound to another row.
                        // Checking that the item at the holder's current position is the same
                        // object stops A's balance being written onto B; if the position is -1,
                        // getOrNull returns null and nothing is drawn.
                        if (filteredItems.getOrNull(viewHolder.adapterPosition) === item) bindPriceText(this@ActivitySKUList, item, viewHolder)
                    }
                }
            } else
                viewHolder.priceView.visibility = View.GONE

            // removeAllViews runs first so a recycled holder never collects several badges.
            if (item.barcode.isNotEmpty()) {
                viewHolder.extraLayout.removeAllViews()
                viewHolder.extraLayout.addView(SkuRepo.createBadge(self, "#" + item.barcode))
            } else viewHolder.extraLayout.removeAllViews()

            if (showBuyPrice) {
                viewHolder.buyPriceView.text = Html.fromHtml(getString(R.string.buy_price) + " : " + PriceFormatter.formatPlain(item.buyPrice) + " " + currency)
                viewHolder.buyPriceView.visibility = View.VISIBLE
            } else {
                viewHolder.buyPriceView.visibility = View.GONE
            }

            if (showSellPrice) {
                viewHolder.stockView.text = Html.fromHtml(getString(R.string.sell_price) + " : " + PriceFormatter.formatPlain(item.sellPrice) + " " + currency)
                viewHolder.stockView.visibility = View.VISIBLE
            } else {
                viewHolder.stockView.visibility = View.GONE
            }

            viewHolder.detailsView.setOnClickListener {
                // The index is looked up at click time, so it matches the current filter.
                ActivityViewSKU.showActionMenu(self, filteredItems.indexOf(item), productId, item.skuId, item.imageId)
            }

            viewHolder.infoLayout.setOnClickListener {
                SkuRepo.openDetail(self, item.skuId)
            }

            // Applied after the preference flags, so permissions can hide a line the preferences
            // turned on. At _VIEW_LEVEL the line is always hidden; at _GRANTED_LEVEL it stays only
            // when the row's insertByUserColumn value equals the user name in searchKey; other
            // levels keep the preference choice.
            if (stockMode == PermissionManager._VIEW_LEVEL)
                viewHolder.buyPriceView.visibility = View.GONE
            if (stockMode == PermissionManager._GRANTED_LEVEL && searchKey != item.expireDate)
                viewHolder.buyPriceView.visibility = View.GONE

            if (expireMode == PermissionManager._VIEW_LEVEL)
                viewHolder.priceView.visibility = View.GONE
            if (expireMode == PermissionManager._GRANTED_LEVEL && searchKey != item.expireDate)
                viewHolder.priceView.visibility = View.GONE
        }

        /**
         * Requires pendingPrice to be set, which both callers ensure. It repeats the expireMode
         * gate and returns early so a denied row is never made visible. A negative balance is
         * shown as storage with its absolute value, e.g. -5 gives "storage : " plus
         * formatCompact(5); zero or more uses formatPlain with the product unit.
         */
        private fun bindPriceText(list: ActivitySKUList, item: SkuItem, viewHolder: SkuViewHolder) {
            if (list.expireMode == PermissionManager._VIEW_LEVEL) return
            if (list.expireMode == PermissionManager._GRANTED_LEVEL && item.expireDate != list.searchKey) return

            viewHolder.priceView.visibility = View.VISIBLE

            val amount = item.pendingPrice!!
            if (amount < 0) {
                viewHolder.priceView.text = Html.fromHtml(list.getString(R.string.storage) + " : " + PriceFormatter.formatCompact((-amount)) + " " + list.unit)
            } else {
                viewHolder.priceView.text = Html.fromHtml(list.getString(R.string.remain) + " : " + PriceFormatter.formatPlain(amount) + " " + list.unit)
            }
        }

        /**
         * Each holder owns its own ImageLoader; the fixed label text and the hidden sale price
         * view are set once at creation, since no row changes them.
         */
        inner class SkuViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val infoLayout: LinearLayout = view.findViewById(R.id.infoLayout)
            val extraLayout: LinearLayout = view.findViewById(R.id.extraLayout)
            val nameView: TextView = view.findViewById(R.id.txt_name)
            val priceView: TextView = view.findViewById(R.id.txt_price)
            val buyPriceView: TextView = view.findViewById(R.id.txt_buy_price)
            val stockView: TextView = view.findViewById(R.id.txt_stock)
            val imageView: RoundedImageView = view.findViewById(R.id.roundedImageView)
            private val labelView: TextView = view.findViewById(R.id.txt_label)
            val detailsView: TextView = view.findViewById(R.id.txt_details)

            val imageHolder = ImageLoader()

            init {
                labelView.text = getString(R.string.fix_amount)
                view.findViewById<View>(R.id.txt_sale_price).visibility = View.GONE

                AppUtils.applyFontToViews(infoLayout)

            }
        }
    }

    /**
     * Runs on every onResume and on pull to refresh.
     */
    fun loadSkus() {
        // At _VIEW_LEVEL both lists are cleared so no rows from an earlier load stay on screen.
        if (filterMode == PermissionManager._VIEW_LEVEL) {
            recyclerView.showMessage(R.drawable.ic_permission, R.string.not_allow_show_prod_level)
            allItems.clear()
            filteredItems.clear()
            mAdapter.notifyDataSetChanged()
            return
        }

        ready = true

        allItems.clear()
        // remove = 0 skips removed rows; productId is a Long, so it is appended as plain digits.
        val cursor = SupermarketApp.database.rawQuery("SELECT * FROM sku WHERE remove = 0 and product_id = " + productId, null)
        while (cursor.moveToNext()) {
            // At grantedLevel, a row is kept only if its owner column equals searchKey,
            // which onCreate sets to the account user name.
            if (filterMode == PermissionManager._GRANTED_LEVEL && CursorUtils.getCursorString(cursor, SkuRepo.insertByUserColumn) != searchKey) continue

            val item = SkuItem()
            item.skuId = CursorUtils.getCursorLong(cursor, "sku_id")
            item.name = CursorUtils.getCursorString(cursor, "name")
            item.attributes = SkuRepo.formatAttributes(CursorUtils.getCursorString(cursor, "attributes"))
            item.buyPrice = CursorUtils.getCursorDouble(cursor, "buy_price")
            item.sellPrice = CursorUtils.getCursorDouble(cursor, "sell_price")
            item.imageId = CursorUtils.getCursorLong(cursor, SkuRepo.updateTimeColumn)
            item.expireDate = CursorUtils.getCursorString(cursor, SkuRepo.insertByUserColumn)
            // The search text is matched against this value joined to sku_code with a space.
            item.barcode = SkuRepo.getColor(CursorUtils.getCursorString(cursor, "attributes"))
            item.searchName = item.barcode + " " + CursorUtils.getCursorString(cursor, "sku_code")
            allItems.add(item)
        }
        cursor.close()

        // The list is reset to all loaded rows; the current search text is applied again only when
        // it next changes and calls filterSkus.
        filteredItems.clear()
        filteredItems.addAll(allItems)
        mAdapter?.notifyDataSetChanged()

        // Stops the refresh spinner once the reload is done.
        swipeRefreshLayout.isRefreshing = false
        ready = false
    }

    /**
     * Uses a case-sensitive substring match on searchName or name, e.g. "12" matches a row whose
     * sku_code is "A12". Empty text restores every loaded row.
     */
    fun filterSkus() {
        val text = searchBar.editText.text.toString()
        if (text.isEmpty()) {
            filteredItems.clear()
            filteredItems.addAll(allItems)
            mAdapter.notifyDataSetChanged()
            return
        }

        filteredItems.clear()
        for (item in allItems) {
            if (item.searchName.contains(text) || item.name.contains(text)) {
                if (!filteredItems.contains(item)) filteredItems.add(item)
            }
        }
        mAdapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sku_list)

        // Must run before the unit lookup and before onResume's load, both of which use productId.
        productId = intent.getLongExtra("product_id", 0L)

        if (PermissionManager.getPermissionLevel(PermissionManager._VIEW_PRODUCT_PERMISSION) == PermissionManager._VIEW_LEVEL) showErrorAndExit()

        currency = SupermarketApp.currency
        // The three levels and searchKey are read before the adapter exists, since bindItem and
        // loadSkus read them on every call.
        filterMode = PermissionManager.getPermissionLevel(PermissionManager._VIEW_PRODUCT_PERMISSION)
        stockMode = PermissionManager.getPermissionLevel(PermissionManager._VIEW_BUY_PRICE_PERMISSION)
        expireMode = PermissionManager.getPermissionLevel(PermissionManager._VIEW_INVENTORY_PERMISSION)
        searchKey = AccountManager.getUserName()

        showInventory = SupermarketApp.prefs.getBoolean("chkShowInventory", true)
        showBuyPrice = SupermarketApp.prefs.getBoolean("chkShowBuyPrice", false)
        showSellPrice = SupermarketApp.prefs.getBoolean("chkShowSellPrice", false)
        showExpireDate = SupermarketApp.prefs.getBoolean("chkShowExpireDate", false)

        unit = ProductDao.getUnit(productId)

        searchBar = findViewById(R.id.searchBar)
        searchBar.setHint(getString(R.string.enter_color_or_sku))
        recyclerView = findViewById(R.id.my_recycler_view)
        setHeaderTitle(getString(R.string.detail_of_product_sku))
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        mAdapter = SkuAdapter()
        recyclerView.setAdapter(mAdapter)

        // afterTextChanged refilters on every edit, so the list follows typing character by
        // character.
        searchBar.editText.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { filterSkus() }
        })

        // Both refresh listeners lead to the same full reload.
        swipeRefreshLayout.setOnRefreshListener {
            loadSkus()
        }

        findViewById<SwipeRefreshLayout>(R.id.my_swipe_refresh).setOnRefreshListener {
            loadSkus()
        }

        findViewById<View>(R.id.fabButton).visibility = View.VISIBLE
        // The add screen gets the same product id; when it closes, onResume reloads the list so
        // the new SKU shows up.
        findViewById<View>(R.id.fabButton).setOnClickListener {
            startActivity(Intent(self, ActivityAddOrEditSKU::class.java).putExtra("product_id", productId));
        }
    }

    /**
     * Reloads each time the screen returns to the foreground, picking up changes made on the add,
     * edit or detail screens.
     */
    override fun onResume() {
        super.onResume()
        loadSkus()
    }

}
