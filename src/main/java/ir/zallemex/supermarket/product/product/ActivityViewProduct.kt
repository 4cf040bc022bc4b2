/*
 * Shows one product's details screen. It also builds shareable text or image cards for the
 * product, and offers a per-product action menu that other screens open through the companion
 * object. onCreate reads the product id, checks permission, syncs inventory and wires listeners.
 * onResume and pull-to-refresh call refresh, which clears lytAll and rebuilds every section from
 * ProductData; addCostSection, addSalesSection and addExpiryRows then read the code, skuCode and
 * discountPercent fields refresh has just set. The companion's showProductMenu leads to input,
 * output, transfer, report, share, copy, edit and delete actions, most of which start an activity
 * or dialog and then dismiss the menu.
 */
package ir.zallemex.supermarket.product.product

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.StrictMode
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.rey.material.widget.CheckBox
import de.hdodenhof.circleimageview.CircleImageView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4
import ir.zallemex.supermarket.product.input_output.ActivityAddOrEditInputOutput
import ir.zallemex.supermarket.product.product.sku.ActivityAddOrEditSKU
import ir.zallemex.supermarket.product.product.sku.ActivitySKUList
import ir.zallemex.supermarket.product.transfer.ActivityAddOrEditProductTransfer
import ir.zallemex.supermarket.product.transfer.ActivityTransferList
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import app.account.AccountManager
import app.sku.SkuAttributeTable
import dialog.DialogBuilder
import app.inout.InOutTable
import app.inventory.InventoryDao
import premium.PremiumManager
import app.media.BackgroundTask
import app.media.ImageLoader
import model.ProductData
import app.marketer.PermissionManager
import app.report.rows.ReportBuilder as QuantityFormatter
import com.android.volley.toolbox.ImageRequest
import com.android.volley.toolbox.RequestFuture
import sku.SkuRepo
import store.StoreTable
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.ProfitCalculator
import tools.activity.SecureBaseActivity
import tools.custom_views.MyBtn
import tools.custom_views.MyImageView
import tools.custom_views.my_selector.MySelector
import widgets.ExpandableSection
import widgets.FormViews
import widgets.TitleDescRow
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref

class ActivityViewProduct : SecureBaseActivity() {

    /**
     * Container that refresh empties and refills on every call; every section of the screen is
     * added to it.
     */
    lateinit var lytAll: LinearLayout
    /**
     * Read from the "product_id" intent extra; 0 means no product was passed, and onCreate then
     * exits.
     */
    private var productId: Long = 0
    /**
     * Set once in onCreate and used only by openEdit to choose the editor; refresh lays out the
     * screen from mProduct.isAdvanced instead.
     */
    private var isAdvanced: Boolean = false
    private var skuId: Long = 0
    private var showDetailed = false
    private var name = ""
    private var unitName = ""
    /**
     * code, skuCode, discountPercent and hasDiscount are copied from the product in refresh,
     * before addCostSection and addPriceRow read them, so those helpers must run after the copy.
     */
    private var code = ""
    private var skuCode = ""
    /**
     * Used as a unit ratio, not a percentage: the basic-item text prints it as how many skuCode
     * units each code unit contains, and addPriceRow divides by it.
     */
    private var discountPercent = 0.0
    private var hasDiscount = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_product)
        lytAll = findViewById<LinearLayout>(R.id.lytAll)
        productId = intent.getLongExtra("product_id", 0)
        // Without a product id nothing can be shown, so the screen reports it, finishes, and
        // returns before any database reads.
        if (productId == 0L) { AppUtils.showMessage(this, R.string.no_product_to_show); finish(); return }
        // A true result from isDenied for the edit level exits this screen.
        if (PermissionManager.isDenied(PermissionManager._EDIT_PRODUCT_PERMISSION, productId)) { showErrorAndExit() }
        isAdvanced = ProductDao.isAdvancedProduct(productId)
        // Brings this product's stored inventory up to date before the first refresh reads its
        // totals.
        InventoryDao.syncProduct(productId)
        setHeaderTitle(resources.getString(R.string.productDetailHeader))
        setTitleResId(R.string.edit_title)
        findViewById<View>(R.id.header_lyt_filter).visibility = View.GONE
        lytAll = findViewById<LinearLayout>(R.id.lytAll)
        // The bottom bar's right text opens the product action menu; the card itself opens the
        // editor.
        bottomView.txtRight.setOnClickListener { showOptionsDialog() }
        bottomView.cardView.setOnClickListener { openEdit() }
        // Pull-to-refresh runs onRefresh, which rebuilds the screen right away and may rebuild it
        // again after syncing.
        swipeRefreshLayout.setOnRefreshListener { onRefresh() }
        val appBarLayout = findViewById<View>(R.id.view_product_appbar) as AppBarLayout
        // The listener is built once here so its captured views and night-mode flag are looked up
        // once, not on every scroll offset.
        val callBack = setupToolbarAlphaListener()
        appBarLayout.addOnOffsetChangedListener(callBack)
    }

    private fun onRefresh() {
        // The spinner is cleared at once; the screen is rebuilt synchronously by refresh below
        // rather than waiting on the sync.
        swipeRefreshLayout.isRefreshing = false
        // The callback passed to start calls refresh a second time only when it receives true.
        SupermarketApp.syncController.start(this) { refreshIfNeeded(it) }
        refresh()
    }

    /**
     * Lets the sync controller trigger a rebuild only when it reports true.
     */
    private fun refreshIfNeeded(shouldRefresh: Boolean) { if (shouldRefresh) refresh() }

    // Fades the toolbar background (and, outside night mode, the header texts) while the app bar collapses.
    private fun setupToolbarAlphaListener(): AppBarLayout.OnOffsetChangedListener {
        // The collapsing layout's height minus the toolbar's height is the full scroll range, used
        // below to turn the offset into an alpha value.
        val collapsingToolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)
        val txtHeader = findViewById<TextView>(R.id.header_text_view_title)
        val txtLeftButton = findViewById<TextView>(R.id.view_product_txtName)
        val toolbar = findViewById<Toolbar>(R.id.toolbar_simple)
        // Follow-system mode counts as night mode here, so the header text colors are left alone
        // in both cases.
        val isNightMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
                || AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM

        val callBack = AppBarLayout.OnOffsetChangedListener { _, i ->
            val maxScroll = collapsingToolbarLayout.height - toolbar.height
            // Maps the offset to 0..255. With a range of 300: offset 0 gives 300*255/300 - 255 =
            // 0; offset -150 gives 38250/300 = 127, minus 255 = -128; offset -300 gives -255.
            val percent = (maxScroll - Math.abs(i)) * 255 / maxScroll - 255
            // Taking the absolute value turns the results into 0 (expanded, transparent), 128
            // (half) and 255 (collapsed, opaque).
            var alpha = Math.abs(percent)
            var alphaHex = Integer.toString(alpha, 16)
            // A single hex digit is padded, so alpha 5 becomes "05" and the color string keeps its
            // eight-digit ARGB form.
            if (alphaHex.length <= 1) { alphaHex = "0$alphaHex" }
            // Only a two-digit alpha is applied. A three-digit value, which arises when the offset
            // is larger than the scroll range, leaves the background as it was.
            if (alphaHex.length == 2) { toolbar.setBackgroundColor(Color.parseColor("#" + alphaHex + "344955")) }
            if (!isNightMode) {
                // The header text goes from black when expanded to white when fully collapsed.
                txtHeader.setTextColor(Color.rgb(alpha, alpha, alpha))
                // Above 240 the name text jumps to white, since 241*16 is capped at 255; at or
                // below 240 it stays black, so the switch comes late in the collapse.
                if (alpha > 240) { alpha = (alpha * 16).coerceAtMost(255)
                    txtLeftButton.setTextColor(Color.rgb(alpha, alpha, alpha)) }
                else txtLeftButton.setTextColor(Color.rgb(0, 0, 0))
            }
        }
        return callBack
    }

    /**
     * Rebuilding on every resume shows edits made in the editor and other screens this one
     * started.
     */
    override fun onResume() { super.onResume(); refresh()
    }

    fun refresh() {
        // Every call adds all sections again, so the old ones must be removed first or they would
        // stack up on each resume or refresh.
        lytAll.removeAllViews()
        val mProduct = ProductData.getProduct(productId)
        code = mProduct.code; skuCode = mProduct.skuCode
        // hasDiscount is true for any nonzero ratio and decides whether the sub-unit rows and the
        // basic-item sentence are shown.
        discountPercent = mProduct.discountPercent; hasDiscount = mProduct.discountPercent != 0.0
        showDetailed = mProduct.isAdvanced
        img = (findViewById<View>(R.id.view_product_image_view) as MyImageView).imageView
        // The image is loaded under the key "product_<productId>" using the stored image path.
        ImageLoader().loadImage(this, "product_$productId", img, mProduct.imagePath)
        // An empty category text is shown as " - " so the field is never blank.
        val categoryName = ProductDao.getProductCategoryText(productId)
        (findViewById<View>(R.id.view_product_txtName) as TextView).text = mProduct.name
        (findViewById<View>(R.id.view_product_txtCategory) as TextView).text = if (categoryName.isEmpty()) " - " else categoryName
        (findViewById<View>(R.id.view_product_txtPersianDate) as TextView).text = getString(R.string.product_info)
        (findViewById<View>(R.id.view_product_txtDate) as TextView).visibility = View.GONE
        // The basic-info table is created first so both branches below add their rows to it.
        val productInfoSection = ExpandableSection(this, lytAll, title = getString(R.string.productDetailHeader), isExpanded = true)
        val tableBasicInfo = TableLayout(this)
        productInfoSection.lytBody.addView(tableBasicInfo)
        TitleDescRow(this, tableBasicInfo, getString(R.string.product_code), mProduct.code, Gravity.START)
        // The relational code row appears only when the ratio is above zero.
        if (mProduct.discountPercent > 0) TitleDescRow(this, tableBasicInfo, getString(R.string.relational_code), mProduct.skuCode, Gravity.START)
        // Advanced products show their variable set, cost and sales sections and a SKU list; other
        // products show the full price and attribute table.
        if (showDetailed) {
            var stringVar = ""
            for (variable in ProductDao.getVariableIds(productId)) {
                // Each attribute name is passed through wrapBold and followed by "  -  ", so the
                // last name also ends with the separator.
                stringVar += AppUtils.wrapBold(SkuAttributeTable.getAttributeName(variable)) + "  -  "
            }
            TitleDescRow(this, tableBasicInfo, getString(R.string.variable_set), stringVar, Gravity.START)
            TitleDescRow(this, tableBasicInfo, getString(R.string.tax_percent),
                PriceFormatter.formatPlain(mProduct.taxPercent) + " % ", Gravity.START)
            addCostSection()
            addSalesSection()
            val variableList = ExpandableSection(this, lytAll, title = getString(R.string.availableVariable), isExpanded = true)
            variableList.lytBody.setPadding(20, 20, 20, 20)
            // showSkus fills the body; when it adds no child views, the placeholder text below is
            // shown instead.
            SkuRepo.showSkus(this, variableList.lytBody, productId)
            if (variableList.lytBody.childCount == 0)
                FormViews.createTextView(this, variableList.lytBody, getString(R.string.there_is_no_variable), gravity = Gravity.CENTER)
            // The button opens the SKU editor for this product; after it returns, onResume
            // rebuilds the list.
            MyBtn(this, lytAll, text = getString(R.string.addVar)) { openAddSku() }
        } else {
            // With code "box", skuCode "piece" and a ratio of 12, the sentence states that each
            // box contains 12 pieces, using format2 for the number; it is shown only when
            // hasDiscount is true.
            val basicDescription = getString(R.string.this_is_the_basic_item) +
                " " + code + " " + getString(R.string.each_contains) +
                " " + PriceFormatter.format2(discountPercent) + " " + skuCode
            if (hasDiscount) FormViews.createTextView(this, lytAll, basicDescription, gravity = Gravity.CENTER)
            var valueStr = (PriceFormatter.format2(mProduct.sellPrice) + " " + SupermarketApp.currency)
            // The two consumer price rows are kept in variables so the permission check and the
            // discount check below can hide them.
            val rowSellPrice = TitleDescRow(this, tableBasicInfo, getString(R.string.consumer_cost) + " (" + getString(R.string.base) + " " + code + ")", valueStr, Gravity.START)
            valueStr = (PriceFormatter.format2(mProduct.sellPriceSub) + " " + SupermarketApp.currency)
            val rowSellPriceSub = TitleDescRow(this, tableBasicInfo, getString(R.string.consumer_cost) + " (" + getString(R.string.base) + " " + skuCode + ")", valueStr, Gravity.START)
            // A true result from isDenied for the buy-price permission hides both consumer price
            // rows. The sales, cost, share and delete checks below also act on a true result.
            if (PermissionManager.isDenied(PermissionManager._VIEW_BUY_PRICE_PERMISSION, productId)) {
                rowSellPrice.visibility = View.GONE; rowSellPriceSub.visibility = View.GONE
            }
            valueStr = (PriceFormatter.format2(mProduct.sellPrice2) + " " + SupermarketApp.currency)
            TitleDescRow(this, tableBasicInfo, getString(R.string.wholesale_price) + " (" + getString(R.string.base) + " " + code + ")", valueStr, Gravity.START)
            // The wholesale price per sub-unit is shown only when the product has a unit ratio.
            if (hasDiscount) {
                valueStr = (PriceFormatter.format2(mProduct.sellPriceSub2) + " " + SupermarketApp.currency)
                TitleDescRow(this, tableBasicInfo, getString(R.string.wholesale_price) + " (" + getString(R.string.base) + " " + skuCode + ")", valueStr, Gravity.START)
            }
            // The discount rows appear if either discount is positive; the sub-unit discount row
            // also needs a unit ratio.
            if (mProduct.discount > 0 || mProduct.discountSub > 0) {
                valueStr = (PriceFormatter.format2(mProduct.discount) + " " + SupermarketApp.currency)
                TitleDescRow(this, tableBasicInfo, getString(R.string.special_discount) + " (" + getString(R.string.base) + " " + code + ")", valueStr, Gravity.START)
                if(hasDiscount) {
                    valueStr = (PriceFormatter.format2(mProduct.discountSub) + " " + SupermarketApp.currency)
                    TitleDescRow(this, tableBasicInfo, getString(R.string.special_discount) + " (" + getString(R.string.base) + " " + skuCode + ")", valueStr, Gravity.START)
                }
            }
            // Runs after the permission check, so the sub-unit price row is hidden when either
            // check fails.
            if (!hasDiscount) rowSellPriceSub.visibility = View.GONE
            TitleDescRow(this, tableBasicInfo, getString(R.string.barcode), "" + mProduct.barCode, Gravity.START)
            TitleDescRow(this, tableBasicInfo, getString(R.string.additional_information), "" + mProduct.info, Gravity.START)
            TitleDescRow(this, tableBasicInfo, getString(R.string.information_invoice), "" + mProduct.invoiceInfo, Gravity.START)
            TitleDescRow(this, tableBasicInfo, getString(R.string.set), "" + mProduct.attributes, Gravity.START)
            // A warning level of zero or less is shown as an empty value rather than "0".
            val inventoryWarning = if (mProduct.minInventory > 0) PriceFormatter.formatPlain(mProduct.minInventory) + " " + getString(R.string.quantity) else ""
            TitleDescRow(this, tableBasicInfo, getString(R.string.inventory_warning), inventoryWarning, Gravity.START)
            // The purchase price is shown per unit from ProductDao.getUnit, or left empty when it
            // is zero or less.
            val purchasePriceStr = if (mProduct.buyPrice > 0) PriceFormatter.formatPlain(mProduct.buyPrice) + " " + ProductDao.getUnit(productId) else ""
            TitleDescRow(this, tableBasicInfo, getString(R.string.purchase_price), purchasePriceStr, Gravity.START)
            val taxPercent = if (mProduct.taxPercent > 0) PriceFormatter.formatPlain(mProduct.taxPercent) + " % " else ""
            TitleDescRow(this, tableBasicInfo, getString(R.string.tax_percent), taxPercent, Gravity.START)
            TitleDescRow(this, tableBasicInfo, getString(R.string.weight_in_grams) + " (\u06af\u0631\u0645) ", PriceFormatter.formatPlain(mProduct.weight), Gravity.START)
            TitleDescRow(this, tableBasicInfo, getString(R.string.dimensions_in_millimeters) + " (\u0645\u06cc\u0644\u06cc\u200c\u0645\u062a\u0631) ",
                PriceFormatter.formatPlain(mProduct.length) + " - " + PriceFormatter.formatPlain(mProduct.width) + " - " + PriceFormatter.formatPlain(mProduct.height) + " \u0645\u06cc\u0644\u06cc\u200c\u0645\u062a\u0631 ", Gravity.START)
            // Cost section
            addCostSection()
            // Sales section
            addSalesSection()
            // Expiry dates of the open entries; each row opens its entry
            addExpiryRows()
            // The online-shop section takes precedence: the catalog section appears only when
            // isOnlineShop is false and isCatalog is true.
            if (PremiumManager.isOnlineShop()) {
                val general = ExpandableSection(this, lytAll, title = getString(R.string.for_online_shop))
                // A unitType of 1 is shown in green font and any other value in red.
                FormViews.createTitledRow(this, general.lytBody, getString(R.string.sale_status),
                    if (mProduct.unitType == 1) AppUtils.wrapGreenFont("\u0641\u0639\u0627\u0644") else AppUtils.wrapRedFont("\u063a\u06cc\u0631 \u0641\u0639\u0627\u0644"))
                FormViews.createTitledRow(this, general.lytBody, getString(R.string.discount_tax_percent),
                    PriceFormatter.formatPlain(mProduct.taxRate) + " % ")
                FormViews.createTitledRow(this, general.lytBody, getString(R.string.properties), mProduct.specifications)
                // attributesJson is turned into display text by formatJsonPairs before being
                // shown.
                FormViews.createTitledRow(this, general.lytBody, getString(R.string.variable_set), ProductDao.formatJsonPairs(mProduct.attributesJson))
                FormViews.addSpacer(this, general.lytBody, false)

            } else if (PremiumManager.isCatalog) {
                val catalog = ExpandableSection(this, lytAll, title = getString(R.string.catalog))
                FormViews.createTitledRow(this, catalog.lytBody, getString(R.string.properties), mProduct.specifications)
                FormViews.addSpacer(self, catalog.lytBody, false)
            }
        }
        // Runs after every row is in the table so the striping covers all of them.
        FormViews.alternateRowBackgrounds(this, tableBasicInfo)
        // Adds the stored record block for this product at the end of the page.
        ProductDao.showRecord(this, lytAll, "product", productId)
        // Fonts are applied over the whole window last, so views created by this rebuild are
        // covered as well.
        AppUtils.applyFontToViews(window.decorView as ViewGroup)
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * skuId fills showProductMenu's imagePath argument, which is forwarded to ImageLoader along
     * with the product's image key.
     */
    private fun showOptionsDialog() { showProductMenu(self, null, productId, skuId) }

    /**
     * A non-negative total is shown as its plain formatted value; a negative one such as -1500 is
     * shown as 1500 followed by " - " in red font, then the currency.
     */
    private fun setCostText(row: LinearLayout, totalCost: Double) {
        if(totalCost >= 0) { row.findViewById<TextView>(R.id.txt_desc).text = Html.fromHtml(PriceFormatter.formatPlain(totalCost) + " " + SupermarketApp.currency) }
        else { row.findViewById<TextView>(R.id.txt_desc).text = Html.fromHtml(AppUtils.wrapRedFont(PriceFormatter.formatPlain(Math.abs(totalCost)) + " - ") + " " + SupermarketApp.currency) }
    }

    private fun addPriceRow(lyt: TableLayout, totalPrice: Double, quantity: Double, title: String) {
        // Only the sign of this value is used, to choose between the normal and the return layout
        // below. With no ratio it is simply the total price.
        val singlePrice = if (discountPercent > 0) AppUtils.multiplyMoney(totalPrice, quantity / discountPercent) else totalPrice
        // The quantity text combines the total price and the quantity with both unit names and the
        // ratio, as done by formatQuantity.
        val quantityText = QuantityFormatter.formatQuantity(totalPrice, quantity, code, skuCode, discountPercent)
        if (singlePrice >= 0) { val row = FormViews.createTitledRow(this, lyt, title, quantityText)
            // Overwrites the title that createTitledRow set, so the title line reads "title: "
            // followed by the quantity text.
            row.findViewById<TextView>(R.id.txt_title).text = "$title: " + Html.fromHtml(quantityText)
        } else { val row = FormViews.createTitledRow(this, lyt, title, "${AppUtils.wrapRedFont(getString(R.string.returnText)+" : ")}\n$quantityText")
            row.findViewById<TextView>(R.id.txt_title).text = "$title: " + Html.fromHtml(quantityText + " " + getString(R.string.returnText)) } }


    /**
     * Advanced products need their own editor; both editors receive the same "product_id" extra.
     */
    private fun openEdit() {
        if (isAdvanced)
            startActivity(Intent(this, ActivityAddOrEditProductAdvanced::class.java).putExtra("product_id", productId))
        else
            startActivity(Intent(this, ActivityAddOrEditProductNormal::class.java).putExtra("product_id", productId))
    }

    private fun openAddSku() {
        startActivity(Intent(this, ActivityAddOrEditSKU::class.java).putExtra("product_id", productId))
    }

    /**
     * The entry is opened by InOutTable from its in_out id.
     */
    private fun openEntry(inOutId: Long) { InOutTable.openInOutActivity(this, inOutId) }

    fun addSalesSection() {
        // Only admins see sales, and a true isDenied result for view-sell hides the section as
        // well.
        if (!PermissionManager.isAdmin()) return
        if (PermissionManager.isDenied(PermissionManager._VIEW_SELL_PERMISSION, productId)) return
        // Sales figures come from four separate totals, read fresh on each rebuild.
        val section = ExpandableSection(this, lytAll, title = getString(R.string.total_sales_stats))
        val table = TableLayout(this)
        section.lytBody.addView(table)
        val totalInputValue = InOutTable.sumInputValue(id = productId)
        val totalOutputValue = InOutTable.sumOutputValue(id = productId)
        val sellPrice = ProductDao.getSellTotal(productId = productId)
        val sellPriceSub = ProductDao.getSellSubTotal(productId = productId)
        val currency = SupermarketApp.currency
        FormViews.createTitledRow(this, table, getString(R.string.sell_price_row), "${PriceFormatter.formatPlain(sellPrice)} $currency")
        FormViews.createTitledRow(this, table, getString(R.string.sell_price_sub_row), "${PriceFormatter.formatPlain(sellPriceSub)} $currency")
        FormViews.createTitledRow(this, table, getString(R.string.sales_title), "${PriceFormatter.formatPlain(totalInputValue)} $currency")
        FormViews.createTitledRow(this, table, getString(R.string.sales_return), "${PriceFormatter.formatPlain(totalOutputValue)} $currency")
        // The profit row starts as "..." and is filled when the calculator's callback delivers a
        // total; setCostText shows negative totals in red.
        val totalCostRow = FormViews.createTitledRow(this, table, getString(R.string.rewardText), "...")
        ProfitCalculator().calculate(this, productId = productId) { setCostText(totalCostRow, it) }
        FormViews.alternateRowBackgrounds(this, table)
        // Fonts are applied to this section directly, covering its own rows.
        AppUtils.applyFontToViews(section)
    }

    fun addCostSection() {
        // Skipped when the view-inventory level equals the view level, or when isDenied returns
        // true for it.
        if (PermissionManager.getPermissionLevel(PermissionManager._VIEW_INVENTORY_PERMISSION) == PermissionManager._VIEW_LEVEL) return
        if (PermissionManager.isDenied(PermissionManager._VIEW_INVENTORY_PERMISSION, productId)) return
        // Inventory is synced again here so the totals read next are current even when this runs
        // from refresh long after onCreate.
        InventoryDao.syncProduct(productId)
        val section = ExpandableSection(this, lytAll, title = getString(R.string.cost_elements))
        val table = TableLayout(this)
        section.lytBody.addView(table)
        val sums = InventoryDao.getProductTotalsRow(productId)
        // Remaining stock is formatted from the input and sub-input totals using the same units
        // and ratio as the rest of the screen.
        val remaining = QuantityFormatter.formatQuantity(sums.input, sums.subInput, code, skuCode, discountPercent)
        FormViews.createTitledRow(this, table, getString(R.string.inventory), remaining)
        val sold = QuantityFormatter.formatQuantity(sums.output, sums.subOutput, code, skuCode, discountPercent)
        FormViews.createTitledRow(this, table, getString(R.string.saleText), sold)
        // Per-store rows appear only when there is more than one store; with one store they would
        // repeat the total row.
        if (StoreTable.countStores > 1) {
            FormViews.createTextView(this, table, getString(R.string.perStore), color = R.color.dashboardHeaderColor)
            val byStore = InventoryDao.loadProductStoreRows(productId, 0L)
            for (row in byStore) {
                val cost = row.balance
                val qty = row.subBalance
                // Each store row uses the store's balance as the price and its sub-balance as the
                // quantity, and its sign decides whether it shows as a return.
                addPriceRow(table, cost, qty, StoreTable.getStoreName(row.storeId))
            }
        }
        val cost1 = sums.balance
        val qty1 = sums.subBalance
        // The overall row is added after the per-store rows and uses the product-wide balance and
        // sub-balance.
        addPriceRow(table, cost1, qty1, getString(R.string.totalCostRow))
        val report = getString(R.string.cost_elements_details)
        // Tapping the details text forwards to the table's own click listener through clickLayout.
        FormViews.createTextView(this, table, "\n" + AppUtils.wrapSmallFont(report), gravity = Gravity.CENTER)
        { clickLayout(table, it) }
        // Tapping the table opens the product report screen for this product.
        table.setOnClickListener { openReport(this) }
        FormViews.addSpacer(this, table, false)
    }

    fun addExpiryRows() {
        val expirySection = ExpandableSection(this, lytAll, title = getString(R.string.expired_product_entry))
        val expiryTable = TableLayout(this)
        expirySection.lytBody.addView(expiryTable)
        // Selects open, not removed movements for this product, with the app-wide sqlFilter
        // appended to narrow them further.
        val expirySql = "SELECT in_out_id , expiry_date, expiry_date_type FROM in_out WHERE product_id = " + productId +
            " and is_finish = 0 and remove = 0 " + SupermarketApp.sqlFilter
        val expiryCursor = SupermarketApp.database.rawQuery(expirySql, null)
        while (expiryCursor.moveToNext()) {
            val expiryDate = Extensions.getCursorString(expiryCursor, "expiry_date")
            // Entries without an expiry date are skipped, so only dated entries get rows.
            if (expiryDate.isNotEmpty()) {
                val inOutId = Extensions.getCursorLong(expiryCursor, "in_out_id")
                // The date type is passed along so daysFromToday can read the stored date
                // correctly; a negative result means the date has passed.
                val daysLeft = AppUtils.daysFromToday(expiryDate, Extensions.getCursorInt(expiryCursor, "expiry_date_type"))
                val absDays = Math.abs(daysLeft)
                // The count is always shown as a positive number, and past dates use red font: -3
                // shows 3 in red.
                val daysText = if (daysLeft >= 0L) "\u0631\u0648\u0632 \u0628\u0639\u062f $absDays" else AppUtils.wrapRedFont("\u0631\u0648\u0632 \u06af\u0630\u0634\u062a\u0647 $absDays")
                val expiryRow = FormViews.createTitledRow(this, expiryTable, getString(R.string.expiry_date_line),
                    "$expiryDate (${AppUtils.wrapBold(daysText)})", false)
                // Each row keeps its own in_out id, so tapping it opens that exact entry.
                expiryRow.setOnClickListener { openEntry(inOutId) }
            }
        }
        // The cursor is closed once all rows are read.
        expiryCursor.close()
        // With no dated open entries, a placeholder line is shown so the section is not empty.
        if (expiryTable.childCount == 0) FormViews.createTextView(this, expiryTable, getString(R.string.there_is_no_entry), gravity = Gravity.CENTER)
        FormViews.alternateRowBackgrounds(this, expiryTable)
        AppUtils.applyFontToViews(expirySection)
    }

    companion object {
        private fun openStockDialog(activity: Activity, productId: Long, dialog: DialogBuilder) {
            // Opens the share dialog for the product itself, with skuId 0, and then closes the
            // menu.
            showShareDialog(activity, productId, 0L); dialog.dismiss()
        }

        private fun openSkuList(activity: Activity, productId: Long, dialog: DialogBuilder) {
            activity.startActivity(Intent(activity, ActivitySKUList::class.java).putExtra("product_id", productId)); dialog.dismiss()
        }

        private fun openCopyProduct(activity: Activity, productId: Long, dialog: DialogBuilder) {
            activity.startActivity(Intent(activity, ActivityAddOrEditProductNormal::class.java)
                .putExtra("copyMode", true).putExtra("product_id", productId)); dialog.dismiss()
        }

        private fun openEditAuto(productId: Long, activity: Activity, dialog: DialogBuilder) {
            // Unlike openEdit, this looks up the product type each time, since it is reached from
            // screens that have no cached flag.
            if (ProductDao.isAdvancedProduct(productId)) activity.startActivity(Intent(activity, ActivityAddOrEditProductAdvanced::class.java).putExtra("product_id", productId))
            else activity.startActivity(Intent(activity, ActivityAddOrEditProductNormal::class.java).putExtra("product_id", productId))
            dialog.dismiss()
        }

        fun showDeleteConfirm(activity: Activity, item: ActivityListProduct.ProductItem?, productId: Long) {
            // The title combines the red delete label with the product's name; cancel does nothing
            // and confirm deletes the product.
            AppDialogs.showTwoButtonDialogWithDefaults(activity, AppUtils.wrapRedFont(activity.getString(R.string.delete_selected_item)) + " : " + ProductDao.getProductName(productId),
                activity.getString(R.string.delete_product_warning), onCancel = { doNothing() }, onConfirm = { deleteProduct(productId, activity, item) })
        }

        private fun deleteProduct(productId: Long, activity: Activity, item: ActivityListProduct.ProductItem?) {
            // The product is flagged as removed through setProductRemoved, and the user is told it
            // was deleted.
            ProductDao.setProductRemoved(productId, true); AppUtils.showMessage(activity, R.string.deleted_successfully)
            // The index must be read before the item leaves visibleProducts; afterwards indexOf
            // would return -1. From any other screen, that screen is finished instead.
            if (activity is ActivityListProduct) { activity.adapter.notifyItemRemoved(activity.visibleProducts.indexOf(item))
                activity.allProducts.remove(item); activity.visibleProducts.remove(item); activity.updateStatusBar()
            } else activity.finish()
        }

        private fun doNothing() {}

        fun showShareDialog(activity: Activity, productId: Long, skuId: Long) {
            // The Ref holders are shared cells that both click handlers below capture, so values
            // one handler writes are seen by later calls.
            val extraInfo = Ref.ObjectRef<String>()
            extraInfo.element = ""
            val imageForSend = Ref.ObjectRef<File?>()
            val showBuyPrice = Ref.BooleanRef()
            val dialogView = activity.layoutInflater.inflate(R.layout.na_za_product_view_dialog, null)
            val dialogBox = AppDialogs.createStyledDialog(activity, dialogView)
            if (!activity.isFinishing) dialogBox.show()
            AppUtils.applyFontToViews(dialogView as ViewGroup)
            val extraItemsLayout = dialogView.findViewById<LinearLayout>(R.id.lytAll)
            val header = dialogView.findViewById<TextView>(R.id.txt_title)
            val titlePrice = dialogView.findViewById<TextView>(R.id.txt_desc)
            val btnShare = dialogView.findViewById<TextView>(R.id.productShareShareButton)
            val description = dialogView.findViewById<TextView>(R.id.productShareDescription)
            header.setText(R.string.send_data_item_to_you); titlePrice.setText(R.string.send_data_item_desc)
            btnShare.setText(R.string.send_item_info_to_you); description.setText(R.string.send_price)
            val checkCopyCode = FormViews.createCheckBox(activity, extraItemsLayout, activity.getString(R.string.barcode))
            val checkInnerCode = FormViews.createCheckBox(activity, extraItemsLayout, activity.getString(R.string.inner_code),
                color = Extensions.getActivityColor(activity, R.color.secondary_text))
            val checkBuyPrice = FormViews.createCheckBox(activity, extraItemsLayout, activity.getString(R.string.buy_price),
                color = Extensions.getActivityColor(activity, R.color.secondary_text))
            val checkCost = FormViews.createCheckBox(activity, extraItemsLayout, activity.getString(R.string.share_barcode),
                color = Extensions.getActivityColor(activity, R.color.secondary_text))
            val checkMinInventory = FormViews.createCheckBox(activity, extraItemsLayout, activity.getString(R.string.share_invoice_info),
                color = Extensions.getActivityColor(activity, R.color.secondary_text))
            FormViews.createTextView(activity, extraItemsLayout, "")
            // Selector index 0 picks the second sell price, index 1 the regular sell price, and
            // index 2 adds no price; the handlers read the index when tapped.
            val msel_CostPrice = MySelector(activity, extraItemsLayout, title = activity.getString(R.string.wholesale_price))
            msel_CostPrice.setBackgroundColor(ContextCompat.getColor(activity, R.color.backgroundColor))
            msel_CostPrice.addItem(activity.getString(R.string.special_discount))
            msel_CostPrice.addItem(activity.getString(R.string.wholesale_price))
            msel_CostPrice.addItem(activity.getString(R.string.no_price))
            msel_CostPrice.setSelectionLast(false)
            checkCopyCode.applyStyle(R.style.HalfCheckBoxStyle)
            checkInnerCode.applyStyle(R.style.HalfCheckBoxStyle)
            checkBuyPrice.applyStyle(R.style.HalfCheckBoxStyle)
            checkMinInventory.applyStyle(R.style.HalfCheckBoxStyle)
            checkCost.applyStyle(R.style.HalfCheckBoxStyle)
            checkCopyCode.setTextColor(Extensions.getActivityColor(activity, R.color.secondary_text))
            checkInnerCode.setTextColor(Extensions.getActivityColor(activity, R.color.secondary_text))
            checkBuyPrice.setTextColor(Extensions.getActivityColor(activity, R.color.secondary_text))
            checkMinInventory.setTextColor(Extensions.getActivityColor(activity, R.color.secondary_text))
            checkCost.setTextColor(Extensions.getActivityColor(activity, R.color.secondary_text))
            // The buy-price box is created and checked but never shown.
            checkBuyPrice.visibility = View.GONE
            // All visible options start checked, so a plain share includes every detail.
            checkCopyCode.setCheckedImmediately(true); checkInnerCode.setCheckedImmediately(true)
            checkBuyPrice.setCheckedImmediately(true); checkMinInventory.setCheckedImmediately(true)
            checkCost.setCheckedImmediately(true)
            checkCopyCode.minHeight = 0; checkInnerCode.minHeight = 0; checkBuyPrice.minHeight = 0
            checkMinInventory.minHeight = 0; checkCost.minHeight = 0
            extraInfo.element = ""
            if (PermissionManager.isDenied(PermissionManager._VIEW_BUY_PRICE_PERMISSION, productId)) {
                showBuyPrice.element = false
            }
            // productFullName holds the SKU code when skuId > 0, otherwise the product code;
            // skuCode holds the product name, with " - " and the SKU name appended for a SKU.
            val productFullName = if (skuId > 0) SkuRepo.getSkuCode(skuId) else ProductDao.getProductCode(productId)
            val skuCode = if (skuId > 0) ProductDao.getProductName(productId) + " - " + SkuRepo.getName(skuId) else ProductDao.getProductName(productId)
            val priceSub = if (skuId > 0) SkuRepo.getBuyPrice(skuId) else ProductDao.getBuyPrice(productId)
            // code holds the bar_code column and barcode holds the invoice_info column, read from
            // the sku or product table according to skuId.
            val code = if (skuId > 0) SkuRepo.getStringValue("sku", "bar_code", skuId) else ProductDao.getStringValue("product", "bar_code", productId)
            val barcode = if (skuId > 0) SkuRepo.getStringValue("sku", "invoice_info", skuId) else ProductDao.getStringValue("product", "invoice_info", productId)
            // Starts at 0.0 and keeps whatever value a handler last stored, so the "no price"
            // choice leaves it unchanged.
            val price = Ref.DoubleRef()
            // The share button sends text, plus an image when one is on disk or can be downloaded.
            btnShare.setOnClickListener { shareText(msel_CostPrice, price, skuId, productId, checkCopyCode, extraInfo, activity,
                    productFullName, checkInnerCode, skuCode, showBuyPrice, checkBuyPrice, priceSub, checkMinInventory, barcode,
                    checkCost, code, imageForSend, dialogBox) }
            // Tapping the description builds and shares an image card instead of text.
            description.setOnClickListener { buildShareImage(msel_CostPrice, price, skuId, productId, activity, checkCopyCode,
                    productFullName, checkInnerCode, skuCode, checkCost, code, checkMinInventory, barcode, extraItemsLayout,
                    dialogBox, extraInfo) }
            AppUtils.applyFontToViews(dialogView)
        }

        private fun addInfoRow(activity: Activity, lytItems: LinearLayout, firstText: String, secondText: String) {
            // Each row is inflated fresh, given small text and the row background and orange icon
            // color, then added to lytItems.
            val rowView = activity.layoutInflater.inflate(R.layout.row_3_item_invoice_dialog, null)
            val text1 = rowView.findViewById<TextView>(R.id.txt_title)
            val text2 = rowView.findViewById<TextView>(R.id.inFrag_insertquantity)
            val lyt = rowView.findViewById<LinearLayout>(R.id.commonTitledRow)
            lyt.setBackgroundColor(Extensions.getActivityColor(activity, R.color.layStyle1StatusClickBack))
            lyt.minimumHeight = 0; text2.setTextColor(Extensions.getActivityColor(activity, R.color.OrangeColor))
            text1.textSize = AppUtils.getDimension(R.dimen.smallTextSize); text2.textSize = AppUtils.getDimension(R.dimen.smallTextSize)
            // The tags are set before the text so the row carries them when it is added.
            text2.setPadding(0, 0, 0, 0); text1.tag = "l"; text2.tag = "icon"
            text1.text = Html.fromHtml(firstText); text2.text = secondText; lytItems.addView(rowView)
        }

        // Builds a card with the checked details inside the dialog, then shares it as an image once laid out.
        private fun buildShareImage(msel_CostPrice: MySelector, price: Ref.DoubleRef, skuId: Long, productId: Long,
            activity: Activity, checkCopyCode: CheckBox, productFullName: String, checkInnerCode: CheckBox, skuCode: String,
            checkCost: CheckBox, code: String, checkMinInventory: CheckBox, barcode: String, extraItemsLayout: LinearLayout,
            dialogBox: Dialog, extraInfo: Ref.ObjectRef<String>) {

            // Index 0 reads sell price 2 and index 1 the sell price, from the SKU when skuId > 0;
            // any other index leaves price as it was.
            if (msel_CostPrice.getCurrentSelectedItem() == 0) price.element = if (skuId > 0) SkuRepo.getSellPrice2(skuId) else ProductDao.getSellPrice2(productId)
            else if (msel_CostPrice.getCurrentSelectedItem() == 1) price.element = if (skuId > 0) SkuRepo.getSellPrice(skuId) else ProductDao.getSellPrice(productId)
            val shareView = activity.layoutInflater.inflate(R.layout.layout_product_share_image, null)
            val imgProduct = shareView.findViewById<MyImageView>(R.id.view_product_image_view)
            val layoutParams = imgProduct.imageView.layoutParams
            // Both the image height and width are set to the share image size so the card has a
            // square image.
            layoutParams.height = AppUtils.getDimension(R.dimen.share_image_size).toInt()
            imgProduct.imageView.layoutParams.width = AppUtils.getDimension(R.dimen.share_image_size).toInt()
            val lytItems = shareView.findViewById<LinearLayout>(R.id.lytAll)
            val lytPrice = shareView.findViewById<LinearLayout>(R.id.lytPriceBox)
            // Rows are added in a fixed order: barcode, name, then the price box, then set and
            // invoice info, each only when its box is checked.
            if (checkCopyCode.isChecked) addInfoRow(activity, lytItems, activity.getString(R.string.barcode) + ":  " + productFullName, activity.getString(R.string.icon_barcode))
            if (checkInnerCode.isChecked) addInfoRow(activity, lytItems, activity.getString(R.string.product_name) + ":  " + skuCode, activity.getString(R.string.product_menu_dialog_title))
            // A price of zero or less hides the price box entirely.
            if (price.element > 0.0) {
                lytPrice.visibility = View.VISIBLE
                shareView.findViewById<TextView>(R.id.txt_price).text = Html.fromHtml(PriceFormatter.formatPlain(price.element) + " " + SupermarketApp.currency)
            } else lytPrice.visibility = View.GONE
            if (checkCost.isChecked) addInfoRow(activity, lytItems, activity.getString(R.string.set) + ":  " + code, activity.getString(R.string.icon_set))
            if (checkMinInventory.isChecked) addInfoRow(activity, lytItems, activity.getString(R.string.invoice_info_label) + ":  " + barcode, activity.getString(R.string.icon_info))
            // The option controls are removed and replaced by the card, so the dialog now shows
            // only the preview.
            extraItemsLayout.removeAllViews()
            extraItemsLayout.addView(shareView)
            val shareGroup = shareView as ViewGroup
            AppUtils.applyFontToViews(shareGroup)
            // decodeFile gives null when the file is missing or unreadable, and the image then
            // stays empty.
            if (skuId > 0L) imgProduct.imageView.setImageBitmap(BitmapFactory.decodeFile(SupermarketApp.imageDir + "sku_" + skuId + ".jpg"))
            else imgProduct.imageView.setImageBitmap(BitmapFactory.decodeFile(SupermarketApp.imageDir + "product_" + productId + ".jpg"))
            // INVISIBLE, unlike GONE, still measures and lays out the card, so it has a real width
            // and height when drawn.
            shareGroup.visibility = View.INVISIBLE
            // post runs after the next layout pass, so shareImage reads the card's laid-out size
            // instead of zero.
            imgProduct.post { shareImage(shareView, dialogBox, activity, productId, extraInfo) }
        }

        private fun shareImage(dialogView: View, dialogBox: Dialog, activity: Activity, productId: Long, extraInfo: Ref.ObjectRef<String>) {
            val viewGroup = dialogView as ViewGroup
            // The bitmap is always 1000 pixels wide: a card of 500 by 700 gives a scale of 2 and a
            // bitmap of 1000 by 1400.
            val desiredWidth = 1000F; val scale = desiredWidth / viewGroup.width; val desiredHeight = (viewGroup.height * scale).toInt()
            val bitmap = Bitmap.createBitmap(desiredWidth.toInt(), desiredHeight, Bitmap.Config.ARGB_8888)
            // The card is drawn before the dialog is dismissed, so the bitmap holds its content.
            val canvas = Canvas(bitmap); canvas.scale(scale, scale); canvas.save(); viewGroup.draw(canvas); dialogBox.dismiss()
            // The image is saved as "<productId>.jpg" by the invoice screen's imageSaver, which
            // returns the uri to share.
            val theUri = ActivityInvoiceA4.imageSaver.save(activity, bitmap, "$productId.jpg")
            val sharingIntent = Intent(); sharingIntent.action = Intent.ACTION_SEND; sharingIntent.type = "image/jpeg"
            // extraInfo is filled only by shareText, so on this path the text extra is whatever it
            // already holds.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, extraInfo.element); sharingIntent.putExtra(Intent.EXTRA_STREAM, theUri)
            activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.send_price)))
        }

        private fun shareText(msel_CostPrice: MySelector, price: Ref.DoubleRef, skuId: Long, productId: Long, checkCopyCode: CheckBox,
                              extraInfo: Ref.ObjectRef<String>, activity: Activity, productFullName: String, checkInnerCode: CheckBox,
                              skuCode: String, showBuyPrice: Ref.BooleanRef, checkBuyPrice: CheckBox, priceSub: Double,
                              checkMinInventory: CheckBox, barcode: String, checkCost: CheckBox, code: String,
                              imageForSend: Ref.ObjectRef<File?>, dialogBox: Dialog) {

            // Same price choice as buildShareImage; the last value stays in price for later taps.
            if (msel_CostPrice.getCurrentSelectedItem() == 0) price.element = if (skuId > 0) SkuRepo.getSellPrice2(skuId) else ProductDao.getSellPrice2(productId)
            else if (msel_CostPrice.getCurrentSelectedItem() == 1) price.element = if (skuId > 0) SkuRepo.getSellPrice(skuId) else ProductDao.getSellPrice(productId)
            // Each checked item appends a line that starts with "\n", so the text begins with a
            // newline; for example, barcode only gives "\n<barcode label> : <code>".
            if (checkCopyCode.isChecked) extraInfo.element = extraInfo.element + "\n" + activity.getString(R.string.barcode) + " : " + productFullName
            if (checkInnerCode.isChecked) extraInfo.element = extraInfo.element + "\n" + activity.getString(R.string.inner_code) + " : " + skuCode
            if (showBuyPrice.element && checkBuyPrice.isChecked) extraInfo.element = extraInfo.element + "\n" + activity.getString(R.string.buy_price) + " : " + PriceFormatter.format2(priceSub) + " " + SupermarketApp.currency
            if (price.element > 0.0) extraInfo.element = extraInfo.element + "\n" + activity.getString(R.string.share_price) + " : " + PriceFormatter.format2(price.element) + " " + SupermarketApp.currency
            if (checkMinInventory.isChecked) extraInfo.element = extraInfo.element + "\n" + activity.getString(R.string.share_invoice_info) + " : " + barcode
            if (checkCost.isChecked) extraInfo.element = extraInfo.element + "\n" + activity.getString(R.string.share_barcode) + " : " + code
            // The check and the shared uri both use the product's image file, named
            // product_<productId>.jpg.
            imageForSend.element = null; val imageFilePath = SupermarketApp.imageDir + "product_" + productId + ".jpg"
            // With no local image, the download runs in the background and shareDownloaded shares
            // once it finishes.
            if (!File(imageFilePath).exists()) { val downloadTask = Runnable { downloadImage(productId, imageForSend) }
                BackgroundTask(downloadTask, activity).execute { shareDownloaded(imageForSend, extraInfo, activity) } }
            else { val shareIntent = Intent(); shareIntent.action = Intent.ACTION_SEND; shareIntent.type = "image/jpeg"
                // The FileProvider authority is the package name plus ".provider" and must match
                // the provider the app declares.
                val uriForFile = FileProvider.getUriForFile(SupermarketApp.context, activity.packageName + ".provider", File(imageFilePath))
                shareIntent.putExtra(Intent.EXTRA_TEXT, extraInfo.element); shareIntent.putExtra(Intent.EXTRA_STREAM, uriForFile)
                activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.send_price))) }
            // The dialog is dismissed on both paths once the share has been started or handed to
            // the background task.
            dialogBox.dismiss()
        }

        class ImageSaveCallback(private val imageForSend: Ref.ObjectRef<File?>) : Response.Listener<Bitmap> {
            override fun onResponse(response: Bitmap?) {
                // The bitmap is saved as soon as it arrives; a null response leaves the shared
                // cell unset.
                saveBitmap(response)
            }

            private fun saveBitmap(bitmap: Bitmap?) {
                if (bitmap == null) return
                // The fixed name means each download overwrites the previous one; use closes the
                // stream even if compression throws.
                FileOutputStream(File(SupermarketApp.shareDir, "to.jpeg")).use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream)
                }
                // The cell is set only after the file is fully written, so a non-null value means
                // the file exists.
                imageForSend.element = File(SupermarketApp.shareDir, "to.jpeg")
            }
        }

        // A failed download leaves the image empty, so only the text is shared.
        class ImageErrorListener : Response.ErrorListener { override fun onErrorResponse(error: VolleyError?) {} }

        private fun downloadImage(productId: Long, imageForSend: Ref.ObjectRef<File?>) {
            // The image is requested at no more than 1000 x 1000. Any exception while building,
            // queuing or waiting for the request is dropped, which leaves imageForSend null so only
            // text is shared.
            try { val future = RequestFuture.newFuture<Bitmap>()
                // The future serves as both the success and the error listener, so get() below
                // either returns the bitmap or throws.
                val imgRequest = ImageRequest("http://www.store-images.example/app/supermarket/img/" + AccountManager.getShopCode() + "/product_" + productId + ".jpg",
                    future, 1000, 1000, null, future)
                SupermarketApp.addToRequestQueue(imgRequest, "")
                // get() blocks until the request ends, which is why this runs inside the
                // background task and not on the main thread.
                ImageSaveCallback(imageForSend).onResponse(future.get()) } catch (ex: Exception) { }
        }

        private fun shareDownloaded(imageForSend: Ref.ObjectRef<File?>, extraInfo: Ref.ObjectRef<String>, activity: Activity) {
            val imageFile = File(SupermarketApp.shareDir, "to.jpeg")
            // A null cell means the download failed or returned nothing, so only the text is
            // shared.
            if (imageForSend.element != null) {
                // Replaces the VM policy with one that has no detections set before the file uri
                // is handed to another app.
                try { StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
                    val uriForFile = FileProvider.getUriForFile(SupermarketApp.context, SupermarketApp.context.packageName + ".provider", imageFile)
                    val waIntent = Intent(Intent.ACTION_SEND); waIntent.type = "image/jpeg"
                    waIntent.putExtra(Intent.EXTRA_TEXT, extraInfo.element)
                    if (imageForSend.element != null) { waIntent.putExtra(Intent.EXTRA_STREAM, uriForFile) }
                    activity.startActivity(Intent.createChooser(waIntent, activity.getString(R.string.send_price)))
                } catch (ex: Exception) { AppUtils.showToast(activity, activity.getString(R.string.error_share_text)) } }
            else { AppUtils.shareText(activity, extraInfo.element) }
        }

        private fun openInputs(activity: Activity, productId: Long, dialog: DialogBuilder) {
            // Opens the movement editor with type "input"; openOutputs below uses "output".
            activity.startActivity(Intent(activity, ActivityAddOrEditInputOutput::class.java).putExtra("product_id", productId).putExtra("type", "input")); dialog.dismiss()
        }

        private fun openOutputs(activity: Activity, productId: Long, dialog: DialogBuilder) {
            activity.startActivity(Intent(activity, ActivityAddOrEditInputOutput::class.java).putExtra("product_id", productId).putExtra("type", "output")); dialog.dismiss()
        }

        private fun confirmDelete(productId: Long, activity: Activity, item: ActivityListProduct.ProductItem?, dialog: DialogBuilder) {
            // A true isDenied result for the edit-product permission shows permission_denied and
            // keeps the menu open.
            if (PermissionManager.isDenied(PermissionManager._EDIT_PRODUCT_PERMISSION, productId)) { AppUtils.showMessage(activity, R.string.permission_denied); return }
            showDeleteConfirm(activity, item, productId); dialog.dismiss()
        }

        private fun showTransferMenu(activity: Activity, dialog: DialogBuilder, productId: Long) {
            // The transfer choices open in a second dialog, and the product menu is dismissed.
            val transferView = activity.layoutInflater.inflate(R.layout.edit_info_dialog, null)
            val transferDialog = AppDialogs.createStyledDialog(activity, transferView)
            if (!activity.isFinishing) transferDialog.show()
            transferView.findViewById<TextView>(R.id.edit_info_dialog_header).text = activity.getText(R.string.transfer_item_operation)
            val lytButtons = transferView.findViewById<LinearLayout>(R.id.lytAll)
            // One row opens this product's transfer list and the other starts a new transfer; both
            // close the transfer dialog.
            AppUtils.addTitledRow(activity, lytButtons, activity.getString(R.string.show_list), activity.getString(R.string.icon_list)) { openTransferList(activity, productId, transferDialog) }
            AppUtils.addTitledRow(activity, lytButtons, activity.getString(R.string.new_operation), activity.getString(R.string.transfer_item_operation)) { openTransferEdit(activity, productId, transferDialog) }
            AppUtils.applyFontToViews(transferView as ViewGroup); dialog.dismiss()
        }

        private fun openTransferList(activity: Activity, productId: Long, dialog: Dialog) { activity.startActivity(Intent(activity, ActivityTransferList::class.java).putExtra("product_id", productId)); dialog.dismiss() }

        private fun openTransferEdit(activity: Activity, productId: Long, dialog: Dialog) { activity.startActivity(Intent(activity, ActivityAddOrEditProductTransfer::class.java).putExtra("product_id", productId)); dialog.dismiss() }

        private fun openProductReport(activity: Activity, productId: Long, dialog: DialogBuilder) {
            // Opens the report screen for this product and closes the menu.
            activity.startActivity(Intent(activity, ActivityReport::class.java).putExtra("product_id", productId)); dialog.dismiss() }

        /**
         * Shared entry point: the details screen and the product list both open this menu. item is
         * null when called from the details screen, and imagePath is passed on to ImageLoader.
         */
        fun showProductMenu(activity: Activity, item: ActivityListProduct.ProductItem?, productId: Long, imagePath: Long) {
            val dialog = DialogBuilder(activity); val dialogView = activity.layoutInflater.inflate(R.layout.list_product_dialog, null)
            val dialogContainer = dialogView.findViewById<LinearLayout>(R.id.lytAll)
            val profileImage = dialogView.findViewById<CircleImageView>(R.id.headerProfileImage)

            dialogView.findViewById<TextView>(R.id.edit_info_dialog_header).text = activity.getText(R.string.product_menu_dialog_title)
            ImageLoader().loadImage(activity, "product_$productId", profileImage, imagePath)
            AppUtils.addTitledRow(activity, dialogContainer, activity.getString(R.string.add_input_operation), activity.getString(R.string.icon_input)) { openInputs(activity, productId, dialog) }
            AppUtils.addTitledRow(activity, dialogContainer, activity.getString(R.string.add_output_operation), activity.getString(R.string.exit_operation_title)) { openOutputs(activity, productId, dialog) }
            // The transfer option appears only when there are multiple stores.
            if (PremiumManager.hasMultipleStores()) { AppUtils.addTitledRow(activity, dialogContainer, activity.getString(R.string.add_transfer), activity.getString(R.string.transfer_item_operation)) { showTransferMenu(activity, dialog, productId) } }
            AppUtils.addTitledRow(activity, dialogContainer, activity.getString(R.string.item_report_title), activity.getString(R.string.icon_list)) { openProductReport(activity, productId, dialog) }
            // Non-advanced products get a share row and a copy row; advanced products get the SKU
            // list row instead.
            if (!ProductDao.isAdvancedProduct(productId)) { AppUtils.addTitledRow(activity, dialogContainer, activity.getString(R.string.add_variable_sku), activity.getString(R.string.icon_list)) { openStockDialog(activity, productId, dialog) } }
            else { AppUtils.addTitledRow(activity, dialogContainer, activity.getString(R.string.add_variable_sku_advanced), activity.getString(R.string.icon_list)) { openSkuList(activity, productId, dialog) } }
            if (!ProductDao.isAdvancedProduct(productId)) { AppUtils.addTitledRow(activity, dialogContainer, activity.getString(R.string.copy), activity.getString(R.string.icon_copy)) { openCopyProduct(activity, productId, dialog) } }
            AppUtils.addTitledRow(activity, dialogContainer, activity.getString(R.string.edit_the_selected_item), activity.getString(R.string.edit_title)) { openEditAuto(productId, activity, dialog) }
            // The delete row first checks the edit permission, then asks for confirmation.
            AppUtils.addTitledRow(activity, dialogContainer, activity.getString(R.string.delete_selected_item), activity.getString(R.string.delete_title)) { confirmDelete(productId, activity, item, dialog) }
            AppUtils.showBottomSheet(activity, dialog, dialogView)
        }
    }
    /**
     * Forwards a tap on the details text to the table's click listener, which opens the report.
     */
    private fun clickLayout(lyt: TableLayout, p1: View?) { lyt.callOnClick() }
    private fun openReport(activity: ActivityViewProduct) {
        // Uses the activity's own productId, so the report covers the product on screen.
        activity.startActivity(Intent(activity, ActivityReport::class.java).putExtra("product_id", activity.productId))
    }
}
