/*
 * Shows the product list screen: products are read from the local database into allProducts,
 * narrowed into visibleProducts by text search, by category and tags, or by chosen stores, and
 * drawn by the inner ProductAdapter with prices, stock totals, expiry text and row actions. A load
 * goes through reload, which hands queryProducts and then onProductsLoaded to BackgroundThenUi.
 * The isReady flag marks a load in progress, so filterProducts gives up until onProductsLoaded
 * clears it. The sort choice is kept as a setting string: short keys load the default query and
 * sort in memory, while a full SQL string is run as given. Long-pressing a row enters a selection
 * mode that counts picked products and offers bulk removal, and permission levels read in onCreate
 * decide which rows and prices each user sees.
 */
package ir.zallemex.supermarket.product.product

import app.account.AccountManager
import app.chart.BaseDrawerActivity
import database.LedgerQueries
import database.Models
import app.inventory.InventoryDao
import app.media.BackgroundThenUi
import app.media.ImageLoader
import app.marketer.PermissionManager
import premium.PremiumManager
import app.report.rows.ReportBuilder
import store.StoreTable
import widgets.FormViews
import widgets.createDotButton
import tools.AppUtils
import tools.AppDialogs
import tools.Extensions
import tools.PriceFormatter
import tools.SettingTable
import tools.activity.ActivityBarCodeScaner
import tools.activity.ActivityShowImage
import tools.custom_views.DotTextView
import tools.custom_views.MyDateView
import tools.custom_views.MyImageView
import tools.custom_views.MyNumberPicker
import tools.custom_views.MyRecyclerView
import tools.custom_views.SearchBar
import tools.my_selector.other.ActivitySelectList
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.category.ActivityChooseCategory
import ir.zallemex.supermarket.product.category.ProductCategory
import ir.zallemex.supermarket.product.input_output.ActivityAddOrEditInputOutput
import ir.zallemex.supermarket.product.store.ActivityListStore
import ir.zallemex.supermarket.report.report_all.ActivityReportDetails
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import android.app.Dialog
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.Collator
import java.util.Collections
import java.util.Locale

/**
 * Keeps all screen state in plain fields shared by the adapter, the companion helpers and the
 * dialogs; the companion functions take the activity as a parameter instead of using this.
 */
class ActivityListProduct : BaseDrawerActivity() {

    lateinit var adapter: ProductAdapter
    lateinit var searchBar: SearchBar

    lateinit var recyclerView: MyRecyclerView
    lateinit var sortBtn: View

    lateinit var filterBtn: View
    lateinit var barcodeBtn: View
    lateinit var storeBtn: View
    /**
     * Kept so setSearchBarText can detach it while setting text in code; it stays null until
     * setupSearchWatcher runs from onCreate.
     */
    private var textWatcher: TextWatcher? = null
    /**
     * Display switches read from preferences in onResume; the adapter checks them on every bind,
     * so a change shows after the next reload.
     */
    var showGroup = false
        private set
    var showInventory = false
        private set
    var showSellPrice = false
        private set
    var showSellPrice2 = false
        private set
    private var showExpireDate = false
    var showBuyPrice = false
        private set
    /**
     * Every product read by the last load. Selection flags live on these items, so selection
     * counts and bulk removal walk this list, not the filtered one.
     */
    val allProducts = arrayListOf<ProductItem>()
    /**
     * The rows the adapter shows. It holds the same ProductItem objects as allProducts, so price
     * edits made through this list also change the items in allProducts.
     */
    val visibleProducts = arrayListOf<ProductItem>()
    /**
     * Trimmed search text from the last filterProducts call; onBindViewHolder uses it to highlight
     * matches in names.
     */
    var searchText = ""
        private set
    /**
     * Permission levels start at _VIEW_LEVEL and are replaced in onCreate. listMode gates the
     * whole list and, at _GRANTED_LEVEL, limits it to rows whose insertByUserColumn equals
     * storeCode.
     */
    private var listMode = PermissionManager._VIEW_LEVEL
    /**
     * Read from the add-product permission. At _VIEW_LEVEL the buy price is hidden, and at
     * _GRANTED_LEVEL it is shown only for items whose imagePath equals storeCode.
     */
    var storeMode = PermissionManager._VIEW_LEVEL
        private set
    /**
     * Read from the edit-product permission and applied like storeMode, but to the stock text in
     * priceText.
     */
    var sortMode = PermissionManager._VIEW_LEVEL
        private set
    var storeCode = ""
        private set
    var currency = ""
        private set
    /**
     * Sort keys stored in place of SQL. queryProducts tests the saved setting with contains for
     * each key in the order default, buy price, sell price, expiry, so a saved value that contains
     * several keys sorts by the first one found.
     */
    private val queryDefault = "1"
    private val queryBuyPrice = "2"
    private val queryExpire = "3"
    private val querySellPrice = "5"
    /**
     * Store ids from the store multi-select. When it is non-empty, updateStoreHeader replaces the
     * list with those stores' stock and filterProducts leaves that list alone.
     */
    lateinit var selectedStores: ArrayList<Long>
    /**
     * Zero means no category filter. A positive subGroupId makes the match use the sub-group
     * instead of the main group.
     */
    private var groupId: Long = 0
    private var subGroupId: Long = 0
    lateinit var selectedTags: ArrayList<Long>
    lateinit var numberPicker: MyNumberPicker

    /**
     * True while rows are being picked for bulk removal; bind then hides row actions and shows the
     * check label on selected items.
     */
    var selectionMode = false

    /**
     * Returns the saved sort setting, or, when nothing is stored, an SQL query of non-removed
     * products ordered newest first by updateTimeColumn.
     */
    val query: String
        get() {
            val q = "SELECT * FROM product WHERE remove = 0  order by " +
                    ProductDao.updateTimeColumn + " desc;"
            return SettingTable.getStringSetting("product_list_query", q)
        }

    /**
     * Persists either a full SQL string or one of the short sort keys; the next queryProducts
     * reads it back through query.
     */
    fun saveQuery(query: String) {
        SettingTable.putStringSetting("product_list_query", query)
    }

    /**
     * Sets the bar text without firing filterProducts. The watcher is removed first and added back
     * after, otherwise every label set in code, such as a group or store name, would be run as a
     * search.
     */
    fun setSearchBarText(string: String) {
        searchBar.editText.removeTextChangedListener(textWatcher)

        searchBar.editText.setText(Html.fromHtml(string))
        searchBar.editText.addTextChangedListener(textWatcher)
        // A non-empty label means a filter or search owns the bar, so the four dot buttons stay
        // hidden until the text is cleared.
        if (string.isNotEmpty()) {
            filterBtn.visibility = View.GONE
            barcodeBtn.visibility = View.GONE
            sortBtn.visibility = View.GONE
            storeBtn.visibility = View.GONE
        } else {
            filterBtn.visibility = View.VISIBLE
            barcodeBtn.visibility = View.VISIBLE
            sortBtn.visibility = View.VISIBLE
            storeBtn.visibility = View.VISIBLE
        }
    }

    /**
     * Fills the footer with the visible product count and, for the price sorts, a summed stock
     * value, then fades both labels in.
     */
    fun updateStatusBar() {
        // When the preference turns the bar off, nothing else is computed.
        if (!SupermarketApp.prefs
                .getBoolean("showStatusBar", true)
        ) {
            findViewById<View>(R.id.dotBar).setVisibility(View.GONE)
            return
        }
        var sumPrice: Double = 0.0
        val count: Long = visibleProducts.size.toLong()
        // An empty visible list hides the bar, but the labels below are still filled.
        if (count == 0L) {
            findViewById<View?>(R.id.dotBar).setVisibility(
                View.GONE
            )
        } else {
            findViewById<View?>(R.id.dotBar).setVisibility(
                View.VISIBLE
            )
        }

        val priceStatus = findViewById<TextView>(R.id.lblPriceStatus)
        val countStatus = findViewById<TextView>(R.id.lblCountStatus)

        // The whole saved setting is compared with the bare keys, so the total shows only when
        // exactly the buy-price or sell-price key is saved.
        if ((query == queryBuyPrice) || (query == querySellPrice)) {
            // Each item adds finalPrice plus discountedPrice divided by zarib when that share is
            // positive; for example finalPrice 3, discountedPrice 6 and zarib 12 add 3.5. Items
            // with no loaded totals are skipped, and a sum of zero or less is left out.
            for (i_Item in visibleProducts) {
                if (i_Item.finalPrice == null) continue
                var price: Double? = i_Item.finalPrice

                // discountedPrice is read with !!; in this file it is always assigned together
                // with finalPrice, so a non-null finalPrice means it is set.
                if (i_Item.zarib != 0.0 && i_Item.discountedPrice!! > 0.0 && AppUtils.divideMoney(
                        i_Item.discountedPrice!!,
                        i_Item.zarib
                    ) > 0.0
                ) {
                    price = AppUtils.sumPrecise(
                        price!!,
                        AppUtils.divideMoney(i_Item.discountedPrice!!, i_Item.zarib)
                    )
                }
                if (price!! > 0.0) {
                    sumPrice += price
                }
            }
            findViewById<View?>(R.id.lytPriceStatus).setVisibility(View.VISIBLE)
            priceStatus.text = Html.fromHtml(
                (getString(R.string.totalPriceInventory)
                        + " "
                        + PriceFormatter.formatPlain(sumPrice) + " "
                        + getString(R.string.toman))
            )
        } else {
            findViewById<View?>(R.id.lytPriceStatus).setVisibility(View.GONE)
        }
        // The count is written with Persian digits through toPersianDigits.
        countStatus.text = Html.fromHtml(
            (getString(R.string.productCount)
                    + " "
                    + AppUtils.toPersianDigits("" + count) + " "
                    + getString(R.string.product))
        )
        // The fade is started on both labels, even when the price row is hidden.
        val animationFadeIn = AnimationUtils.loadAnimation(
            this.self,
            R.anim.myformula_fade_in
        )
        countStatus.startAnimation(animationFadeIn)
        priceStatus.startAnimation(animationFadeIn)
    }

    /**
     * Recounts selected items across allProducts, not just the visible rows, and leaves selection
     * mode when the count reaches zero.
     */
    fun updateSelectionCount() {
        var selectionCount = 0
        for (item in allProducts) {
            if (item.selected) {
                selectionCount++
            }
        }
        numberPicker.setNumber(selectionCount)
        // Turning the mode off here restores the normal header and rebinds the visible rows so
        // their check labels and hidden buttons reset.
        if (selectionCount == 0) {
            selectionMode = false
            updateFilterHeader()
            adapter.notifyItemRangeChanged(0, visibleProducts.size)
        }
        // The listener is set again on every call; the header's check-all button clears the
        // selection instead of selecting everything.
        findViewById<View?>(R.id.item_btn_check_all).setOnClickListener { view ->
            clearSelection()
        }
    }

    /**
     * Re-reads the display switches so changes made elsewhere apply, then starts a full load.
     * filterProducts and resetFilters(true) call this directly to force a reload.
     */
    override fun onResume() {
        super.onResume()

        val currentSdk = SupermarketApp
        showGroup = currentSdk.prefs.getBoolean("chkShowGroup", true)
        showSellPrice = currentSdk.prefs.getBoolean("chkShowSellPrice", false)
        showSellPrice2 = currentSdk.prefs.getBoolean("chkShowSellPrice2", false)
        showExpireDate = currentSdk.prefs.getBoolean("chkShowExpireDate", false)
        showBuyPrice = currentSdk.prefs.getBoolean("chkShowBuyPrice", false)
        showInventory = currentSdk.prefs.getBoolean("chkShowInventory", true)
        loadProducts()
    }

    /**
     * Starts a load: shows the refresh spinner, restores and enables the dot buttons, re-checks
     * premium with clearIfStoreInactive as the callback, starts the sync controller, whose
     * callback reloads when it reports a change, then calls reload.
     */
    fun loadProducts() {
        swipeRefreshLayout.setRefreshing(true)
        filterBtn.setVisibility(View.VISIBLE)
        barcodeBtn.setVisibility(View.VISIBLE)
        sortBtn.setVisibility(View.VISIBLE)
        storeBtn.setVisibility(View.VISIBLE)
        filterBtn.setEnabled(true)
        barcodeBtn.setEnabled(true)
        sortBtn.setEnabled(true)
        storeBtn.setEnabled(true)

        searchBar.setHint(this.getString(R.string.searchProduct))
        PremiumManager.checkPremium(
            false,
            this
        ) { clearIfStoreInactive() }

        SupermarketApp.syncController
            .start(this) { onSettingChanged(this@ActivityListProduct, it) }

        reload()
    }

    /**
     * isReady doubles as the busy flag. While a load runs it is true, so a second call returns at
     * once and the filterProducts loops stop early.
     */
    fun reload() {
        if (isReady) return

        setReady(true)
        searchBar.setHint(this.getString(R.string.searchProduct))

        allProducts.clear()
        // allProducts is already empty here, so clearSelection has no flags to reset; it still
        // leaves selection mode and restores the header.
        clearSelection()

        // Without view permission the list is emptied and a no-permission message shown. The busy
        // flag and spinner are reset here because onProductsLoaded will not run.
        if (listMode == PermissionManager._VIEW_LEVEL) {
            recyclerView.showMessage(R.drawable.ic_report, R.string.NoPermission)
            allProducts.clear()
            visibleProducts.clear()
            adapter.notifyDataSetChanged()
            setReady(false)
            updateStatusBar()

            swipeRefreshLayout.isRefreshing = false
            return
        }

        // queryProducts fills allProducts; onProductsLoaded then copies them into visibleProducts,
        // applies the filters and clears isReady.
        BackgroundThenUi(
            this,
            { queryProducts(this@ActivityListProduct) },
            { onProductsLoaded(this@ActivityListProduct) })
    }

    /**
     * Swaps the normal header for the checkbox header when selection mode is on and that header is
     * still hidden, building a fresh delete row each time it opens. Any other call, including one
     * made while the checkbox header already shows, restores the normal header.
     */
    fun updateFilterHeader() {
        val normalHeader = findViewById<RelativeLayout>(R.id.lytNormalHeader)
        val checkBoxHeaderContainer = findViewById<LinearLayout>(R.id.lytChkHeader)

        if (selectionMode && checkBoxHeaderContainer.visibility == View.GONE) {
            normalHeader.visibility = View.GONE
            checkBoxHeaderContainer.visibility = View.VISIBLE
            val rowsHolder = findViewById<LinearLayout>(R.id.lytChkRowsHolder)
            rowsHolder.removeAllViews()
            FormViews.createIcon(
                self,
                rowsHolder,
                R.string.deleteItem,
                getColorOf(R.color.colorAccentLight)
            ) { view: View -> onDeleteClick(this@ActivityListProduct, view) }
        } else {
            normalHeader.visibility = View.VISIBLE
            checkBoxHeaderContainer.visibility = View.GONE
        }
    }

    /**
     * Shows the chosen category and tags as the search bar label and locks the bar; clearing the
     * bar calls resetFilters without reloading.
     */
    fun showGroupFilter() {
        if (groupId == 0L && selectedTags.size == 0) {
            return
        }
        searchBar.setEnable(false)
        searchBar.setOnClear { resetFilters(false) }
        var tagsText = ""
        // Builds the label: main group A, sub-group B and tags 4 then 7 give 'A - B<br>#name7
        // #name4  ', since each tag is placed before the earlier ones.
        var groupText = if (groupId > 0) {
            ProductCategory.getName(groupId)
        } else {
            ""
        }
        if (subGroupId > 0) {
            groupText = groupText + " - " + ProductCategory.getName(subGroupId)
        }
        for (tagId in selectedTags) {
            tagsText = "#" + ProductCategory.getName(tagId) + "  " + tagsText
        }
        // The label is set with the watcher detached, so the list is narrowed later, when
        // onProductsLoaded sees non-empty bar text and calls filterProducts.
        setSearchBarText("$groupText<br>$tagsText")
        adapter.notifyDataSetChanged()
        updateStatusBar()
    }

    /**
     * Replaces visibleProducts with products that have a positive average buy or sell in a
     * selected store. Each one's finalPrice and discountedPrice are overwritten with that store's
     * averages, summed when several selected stores hold it.
     */
    fun updateStoreHeader() {
        // With no store chosen, visibleProducts stays the plain copy of allProducts.
        if (selectedStores.size == 0) {
            return
        }
        searchBar.setEnable(false)
        // Clearing the bar drops the store filter together with the category filters and unlocks
        // the bar.
        searchBar.setOnClear {
            searchBar.setEnable(true)
            resetFilters(false)
            selectedStores.clear()
        }
        var storesText = ""
        for (storeId in selectedStores) {
            val storeName = StoreTable.getStoreName(storeId)
            storesText = "$storesText$storeName - "
        }
        setSearchBarText(storesText)
        // Each inventory total is matched against every loaded product, so the work grows with
        // inventory rows times products.
        val inventory = InventoryDao.loadAllInventory()
        visibleProducts.clear()
        adapter.notifyDataSetChanged()
        for (totals in inventory) {
            if (selectedStores.contains(totals.storeId)) {
                for (item in allProducts) {
                    // only products with stock in the selected store
                    if (!(totals.subBalance > 0.0) && !(totals.balance > 0.0) ||
                        totals.productId != item.id
                    ) {
                        continue
                    }
                    // A product already added from another selected store accumulates: stock 4 and
                    // sub-stock 1 in one store plus 2 and 0 in another give finalPrice 6 and
                    // discountedPrice 1.
                    if (visibleProducts.contains(item)) {
                        item.finalPrice = item.finalPrice!! + totals.balance
                        item.discountedPrice = item.discountedPrice!! + totals.subBalance
                        continue
                    }
                    // The first matching store overwrites any totals loaded earlier, and since the
                    // item object is shared, allProducts sees the store values too.
                    item.finalPrice = totals.balance
                    item.discountedPrice = totals.subBalance
                    visibleProducts.add(item)
                }
            }
        }
        adapter.notifyDataSetChanged()
        updateStatusBar()
    }

    /**
     * Resets every item's flag and the picker to zero, leaves selection mode, and rebinds visible
     * rows so check labels disappear.
     */
    fun clearSelection() {
        selectionMode = false
        numberPicker.setNumber(0)
        for (item in allProducts) {
            item.selected = false
        }
        updateFilterHeader()
        adapter.notifyItemRangeChanged(0, visibleProducts.size)
    }

    /**
     * Re-reads the view permission instead of using listMode, so a permission change after
     * onCreate also empties the list; it also serves as the premium check's callback.
     */
    fun clearIfStoreInactive() {
        if (PermissionManager.getPermissionLevel(PermissionManager._VIEW_PRODUCT_PERMISSION) == PermissionManager._VIEW_LEVEL) {
            allProducts.clear()
            visibleProducts.clear()
            recyclerView.showMessage(R.drawable.ic_report, R.string.NoPermission)
            adapter.notifyDataSetChanged()
            updateStatusBar()
        }
    }

    /**
     * Only admins get the report button; the two report builders run as the BackgroundThenUi work
     * and setupReportButton as its follow-up.
     */
    fun openReports() {
        if (!PermissionManager.isAdmin()) {
            return
        }

        val r = ActivityReportRoot()
        BackgroundThenUi(
            this,
            { loadReportData(r) },
            { setupReportButton(this@ActivityListProduct) })
    }

    /**
     * Narrows visibleProducts from one filter source, chosen in this order: category or tags, then
     * selected stores, then search text. Any exception is swallowed, and the list stays as it was
     * at that point.
     */
    fun filterProducts() {
        try {
            searchText = searchBar.text.trim().toString()

            // With a group, the list is rebuilt from allProducts; with tags only, the tag pass
            // below filters whatever visibleProducts already holds.
            if (groupId > 0 || selectedTags.size > 0) {
                if (groupId > 0) {
                    visibleProducts.clear()
                    adapter.notifyDataSetChanged()
                    for (item in allProducts) {
                        // A load started meanwhile sets isReady, and the loop stops rather than
                        // mix old and new items.
                        if (isReady) return
                        if (subGroupId > 0) {
                            if (item.subGroupId == subGroupId) {
                                visibleProducts.add(item)
                            }
                        } else {
                            if (item.mainGroupId == groupId) {
                                visibleProducts.add(item)
                            }
                        }
                    }
                }
                // Copies the current rows aside and keeps each one whose tags string contains any
                // selected tag id as text.
                if (selectedTags.size > 0) {
                    val items: ArrayList<ProductItem> =
                        arrayListOf<ProductItem>()
                    items.addAll(visibleProducts)
                    visibleProducts.clear()
                    for (item in items) {
                        if (isReady) return
                        for (tagId in selectedTags) {
                            if (item.tags.contains(tagId.toString())) {
                                visibleProducts.add(item)
                                break
                            }
                        }
                    }
                    items.clear()
                }
                Log.i("wefwqefwe", "arrayToShow size = " + visibleProducts.size)
                adapter.notifyDataSetChanged()
                updateStatusBar()
            } else if (selectedStores.size > 0) {
                // the store filter keeps its own list
            } else if (searchText.isEmpty()) {
                // An emptied search reloads everything through onResume, which also re-reads the
                // display switches.
                onResume()
            } else {
                // Scores each product: 10 when the name contains the whole text, then for each
                // space-separated token that matches any field, 10 more if the lower-cased name
                // contains it, otherwise countMatches of the name and the full text. Searching
                // 'Tea' gives 'Green Tea' 20; searching 'tea' gives it 10.
                visibleProducts.clear()
                adapter.notifyDataSetChanged()
                for (item in allProducts) {
                    if (isReady) return
                    // Scores are reset for each item, so a product's rank comes only from the
                    // current text.
                    item.score = 0
                    val tokens: List<String> =
                        searchText.split(" ").filter { it.isNotEmpty() }
                    // This whole-text check is case-sensitive, unlike the lower-cased token check
                    // below.
                    if (item.name.contains(searchText)) {
                        item.score += 10
                    }
                    for (token in tokens) {
                        // A token matches on the name, the digit-normalised name or barcode, the
                        // name or attributes with 'آ' replaced by 'ا', the main group name, the
                        // product code, or the lower-cased name.
                        if (item.name.contains(token)
                            ||
                            AppUtils.normalizeDigits(item.name)
                                .contains(AppUtils.normalizeDigits(token))
                            ||
                            item.name.replace("آ", "ا")
                                .contains(token.replace("آ", "ا"))
                            ||
                            item.name.replace("آ", "ا")
                                .contains(token.replace("آ", "ا"))
                            ||
                            item.attributes.replace("آ", "ا")
                                .contains(token.replace("آ", "ا"))
                            ||
                            AppUtils.normalizeDigits(item.barCode)
                                .contains(AppUtils.normalizeDigits(token))
                            ||
                            item.mainGroupName.contains(token)
                            ||
                            item.code.contains(token)
                            ||
                            item.name.lowercase(Locale.getDefault()).contains(
                                token.lowercase(Locale.getDefault())
                            )
                        ) {
                            if (item.name.lowercase(Locale.getDefault()).contains(
                                    token.lowercase(
                                        Locale.getDefault()
                                    )
                                )
                            ) {
                                item.score += 10
                            } else {
                                item.score += countMatches(
                                    item.name,
                                    searchText
                                )
                            }
                            // A product matching several tokens is added once, but its score keeps
                            // growing with each match.
                            if (!visibleProducts.contains(item)) {
                                visibleProducts.add(item)
                            }
                        }
                    }
                }
                // Highest score first; Collections.sort is stable, so equal scores keep their
                // matching order.
                Collections.sort(
                    visibleProducts
                ) { i1, i2 -> i2.score - i1.score }
                adapter.notifyDataSetChanged()
                updateStatusBar()
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Back first clears the search text, then leaves selection mode, and only then closes the
     * screen.
     */
    override fun onBackPressed() {
        if (searchBar.editText.getText().length > 0) {
            searchBar.editText.setText("")
        } else if (selectionMode) {
            clearSelection()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Finds the views, reads the permission levels and shop code once, creates the dot buttons and
     * adapter, and starts the report check; the list itself is loaded from onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        searchBar = findViewById(R.id.searchBarShopping)
        setTitleResId(R.string.productsList)

        currency = SupermarketApp.currency

        listMode = PermissionManager.getPermissionLevel(
            PermissionManager._VIEW_PRODUCT_PERMISSION
        )
        storeMode = PermissionManager.getPermissionLevel(
            PermissionManager._ADD_PRODUCT_PERMISSION
        )
        sortMode = PermissionManager.getPermissionLevel(
            PermissionManager._EDIT_PRODUCT_PERMISSION
        )
        storeCode = AccountManager.getShopCode()

        // The filter lists must exist before the first load, since reload and the filter methods
        // read them.
        selectedStores = arrayListOf<Long>()

        recyclerView = findViewById<MyRecyclerView>(R.id.inventory_recycle)
        findViewById<View?>(R.id.lytRefreshNoInternet).setVisibility(View.GONE)
        selectedTags = arrayListOf<Long>()
        findViewById<View?>(R.id.product_btn_add).setOnClickListener { view ->
            onAddClick(this@ActivityListProduct, view)
        }

        // Dot buttons are added to the search bar in this order: store menu, barcode scan,
        // category filter, sort.
        storeBtn = searchBar.createDotButton(R.string.products) {
            showStoreDialog(this@ActivityListProduct, it)
        }

        barcodeBtn = searchBar.createDotButton(R.string.barcode) {
            this@ActivityListProduct.onBarcodeClick(it)
        }

        filterBtn = searchBar.createDotButton(R.string.SelectedItems) {
            this@ActivityListProduct.onFilterClick(it)
        }

        sortBtn = searchBar.createDotButton(R.string.sort) {
            this@ActivityListProduct.onSortClick(it)
        }

        numberPicker = findViewById<MyNumberPicker>(R.id.pickerCount)

        adapter = ProductAdapter()
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        recyclerView.setAdapter(adapter)
        // Default empty-list message; onProductsLoaded or a permission check may replace it.
        recyclerView.showMessage(R.drawable.ic_product, R.string.noProduct)

        swipeRefreshLayout.setOnRefreshListener { onRefresh(this@ActivityListProduct) }

        // Runs before any load, so a user without view permission sees the message at once.
        clearIfStoreInactive()

        setupSearchWatcher()
        openReports()
    }

    /**
     * Every edit to the search bar text runs filterProducts; setSearchBarText detaches this
     * watcher while it writes labels.
     */
    fun setupSearchWatcher() {
        textWatcher = object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(editable: Editable) {
                filterProducts()
            }
        }
        searchBar.editText.addTextChangedListener(textWatcher)
    }

    /**
     * Binds visibleProducts to rows and reads the activity's fields directly, so flags and lists
     * must be updated before the adapter is notified.
     */
    inner class ProductAdapter : RecyclerView.Adapter<ProductAdapter.ProductViewHolder>() {

        override fun getItemCount(): Int {
            return visibleProducts.size
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ProductViewHolder {
            val view = layoutInflater.inflate(
                R.layout.my_multiprice_item,
                viewGroup, false
            )
            return ProductViewHolder(view)
        }

        /**
         * Sets every part of the row on each bind because holders are reused, so a view hidden for
         * one product must be shown again for the next.
         */
        override fun onBindViewHolder(viewHolder: ProductViewHolder, i: Int) {

            val item = visibleProducts[i]
            // With a search active, exact occurrences of the search text in the name are wrapped
            // by wrapRedFont and the name is rendered as HTML.
            if (searchText.isEmpty()) {
                viewHolder.name.text = item.name
            } else {
                var substr = item.name
                if (item.name.lowercase(Locale.getDefault())
                        .contains(searchText.lowercase(Locale.getDefault()))
                ) {
                    substr = substr.replace(searchText, AppUtils.wrapRedFont(searchText))
                } else if (item.name.contains(searchText)) {
                    substr =
                        substr.replace(searchText, AppUtils.wrapRedFont(searchText))
                }
                viewHolder.name.text = Html.fromHtml(substr)
            }
            // The image is looked up under the key 'product_' plus the id, together with the
            // item's storeId.
            viewHolder.imageLoader.loadImage(
                self, "product_" + item.id,
                viewHolder.productImage.imageView, item.storeId
            )
            // The group line needs a main group name longer than one character; the sub-group is
            // appended after ' > ' under the same length rule.
            if (showGroup) {
                viewHolder.groupName.visibility = View.VISIBLE
                if (item.mainGroupName.length > 1) {
                    viewHolder.groupName.setVisibility(View.VISIBLE)
                    viewHolder.groupName.text = item.mainGroupName
                    if (item.subGroupName.length > 1) {
                        viewHolder.groupName.append(" > " + item.subGroupName)
                    }
                } else {
                    viewHolder.groupName.setVisibility(View.GONE)
                }
            } else {
                viewHolder.groupName.setVisibility(View.GONE)
            }

            if (showInventory) {
                // Totals not yet loaded show a bare label and then load for this item alone. The
                // holder may be rebound to another product before the load ends, so the result is
                // drawn only if the holder's position still points at the same item.
                if (item.finalPrice != null) {
                    showPriceText(item, viewHolder)
                } else {
                    viewHolder.priceText.text = Html.fromHtml(
                        getString(R.string.finalPrice) + " : "
                    )
                    BackgroundThenUi(
                        this@ActivityListProduct,
                        { loadPriceData(item) },
                        { if (visibleProducts.getOrNull(viewHolder.adapterPosition) === item) showPriceText(item, viewHolder) })
                }
            } else {
                viewHolder.priceText.visibility = View.GONE
            }

            // Fetched at most once per bind for advanced products and shared by the buy and sell
            // lines.
            var priceRange: ProductDao.PriceRange? = null
            if (showBuyPrice) {
                viewHolder.buyPrice.text = Html.fromHtml(
                    (getString(R.string.purchaseCost) + " : "
                            + PriceFormatter.format2(item.buyPrice) + " " + currency)
                )
                viewHolder.buyPrice.visibility = View.VISIBLE
                // Advanced products show a range from their SKU prices: minimum 100 and maximum
                // 150 show '100 priceRangeTo 150', while a minimum of 0 or equal values show only
                // the maximum.
                if (item.advanced) {
                    priceRange = ProductDao.getSkuPriceRange(item.id)
                    if (priceRange.getMinBuyPrice() > 0.0 && priceRange.getMinBuyPrice() != priceRange.getMaxBuyPrice()) {
                        viewHolder.buyPrice.text = Html.fromHtml(
                            (getString(R.string.purchaseCost) + " : "
                                    + PriceFormatter.format2(priceRange.getMinBuyPrice()) + " "
                                    + getString(R.string.priceRangeTo) + " "
                                    + PriceFormatter.format2(priceRange.getMaxBuyPrice()) + " " + currency)
                        )
                    } else {
                        viewHolder.buyPrice.text = Html.fromHtml(
                            (getString(R.string.purchaseCost) + " : "
                                    + PriceFormatter.format2(priceRange.getMaxBuyPrice()) + " " + currency)
                        )
                    }
                }
            } else {
                viewHolder.buyPrice.visibility = View.GONE
            }

            if (showSellPrice) {
                viewHolder.sellPrice.text = Html.fromHtml(
                    (getString(R.string.sellPrice) + " : "
                            + PriceFormatter.format2(item.sellPrice) + " " + currency)
                )
                viewHolder.sellPrice.visibility = View.VISIBLE
                if (item.advanced) {
                    if (priceRange == null) {
                        priceRange = ProductDao.getSkuPriceRange(item.id)
                    }
                    if (priceRange.getMinSellPrice() > 0.0 && priceRange.getMinSellPrice() != priceRange.getMaxSellPrice()) {
                        viewHolder.sellPrice.text = Html.fromHtml(
                            (getString(R.string.sellPrice) + " : "
                                    + PriceFormatter.format2(priceRange.getMinSellPrice()) + " "
                                    + getString(R.string.priceRangeTo) + " "
                                    + PriceFormatter.format2(priceRange.getMaxSellPrice()) + " " + currency)
                        )
                    } else {
                        viewHolder.sellPrice.text = Html.fromHtml(
                            (getString(R.string.sellPrice) + " : "
                                    + PriceFormatter.format2(priceRange.getMaxSellPrice()) + " " + currency)
                        )
                    }
                }
            } else {
                viewHolder.sellPrice.visibility = View.GONE
            }
            if (showSellPrice2) {
                viewHolder.sellPrice2.text = Html.fromHtml(
                    (getString(R.string.offerPrice) + " : "
                            + PriceFormatter.format2(item.sellPrice2) + " " + currency)
                )
                viewHolder.sellPrice2.visibility = View.VISIBLE
            } else {
                viewHolder.sellPrice2.visibility = View.GONE
            }
            // The offer price is never shown for advanced products, whatever the preference says.
            if (item.advanced) {
                viewHolder.sellPrice2.visibility = View.GONE
            }

            // Listeners are set on each bind so they capture the product now shown in this holder.
            viewHolder.btnInput.setOnClickListener { view -> openInputScreen(item, view) }
            viewHolder.btnOutput.setOnClickListener { view -> openOutputScreen(item, view) }
            viewHolder.detailsBtn.setOnClickListener { view -> openDetails(item, view) }
            viewHolder.container.setOnClickListener { view -> onContainerClick(item, viewHolder, view) }
            // Tapping the image opens it full screen when a file exists; otherwise it acts like a
            // tap on the row.
            viewHolder.productImage.imageView.setOnClickListener { view ->

                if (viewHolder.imageLoader.getImageFile("product_" + item.id).exists()) {
                    ActivityShowImage.start(
                        self,
                        "", "product_" + item.id, item.storeId
                    )
                } else {
                    viewHolder.container.callOnClick()
                }
            }

            // Permission checks run after the display switches so they override them. At
            // _GRANTED_LEVEL the field is hidden unless the item's imagePath equals the user's
            // shop code.
            if (storeMode == PermissionManager._VIEW_LEVEL) {
                viewHolder.buyPrice.visibility = View.GONE
            }
            if (storeMode == PermissionManager._GRANTED_LEVEL && storeCode != item.imagePath) {
                viewHolder.buyPrice.visibility = View.GONE
            }
            if (sortMode == PermissionManager._VIEW_LEVEL) {
                viewHolder.priceText.visibility = View.GONE
            }
            if (sortMode == PermissionManager._GRANTED_LEVEL && storeCode != item.imagePath) {
                viewHolder.priceText.visibility = View.GONE
            }

            viewHolder.btnInput.visibility = View.VISIBLE
            viewHolder.btnOutput.visibility = View.VISIBLE
            // Placeholder text that is replaced or hidden just below.
            viewHolder.expireDate.text = "expire date"
            if (item.expireText.length > 0) {
                viewHolder.expireDate.text = Html.fromHtml(item.expireText)
                viewHolder.expireDate.visibility = View.VISIBLE
            } else {
                viewHolder.expireDate.visibility = View.GONE
            }

            // In selection mode the check label marks selected rows and the action buttons are
            // hidden, so taps only toggle selection.
            if (selectionMode) {
                viewHolder.title.visibility = if (item.selected) View.VISIBLE else View.GONE
                viewHolder.detailsBtn.visibility = View.GONE
                viewHolder.btnInput.visibility = View.GONE
                viewHolder.btnOutput.visibility = View.GONE
            } else {
                viewHolder.detailsBtn.visibility = View.VISIBLE
                viewHolder.title.visibility = View.GONE
                viewHolder.btnInput.visibility = View.VISIBLE
                viewHolder.btnOutput.visibility = View.VISIBLE
            }
            // A long press on the row or on the image enters selection mode with this item picked.
            viewHolder.container.setOnLongClickListener { view ->
                onItemLongClick(item, view)
            }
            viewHolder.productImage.imageView.setOnLongClickListener { view ->
                onImageLongClick(
                    item,
                    view
                )
            }
        }

        /**
         * Opens the stock entry screen for this product with type 'input'; openOutputScreen
         * differs only in sending 'output'.
         */
        private fun openInputScreen(item: ProductItem, view: View) {
            startActivity(
                Intent(self, ActivityAddOrEditInputOutput::class.java)
                    .putExtra("product_id", item.id)
                    .putExtra("type", "input")
            )
        }

        private fun openOutputScreen(item: ProductItem, view: View) {
            startActivity(
                Intent(self, ActivityAddOrEditInputOutput::class.java)
                    .putExtra("product_id", item.id)
                    .putExtra("type", "output")
            )
        }

        private fun openDetails(item: ProductItem, view: View) {
            ActivityViewProduct.showProductMenu(
                self, item,
                item.id, item.storeId
            )
        }

        /**
         * In selection mode a tap toggles the item and animates its check label, and
         * updateSelectionCount may end the mode when this was the last pick; otherwise the product
         * view opens.
         */
        private fun onContainerClick(item: ProductItem, viewHolder: ProductViewHolder, view: View) {
            if (selectionMode) {
                item.selected = !item.selected
                updateSelectionCount()
                if (item.selected) {
                    viewHolder.title.visibility = View.VISIBLE
                    viewHolder.title.startAnimation(
                        AnimationUtils.loadAnimation(self, R.anim.myformula_fade_rotate)
                    )
                } else {
                    viewHolder.title.startAnimation(
                        AnimationUtils.loadAnimation(self, R.anim.myformula_fade_rotate_back)
                    )
                    viewHolder.title.visibility = View.GONE
                }
                return
            }
            startActivity(
                Intent(self, ActivityViewProduct::class.java)
                    .putExtra("product_id", item.id)
            )
        }

        private fun onItemLongClick(item: ProductItem, view: View): Boolean {
            enterSelectionMode(item)
            return true
        }

        private fun onImageLongClick(item: ProductItem, view: View): Boolean {
            enterSelectionMode(item)
            return true
        }

        /**
         * Only admins may select. The mode is switched on once, the pressed item is picked, and
         * all visible rows are rebound to hide their buttons before the count and header are
         * updated.
         */
        private fun enterSelectionMode(item: ProductItem) {
            if (!PermissionManager.isAdmin()) {
                return
            }
            if (selectionMode) return
            selectionMode = !selectionMode
            item.selected = true
            adapter.notifyItemRangeChanged(0, visibleProducts.size)
            updateSelectionCount()
            updateFilterHeader()
        }

        /**
         * Writes the stock text for an item with loaded totals. It repeats the sortMode checks
         * because it also runs as the background load's follow-up and makes the view visible,
         * which would otherwise undo the hiding done in bind.
         */
        private fun showPriceText(item: ProductItem, viewHolder: ProductViewHolder) {
            if (sortMode == PermissionManager._VIEW_LEVEL) return
            if (sortMode == PermissionManager._GRANTED_LEVEL) {
                if (item.imagePath != storeCode) {
                    return
                }
            }

            viewHolder.priceText.visibility = View.VISIBLE
            // Items without a unit factor show finalPrice with the main unit; items with one are
            // split below.
            var priceText: String = (PriceFormatter.formatSigned(item.finalPrice!!) + " "
                    + item.unit)

            // With a unit factor, the split result gives the main-unit amount in its count and
            // the sub-unit amount in its subCount. The sub-unit part is shown only when
            // non-zero.
            if (item.hasZarib) {
                // splitByUnit takes both stock parts and zarib; its balance is shown with the main
                // unit, and a non-zero subBalance is added with unitSub after the andPriceText
                // word.
                val pair: Models.Totals =
                    ProductDao.splitByUnit(
                        item.finalPrice!!,
                        item.discountedPrice!!,
                        item.zarib
                    )
                priceText = (PriceFormatter.formatSigned(pair.balance)
                        + " " + item.unit)
                if (pair.subBalance != 0.0) {
                    priceText +=
                        (" "
                                + getString(R.string.andPriceText) + " "
                                + PriceFormatter.formatSigned(
                            pair.subBalance
                        ) + " "
                                + item.unitSub)
                }
            } else {
                // basePrice is set here only for items without a factor; items with one keep what
                // queryProducts set, or null.
                item.basePrice = item.finalPrice
            }
            // A negative base value swaps the label for avgCost in red.
            if (item.basePrice != null && item.basePrice!! < 0.0) {
                viewHolder.priceText.setText(
                    Html.fromHtml(
                        AppUtils.wrapRedFont(
                            getString(
                                R.string.avgCost
                            )
                        ) + " : " + priceText
                    )
                )
                return
            }
            viewHolder.priceText.setText(
                Html.fromHtml(
                    getString(R.string.finalPrice) + " : " + priceText
                )
            )
        }

        /**
         * Fills both totals from InventoryDao for one product: the pair's first value becomes
         * finalPrice and the second discountedPrice.
         */
        private fun loadPriceData(item: ProductItem) {
            val totals: Pair<Double, Double> =
                InventoryDao.getProductTotals(
                    item.id
                )
            item.finalPrice = totals.first
            item.discountedPrice = totals.second
        }

        /**
         * Looks up each row view once and builds the two stock action rows; the output row is
         * added to the drawer before the input row.
         */
        inner class ProductViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val container: LinearLayout = view.findViewById(R.id.lytBody)
            val drawerHandle: LinearLayout = view.findViewById(R.id.lytExtra)
            val name: TextView = view.findViewById(R.id.product_name)
            val buyPrice: TextView = view.findViewById(R.id.product_buy_price)
            val sellPrice: TextView = view.findViewById(R.id.product_sell_price)
            val sellPrice2: TextView = view.findViewById(R.id.product_sell_price2)
            val detailsBtn: TextView = view.findViewById(R.id.product_details)
            val priceText: TextView = view.findViewById(R.id.product_price)
            val productImage: MyImageView = view.findViewById(R.id.product_image)
            val infoText: TextView = view.findViewById(R.id.product_info)
            val groupName: TextView = view.findViewById(R.id.product_group_name)
            val expireDate: TextView = view.findViewById(R.id.product_expire_date)
            val drawerContent: LinearLayout = view.findViewById(R.id.lytButtons)
            val title: TextView = view.findViewById(R.id.lbl_check)
            val imageLoader: ImageLoader
            val btnInput: View
            val btnOutput: View

            /**
             * Each holder owns its own ImageLoader; the check label text and image corner radius
             * are set once here, and fonts are applied to the whole row.
             */
            init {
                title.text = getString(R.string.inventoryPopupCount)
                imageLoader = ImageLoader()

                btnInput = FormViews.createIconRow(
                    self,
                    getString(R.string.in_stock), R.string.enterFile, null, null
                )
                btnOutput = FormViews.createIconRow(
                    self,
                    getString(R.string.outOfStock), R.string.exitFromInventory, null, null
                )
                drawerContent.addView(btnOutput)
                drawerContent.addView(btnInput)

                with(productImage) {
                    setTitle(R.string.Selector)
                    setCornerRadios(AppUtils.getDimension2(R.dimen.corner_radius))
                }

                AppUtils.applyFontToViews(container)
            }
        }
    }

    /**
     * Requires list view permission, then opens the category chooser in select mode, whose result
     * replaces the group, sub-group and tag filters.
     */
    private fun onFilterClick(view: View) {
        if (PermissionManager.getPermissionLevel(
                PermissionManager._VIEW_PRODUCT_PERMISSION
            )
            == PermissionManager._VIEW_LEVEL
        ) {
            AppUtils.showMessage(this, R.string.NoPermission)
            return
        }
        ActivityChooseCategory.start(self, selectMode = true) { k, l, tags ->
            applyTagFilter(
                k,
                l,
                tags
            )
        }
    }

    /**
     * Stores the chosen filter and shows its label; filterProducts narrows the list later, from
     * onProductsLoaded.
     */
    private fun applyTagFilter(k: Long, l: Long, tags: ArrayList<Long>) {
        groupId = k
        subGroupId = l
        selectedTags.clear()
        selectedTags.addAll(tags)
        showGroupFilter()
    }

    /**
     * Both range fields are reset to zero before the builders run, so any non-zero value read
     * afterwards comes from this run.
     */
    private fun loadReportData(r: ActivityReportRoot) {
        ActivityReportRoot.fromMillis = 0L
        ActivityReportRoot.toMillis = 0L
        ReportBuilder.buildLowInventoryReport(r)
        ReportBuilder.buildExpiryReport(r)
    }

    /**
     * Adds a report dot button to the search bar; it is enabled only when at least one of the two
     * range fields is positive after the builders ran.
     */
    private fun setupReportButton(a: ActivityListProduct) {
        val from = ActivityReportRoot.fromMillis
        val to = ActivityReportRoot.toMillis
        val btnExportToExcel: DotTextView = a.searchBar.createDotButton(R.string.report)
        if (to > 0 || from > 0) {
            btnExportToExcel.setOnClickListener { view ->
                showExpireDialog(a, from, to, view)
            }

            btnExportToExcel.setEnabled(true)
            btnExportToExcel.visibility = View.VISIBLE
            btnExportToExcel.setValueToShow(" ")
        } else {
            btnExportToExcel.visibility = View.GONE
            btnExportToExcel.setEnabled(false)
        }
    }

    /**
     * Lists only the reports whose field is positive: fromMillis adds the expired-items row and
     * toMillis the low-count row, and each row opens ActivityReportDetails and closes the dialog.
     */
    private fun showExpireDialog(a: ActivityListProduct, from: Long, to: Long, view: View) {
        val dialogBinding: View =
            a.layoutInflater.inflate(
                R.layout.dialog_rc_menu,
                null
            )
        val popup: Dialog = AppDialogs.createStyledDialog(
            a.self, dialogBinding
        )
        // The dialog is not shown on a finishing activity, but its rows are still filled.
        if (!a.isFinishing) {
            popup.show()
        }

        val x: TextView = dialogBinding.findViewById(R.id.rcHeaderTitle)
        x.setText(a.getText(R.string.report))

        val holder: LinearLayout = dialogBinding.findViewById(R.id.rcRowsHolder)
        if (from > 0) {
            AppUtils.addTitledRow(
                a.self, holder,
                a.getString(R.string.EexpiredItem), a.getString(
                    R.string.inventoryCount
                )
            ) { openExpireReport(a, popup) }
        }

        if (to > 0) {
            AppUtils.addTitledRow(
                a.self, holder,
                a.getString(R.string.productsLessCount), a.getString(
                    R.string.inventoryCount
                )
            ) { openLowInventoryReport(a, popup) }
        }

        AppUtils.applyFontToViews(dialogBinding as ViewGroup)
    }

    /**
     * Passes the report name as the reportName extra and closes the menu after starting the
     * screen.
     */
    private fun openExpireReport(a: ActivityListProduct, popup: Dialog) {
        a.startActivity(
            Intent(a, ActivityReportDetails::class.java)
                .putExtra("reportName", "product_by_expire_soon")
        )
        popup.dismiss()
    }

    private fun openLowInventoryReport(a: ActivityListProduct, popup: Dialog) {
        a.startActivity(
            Intent(a, ActivityReportDetails::class.java)
                .putExtra("reportName", "product_by_low_inventory")
        )
        popup.dismiss()
    }

    private fun onDeleteClick(a: ActivityListProduct, view: View?) {
        a.deleteSelected()
    }

    /**
     * Checks rights, counts selected products across allProducts, and asks for confirmation with
     * that count in red before removing them.
     */
    fun deleteSelected() {
        if (!PermissionManager.isAdmin() && PermissionManager.getPermissionLevel(
                PermissionManager._EDIT_PRODUCT_PERMISSION
            ) != PermissionManager._DENIED_LEVEL
        ) {
            AppUtils.showMessage(this, R.string.NoPermission)
            return
        }
        var count = 0
        for (x_item in allProducts) {
            if (x_item.selected) count++
        }
        val p: String = AppUtils.wrapRedFont(
            getString(R.string.haveSelected) + " " + count + " " + getString(
                R.string.motor
            )
        )
        val t = getString(R.string.confirmDelete)
        // Removal runs only when the dialog's confirm callback fires.
        AppDialogs.showTwoButtonDialogWithDefaults(this, p, t) {
            deleteSelectedItems(this@ActivityListProduct)
        }
    }

    /**
     * Replaces the store filter; it takes effect through updateStoreHeader in the next
     * onProductsLoaded.
     */
    private fun applyStoreSelection(storeItems: ArrayList<Long>) {
        selectedStores.clear()
        selectedStores.addAll(storeItems)
    }

    /**
     * Needs list view permission and camera permission; a scanned code is put into the search bar
     * as its text.
     */
    private fun onBarcodeClick(view: View) {
        if (PermissionManager.getPermissionLevel(
                PermissionManager._VIEW_PRODUCT_PERMISSION
            )
            == PermissionManager._VIEW_LEVEL
        ) {
            AppUtils.showMessage(this, R.string.NoPermission)
            return
        }
        if (AppUtils.checkCameraPermission(self)) {
            ActivityBarCodeScaner.showScannerDialog(this) { code ->
                applySearchText(
                    code
                )
            }
        }
    }

    private fun applySearchText(code: String) {
        searchBar.setText("" + code)
    }

    private fun onSortClick(view: View?) {
        showSortDialog()
    }

    /**
     * Offers six orderings. Each one saves its query or key, clears the search label, drops
     * filters without reloading, and then loads once through loadProducts.
     */
    fun showSortDialog() {
        val dialogBinding: View =
            layoutInflater.inflate(
                R.layout.dialog_rc_menu,
                null
            )
        val popup: Dialog = AppDialogs.createStyledDialog(
            this, dialogBinding
        )
        if (!isFinishing) {
            popup.show()
        }

        val x: TextView = dialogBinding.findViewById(R.id.rcHeaderTitle)
        x.setText(getText(R.string.sort))

        val holder: LinearLayout = dialogBinding.findViewById(R.id.rcRowsHolder)
        AppUtils.addTitledRow(
            self,
            holder,
            getString(R.string.DescendingOrderForSale),
            getString(R.string.Rising)
        ) {
            // Full SQL strings like this one run as given in queryProducts; the short keys below
            // instead load the default query and sort in memory.
            saveQuery(
                "SELECT * FROM product where remove = 0  " +
                        "ORDER BY " + ProductDao.updateTimeColumn + " desc;"
            )
            // The label is cleared before resetFilters, so the bar unlocks with no text and the
            // dot buttons come back.
            setSearchBarText("")
            resetFilters(false)

            loadProducts()
            popup.dismiss()
        }

        AppUtils.addTitledRow(
            self,
            holder,
            getString(R.string.SortingBySEC),
            getString(R.string.Rising)
        ) {
            saveQuery(
                "SELECT * FROM product where remove = 0 "
                        + " ORDER BY " + ProductDao.updateTimeColumn + " asc;"
            )
            setSearchBarText("")
            resetFilters(false)

            loadProducts()
            popup.dismiss()
        }

        // Saving the default key makes queryProducts sort by name after loading.
        AppUtils.addTitledRow(
            self, holder,
            getString(R.string.defaultStartupPattern), getString(R.string.sort)
        )
        {
            saveQuery(queryDefault)
            setSearchBarText("")
            resetFilters(false)

            loadProducts()
            popup.dismiss()
        }

        // The buy-price and sell-price choices save keys that also turn on the stock total in the
        // status bar.
        AppUtils.addTitledRow(
            self,
            holder,
            getString(R.string.purchasePriceIsReduced),
            getString(R.string.sortDesc)
        ) {
            saveQuery(queryBuyPrice)
            setSearchBarText("")
            resetFilters(false)

            loadProducts()
            popup.dismiss()
        }
        AppUtils.addTitledRow(
            self,
            holder,
            getString(R.string.SellingPriceIsIncreasing),
            getString(R.string.sortDesc)
        ) {
            saveQuery(querySellPrice)
            setSearchBarText("")
            resetFilters(false)

            loadProducts()
            popup.dismiss()
        }

        AppUtils.addTitledRow(
            self,
            holder,
            getString(R.string.expire_date),
            getString(R.string.alertMsg)
        ) {
            // The expiry key makes queryProducts load expiry entries and sort soonest first.
            saveQuery(queryExpire)
            setSearchBarText("")
            resetFilters(false)

            loadProducts()
            popup.dismiss()
        }
        AppUtils.applyFontToViews(dialogBinding as ViewGroup)
    }

    /**
     * Drops the category, tag and store filters and unlocks the bar; with updateInventory true it
     * also reloads through onResume.
     */
    fun resetFilters(updateInventory: Boolean) {

        groupId = 0
        subGroupId = 0
        selectedTags.clear()
        selectedStores.clear()
        searchBar.setEnable(true)
        if (updateInventory) {
            this.onResume()
        }
    }

    /**
     * One list row, filled by queryProducts. A null finalPrice means stock totals are not loaded
     * yet, and the adapter loads them on demand; the store filter reuses finalPrice and
     * discountedPrice for that store's totals.
     */
    class ProductItem {
        var selected = false
        var id: Long = 0
        var finalPrice: Double? = null
        var discountedPrice: Double? = null
        var basePrice: Double? = null
        var buyPrice = 0.0
        var sellPrice = 0.0
        var sellPrice2 = 0.0
        var zarib = 0.0
        var hasZarib = false
        var mainGroupId: Long = 0
        var subGroupId: Long = 0
        /**
         * Search rank set by filterProducts; higher values sort first.
         */
        var score = 0
        var storeId: Long = 0
        var code = ""
        var name = ""
        var advanced = true
        var unit = ""
        var unitSub = ""
        var barCode = ""
        var mainGroupName = ""
        var subGroupName = ""
        /**
         * Earliest expiry in parsed millis; Long.MAX_VALUE means none was found, so such products
         * come last in the expiry sort.
         */
        var expireDays = Long.MAX_VALUE
        var expireText = ""
        var imagePath = ""
        var attributes = ""
        var tags = ""
    }

    companion object {
        /**
         * Adds 2 for each occurrence of each space-separated word of subString in texts, testing
         * every start index from 1 up. For texts 'abab' and 'ab', index 1 gives 'ba', index 2
         * gives 'ab' (+2), and index 3 leaves too few characters, so the result is 2. texts must
         * be non-null because of the !!.
         */
        fun countMatches(texts: String?, subString: String): Int {
            var result = 0
            val substring = subString.split(" ").toTypedArray()
            for (s2 in substring) {
                for (i in 1..<texts!!.length) {
                    if (texts.length >= i + s2.length) {
                        if (texts.substring(i, i + s2.length) == s2) {
                            result = result + 2
                        }
                    }
                }
            }
            return result
        }

        /**
         * Sync callback: reloads only when the controller reports a change.
         */
        private fun onSettingChanged(a: ActivityListProduct, changed: Boolean) {
            if (changed) a.reload()
        }

        /**
         * Runs as the load work: reads products through the saved query, keeps those the user may
         * see, fills each ProductItem, adds stock totals or expiry data when the chosen sort needs
         * them, then sorts allProducts by that key.
         */
        private fun queryProducts(a: ActivityListProduct) {
            val allowSku = PremiumManager.isAdvancedProduct
            InventoryDao.getTableSchema()
            val selectQuery = a.query
            // Stock totals for all products, read once per load and searched for each product
            // below.
            val interTable = InventoryDao.loadStoreInventory()
            val cAll: Cursor
            // The literal 'expire_date' is handled like the short keys; any other saved value is
            // run as raw SQL.
            cAll = if ((selectQuery == "expire_date") ||
                (selectQuery == a.queryDefault) || (selectQuery == a.queryBuyPrice) ||
                (selectQuery == a.queryExpire) || (selectQuery == a.querySellPrice)
            ) {
                // sort keys are applied in memory after loading
                SupermarketApp.database.rawQuery(
                    "SELECT * FROM product where remove = 0 ORDER BY " +
                            ProductDao.updateTimeColumn + " desc;",
                    null
                )
            } else {
                SupermarketApp.database
                    .rawQuery(selectQuery, null)
            }

            var allEx: Iterable<LedgerQueries.InOut>? = null
            while (cAll.moveToNext()) {
                // At _GRANTED_LEVEL only rows whose insertByUserColumn equals the user's shop code
                // are kept.
                if (a.listMode
                    == PermissionManager._GRANTED_LEVEL
                ) {
                    if (Extensions.getCursorString(
                            cAll,
                            ProductDao.insertByUserColumn
                        )
                        != a.storeCode
                    ) {
                        continue
                    }
                }
                val item = ProductItem()
                item.id =
                    Extensions.getCursorLong(cAll, "product_id")
                // Rows whose product_id is 0 are skipped entirely.
                if ((item.id != 0L)) {
                    item.code =
                        Extensions.getCursorString(cAll, "product_code")
                    item.name =
                        Extensions.getCursorString(cAll, "name")
                    item.unit =
                        Extensions.getCursorString(cAll, "unit")
                    item.unitSub =
                        Extensions.getCursorString(cAll, "unit_sub")
                    item.zarib =
                        Extensions.getCursorDouble(cAll, "zarib")
                    item.advanced = Extensions.getCursorInt(
                        cAll,
                        "is_advanced_product"
                    ) == 1
                    // A positive zarib marks the item for the split display in showPriceText.
                    item.hasZarib =
                        Extensions.getCursorDouble(cAll, "zarib") > 0.0

                    item.barCode =
                        Extensions.getCursorString(cAll, "bar_code")
                    item.mainGroupId = Extensions.getCursorLong(cAll, "main_group")
                    item.subGroupId =
                        Extensions.getCursorLong(cAll, "sub_group")
                    item.mainGroupName = ProductCategory.getName(item.mainGroupId)
                    item.subGroupName = ProductCategory.getName(item.subGroupId)
                    item.tags = Extensions.getCursorString(cAll, "tags")
                    item.buyPrice =
                        Extensions.getCursorDouble(cAll, "buy_price")
                    item.sellPrice =
                        Extensions.getCursorDouble(cAll, "sell_price")
                    item.sellPrice2 =
                        Extensions.getCursorDouble(cAll, "sell_price2")
                    // storeId is read from updateTimeColumn and imagePath from insertByUserColumn;
                    // the adapter uses them as the image lookup's store id and in the shop-code
                    // permission check.
                    item.storeId =
                        Extensions.getCursorLong(cAll, ProductDao.updateTimeColumn)
                    item.imagePath =
                        Extensions.getCursorString(
                            cAll, ProductDao.insertByUserColumn
                        )

                    // SKU names are appended, space-separated, to attributes only when advanced
                    // products are enabled, which lets the search match them.
                    if (allowSku && Extensions.getCursorInt(
                            cAll,
                            "is_advanced_product"
                        ) == 1
                    ) {
                        val attributes = ProductDao.getSkuNames(item.id)
                        for (s in attributes) {
                            item.attributes = item.attributes + " " + s
                        }
                    }

                    // For the price sorts, the last inventory entry for this product supplies its
                    // totals, or a default Totals when none exists, and basePrice combines them:
                    // finalPrice 10, discountedPrice 6 and zarib 12 give 10.5.
                    if (selectQuery.contains(a.queryBuyPrice) || selectQuery.contains(
                            a.querySellPrice
                        )
                    ) {
                        var totals: Models.Totals =
                            Models.Totals()
                        for (x in interTable) {
                            if (x.productId == item.id) {
                                totals = x
                            }
                        }
                        item.finalPrice = totals.balance
                        item.discountedPrice = totals.subBalance

                        if (item.zarib == 0.0) {
                            item.basePrice = item.finalPrice
                        } else {
                            item.basePrice =
                                (item.finalPrice!! + item.discountedPrice!! / item.zarib)
                        }
                        if (item.basePrice == null) {
                            item.basePrice = 0.0
                        }
                    }

                    try {
                        a.allProducts.add(item)
                    } catch (_: Exception) {
                    }

                    // The expiry list is loaded at most once per load, for the first product that
                    // needs it.
                    if (selectQuery.contains(a.queryExpire)) {
                        if (allEx == null) allEx = ProductDao.getExpiryList()
                        val items =
                            ArrayList<LedgerQueries.InOut>()
                        for (each in allEx) {
                            if (each.productId == item.id) {
                                items.add(each)
                            }
                        }
                        // Keeps the earliest parsed expiry and builds its text; a date of the
                        // Persian type also gets its info in brackets.
                        for (each in items) {
                            val counter =
                                AppUtils.parseTimeToMillis(each.expiryDate)
                            if (counter < item.expireDays) {
                                item.expireDays = counter
                                item.expireText =
                                    a.getString(
                                        R.string.expire_date
                                    ) + " : " + each.expiryDateText

                                if (each.expiryDateType == MyDateView.typePersian) {
                                    item.expireText = item.expireText + " (" + Extensions.toSimpleText(
                                        each.info
                                    ) + ")"
                                }
                            }
                            if (item.expireDays == Long.MAX_VALUE) {
                                item.expireDays = 0
                            }
                        }
                    }
                }
            }
            // The cursor is closed only after every row has been read.
            cAll.close()
            // The default key sorts by name with a Collator, the buy-price key by basePrice high
            // to low, the sell-price key low to high, and the expiry key soonest first. Failures
            // in the first three sorts are swallowed.
            if (selectQuery.contains(a.queryDefault)) {
                try {
                    Collections.sort(
                        a.allProducts
                    ) { c1, c2 ->
                        val cc = Collator.getInstance(Locale("ir"))
                        cc.compare(c1.name, c2.name)
                    }
                } catch (_: Exception) {
                }
            } else if (selectQuery.contains(a.queryBuyPrice)) {
                try {
                    Collections.sort(
                        a.allProducts
                    ) { c1, c2 -> c2.basePrice!!.compareTo(c1.basePrice!!) }
                } catch (ignore: Exception) {
                }
            } else if (selectQuery.contains(a.querySellPrice)) {
                try {
                    Collections.sort(
                        a.allProducts
                    ) { c1, c2 -> c1.basePrice!!.compareTo(c2.basePrice!!) }
                } catch (ignore: Exception) {
                }
            } else if (selectQuery.contains(a.queryExpire)) {
                Collections.sort(a.allProducts) { c1, c2 ->
                    c1.expireDays.compareTo(c2.expireDays)
                }
            }
        }

        /**
         * Follow-up of the load: shows all products, then applies the category label and store
         * filter, and updates the footer and messages.
         */
        private fun onProductsLoaded(a: ActivityListProduct) {
            a.visibleProducts.clear()
            a.visibleProducts.addAll(a.allProducts)
            a.adapter.notifyDataSetChanged()
            a.showGroupFilter()
            a.updateStoreHeader()
            a.updateStatusBar()

            a.swipeRefreshLayout.isRefreshing = false
            // The search-style message replaces the default one only when nothing was loaded.
            a.recyclerView.showMessage(R.drawable.ic_product, R.string.noProduct)
            if (a.allProducts.size == 0) {
                a.recyclerView.showMessage(R.drawable.ic_search, R.string.noMatchFound)
            }
            // isReady must be cleared before filterProducts, since its loops return while it is
            // true; the call then applies the search text or category filter shown in the bar.
            a.setReady(false)

            if (a.searchBar.text.length > 0) a.filterProducts()
        }

        /**
         * Removes selected products through the iterator so allProducts can shrink while it is
         * walked. Each row's adapter index is taken before the row leaves visibleProducts, so
         * notifyItemRemoved gets the right position. The list queries select only rows with remove
         * = 0, and each removed product is marked through setProductRemoved.
         */
        private fun deleteSelectedItems(a: ActivityListProduct) {
            val iterator = a.allProducts.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (item.selected) {
                    ProductDao.setProductRemoved(item.id, true)
                    val index = a.visibleProducts.indexOf(item)
                    if (index >= 0) a.adapter.notifyItemRemoved(index)
                    a.visibleProducts.remove(item)
                    iterator.remove()
                    a.updateStatusBar()
                }
            }
            a.clearSelection()
        }

        /**
         * Pull to refresh clears the search label, the search text and all filters, then loads
         * again.
         */
        private fun onRefresh(a: ActivityListProduct) {
            a.setSearchBarText("")
            a.searchText = ""
            a.resetFilters(false)
            a.loadProducts()
        }

        /**
         * Without either premium flag, five existing products block adding: with 5 ids the
         * subscription dialog opens, and with 4 the add screen opens. Filters are reset first in
         * both cases.
         */
        private fun onAddClick(a: ActivityListProduct, view: View?) {
            a.resetFilters(false)
            if (!PremiumManager.isPremiumLocal && !PremiumManager.isPremiumServer &&
                (ProductDao.getAllProductIds().size >= 5)
            ) {
                AppDialogs.showSubscriptionDialog(a)
                return
            }
            ProductDao.openAddNormalProduct(a.self)
        }

        /**
         * Menu with two rows: one opens the store list screen, and the other opens a store
         * multi-select preset to the current choice, whose result replaces selectedStores.
         */
        private fun showStoreDialog(a: ActivityListProduct, view: View?) {
            val dialogBinding: View =
                a.layoutInflater.inflate(
                    R.layout.dialog_rc_menu,
                    null
                )
            val popup: Dialog = AppDialogs.createStyledDialog(
                a.self, dialogBinding
            )
            if (!a.isFinishing) {
                popup.show()
            }

            val x: TextView = dialogBinding.findViewById(R.id.rcHeaderTitle)
            x.setText(a.getText(R.string.products))

            val holder: LinearLayout = dialogBinding.findViewById(R.id.rcRowsHolder)
            AppUtils.addTitledRow(
                a.self, holder, a.getString(
                    R.string.products_list
                ), a.getString(
                    R.string.inventoryCount
                )
            ) {
                a.startActivity(
                    Intent(a, ActivityListStore::class.java)
                )
                popup.dismiss()
            }

            AppUtils.addTitledRow(
                a.self,
                holder,
                a.getString(R.string.filter_products),
                a.getString(R.string.Selector)
            ) {
                ActivitySelectList.startForMultiSelect(a, "store", selected = a.selectedStores) { storeItems ->
                    a.applyStoreSelection(storeItems)
                }
                popup.dismiss()
            }

            AppUtils.applyFontToViews(dialogBinding as ViewGroup)
        }
    }
}
