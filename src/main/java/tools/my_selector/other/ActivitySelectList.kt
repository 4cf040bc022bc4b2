/*
 * Shows one of several record lists in a searchable list and hands the picked id or ids back to
 * the screen that opened it; the lists include stock items, persons, stores, funds and accounts,
 * and fixed unit or title lists. Callers go through the companion entry points. These park the
 * callback, selection and extra info in static fields before starting the activity. onCreate
 * copies the callbacks and calls showAddDialog, which runs reloadList in the background.
 * reloadList picks a loader by tableName to fill items, sorts them, and publishes a copy to
 * filteredItems on the UI thread, where the search box and ItemAdapter read it. Row clicks or the
 * confirm button invoke the parked callback and finish.
 */
package tools.my_selector.other

import app.marketer.PermissionManager as Permissions
import app.account.AccountManager
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import buysell.BuySellRepository
import com.rey.material.widget.CheckBox
import costgroup.CostTypes
import fundacc.FundAccFieldNames
import app.inventory.InventoryDao
import obnetec.ObneTecRepo
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.cost.group.ActivityAddOrEditCostGroup
import ir.zallemex.supermarket.fund_acc.account.ActivityAddOrEditAccount
import ir.zallemex.supermarket.fund_acc.fund.ActivityAddOrEditFund
import ir.zallemex.supermarket.order.catalog.ActivityAddOrEditCatalog
import ir.zallemex.supermarket.person.person.ActivityAddOrEditPerson
import ir.zallemex.supermarket.product.product.ProductDao
import ir.zallemex.supermarket.product.product.attributes.ActivityAttributeList
import ir.zallemex.supermarket.product.product.invoice_cost.ActivityAddOrEditObneTec
import ir.zallemex.supermarket.product.product.service.ActivityAddOrEditService
import ir.zallemex.supermarket.product.product.sku.ActivityAddOrEditSKU
import ir.zallemex.supermarket.product.store.ActivityAddOrEditStore
import java.text.Collator
import java.util.Collections
import java.util.Locale
import kotlin.math.abs
import premium.PremiumManager
import app.media.BackgroundThenUi
import app.media.ImageLoader
import app.person.balance.PersonDao
import service.ServiceRepo
import sku.SkuRepo
import store.StoreTable
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions as CursorReader
import tools.PriceFormatter
import tools.SettingTable
import tools.activity.SecureBaseActivity
import tools.activity.buy.ActivityActivationNew
import tools.custom_views.MyRecyclerView
import tools.custom_views.SearchBar
import widgets.FormViews
import widgets.createBtn

/**
 * لیست عمومی انتخاب
 *
 * ورودی intent: TABLE_NAME = نام لیست
 *              hide_item  = شناسه مورد مخفی (اختیاری)
 *              multiSelect = true/false
 */
class ActivitySelectList : SecureBaseActivity() {

    /**
     * Static state shared by every launch. The entry points write it before starting the activity,
     * and the new instance reads it in onCreate. A second launch before the first list finishes
     * overwrites the first caller's callback, selection and extra info. These fields live only in
     * process memory and are not part of the Intent.
     */
    companion object {
        // ── نام‌های لیست ──────────────────────────────────────────────────
        private val prefixType = "prefix"
        /**
         * List names matched against the TABLE_NAME extra in reloadList. prefixType and
         * countryType are private, but countryType is still reachable through getCountryTypeName.
         * A name with no matching branch leaves the list empty.
         */
        const val accountType = "account"
        const val buyersType = "buyers"
        const val sellersType = "sellers"
        const val unitsType = "units"
        private val countryType = "country"
        const val chequeTypesType = "cheque_types"

        // ── callbacks ─────────────────────────────────────────────────────
        private var multiSelectCallback: ((ArrayList<Long>) -> Unit)? = null   // انتخاب چندتایی
        /**
         * Set by startForSelect and cleared by startForMultiSelect, so after a launch at most one
         * of the two callbacks is non-null. onItemClick invokes it with the clicked row's id.
         */
        private var singleSelectCallback: ((Long) -> Unit)? = null             // انتخاب تکی
        /**
         * Ids of ticked rows, shared by the adapter's checkboxes, the person filters and
         * confirmSelection. For a single-select launch it can stay null until confirmSelection
         * creates it, which is why the adapter checks it for null before reading it. onDestroy
         * drops it.
         */
        private var selectedIds: ArrayList<Long>? = null                       // شناسه‌های انتخاب شده
        /**
         * Set only by startForSelect. The sku, sku_value and store loaders read it as a product
         * id, an sku_attribute_id or an "sku<id>"/"product<id>" tag. onDestroy resets it to empty.
         */
        private var additionalInfo: String = ""

        /**
         * These return the list-name constants, including the private country name, for callers
         * that build TABLE_NAME values.
         */
        fun getAccountTypeName() = accountType
        fun getBuyersTypeName() = buyersType
        fun getChequeTypesTypeName() = chequeTypesType
        fun getCountryTypeName() = countryType
        fun getSellersTypeName() = sellersType
        fun getUnitsTypeName() = unitsType

        /**
         * Entry points the other screens use. Single selection hands the picked id to onSelect.
         * filter, info and productId are the list's additional info (the sku_attribute_id of the
         * values to list, or "sku<id>"/"product<id>" for stock per store); the first non-empty one
         * is used.
         */
        fun launch(
            activity: Activity, type: String, hideItem: Long = 0L, filter: String = "", info: String = "",
            productId: String = "", selectedId: String = "", onSelect: (Long) -> Unit
        ) {
            // Order decides the winner: filter beats info, info beats productId, and productId
            // beats selectedId. For example, filter "" and info "7" give "7", and four empty
            // strings give "". No Intent is forwarded, so a buy_sell list opened this way finds no
            // buyer or seller id and lists every row.
            val extra = listOf(filter, info, productId, selectedId).firstOrNull { it.isNotEmpty() } ?: ""
            startForSelect(activity, type, hideItem, extra, work = onSelect)
        }

        /**
         * Opens the list in multi-select mode. The given ids are added into the shared selectedIds
         * list, which is a separate list, so later changes to the caller's list do not reach this
         * screen. additionalInfo is left as it was.
         */
        fun startForMultiSelect(
            activity: Activity,
            tableName: String = "",
            hideItem: Long = 0L,
            selected: ArrayList<Long>? = null,
            work: (ArrayList<Long>) -> Unit
        ) {
            // The shared list is created on first use and emptied on every launch, so ids ticked
            // in an earlier list do not carry over.
            if (selectedIds == null) {
                selectedIds = ArrayList()
            }
            selectedIds!!.clear()
            if (selected != null) {
                selectedIds!!.addAll(selected)
            }
            // Clearing the single callback keeps onItemClick from taking the single-select path
            // for this launch.
            multiSelectCallback = work
            singleSelectCallback = null
            // TABLE_NAME, hide_item and multiSelect are the extras onCreate reads. multiSelect is
            // true here; it enables long presses and the person filter button.
            activity.startActivity(
                Intent(activity, ActivitySelectList::class.java).putExtra("TABLE_NAME", tableName)
                    .putExtra("hide_item", hideItem).putExtra("multiSelect", true)
            )
        }

        /**
         * Opens the list for one choice. It stores aditialInfo for the loaders and drops any
         * multi-select callback. The optional intent travels as the standard EXTRA_INTENT extra,
         * which loadBuySellItems unwraps to read buyer_id and seller_id.
         */
        fun startForSelect(
            activity: Activity,
            tableName: String = "",
            hideItem: Long = 0L,
            aditialInfo: String = "",
            intent: Intent? = null,
            work: (Long) -> Unit
        ) {
            additionalInfo = aditialInfo
            singleSelectCallback = work
            multiSelectCallback = null
            activity.startActivity(
                Intent(activity, ActivitySelectList::class.java).putExtra("TABLE_NAME", tableName)
                    .putExtra("hide_item", hideItem).putExtra("multiSelect", false)
                    .putExtra("android.intent.extra.INTENT", intent)
            )
        }
    }

    object Launcher {
    }

    /**
     * Taken from the TABLE_NAME extra in onCreate. reloadList and the adapter compare it to choose
     * the loader, icons and subtitles.
     */
    var tableName = ""
        private set
    /**
     * Text shown in a row's priceView when the item has no txtIcon of its own; reloadList sets it
     * per list type.
     */
    var caption = ""
        private set
    /**
     * Prefix joined to an item id to form the image key; for example, "store_" and id 12 give
     * "store_12". The sku_value, sku_attribute, units and prefix branches of reloadList do not
     * assign it, so those lists keep whatever value it already holds.
     */
    var iconPrefix = ""
        private set
    /**
     * Current user name. It is compared with each record's insert-by-user column when the view
     * permission level is _GRANTED_LEVEL.
     */
    private var userKey = ""
    /**
     * Becomes false when the inventory permission level is _VIEW_LEVEL. loadSkus and loadStores
     * then leave out stock balances.
     */
    private var showAmounts = true
    /**
     * Id removed from the person, account and fund_acc lists after loading; 0 means nothing is
     * removed.
     */
    private var hideItemId = 0L
    var multiSelect = false
        private set
    /**
     * Check mode. While true, rows show checkboxes and a click toggles the checkbox instead of
     * returning a result. It starts true for multi-select launches and is switched on by a first
     * long press or a person filter.
     */
    var changed = false
    /**
     * Set just before opening an add or edit screen. onResume then rebuilds the list once and
     * resets the flag, so ordinary resumes do not reload.
     */
    var reloadOnResume = false
    /**
     * Appended after prices and balances in the service, invoice cost, account and fund rows.
     */
    private var currencySymbol = ""

    // ── views ──────────────────────────────────────────────────────────────
    lateinit var recyclerView: MyRecyclerView
    lateinit var txtBack: TextView
    lateinit var edtSearch: SearchBar
    lateinit var btnAdd: View
    lateinit var btnSort: View
    var btnPersonFiltter: View? = null
    /**
     * Container that receives the invoice cost hint added by showObneTecMenu.
     */
    private var anchorLayout: LinearLayout? = null
    /**
     * Keeps the invoice cost hint from being added again when reloadList runs a second time in the
     * same activity.
     */
    private var obneTecHintShown = false
    /**
     * Snapshots of the static callbacks taken in onCreate. onDestroy clears a static callback only
     * while it is still the same lambda, so a newer launch that replaced it keeps its own.
     */
    private var ownMultiCallback: ((ArrayList<Long>) -> Unit)? = null
    private var ownSingleCallback: ((Long) -> Unit)? = null
    /**
     * Created in onCreate before the first load is started. The load code reaches it with a
     * null-safe call.
     */
    var adapter: ItemAdapter? = null
        private set
    var dialog: Dialog? = null
        private set

    // ── آیتم داخلی ─────────────────────────────────────────────────────────
    class ListItem {
        /**
         * One row. name is the title and desc the subtitle; for the country list, desc holds a
         * flag drawable name instead. code is only searched, and balance drives the inventory sort
         * of SKUs. sortValue is passed to the image loader, and colorHex paints the icon of
         * sku_value rows. txtIcon, when non-empty, replaces caption in priceView and is set only
         * through the three-argument constructor.
         */
        var id = 0L; var name = ""; var desc = ""; var code = ""
        var txtIcon = ""
            private set
        var balance = 0.0
        var sortValue = 0L; var colorHex = ""
        constructor()
        /**
         * Used by the fixed lists, which have no database row and give each entry its own txtIcon.
         */
        constructor(id: Long, name: String, txtIcon: String) {
            this.name = name; this.txtIcon = txtIcon; this.id = id
        }

        /**
         * Used by loadAttributes to pair an attribute id with the joined names of its values.
         */
        constructor(id: Long, desc: String) { this.id = id; this.desc = desc }
    }

    /**
     * Full loaded list, rebuilt by reloadList, usually on a background thread. Several loaders
     * assign a new list object instead of clearing this one, so other code should read the field
     * rather than keep the object.
     */
    var items: ArrayList<ListItem> = ArrayList()
        private set
    /**
     * The list the adapter shows. The shown code changes it only in UI-thread code: the search
     * watcher, showNoAccess's posted block and the posted block at the end of reloadList.
     */
    var filteredItems: ArrayList<ListItem> = ArrayList()
        private set
    /**
     * Values of the numeric sort setting that reloadList recognises; any other value keeps the
     * loader's own order.
     */
    private val sortByName = 1
    private val sortById = 2

    // ════════════════════════════════════════════════════════════════════════
    //  onCreate
    // ════════════════════════════════════════════════════════════════════════

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_list)

        // Concatenating with "" turns a missing extra into the text "null". That matches no list
        // name, so the list stays empty.
        tableName = "" + intent.getStringExtra("TABLE_NAME")
        hideItemId = intent.getLongExtra("hide_item", 0L)
        multiSelect = intent.getBooleanExtra("multiSelect", false)
        // Copied here so that onDestroy can later tell whether the static callbacks still belong
        // to this screen.
        ownMultiCallback = multiSelectCallback
        ownSingleCallback = singleSelectCallback

        recyclerView = findViewById(R.id.recycler_view)
        edtSearch = findViewById(R.id.edt_search)
        txtBack = findViewById(R.id.txt_back)
        anchorLayout = findViewById(R.id.anchor_layout)

        // A pending multi-select callback means startForMultiSelect opened this screen, so rows
        // start with visible checkboxes.
        if (multiSelectCallback != null) changed = true
        if (Permissions.getPermissionLevel(Permissions._VIEW_INVENTORY_PERMISSION) == Permissions._VIEW_LEVEL)
            showAmounts = false

        userKey = AccountManager.getUserName()
        currencySymbol = SupermarketApp.currency

        // Both buttons are attached to the search bar. The add button starts with a listener that
        // does nothing, and reloadList replaces it for the list types that can create records.
        btnAdd = createBtn(edtSearch, R.string.add) { view -> onAddNoop(view) }
        btnSort = createBtn(edtSearch, R.string.filters) { view -> onSortClick(view) }

        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        adapter = ItemAdapter()
        recyclerView.setAdapter(adapter)
        // Shows the empty-state image with no text until the first load publishes rows.
        recyclerView.showMessage(R.drawable.dark, 0)
        // Pull to refresh reruns the whole background load, and the UI step of showAddDialog stops
        // the spinner.
        swipeRefreshLayout.setOnRefreshListener { onRefreshRequested() }
        // Units and person groups get no add button; the sku_attribute branch of reloadList makes
        // the button visible again for its own list.
        if (tableName == unitsType || tableName == "person_group")
            btnAdd.visibility = View.GONE

        edtSearch.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            // Filtering always starts from the full items list. Names match as typed or after
            // lowercasing in the root locale, codes only after lowercasing, and descriptions only
            // as typed. For example, the query "Ab" matches the name "abc" and the code "AB-1",
            // but not the description "about". An empty query restores every loaded item.
            override fun afterTextChanged(editable: Editable) {
                val query = edtSearch.text
                if (query.isEmpty()) {
                    filteredItems.clear()
                    filteredItems.addAll(items)
                    adapter!!.notifyDataSetChanged()
                } else {
                    filteredItems.clear()
                    adapter!!.notifyDataSetChanged()
                    for (item in items) {
                        if (item.name.contains(query) ||
                            item.name.lowercase(Locale.ROOT).contains(query.lowercase(Locale.ROOT)) ||
                            item.code.lowercase(Locale.ROOT).contains(query.lowercase(Locale.ROOT)) ||
                            item.desc.contains(query)
                        ) {
                            filteredItems.add(item)
                        }
                    }
                    adapter!!.notifyDataSetChanged()
                }
            }
        })

        // First load, run in the background behind a loading dialog.
        showAddDialog()
    }

    override fun onResume() {
        super.onResume()
        // This reads the static callback, not ownMultiCallback, so the back label becomes the
        // confirm action whenever a multi-select callback is pending.
        if (multiSelectCallback != null) setupAddButton()

        // reloadOnResume is still false on the first resume after onCreate, so the initial load is
        // not repeated.
        if (reloadOnResume) {
            showAddDialog()
            reloadOnResume = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The selection and additionalInfo are reset. The callbacks this list used are released
        // when it finishes.
        if (isFinishing) {
            // Identity comparison clears only the callbacks this instance captured. It runs only
            // when the activity is really finishing, so a configuration change keeps them.
            if (multiSelectCallback === ownMultiCallback) multiSelectCallback = null
            if (singleSelectCallback === ownSingleCallback) singleSelectCallback = null
        }
        // The selection is dropped and additionalInfo reset on every destroy, including one caused
        // by a configuration change, so a recreated screen starts with no ticked ids and no extra
        // info.
        selectedIds?.clear()
        selectedIds = null
        additionalInfo = ""
    }

    // ════════════════════════════════════════════════════════════════════════
    //  ALL LOAD FUNCTIONS
    // ════════════════════════════════════════════════════════════════════════

    // Access levels: "none" shows the no-access message, "own" keeps only the user's own records.

    // ── sku ───────────────────────────────────────────────────────────────

    fun loadSkus(product_id: String) {
        // Checked before the query, so a screen without access never opens the cursor; the same
        // level value is reused inside the loop.
        val level = Permissions.getPermissionLevel(Permissions._VIEW_PRODUCT_PERMISSION)
        if (level == Permissions._VIEW_LEVEL) {
            showNoAccess()
            return
        }
        // Read as text. Only the value "inventory", which applySortByInventory stores, triggers
        // the balance sort at the end of this method.
        val sort = SettingTable.getStringSetting("activity_select_list_sort", "inventory")
        // An empty product id returns before any query, leaving the list empty.
        if (product_id.isEmpty()) return
        // Unit name of the parent product, appended after each balance.
        val unit = ProductDao.getUnit(CursorReader.parseLongSafe(product_id), "")
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM  sku WHERE product_id = ? and remove = 0;",
            arrayOf(product_id)
        )
        while (cursor.moveToNext()) {
            if (level == Permissions._GRANTED_LEVEL &&
                CursorReader.getCursorString(cursor, SkuRepo.insertByUserColumn) != userKey
            ) continue
            val item = ListItem()
            item.id = CursorReader.getCursorLong(cursor, "sku_id")
            if (item.id == 0L) continue
            val rowName = CursorReader.getCursorString(cursor, "name")
            item.name = AppUtils.fixText(rowName)
            // Total stock of this SKU from InventoryDao. It is kept on the item for sorting even
            // when showAmounts hides it.
            val balance = InventoryDao.getSkuTotal(item.id)
            item.balance = balance
            // Non-negative balances show under the balance label. Negative ones show under the
            // bed_card label with the absolute value wrapped in red, so -3.5 appears as 3.5 in
            // red.
            if (showAmounts) {
                if (balance >= 0)
                    item.desc =
                        " " + getString(R.string.balance) + " : " + PriceFormatter.format2(balance) + " " + unit + " "
                else item.desc =
                    " " + getString(R.string.bed_card) + " : " + AppUtils.wrapRedFont(
                        PriceFormatter.format2(abs(balance))
                    ) + " " + unit + " "
            }
            // Row update time, passed to the image loader together with the icon key.
            item.sortValue = CursorReader.getCursorLong(cursor, SkuRepo.updateTimeColumn)
            items.add(item)
        }
        cursor.close()
        // The lambda's parameters are named in reverse, so each pair is compared second-to-first
        // and the list ends in descending balance order. For example, 2, 10 and -1 become 10, 2,
        // -1. reloadList may sort again afterwards when its numeric setting is 1 or 2.
        if (sort == "inventory") {
            Collections.sort(items) { item2, item1 -> item1.balance.compareTo(item2.balance) }
        }
    }

    // ── person (شخص) ───────────────────────────────────────────────────────

    fun loadPersons(type: String) {
        val level = Permissions.getPermissionLevel(Permissions._VIEW_PERSON_PERMISSION)
        if (level == Permissions._VIEW_LEVEL) {
            showNoAccess()
            return
        }
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM person WHERE remove = 0;",
            null
        )

        while (cursor.moveToNext()) {
            if (level == Permissions._GRANTED_LEVEL &&
                CursorReader.getCursorString(cursor, PersonDao.insertByUserColumn) != userKey
            ) continue

            val item = ListItem()
            item.id = CursorReader.getCursorLong(cursor, "person_id")
            if (item.id == 0L) continue

            item.name = CursorReader.getCursorString(cursor, "name")
            // The subtitle joins address and phone, and code joins the two identity-number columns
            // with a space, so the search box can match either number.
            item.desc = CursorReader.getCursorString(cursor, "address") + " " + CursorReader.getCursorString(cursor, "phone")
            item.code = CursorReader.getCursorString(cursor, "code_shenase_meli") + " " +
                    CursorReader.getCursorString(cursor, "code_eghtesadi")
            item.sortValue = CursorReader.getCursorLong(cursor, PersonDao.updateTimeColumn)
            items.add(item)
        }
        cursor.close()
    }

    // ── person_group (گروه شخص) ────────────────────────────────────────────

    fun loadPersonGroups() {
        // No permission check and no skip of id 0 here; every non-removed group is listed.
        val cursor =
            SupermarketApp.database.rawQuery("SELECT * FROM  person_group WHERE remove = 0;", null)
        while (cursor.moveToNext()) {
            val item = ListItem()
            item.id = CursorReader.getCursorLong(cursor, "person_group_id")
            item.name = CursorReader.getCursorString(cursor, "name")
            items.add(item)
        }
        cursor.close()
    }

    // ── cost_group (گروه هزینه) ─────────────────────────────────────────────

    fun loadCostGroups() {
        val cursor = SupermarketApp.database.rawQuery("SELECT * FROM  cost_group WHERE remove = 0;", null)
        while (cursor.moveToNext()) {
            val item = ListItem()
            item.id = CursorReader.getCursorLong(cursor, "cost_group_id")
            item.name = CursorReader.getCursorString(cursor, "name")
            // The cost group's info column becomes its subtitle.
            item.desc = CursorReader.getCursorString(cursor, CostTypes.infoColumn)
            items.add(item)
        }
        cursor.close()
    }

    // ── catalog (کاتالوگ) ───────────────────────────────────────────────────

    fun loadCatalogs() {
        val cursor =
            SupermarketApp.database.rawQuery("SELECT * FROM  catalog WHERE remove = 0;", null)
        while (cursor.moveToNext()) {
            val item = ListItem()
            item.id = CursorReader.getCursorLong(cursor, "catalog_id")
            item.name = CursorReader.getCursorString(cursor, "title")
            // The content column holds entries separated by "#", and empty pieces are dropped
            // before counting. So "a#b##c#" counts as 3, and the subtitle reads 3 followed by the
            // article label.
            val parts =
                CursorReader.getCursorString(cursor, "content")
                    .split("#").filter { it != "" }
            item.desc = parts.size.toString() + " " + getString(R.string.article)
            items.add(item)
        }
        cursor.close()
    }

    // ── sku_value (مقادیر ویژگی کالا) ───────────────────────────────────────

    fun loadAttributeValues() {
        // Replaces the list object, then returns with it empty when additionalInfo carries no
        // attribute id.
        items = ArrayList()
        if (additionalInfo.isEmpty()) return
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM sku_value WHERE sku_attribute_id = ? and remove = 0;",
            arrayOf(additionalInfo)
        )
        while (cursor.moveToNext()) {
            val item = ListItem()
            item.id = CursorReader.getCursorLong(cursor, "sku_value_id")
            if (item.id == 0L) continue
            val rowName = CursorReader.getCursorString(cursor, "name")
            item.name = AppUtils.fixText(rowName)
            // Kept for the adapter, which paints it as the row icon instead of loading an image.
            item.colorHex = CursorReader.getCursorString(cursor, "color_code")
            items.add(item)
        }
        cursor.close()
    }

    // ── sku_attribute (ویژگی‌های کالا) ─────────────────────────────────────

    fun loadAttributes(): ArrayList<ListItem> {
        // First pass builds one ListItem per attribute id, whose desc collects that attribute's
        // value names. The query orders by sku_attribute_id, so all values of one attribute arrive
        // together, and the loop flushes the collected names whenever the id changes.
        val values = ArrayList<ListItem>()
        val cursor = SupermarketApp.database
            .rawQuery("SELECT * FROM sku_value  WHERE remove = 0 order by sku_attribute_id", null)
        var valueId = 0L
        var valueNames = ""
        while (cursor.moveToNext()) {
            val id = CursorReader.getCursorLong(cursor, "sku_attribute_id")
            // The first row seeds the current id, so nothing is flushed before it.
            if (valueId == 0L) valueId = id
            // Trace for rows (5, red), (5, blue), (7, S): the third row flushes (5, " - red -
            // blue") and restarts the text. The add after the loop then flushes (7, " - S"). With
            // no rows at all, one item (0, "") is still added.
            if (id != valueId) {
                val listItem = ListItem(valueId, valueNames)
                values.add(listItem)
                valueNames = ""
            }
            valueNames += " - " + AppUtils.toHtml(CursorReader.getCursorString(cursor, "name"))
            valueId = id
        }
        values.add(ListItem(valueId, valueNames))
        cursor.close()

        // Second pass reads the attribute rows themselves into a new items list, skipping id 0.
        items = ArrayList()
        items.clear()
        val cursor1 = SupermarketApp.database
            .rawQuery("SELECT * FROM sku_attribute WHERE remove = 0;", null)
        while (cursor1.moveToNext()) {
            val item1 = ListItem()
            item1.id = CursorReader.getCursorLong(cursor1, "sku_attribute_id")
            if (item1.id == 0L) continue
            val xd = CursorReader.getCursorString(cursor1, "name")
            item1.name = AppUtils.fixText(xd)
            items.add(item1)
        }
        cursor1.close()

        // each attribute shows its values as a "a - b - c" description
        if (values.size > 0) {
            for (item in items) {
                val defaultIndex = values.size - 1
                if (defaultIndex >= 0) {
                    for (index in 0..defaultIndex) {
                        if (item.id == values[index].id) {
                            // Tidies the joined text. " - red - blue" trims to "- red - blue",
                            // loses its leading dash, and trims again to "red - blue". A trailing
                            // dash removes the last two characters.
                            var name = values[index].desc.trim()
                            if (name.startsWith("-")) name = name.substring(1)
                            if (name.endsWith("-"))
                                name = name.substring(0, name.length - 2)
                            item.desc = name.trim()
                            break
                        }
                    }
                }
            }
        }
        // Returns the same object it stored in items.
        return items
    }

    // ── service (خدمت) ────────────────────────────────────────────────────

    fun loadServices() {
        val level = Permissions.getPermissionLevel(Permissions._VIEW_SERVICE_PERMISSION)
        if (level == Permissions._VIEW_LEVEL) {
            showNoAccess()
            return
        }
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM service WHERE remove = 0",
            null
        )
        while (cursor.moveToNext()) {
            // Same own-records rule as the other loaders, checked against the service table's
            // insert-by-user column.
            if (level == Permissions._GRANTED_LEVEL &&
                CursorReader.getCursorString(cursor, ServiceRepo.insertByUserColumn) != userKey
            ) continue
            val item = ListItem()
            item.id = CursorReader.getCursorLong(cursor, "service_id")
            item.name = AppUtils.fixText(CursorReader.getCursorString(cursor, "name"))
            item.desc =
                PriceFormatter.formatPlain(CursorReader.getCursorDouble(cursor, "price")) + " " + currencySymbol
            item.sortValue = CursorReader.getCursorLong(cursor, BuySellRepository.updateTimeColumn)
            items.add(item)
        }
        cursor.close()
    }

    // ── cost invoice (هزینه فاکتور) ─────────────────────────────────────────

    fun loadInvoiceCosts() {
        // No permission check here; every non-removed invoice cost is listed.
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM invoice_cost WHERE remove = 0",
            null
        )
        while (cursor.moveToNext()) {
            val item = ListItem()
            item.id = CursorReader.getCursorLong(cursor, "invoice_cost_id")
            item.name = AppUtils.fixText(CursorReader.getCursorString(cursor, "name"))
            item.desc =
                PriceFormatter.formatPlain(CursorReader.getCursorDouble(cursor, "price")) + " " + currencySymbol
            item.sortValue = CursorReader.getCursorLong(cursor, ObneTecRepo.updateTimeColumn)
            items.add(item)
        }
        cursor.close()
        // The loader runs on reloadList's thread, which is usually a background one, so adding the
        // hint view is posted to the UI thread.
        runOnUiThread { showObneTecMenu() }
    }

    private fun showObneTecMenu() {
        // Adds one tappable text row under anchorLayout that opens the invoice cost editor; the
        // flag keeps later reloads from adding a second one.
        if (obneTecHintShown) return
        obneTecHintShown = true
        FormViews.createTextView(self, anchorLayout!!, getString(R.string.invoice_cost_hint)) {
            startActivity(Intent(self, ActivityAddOrEditObneTec::class.java))
        }
    }

    // ── fund_acc (حساب صندوق/بانک) ─────────────────────────────────────────

    fun loadFundAccounts() {
        val level = Permissions.getPermissionLevel(Permissions._VIEW_ACC_PERMISSION)
        if (level == Permissions._VIEW_LEVEL) {
            showNoAccess()
            return
        }
        // Only fund_acc rows whose type equals payType are read; loadFunds reads the same table
        // with receiveType. The type value is concatenated into the SQL text.
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM fund_acc WHERE remove = 0 AND type = " + FundAccFieldNames.payType,
            null
        )
        while (cursor.moveToNext()) {
            if (level == Permissions._GRANTED_LEVEL &&
                CursorReader.getCursorString(cursor, FundAccFieldNames.insertByUserColumn) != userKey
            ) continue
            val item = ListItem()
            item.id = CursorReader.getCursorLong(cursor, "fund_acc_id")
            if (item.id == 0L) continue
            item.name = CursorReader.getCursorString(cursor, "name")
            // Balance is deposit minus withdrawal through sumPrecise; for example, deposit 500 and
            // withdrawal 120 give 380. The result goes into the name in parentheses with the
            // tracking_code label and currency, so the search box matches it as part of the name.
            val balance = AppUtils.sumPrecise(
                CursorReader.getCursorDouble(cursor, "deposit"),
                -CursorReader.getCursorDouble(cursor, "withdrawal")
            )
            item.name += " " + SupermarketApp.context
                .getString(R.string.tracking_code) + " ( " + PriceFormatter.format2(balance) + " " + currencySymbol + ")"
            item.sortValue = CursorReader.getCursorLong(cursor, PersonDao.updateTimeColumn)
            items.add(item)
        }
        cursor.close()
    }

    fun loadFunds() {
        val level = Permissions.getPermissionLevel(Permissions._VIEW_FUND_PERMISSION)
        if (level == Permissions._VIEW_LEVEL) {
            showNoAccess()
            return
        }
        // Same steps as loadFundAccounts except for the permission checked and the receiveType
        // filter. Both methods append to items, which lets the fund_acc branch of reloadList call
        // them one after the other.
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM fund_acc WHERE remove = 0 AND type = " + FundAccFieldNames.receiveType,
            null
        )
        while (cursor.moveToNext()) {
            if (level == Permissions._GRANTED_LEVEL &&
                CursorReader.getCursorString(cursor, FundAccFieldNames.insertByUserColumn) != userKey
            ) continue
            val item = ListItem()
            item.id = CursorReader.getCursorLong(cursor, "fund_acc_id")
            if (item.id == 0L) continue
            item.name = CursorReader.getCursorString(cursor, "name")
            val balance = AppUtils.sumPrecise(
                CursorReader.getCursorDouble(cursor, "deposit"),
                -CursorReader.getCursorDouble(cursor, "withdrawal")
            )
            item.name += " " + SupermarketApp.context
                .getString(R.string.tracking_code) + " ( " + PriceFormatter.format2(balance) + " " + currencySymbol + ")"
            item.sortValue = CursorReader.getCursorLong(cursor, PersonDao.updateTimeColumn)
            items.add(item)
        }
        cursor.close()
    }

    // ── buy_sell (خریدار/فروشنده) ───────────────────────────────────────────

    fun loadBuySellItems() {
        var listItem: ListItem
        var buyerId = 0L
        var sellerId: Long
        try {
            // The ids come from an Intent nested in EXTRA_INTENT. If that Intent or its extras are
            // missing, the !! throws, and the catch leaves both ids at 0, which lists every
            // non-removed row.
            val parcelableExtra: Intent = intent.getParcelableExtra(Intent.EXTRA_INTENT)!!
            buyerId = parcelableExtra.extras!!.getLong("buyer_id")
            sellerId = parcelableExtra.extras!!.getLong("seller_id")
        } catch (e: Exception) {
            sellerId = 0L
        }
        // A positive buyer id checks the buy permission. Anything else, including a seller-only
        // filter, checks the sell permission.
        val level = if (buyerId > 0L) {
            Permissions.getPermissionLevel(Permissions._VIEW_BUY_PERMISSION)
        } else {
            Permissions.getPermissionLevel(Permissions._VIEW_SELL_PERMISSION)
        }
        if (level == Permissions._VIEW_LEVEL) {
            showNoAccess()
            return
        }
        // The buyer filter wins when both ids are positive. The ids are Long values written into
        // the SQL text.
        val sql = if (buyerId > 0) {
            "SELECT * FROM buy_sell WHERE remove = 0 AND buyer_id = $buyerId"
        } else if (sellerId > 0) {
            "SELECT * FROM buy_sell WHERE remove = 0 AND seller_id = $sellerId"
        } else {
            "SELECT * FROM buy_sell WHERE remove = 0"
        }

        val cursor = SupermarketApp.database.rawQuery(sql, null)
        while (cursor.moveToNext()) {
            if (level == Permissions._GRANTED_LEVEL &&
                CursorReader.getCursorString(cursor, BuySellRepository.insertByUserColumn) != userKey
            ) continue
            listItem = ListItem()
            listItem.id = CursorReader.getCursorLong(cursor, "buy_sell_id")
            listItem.name = AppUtils.fixText(
                CursorReader.getCursorString(cursor, BuySellRepository.nameColumn)
            )
            // The subtitle is the amount column read as text and passed through fixText.
            listItem.desc = AppUtils.fixText(CursorReader.getCursorString(cursor, "amount"))
            listItem.sortValue = CursorReader.getCursorLong(cursor, BuySellRepository.updateTimeColumn)
            items.add(listItem)
        }
        cursor.close()
    }

    // ── cheque_types ──────────────────────────────────────────────────────

    fun buildBuyerKinds(): ArrayList<ListItem> {
        // Fixed list for cheque_types. The callback receives the id, not the position, so entries
        // can be reordered without changing what a pick returns, while editing an id changes it.
        // Display order is 4, 5, 1, 3, 2, and every entry carries the customer label as txtIcon.
        items = ArrayList()
        items.clear()
        items.add(
            ListItem(
                4L,
                SupermarketApp.context.getString(R.string.mp),
                SupermarketApp.context.getString(R.string.customer)
            )
        )
        items.add(
            ListItem(
                5L,
                SupermarketApp.context.getString(R.string.pos),
                SupermarketApp.context.getString(R.string.customer)
            )
        )
        items.add(
            ListItem(
                1L,
                SupermarketApp.context.getString(R.string.is_new),
                SupermarketApp.context.getString(R.string.customer)
            )
        )
        items.add(
            ListItem(
                3L,
                SupermarketApp.context.getString(R.string.take_back),
                SupermarketApp.context.getString(R.string.customer)
            )
        )
        items.add(
            ListItem(
                2L,
                SupermarketApp.context.getString(R.string.replicated),
                SupermarketApp.context.getString(R.string.customer)
            )
        )
        return items
    }

    // ── واحد محصول ────────────────────────────────────────────────────────

    fun buildUnitItems(): ArrayList<ListItem> {
        // Fixed unit list with ids 0 to 11 in display order; a pick returns the id. The first
        // entry uses the literal text "1" as txtIcon, while the others use string resources.
        items = ArrayList()
        items.clear()
        items.add(
            ListItem(
                0L,
                SupermarketApp.context.getString(R.string.number),
                "1"
            )
        )
        items.add(
            ListItem(
                1L,
                SupermarketApp.context.getString(R.string.Kilogram),
                SupermarketApp.context.getString(R.string.weighing)
            )
        )
        items.add(
            ListItem(
                2L,
                SupermarketApp.context.getString(R.string.meter),
                SupermarketApp.context.getString(R.string.weighing)
            )
        )
        items.add(
            ListItem(
                3L,
                SupermarketApp.context.getString(R.string.box),
                SupermarketApp.context.getString(R.string.icon_box)
            )
        )
        items.add(
            ListItem(
                4L,
                SupermarketApp.context.getString(R.string.liver),
                SupermarketApp.context.getString(R.string.output)
            )
        )
        items.add(
            ListItem(
                5L,
                SupermarketApp.context.getString(R.string.milliliter),
                SupermarketApp.context.getString(R.string.output)
            )
        )
        items.add(
            ListItem(
                6L,
                SupermarketApp.context.getString(R.string.gram),
                SupermarketApp.context.getString(R.string.grams)
            )
        )
        items.add(
            ListItem(
                7L,
                SupermarketApp.context.getString(R.string.packing_word),
                SupermarketApp.context.getString(R.string.bag)
            )
        )
        items.add(
            ListItem(
                8L,
                SupermarketApp.context.getString(R.string.straw),
                SupermarketApp.context.getString(R.string.pack)
            )
        )
        items.add(
            ListItem(
                9L,
                SupermarketApp.context.getString(R.string.pairs),
                SupermarketApp.context.getString(R.string.icon_pairs)
            )
        )
        items.add(
            ListItem(
                10L,
                SupermarketApp.context.getString(R.string.sack),
                SupermarketApp.context.getString(R.string.bag)
            )
        )
        items.add(
            ListItem(
                11L,
                SupermarketApp.context.getString(R.string.bar),
                SupermarketApp.context.getString(R.string.bag)
            )
        )
        return items
    }

    // ── پیشوند ─────────────────────────────────────────────────────────────

    fun buildPrefixItems(): ArrayList<ListItem> {
        // Fixed list of titles with ids 0 to 4, each shown with its short form as txtIcon.
        items = ArrayList()
        items.add(
            ListItem(
                0L,
                SupermarketApp.context.getString(R.string.gentleman),
                SupermarketApp.context.getString(R.string.mr)
            )
        )
        items.add(
            ListItem(
                1L,
                SupermarketApp.context.getString(R.string.lady),
                SupermarketApp.context.getString(R.string.miss)
            )
        )
        items.add(
            ListItem(
                2L,
                SupermarketApp.context.getString(R.string.lady_2),
                SupermarketApp.context.getString(R.string.mrs)
            )
        )
        items.add(
            ListItem(
                3L,
                SupermarketApp.context.getString(R.string.wise_master),
                SupermarketApp.context.getString(R.string.doctor)
            )
        )
        items.add(
            ListItem(
                4L,
                SupermarketApp.context.getString(R.string.engineer),
                SupermarketApp.context.getString(R.string.eng)
            )
        )
        return items
    }

    // ── store (انبار) ──────────────────────────────────────────────────────

    fun loadStores() {
        val level = Permissions.getPermissionLevel(Permissions._VIEW_STORE_PERMISSION)
        if (level == Permissions._VIEW_LEVEL) {
            showNoAccess()
            return
        }
        var unitName = ""
        var skuId = 0L
        var productId = 0L
        var secondUnitName = ""
        var hasSecondUnit = false
        // additionalInfo is "sku<id>" or "product<id>" when stock per store should be shown
        if (showAmounts && additionalInfo.length > 0) {
            // The "sku" test runs first. "sku42" becomes sku id 42 with the unit of that SKU's
            // product, falling back to the number label. "product9" becomes product id 9 with its
            // main and second unit names and the hasZarib flag.
            if (additionalInfo.contains("sku")) {
                skuId = AppUtils.parseLongValue(additionalInfo.replace("sku", ""))
                unitName = ProductDao.getUnit(SkuRepo.getProductId(skuId), getString(R.string.number))
            } else if (additionalInfo.contains("product")) {
                productId = AppUtils.parseLongValue(additionalInfo.replace("product", ""))
                unitName = ProductDao.getUnit(productId, getString(R.string.number))
                secondUnitName = ProductDao.getUnitSub(productId, getString(R.string.second_unit))
                hasSecondUnit = ProductDao.hasZarib(productId)
            }
        }
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM store WHERE remove = 0",
            null
        )
        while (cursor.moveToNext()) {
            if (level == Permissions._GRANTED_LEVEL &&
                CursorReader.getCursorString(cursor, StoreTable.insertByUserColumn) != userKey
            ) continue
            val item = ListItem()
            item.id = CursorReader.getCursorLong(cursor, "store_id")
            if (item.id == 0L) continue
            val rowName = CursorReader.getCursorString(cursor, "name")
            item.name = AppUtils.fixText(rowName)
            // The inventory check receives productId, which stays 0 when the tag names an SKU.
            if (showAmounts && !Permissions.isDenied(Permissions._VIEW_INVENTORY_PERMISSION, productId)) {
                // An SKU tag shows that SKU's stock in this store. A product tag shows the product
                // totals for this store, adding the second amount after the and_text label when
                // hasSecondUnit is true, e.g. 4 of the main unit and 2 of the second. Without a
                // tag the subtitle stays empty.
                if (skuId > 0L) {
                    item.desc = getString(R.string.balance) + " : " +
                            InventoryDao.getSkuTotal(skuId, item.id) + " " + unitName
                } else if (productId > 0L) {
                    val pair = InventoryDao.getProductTotals(productId, item.id)
                    if (hasSecondUnit) {
                        item.desc = getString(R.string.balance) + " : " + PriceFormatter.formatPlain(pair.first) +
                                " " + unitName + " " + getString(R.string.and_text) + " " +
                                PriceFormatter.formatPlain(pair.second) + " " + secondUnitName
                    } else {
                        item.desc = getString(R.string.balance) + " : " +
                                PriceFormatter.formatPlain(pair.first) + " " + unitName
                    }
                }
            }
            item.sortValue = CursorReader.getCursorLong(cursor, StoreTable.updateTimeColumn)
            items.add(item)
        }
        cursor.close()
    }

    // ── noAccess ───────────────────────────────────────────────────────────

    fun showNoAccess() {
        // items is cleared on the calling thread, usually the background load. The message and the
        // cleared filteredItems are posted to the UI thread. The calling reloadList still runs its
        // sort and publish steps afterwards, on the empty list.
        items.clear()
        runOnUiThread {
            recyclerView.showMessage(R.drawable.lock, R.string.no_access)
            filteredItems.clear()
            adapter?.notifyDataSetChanged()
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  reloadList
    // ════════════════════════════════════════════════════════════════════════

    fun reloadList() {
        // Called from showAddDialog's background step and directly from the sort choices. Search
        // hints and other view work are posted with runOnUiThread, while btnAdd listeners are set
        // directly on the calling thread. Each branch fills items and sets caption, and most
        // branches also set iconPrefix, for the adapter.
        items.clear()
        val name = tableName
        if (name == "catalog") {
            loadCatalogs()
            iconPrefix = ""
            caption = getString(R.string.icon_catalog)
            runOnUiThread { edtSearch.setHint(getString(R.string.search_catalog)) }
            btnAdd.setOnClickListener {
                reloadOnResume = true
                startActivity(Intent(self, ActivityAddOrEditCatalog::class.java))
            }
        } else if (name == countryType) {
            // Country ids are enumeration positions of getCountries' keys, assigned before the
            // sort by name, so an id follows key order rather than display order. desc holds
            // "flag_" plus the key, e.g. "flag_xx"; the adapter looks it up as a drawable.
            val countries = AppUtils.getCountries()
            val keys = countries.keys()
            var index = 0L
            while (keys.hasNext()) {
                val key = keys.next()
                val item = ListItem()
                item.id = index
                item.name = countries.getString(key)
                item.desc = "flag_" + key
                items.add(item)
                index += 1L
            }
            items.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
            iconPrefix = ""
            caption = getString(R.string.icon_country)
            runOnUiThread { edtSearch.setHint(getString(R.string.search)) }
        } else if (name == "person_group") {
            loadPersonGroups()
            iconPrefix = ""
            caption = getString(R.string.icon_group)
            runOnUiThread { edtSearch.setHint(getString(R.string.search)) }
        } else if (name == chequeTypesType) {
            // The cheque_types add button opens the cost group editor.
            buildBuyerKinds()
            iconPrefix = ""
            caption = getString(R.string.icon_group)
            runOnUiThread { edtSearch.setHint(getString(R.string.search)) }
            btnAdd.setOnClickListener {
                reloadOnResume = true
                startActivity(Intent(self, ActivityAddOrEditCostGroup::class.java))
            }
        } else if (name == "cost_group") {
            loadCostGroups()
            iconPrefix = ""
            caption = getString(R.string.icon_group)
            runOnUiThread { edtSearch.setHint(getString(R.string.search_cost_group)) }
            btnAdd.setOnClickListener {
                reloadOnResume = true
                startActivity(Intent(self, ActivityAddOrEditCostGroup::class.java))
            }
        } else if (name == "sku") {
            // The SKU editor gets the product id parsed from additionalInfo, the same string
            // loadSkus filters on.
            btnAdd.setOnClickListener {
                reloadOnResume = true
                startActivity(
                    Intent(self, ActivityAddOrEditSKU::class.java)
                        .putExtra("product_id", CursorReader.parseLongSafe(additionalInfo))
                )
            }
            loadSkus(additionalInfo)
            iconPrefix = "sku_"
            caption = getString(R.string.icon_product)
            runOnUiThread { edtSearch.setHint(getString(R.string.search)) }
        } else if (name == "invoice_cost") {
            loadInvoiceCosts()
            iconPrefix = "invoice_cost_"
            caption = getString(R.string.icon_product)
            runOnUiThread { edtSearch.setHint(getString(R.string.search)) }
            btnAdd.setOnClickListener {
                reloadOnResume = true
                startActivity(Intent(self, ActivityAddOrEditObneTec::class.java))
            }
        } else if (name == "service") {
            loadServices()
            iconPrefix = "service_"
            caption = getString(R.string.icon_product)
            runOnUiThread { edtSearch.setHint(getString(R.string.search_service)) }
            btnAdd.setOnClickListener {
                reloadOnResume = true
                startActivity(Intent(self, ActivityAddOrEditService::class.java))
            }
        } else if (name == "buy_sell") {
            loadBuySellItems()
            iconPrefix = "buy_sell_"
            caption = getString(R.string.icon_buy_sell)
            runOnUiThread { edtSearch.setHint(getString(R.string.search)) }
        } else if (name == "store") {
            loadStores()
            iconPrefix = "store_"
            caption = getString(R.string.icon_store)
            runOnUiThread { edtSearch.setHint(getString(R.string.search_store)) }
            btnAdd.setOnClickListener { view -> onAddStore(view) }
        } else if (name == "sku_value") {
            loadAttributeValues()
            caption = getString(R.string.icon_attribute)
            runOnUiThread { edtSearch.setHint(getString(R.string.search_attribute)) }
        } else if (name == "sku_attribute") {
            loadAttributes()
            caption = getString(R.string.icon_attribute)
            // This branch also makes the add button visible on the UI thread and points it at the
            // attribute list screen.
            runOnUiThread {
                edtSearch.setHint(getString(R.string.search_attribute))
                btnAdd.visibility = View.VISIBLE
                btnAdd.setOnClickListener {
                    reloadOnResume = true
                    ActivityAttributeList.start(self)
                }
            }
        } else if (name == "person") {
            // The person list gets a filter button in multi-select mode, and the hidden id is
            // removed after loading.
            loadPersons("all")
            iconPrefix = "person_"
            caption = getString(R.string.mr)
            runOnUiThread { edtSearch.setHint(getString(R.string.search_person)) }
            btnAdd.setOnClickListener {
                reloadOnResume = true
                startActivity(Intent(self, ActivityAddOrEditPerson::class.java))
            }
            runOnUiThread { showPersonFilterButton() }
            if (hideItemId > 0L) {
                items.find { it.id == hideItemId }?.let { items.remove(it) }
            }
        } else if (name == buyersType) {
            // Buyers and sellers share the person loader and icon prefix. Unlike the person list,
            // they do not remove the hidden id and get no filter button.
            loadPersons(buyersType)
            iconPrefix = "person_"
            caption = getString(R.string.mr)
            runOnUiThread { edtSearch.setHint(getString(R.string.search_buyer)) }
            btnAdd.setOnClickListener {
                reloadOnResume = true
                startActivity(Intent(self, ActivityAddOrEditPerson::class.java))
            }
        } else if (name == sellersType) {
            loadPersons(sellersType)
            iconPrefix = "person_"
            caption = getString(R.string.mr)
            runOnUiThread { edtSearch.setHint(getString(R.string.search)) }
            btnAdd.setOnClickListener {
                reloadOnResume = true
                startActivity(Intent(self, ActivityAddOrEditPerson::class.java))
            }
        } else if (name == unitsType) {
            buildUnitItems()
            caption = getString(R.string.mr)
            runOnUiThread { edtSearch.setHint(getString(R.string.search)) }
        } else if (name == prefixType) {
            buildPrefixItems()
            caption = getString(R.string.mr)
            runOnUiThread { edtSearch.setHint(getString(R.string.search)) }
        } else if (name == accountType) {
            iconPrefix = "fund_acc_"
            caption = getString(R.string.icon_account)
            loadFundAccounts()
            if (hideItemId > 0L) {
                items.find { it.id == hideItemId }?.let { items.remove(it) }
            }
            runOnUiThread { edtSearch.setHint(getString(R.string.search_account)) }
            btnAdd.setOnClickListener {
                reloadOnResume = true
                startActivity(Intent(self, ActivityAddOrEditAccount::class.java))
            }
        } else if (name == "fund_acc") {
            iconPrefix = "fund_acc_"
            caption = getString(R.string.icon_fund)
            // fund_acc combines both kinds: funds first, then accounts appended to the same items.
            // The hidden id is removed after each load, so it disappears from whichever set holds
            // it.
            loadFunds()
            if (hideItemId > 0L) {
                items.find { it.id == hideItemId }?.let { items.remove(it) }
            }
            loadFundAccounts()
            if (hideItemId > 0L) {
                items.find { it.id == hideItemId }?.let { items.remove(it) }
            }
            runOnUiThread { edtSearch.setHint(getString(R.string.search_fund)) }
            btnAdd.setOnClickListener {
                reloadOnResume = true
                startActivity(Intent(self, ActivityAddOrEditFund::class.java))
            }
        }
        // Read as an int from the key that the sort dialog writes with putStringSetting. A value
        // of 1 sorts by name with a collator for Locale("ir"), and 2 sorts by id descending.
        val sort = SettingTable.getIntSettingOr("activity_select_list_sort", 0)
        if (sort == sortByName) {
            Collections.sort(items) { item1, item2 ->
                Collator.getInstance(Locale("ir")).compare(item1.name, item2.name)
            }
        } else if (sort == sortById) {
            Collections.sort(items) { item1, item2 -> item2.id.compareTo(item1.id) }
        }
        // The UI thread gets a copy, so a later reload that changes items cannot alter what this
        // post publishes.
        val loaded = ArrayList(items)
        runOnUiThread {
            filteredItems.clear()
            filteredItems.addAll(loaded)
            adapter?.notifyDataSetChanged()
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  HELPERS & MISC
    // ════════════════════════════════════════════════════════════════════════

    // ── setupAddButton ─────────────────────────────────────────────────────

    /**
     * حالت انتخاب: متن دکمه را «تایید انتخاب» می‌کند.
     */
    fun setupAddButton() {
        // In multi-select, the back label turns into the confirm action; confirmSelection sets the
        // label back before closing.
        txtBack.text = getString(R.string.text_confirm_selection)
        txtBack.setOnClickListener { view -> confirmSelection(view) }
    }

    /** شناسه‌های انتخاب شده را به callback می‌دهد و لیست را می‌بندد. */
    private fun confirmSelection(view: View) {
        if (selectedIds == null) {
            selectedIds = ArrayList()
        }
        // An empty selection shows a toast and keeps the list open.
        if (selectedIds!!.size == 0) {
            AppUtils.showToast(this, getString(R.string.no_item_selected))
            return
        }
        if (multiSelectCallback != null) {
            // The callback receives the shared list object itself, and that list is cleared right
            // after the callback returns. A caller therefore has to copy the ids it needs during
            // the call.
            multiSelectCallback!!.invoke(selectedIds!!)
        }
        txtBack.text = getString(R.string.back)
        selectedIds?.clear()
        dialog?.dismiss()
        finish()
    }

    // ── onRefreshRequested ─────────────────────────────────────────────────

    private fun onRefreshRequested() {
        showAddDialog()
    }

    // ── onSortClick ────────────────────────────────────────────────────────

    private fun onSortClick(view: View) {
        showSortDialog()
    }

    // ── onAddNoop ──────────────────────────────────────────────────────────

    /**
     * عمل پیش‌فرض دکمه افزودن تا وقتی که نوع لیست عمل خودش را تنظیم کند.
     */
    private fun onAddNoop(view: View) {}

    // ── onAddStore ─────────────────────────────────────────────────────────

    private fun onAddStore(view: View) {
        // When the store count is at or above the plan limit (for example limit 1 with 1 store),
        // the limit dialog appears, and its confirm opens the activation screen with onlyMaduals.
        // Otherwise the store editor opens and the list reloads on return.
        if (PremiumManager.getMaxStore() <= StoreTable.countStores) {
            AppDialogs.showConfirmDialog(
                self,
                getString(R.string.store_limit_title),
                getString(R.string.store_limit_message),
                getString(R.string.buy),
                ""
            ) {
                startActivity(
                    Intent(self, ActivityActivationNew::class.java).putExtra("onlyMaduals", true)
                )
            }
            return
        }
        reloadOnResume = true
        startActivity(Intent(self, ActivityAddOrEditStore::class.java))
    }

    private fun showPersonFilterButton() {
        // Added once, and only in multi-select mode, because the filters tick rows rather than
        // return one.
        if (multiSelect && btnPersonFiltter == null) {
            btnPersonFiltter = createBtn(edtSearch, R.string.mr) { view -> showFilterDialog(view) }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  DIALOG FUNCTIONS
    // ════════════════════════════════════════════════════════════════════════

    // ── showSortDialog ─────────────────────────────────────────────────────

    private fun showSortDialog() {
        val dialogView =
            layoutInflater.inflate(R.layout.list_dialog_boarder_and_bg, null)
        val dialog: Dialog = AppDialogs.createStyledDialog(this, dialogView)
        // The dialog is not shown while the activity is finishing, but its rows are still built.
        if (!isFinishing()) {
            dialog.show()
        }
        val layout =
            dialogView.findViewById(R.id.layout) as LinearLayout
        (dialogView.findViewById(R.id.txt_caption) as TextView).text =
            (getText(R.string.filters))
        // The first row stores "inventory", which loadSkus reads; the second stores sortById,
        // which reloadList reads.
        AppUtils.addTitledRow(
            self,
            layout,
            getString(R.string.sort_inventory),
            getString(R.string.icon_sort)
        ) { applySortByInventory(dialog) }
        AppUtils.addTitledRow(
            self,
            layout,
            getString(R.string.sort_bed_card),
            getString(R.string.filters)
        ) { applySortById(dialog) }
        AppUtils.applyFontToViews(dialogView as ViewGroup)
    }

    /**
     * Saves the choice, then rebuilds the list synchronously on the calling thread instead of
     * through showAddDialog, so no loading dialog appears. reloadList publishes filteredItems by a
     * post, and the extra notify refreshes the rows.
     */
    private fun applySortByInventory(dialog: Dialog) {
        SettingTable.putStringSetting("activity_select_list_sort", "inventory")
        reloadList()
        adapter!!.notifyDataSetChanged()
        dialog.dismiss()
    }

    /**
     * Stores sortByName as text under the key that reloadList reads as an int.
     */
    private fun applySortByName(dialog: Dialog) {
        SettingTable.putStringSetting("activity_select_list_sort", "" + sortByName)
        reloadList()
        adapter!!.notifyDataSetChanged()
        dialog.dismiss()
    }

    /**
     * Stores sortById as text under the same key.
     */
    private fun applySortById(dialog: Dialog) {
        SettingTable.putStringSetting("activity_select_list_sort", "" + sortById)
        reloadList()
        adapter!!.notifyDataSetChanged()
        dialog.dismiss()
    }

    // ── showFilterDialog (شخص) ─────────────────────────────────────────────

    private fun showFilterDialog(anchor: View) {
        // Three actions: tick persons whose group contains "1", tick those whose group contains
        // "2", or clear all ticks.
        val dialogView =
            layoutInflater.inflate(R.layout.list_dialog_boarder_and_bg, null)
        val dialog: Dialog = AppDialogs.createStyledDialog(this, dialogView)
        if (!isFinishing()) {
            dialog.show()
        }
        val layout =
            dialogView.findViewById(R.id.layout) as LinearLayout
        (dialogView.findViewById(R.id.txt_caption) as TextView).text =
            (getText(R.string.filters))
        AppUtils.addTitledRow(
            self,
            layout,
            getString(R.string.filter_1),
            getString(R.string.mr)
        ) { selectFlagOne(dialog) }
        AppUtils.addTitledRow(
            self,
            layout,
            getString(R.string.filter_2),
            getString(R.string.mr)
        ) { selectFlagTwo(dialog) }
        AppUtils.addTitledRow(
            self,
            layout,
            getString(R.string.clear),
            getString(R.string.delete)
        ) { clearSelection(dialog) }
        AppUtils.applyFontToViews(dialogView as ViewGroup)
    }

    /**
     * Switching on check mode makes the new ticks visible as checkboxes.
     */
    private fun selectFlagOne(dialog: Dialog) {
        changed = true; selectByPrefix("1", dialog)
    }

    private fun selectFlagTwo(dialog: Dialog) {
        changed = true; selectByPrefix("2", dialog)
    }

    // persons whose group contains the flag become selected
    private fun selectByPrefix(flag: String, dialog: Dialog) {
        // Replaces the current selection. It scans items, not filteredItems, so rows hidden by the
        // search are ticked too, and a null group counts as empty. The test is a substring match,
        // so the group value "12" matches both flags.
        selectedIds!!.clear()
        for (item in items) {
            if ((PersonDao.getPersonGroup(item.id) ?: "").contains(flag))
                selectedIds!!.add(item.id)
        }
        adapter!!.notifyDataSetChanged()
        dialog.dismiss()
    }

    private fun clearSelection(dialog: Dialog) {
        selectedIds!!.clear(); adapter!!.notifyDataSetChanged(); dialog.dismiss()
    }

    // ── showAddDialog ──────────────────────────────────────────────────────

    /** لیست را در پس‌زمینه دوباره می‌سازد و سپس نمایش را به‌روز می‌کند. */
    fun showAddDialog() {
        // The loading dialog is dismissed and the refresh spinner stopped in the UI step passed to
        // BackgroundThenUi after reloadList. The same path serves the first load, pull to refresh
        // and reloads on resume.
        val loading = AppUtils.createLoadingDialog(this)
        BackgroundThenUi(this, { reloadList() }, {
            AppUtils.dismissSafely(loading)
            adapter!!.notifyDataSetChanged()
            AppUtils.applyFontToViews(window.decorView as ViewGroup)
            swipeRefreshLayout.isRefreshing = false
        })
    }

    // ════════════════════════════════════════════════════════════════════════
    //  ADAPTERS & VIEW HOLDERS
    // ════════════════════════════════════════════════════════════════════════

    inner class ItemAdapter : RecyclerView.Adapter<ItemAdapter.ItemViewHolder>() {
        /**
         * Rows are inflated once per view holder and reused; every piece of per-item state is
         * applied in onBindViewHolder.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ItemViewHolder {
            val view: View =
                LayoutInflater.from(this@ActivitySelectList).inflate(
                    R.layout.item_select_sku,
                    parent,
                    false
                )
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(
            vHolder: ItemViewHolder,
            i: Int
        ) {
            // Binds from filteredItems by position. Listeners are set again on each bind because
            // holders are recycled across items.
            val item = filteredItems[i]
            vHolder.titleView.text =
                Html.fromHtml(AppUtils.toHtml(item.name))
            vHolder.subtitleView.text =
                Html.fromHtml(AppUtils.toHtml(item.desc))
            if (item.txtIcon.length > 0) {
                vHolder.priceView.text = item.txtIcon
            } else {
                vHolder.priceView.text = caption
            }

            vHolder.checkBox.setOnCheckedChangeListener { _, _ -> onCheckedChanged(vHolder, item) }
            vHolder.row.setOnClickListener { view -> onItemClick(vHolder, item, view) }
            // Checkboxes follow check mode, so a long press that turns it on needs every row
            // rebound to show them.
            if (changed) {
                vHolder.checkBox.visibility = View.VISIBLE
            } else {
                vHolder.checkBox.visibility = View.GONE
            }
            // Restores the tick from selectedIds, since a recycled checkbox would otherwise show
            // the previous item's state.
            if (selectedIds != null && changed) {
                vHolder.checkBox.setCheckedImmediately(
                    selectedIds!!.contains(
                        item.id
                    )
                )
            }
            // The long press is offered only in multi-select mode; for cost_group rows, the edit
            // menu set below replaces it.
            if (multiSelect) vHolder.row.setOnLongClickListener { view ->
                onItemLongClick(vHolder, item, view)
            }
            // تنظیم آیکون
            if (tableName == countryType) {
                // The lowercased country desc names a drawable, and getIdentifier returns 0 when
                // none exists. The subtitle is then cleared, since desc is not text for the user.
                val imageResId: Int = resources.getIdentifier(
                    item.desc.lowercase(Locale.ROOT),
                    "drawable",
                    packageName
                )
                vHolder.iconView.setImageResource(imageResId)
                vHolder.subtitleView.text = ""
            } else if (tableName == "sku_value" && item.colorHex.length > 1) {
                // A color code longer than one character is painted as the icon, prefixed with
                // "#", and the subtitle is hidden.
                vHolder.subtitleView.visibility = View.GONE
                val drawable = ColorDrawable(
                    Color.parseColor(
                        "#" + item.colorHex
                    )
                )
                vHolder.iconView.setImageDrawable(drawable)
            } else if (tableName != "person" && tableName != "sellers" && tableName != "buyers") {
                // Other lists load the image stored under iconPrefix plus id, passing sortValue
                // along. The person, sellers and buyers lists also pass the name to the loader.
                vHolder.imageLoader.loadImage(
                    self,
                    iconPrefix + item.id,
                    vHolder.iconView, item.sortValue
                )
            } else {
                vHolder.imageLoader.loadImage(
                    self,
                    iconPrefix + item.id,
                    vHolder.iconView, item.sortValue,
                    person_name = item.name
                )
            }
            if (tableName == "cost_group") {
                vHolder.row.setOnLongClickListener { view ->
                    onCostGroupLongClick(item, view)
                }
            }
            // SKU rows add the formatted attributes after the balance line; these are read for
            // this item on every bind.
            if (tableName == "sku") {
                val ozviat =
                    SkuRepo.formatAttributes(SkuRepo.getStringValue("sku", "attributes", item.id))
                vHolder.subtitleView.text =
                    Html.fromHtml(AppUtils.toHtml(item.desc + "<br>") + ozviat)
            }
            if (tableName == "person") {
                // Person balances are fetched on every bind, so the shown sum follows current data
                // rather than the load time.
                val balance = PersonDao.getBalance(item.id)
                vHolder.subtitleView.text =
                    Html.fromHtml(AppUtils.toHtml(item.desc) + "<br>" + this@ActivitySelectList.getString(R.string.sum_balance) + ": " + PriceFormatter.format2(
                        balance
                    ) + " " + SupermarketApp.currency)
            }

        }

        override fun getItemCount(): Int {
            return filteredItems.size
        }

        /**
         * Opens a one-row menu for a cost group whose action opens its editor.
         */
        private fun onCostGroupLongClick(item: ListItem, anchor: View): Boolean {
            val viewRoot =
                layoutInflater.inflate(R.layout.list_dialog_boarder_and_bg, null)
            val dialog: Dialog = AppDialogs.createStyledDialog(
                this@ActivitySelectList,
                viewRoot
            )
            if (!this@ActivitySelectList.isFinishing()) {
                dialog.show()
            }
            (viewRoot.findViewById(R.id.txt_caption) as TextView).text =
                (getText(R.string.editing))
            val layout =
                viewRoot.findViewById(R.id.layout) as LinearLayout
            AppUtils.addTitledRow(
                self,
                layout,
                getString(R.string.structure),
                getString(R.string.confirm)
            ) { confirmCostGroupEdit(item, dialog) }
            AppUtils.applyFontToViews(viewRoot as ViewGroup)
            // Returning true consumes the long press, so the row's click is not delivered on
            // release.
            return true
        }

        private fun confirmCostGroupEdit(
            item: ListItem,
            dialog: Dialog
        ) {
            // Reloads on return so an edited name or info shows up.
            reloadOnResume = true
            startActivity(
                Intent(this@ActivitySelectList, ActivityAddOrEditCostGroup::class.java)
                    .putExtra("cost_group_id", item.id)
            )
            dialog.dismiss()
        }

        private fun onCheckedChanged(
            vHolder: ItemViewHolder,
            item: ListItem
        ) {
            // Keeps selectedIds in step with the checkbox. An id already present is not added
            // twice, and unchecking removes the id by value.
            if (vHolder.checkBox.isChecked()) {
                if (!selectedIds!!.contains(item.id)) selectedIds!!.add(item.id)
            } else {
                selectedIds!!.remove(item.id)
            }
        }

        private fun onItemClick(
            vHolder: ItemViewHolder,
            item: ListItem,
            view: View
        ) {
            // In check mode a click only toggles the checkbox. Otherwise the multi-select path
            // adds this id to the current selection and passes the whole list, and the
            // single-select path passes just the id. Both paths then close the list.
            if (changed) {
                vHolder.checkBox.setChecked(!vHolder.checkBox.isChecked())
            } else {
                if (multiSelect) {
                    selectedIds?.add(item.id)
                    if (selectedIds != null && multiSelectCallback != null) {
                        multiSelectCallback!!.invoke(selectedIds!!)
                    }
                } else {
                    if (singleSelectCallback != null) singleSelectCallback!!.invoke(item.id)
                }
                dialog?.dismiss()
                finish()
            }
        }

        private fun onItemLongClick(
            vHolder: ItemViewHolder,
            item: ListItem,
            view: View
        ): Boolean {
            // A first long press enters check mode: it ticks this row, adds its id, and rebinds
            // every row so all checkboxes appear. Returning false leaves the press unconsumed.
            if (!changed && vHolder.checkBox.visibility != View.VISIBLE) {
                if (selectedIds != null && !selectedIds!!.contains(item.id)) selectedIds!!.add(item.id)
                changed = true
                vHolder.checkBox.setCheckedImmediately(true)
                adapter!!.notifyItemRangeChanged(0, filteredItems.size)
            }
            return false
        }

        /**
         * Views are looked up once per holder. The init block sets text colors, the price text
         * size and fonts once, and each holder has its own ImageLoader.
         */
        inner class ItemViewHolder(view: View) :
            RecyclerView.ViewHolder(view) {
            val row: LinearLayout = view.findViewById(R.id.row)
            val titleView: TextView = view.findViewById(R.id.title_view)
            val subtitleView: TextView = view.findViewById(R.id.subtitle_view)
            val iconView: ImageView = view.findViewById(R.id.icon_view)
            val checkBox: CheckBox = view.findViewById(R.id.checkbox)
            val priceView: TextView = view.findViewById(R.id.price_view)
            val imageLoader: ImageLoader

            init {
                titleView.setTextColor(getColorOf(R.color.light_colorPrimary))
                subtitleView.setTextColor(getColorOf(R.color.light_colorPrimary))
                priceView.textSize = AppUtils.getDimension(R.dimen.job_text_size)
                imageLoader = ImageLoader()
                AppUtils.applyFontToViews(row)
            }
        }
    }
}
