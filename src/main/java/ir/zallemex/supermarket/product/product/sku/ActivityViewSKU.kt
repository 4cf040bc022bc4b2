/*
 * Shows one SKU's details and the action menu for it. onCreate reads sku_id from the intent, finds
 * the owning product, checks permissions, and wires the action button, the bottom card and
 * pull-to-refresh. Each resume or refresh runs refreshContent, which clears lytAll and rebuilds
 * every section from ledger, inventory and in/out data. The fields skuId, productId, stock and
 * unit are filled before the section builders read them, so refreshContent must not run before
 * onCreate. The companion object builds a bottom-sheet menu that takes any Activity and sends each
 * row to an editor, a report, a transfer screen or the delete flow, then dismisses the sheet.
 */
package ir.zallemex.supermarket.product.product.sku

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import app.marketer.PermissionManager

import app.sku.ItemNameFormatter
import app.sku.SkuAttributeTable

import dialog.DialogBuilder

import com.google.gson.GsonBuilder

import database.LedgerQueries

import de.hdodenhof.circleimageview.CircleImageView

import app.inout.InOutTable

import app.inventory.InventoryDao

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.input_output.ActivityAddOrEditInputOutput
import ir.zallemex.supermarket.product.product.ActivityViewProduct
import ir.zallemex.supermarket.product.product.ProductDao
import ir.zallemex.supermarket.product.transfer.ActivityAddOrEditProductTransfer
import ir.zallemex.supermarket.product.transfer.ActivityTransferList
import ir.zallemex.supermarket.report.report_product_person.ActivityReport

import java.lang.reflect.Type

import kotlin.math.abs

import app.media.ImageLoader

import premium.PremiumManager

import com.google.gson.reflect.TypeToken

import sku.SkuRepo

import store.StoreTable

import tools.AppDialogs
import tools.AppUtils
import tools.PriceFormatter
import tools.ProfitCalculator
import tools.activity.SecureBaseActivity
import tools.custom_views.MyImageView

import widgets.EditFieldView
import widgets.ExpandableSection
import widgets.FormViews
import widgets.MessageBar

/**
 * Uses bottomView, swipeRefreshLayout, img and self from SecureBaseActivity, so these are ready
 * once super.onCreate has run.
 */
class ActivityViewSKU : SecureBaseActivity() {
    /**
     * Stays 0 if the intent has no sku_id extra; onCreate treats 0 as "no record" and finishes.
     */
    private var skuId: Long = 0L
    private var productId:Long=0L
    /**
     * Holds the SKU's updateTime, set in refreshContent. It is passed as the last argument to
     * ImageLoader.loadImage and to showActionMenu, so it is 0 until the first refresh.
     */
    private var stock: Long = 0L
    /**
     * Filled from ProductDao.getUnit in onCreate and added after every quantity shown; it is empty
     * before that.
     */
    private var unit:String=""
    /**
     * Root container that refreshContent empties and refills; it is assigned in onCreate and must
     * be set before the first refreshContent.
     */
    lateinit var lytAll: LinearLayout

    /**
     * A non-negative price is shown as is. A negative one shows its absolute value in red followed
     * by " - ". For example, -1500 becomes the formatted 1500 and " - " in red, then the currency.
     */
    private fun setPriceText(row: LinearLayout, price: Double) {
        if (price >= 0) row.findViewById<TextView>(R.id.txt_desc).text =
            Html.fromHtml("${PriceFormatter.formatPlain(price)} ${SupermarketApp.currency}")
        else
            row.findViewById<TextView>(R.id.txt_desc).text =
                Html.fromHtml("${AppUtils.wrapRedFont("${PriceFormatter.formatPlain(abs(price))} - ")} ${SupermarketApp.currency}")
    }
    /**
     * Zero counts as a balance, not a debt. A negative value switches the label to the debtor
     * string and shows abs(balance), so -3 shows as debtor : 3 with the unit.
     */
    private fun showRemainingBalance(balance:Double,activity:ActivityViewSKU) {
        if (balance >= 0)
            activity.bottomView.setTitleHtml("${activity.getString(R.string.balance)} : ${
                AppUtils.wrapBold(PriceFormatter.format2(balance))} ${activity.unit}"
        )
        else
            activity.bottomView.setTitleHtml("${activity.getString(R.string.debtor)} : ${
                AppUtils.wrapBold(PriceFormatter.format2(abs(balance)))} ${activity.unit}"
        )

    }
    /**
     * Adds a labelled row to the table and also overwrites the header txtBalance text. Each call
     * replaces the previous text, so after addTransfersSection the header shows the last row
     * added, which is the total.
     */
    private fun addValueRow(activity:ActivityViewSKU,
        table: TableLayout, price: Double, label: String) {
        val value = "${AppUtils.wrapBold(PriceFormatter.formatWithoutSign(price))} ${activity.unit}"
        if (price >= 0) {
            FormViews.createTitledRow(activity, table, label, value)
            activity.findViewById<TextView>(R.id.txtBalance).text = "$label: ${Html.fromHtml(value)}"
        }
        else {
            // A negative value is drawn in red with the debtor word; formatWithoutSign already
            // drops the minus sign.
            FormViews.createTitledRow(activity, table, label,
                AppUtils.wrapRedFont("$value ${activity.getString(R.string.debtor)}"))
            activity.findViewById<TextView>(R.id.txtBalance).text =
                "$label: ${Html.fromHtml("$value ${activity.getString(R.string.debtor)}")}"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_sku)
        skuId = intent.getLongExtra("sku_id", 0L)
        // Local read-only copies; the click and refresh lambdas below capture these, not later
        // changes to the fields.
        val skuId=skuId
        productId = SkuRepo.getProductId(skuId)
        val productId=productId
        // A missing extra or an SKU with no product gives 0, and the screen closes before any view
        // is built.
        if (skuId==0L || productId==0L) {
            AppUtils.showMessage(this, R.string.no_record)
            finish()
            return
        }
        if (PermissionManager.isDenied(PermissionManager._VIEW_PRODUCT_PERMISSION,this.productId)) showErrorAndExit()
        unit= ProductDao.getUnit(productId )
        // Recalculates the SKU's inventory before the first display, so the balance read in
        // refreshContent is current.
        InventoryDao.recalculateSkuInventory(this.productId, skuId)
        setHeaderTitle(getString(R.string.view_item))
        setTitleResId(R.string.change_item)
        lytAll = findViewById(R.id.lytAll)
        findViewById<View>(R.id.imgAction).setOnClickListener {
            // Passes position 0 because this screen has no list; position is only used by
            // deleteSku when the host is ActivitySKUList.
            showActionMenu(
                self, 0, productId, skuId, stock
            )
        }
        // Tapping the bottom balance card opens the SKU editor for the same sku_id.
        bottomView.cardView.setOnClickListener {
            startActivity(Intent(self, ActivityAddOrEditSKU::class.java).putExtra("sku_id", skuId))
        }
        this.swipeRefreshLayout.setOnRefreshListener {
            // Stops the spinner at once. The screen is rebuilt right away from local data and
            // rebuilt again only if the sync callback reports true.
            this.swipeRefreshLayout.setRefreshing(false)
            SupermarketApp.syncController.start(this)
                {
                    if (it) refreshContent()
                }
             refreshContent()
        }
    }

    /**
     * Runs every time the screen comes back, so changes made in the editor or in/out screens
     * appear without a manual refresh.
     */
    override fun onResume() {
        super.onResume()
        refreshContent()
        ImageLoader().loadImage(this, "sku_" + skuId, this.img, stock)
    }

    /**
     * Rebuilds the whole screen. removeAllViews comes first because every call adds fresh
     * sections, and without it repeated resumes would stack duplicates. Section order follows call
     * order: header fields, balance, stock values, specifications, extra info, online shop, then
     * the record info.
     */
    fun refreshContent() {
        lytAll.removeAllViews()
        val item = LedgerQueries.loadSku(skuId)
        // Stored before the image loads below and before showActionMenu reads it.
        stock = item.updateTime
        // Read once and used by both the header and the inventory field in the extra info section.
        val balance = InventoryDao.getSkuRow(skuId).balance
        if (!PermissionManager.isDenied(PermissionManager._VIEW_INVENTORY_PERMISSION,productId))
          showRemainingBalance(balance, this)
        // A new image view is created on each rebuild and replaces img, so later loads target the
        // view that is on screen.
        img = MyImageView(
            self, this.lytAll, textResId = R.string.sku_title).imageView
        ImageLoader().loadImage(this, "sku_" + skuId, img, stock)
        EditFieldView(self, this.lytAll, item.name, label = getString(R.string.name))
        EditFieldView(self, this.lytAll, item.skuCode, label = getString(R.string.code))
        if (!PermissionManager.isDenied(PermissionManager._VIEW_BUY_PRICE_PERMISSION,productId))
            EditFieldView(self, this.lytAll, "${PriceFormatter.format2(item.buyPrice)} ${SupermarketApp.currency}",
                label = getString(R.string.buy_price))
        EditFieldView(self, lytAll, "${PriceFormatter.format2(item.sellPrice)} ${SupermarketApp.currency}",
            label = getString(R.string.sell_price))
        addTransfersSection()
        addStockSection()
        //extra attributes
        val attrSection = ExpandableSection(this, lytAll, title = getString(R.string.specifications))
       // Builds the runtime type List<LongPair> so Gson can turn the stored JSON text into typed
       // pairs. Each first value is an attribute id and each second value is passed to
       // ItemNameFormatter.
       val type: Type = TypeToken.getParameterized(List::class.java, SkuAttributeTable.LongPair::class.java).type
        val list = GsonBuilder().create().fromJson<ArrayList<SkuAttributeTable.LongPair>>(item.attributes, type)
        list.forEach {
            val key = SkuAttributeTable.getAttributeName(it.first)
            val value = ItemNameFormatter.format(it.second)
            EditFieldView(self, attrSection.lytBody, value, label = key)
        }
        // With no attributes, the section shows a centred "no specification" text instead of an
        // empty body.
        if (list.size == 0) FormViews.createTextView(self, attrSection.lytBody, getString(R.string.no_spec_defined),
            gravity = Gravity.CENTER)
        //extra info section
        val infoSection = ExpandableSection(this, lytAll, title = getString(R.string.extra_info))
        EditFieldView(self, infoSection.lytBody, item.info, label = getString(R.string.info))
        EditFieldView(self, infoSection.lytBody, item.productLabel, false, label = getString(R.string.main_unit))
        EditFieldView(self, infoSection.lytBody, item.barCode, false, label = getString(R.string.bar_code))
        EditFieldView(
            self, infoSection.lytBody,
            if (item.minInventory > 0.0) "${PriceFormatter.format2(item.minInventory)} $unit" else "",
            label = getString(R.string.min_inventory))
        if (!PermissionManager.isDenied(PermissionManager._VIEW_INVENTORY_PERMISSION,productId))
            EditFieldView(self, infoSection.lytBody, "${PriceFormatter.format2(balance)}",
                label = getString(R.string.inventory))
        EditFieldView(self, infoSection.lytBody, PriceFormatter.formatPlain(item.weight),
            label = AppUtils.wrapSmallFont("${getString(R.string.weight)} (\u06af\u0631\u0645) "))
        EditFieldView(self, infoSection.lytBody,
            "${PriceFormatter.formatPlain(item.length)} - ${PriceFormatter.formatPlain(item.width)} - ${PriceFormatter.formatPlain(item.height)} ${"\u0645\u06cc\u0644\u06cc\u200c\u0645\u062a\u0631"} ",
            label = AppUtils.wrapSmallFont("${getString(R.string.dimension_lwh)} (\u0645\u06cc\u0644\u06cc\u200c\u0645\u062a\u0631) ")
        )
        // Only built when PremiumManager reports an online shop. It shows the active state in
        // green or red and the online discount percent.
        if (PremiumManager.isOnlineShop()) {
            val onlineshopSection = ExpandableSection(this, lytAll, title = getString(R.string.onlineshop_sectoin))
            // Only the value 1 counts as active; any other value is shown as inactive.
            FormViews.createTitledRow(this, onlineshopSection.lytBody, getString(R.string.activity),
                if (item.isOnline==1) AppUtils.wrapGreenFont("\u0641\u0639\u0627\u0644")
                else AppUtils.wrapRedFont("\u063a\u06cc\u0631 \u0641\u0639\u0627\u0644"))
            FormViews.createTitledRow(this, onlineshopSection.lytBody, getString(R.string.off_percent),
                "${PriceFormatter.formatPlain(item.onlineOff)} % ")
            FormViews.alternateRowBackgrounds(self, onlineshopSection.lytBody,false)
        }
        ProductDao.showRecord(this, lytAll, "sku", skuId)
        // Runs after all sections exist so the font reaches every view added above.
        AppUtils.applyFontToViews(window.decorView as ViewGroup)
        swipeRefreshLayout.setRefreshing(false)
    }
    /**
     * Builds the expanded balance table: inward, outward, an optional balance per store, then the
     * total. It returns without adding anything if the user may not view inventory.
     */
    fun addTransfersSection() {
        if (PermissionManager.isDenied(PermissionManager._VIEW_PRODUCT_PERMISSION,productId)) showErrorAndExit()
        if (PermissionManager.isDenied(PermissionManager._VIEW_INVENTORY_PERMISSION,productId)) return
        // Recalculates again because each refresh can follow edits made in other screens.
        InventoryDao.recalculateSkuInventory(productId, skuId)
        val transfersSection = ExpandableSection(
            this, lytAll, title = getString(R.string.balance), isExpanded = true
        )
        val table = TableLayout(this)
        transfersSection.lytBody.addView(table)
        // This r holds the SKU's totals; the loop below declares its own r per store, and the
        // total row at the end reads this outer one.
        val r = InventoryDao.getSkuRow(skuId)
        FormViews.createTitledRow(this, table, getString(R.string.inward) , "${PriceFormatter.formatPlain(r.input)} $unit")
        FormViews.createTitledRow(this, table, getString(R.string.outward), "${PriceFormatter.formatPlain(r.output)} $unit")
        if (PremiumManager.hasMultipleStores()) {
            val color = getColorOf(R.color.bluish_grey_5)
            MessageBar(this, table, getString(R.string.store_product_count), color = color)
            // Passing 0 as the product id with the skuId loads the store rows for this SKU.
            val stores = InventoryDao.loadProductStoreRows(0L,skuId)
            for (r in stores) addValueRow(this, table, r.balance, StoreTable.getStoreName (r.storeId))
        }
        // Added last so that the header txtBalance ends up showing the total, not a store balance.
        addValueRow(this, table, r.balance, getString(R.string.balance_total))
         // The hint text forwards its click to the table, so both open the same report.
         FormViews.createTextView(self, table, "\n${AppUtils.wrapSmallFont(getString(R.string.view_report))}",
            gravity = Gravity.CENTER) { table.callOnClick() }
        table.setOnClickListener {
            startActivity(Intent(self, ActivityReport::class.java).putExtra("sku_id", skuId))
        }
        FormViews.alternateRowBackgrounds(self, table, false)
    }
    /**
     * Value section with average buy and sell prices, input and output sums and profit or loss. It
     * is skipped entirely without the report-part permission.
     */
    fun addStockSection() {
        if (PermissionManager.isDenied(PermissionManager._VIEW_REPORT_PART_PERMISSION,productId)) return
        val section = ExpandableSection(
            this, lytAll, title = getString(R.string.stock)
        )
        val table = TableLayout(this)
        section.lytBody.addView(table)
        val inputVal = InOutTable.sumInputValue("sku", skuId)
        val outputVal =InOutTable.sumOutputValue("sku", skuId)
        val avgPrice = ProductDao.getAverageInputPrice("sku", skuId)
        val avgSellingPrice = ProductDao.getAverageOutputPrice("sku", skuId)
        FormViews.createTitledRow(this, table, getString(R.string.avg_input_price),
            "${PriceFormatter.formatPlain(avgPrice)} ${SupermarketApp.currency}")
        FormViews.createTitledRow(this, table, getString(R.string.avg_output_price),
            "${PriceFormatter.formatPlain(avgSellingPrice)} ${SupermarketApp.currency}")
        FormViews.createTitledRow(this, table, getString(R.string.input_sum),
            "${PriceFormatter.formatPlain(inputVal)} ${SupermarketApp.currency}")
        FormViews.createTitledRow(this, table, getString(R.string.output_sum),
            "${PriceFormatter.formatPlain(outputVal)} ${SupermarketApp.currency}")
        // Keeps the row so the callback can replace the "..." text later; if the screen is rebuilt
        // first, the callback writes to a row that is no longer shown.
        val row = FormViews.createTitledRow(this, table, getString(R.string.profit_loss), "...")
        // the profit/loss value arrives later and replaces the placeholder
        ProfitCalculator().calculate(this, "sku", skuId) {setPriceText(row, it)}
        FormViews.alternateRowBackgrounds(self, table)
        AppUtils.applyFontToViews(section)
    }
    companion object {
        /**
         * Builds the bottom sheet of actions for one SKU. The parameter named unit is only passed
         * to ImageLoader.loadImage; this screen passes its stock field there. Every row handler
         * dismisses the sheet after starting its target, except the delete row when permission is
         * denied.
         */
        fun showActionMenu(
            activity: Activity, position: Int, productId: Long, skuId: Long, unit: Long
        ) {
            val dialog = DialogBuilder(activity)
            val dialogView: View = activity.layoutInflater.inflate(R.layout.bottomsheet_2, null)
            val table =
                dialogView.findViewById<LinearLayout>(R.id.lytAll)
            val imgV =
                dialogView.findViewById<View>(R.id.imgV) as CircleImageView
            val txtTitle = dialogView.findViewById<TextView>(R.id.txtTitle)
            txtTitle.text = activity.getText(R.string.sku_title)
            // Clears any earlier bitmap so the circle view does not show a previous image while
            // the new one loads.
            imgV.setImageBitmap(null)
            ImageLoader().loadImage(activity, "sku_$skuId", imgV, unit)
            AppUtils.addTitledRow(
                activity, table, activity.getString(R.string.enter),
                activity.getString(R.string.goods_enter_products)) {
                startInputActivity(activity, productId, skuId, dialog)
            }
            AppUtils.addTitledRow(
                activity, table, activity.getString(R.string.exit),
                activity.getString(R.string.goods_exit_light_products)) {
                startOutputActivity(activity, productId, skuId, dialog)
            }
            // The transfers row exists only when there are multiple stores.
            if (PremiumManager.hasMultipleStores()) AppUtils.addTitledRow(
                activity, table, activity.getString(R.string.transfers_menu),
                activity.getString(R.string.tranfers)) {
                showTransferOptions(activity, dialog, productId, skuId)
            }
            AppUtils.addTitledRow(
                activity, table, activity.getString(R.string.operations_report),
                activity.getString(R.string.goods_exit_light_products)) {
                startReport(activity, productId, skuId, dialog)
            }
            AppUtils.addTitledRow(
                activity, table, activity.getString(R.string.view_product), activity.getString(
                    R.string.goods_exit_light_products
                ))
            {
                openProduct(activity, productId, skuId, dialog)
            }
            AppUtils.addTitledRow(
                activity, table, activity.getString(R.string.update_item), activity.getString(
                    R.string.change_item
                ))
            {
                openEditSku(activity, skuId, dialog)
            }
            AppUtils.addTitledRow(
                activity, table, activity.getString(R.string.delete_spec), activity.getString(
                    R.string.del_red_alert
                ))
            {
                onDeleteClick(productId, activity, position, skuId, dialog)
            }
            AppUtils.showBottomSheet(activity, dialog, dialogView)
        }

        private fun startInputActivity(
            activity: Activity, productId: Long, skuId: Long,
            dialog: DialogBuilder
        ) {
            activity.startActivity(
                Intent(
                    activity,
                    ActivityAddOrEditInputOutput::class.java
                ).putExtra("product_id", productId).putExtra("sku_id", skuId).putExtra("type", "input")
            )
            dialog.dismiss()
        }

        private fun startOutputActivity(
            activity: Activity, productId: Long, skuId: Long,
            dialog: DialogBuilder
        ) {
            activity.startActivity(
                Intent(
                    activity,
                    ActivityAddOrEditInputOutput::class.java
                ).putExtra("product_id", productId).putExtra("sku_id", skuId).putExtra("type", "output")
            )
            dialog.dismiss()
        }
        /**
         * Opens a second dialog with the transfer list and new-transfer rows, then dismisses the
         * bottom sheet. Each row in it dismisses this new dialog, not the sheet.
         */
        private fun showTransferOptions(
            activity: Activity, dialog: DialogBuilder, product_id: Long, sku_id: Long) {
            val dialogView = activity.layoutInflater.inflate(R.layout.dialog_2, null)
            val alertDialog = AppDialogs.createStyledDialog(activity, dialogView)
            // Skips show while the activity is finishing; the views inside are still filled.
            if (!activity.isFinishing) alertDialog.show()
            val txtTitle = dialogView.findViewById<TextView>(R.id.txtTitle)
            txtTitle.text = activity.getText(R.string.tranfers)
            val table = dialogView.findViewById<LinearLayout>(R.id.lytAll)
            AppUtils.addTitledRow(
                activity, table, activity.getString(R.string.list_of_transfers),
                activity.getString(R.string.goods_exit_light_products)) {
                startTransferList(activity, product_id, sku_id, alertDialog)
            }
            AppUtils.addTitledRow(
                activity, table, activity.getString(R.string.transfer_products),
                activity.getString(R.string.tranfers)) {
                startProductTransfer(activity, product_id, sku_id, alertDialog)
            }
            AppUtils.applyFontToViews(dialogView as ViewGroup)
            dialog.dismiss()
        }

        private fun startTransferList(
            activity: Activity, productId: Long, skuId: Long, dialog: Dialog) {
            activity.startActivity(
                Intent(activity, ActivityTransferList::class.java).putExtra(
                    "product_id",
                    productId)
                    .putExtra("sku_id", skuId))
            dialog.dismiss()
        }

        private fun startProductTransfer(
            activity: Activity, productId: Long, skuId: Long,
            dialog: Dialog) {
            activity.startActivity(
                Intent(
                    activity,
                    ActivityAddOrEditProductTransfer::class.java
                ).putExtra("product_id", productId).putExtra("sku_id", skuId)
            )
            dialog.dismiss()
        }

        private fun startReport(
            activity: Activity, productId: Long, skuId: Long,
            dialog: DialogBuilder
        ) {
            activity.startActivity(
                Intent(
                    activity,
                    ActivityReport::class.java
                ).putExtra("product_id", productId).putExtra("sku_id", skuId)
            )
            dialog.dismiss()
        }
        private fun openProduct(activity: Activity, productId: Long, skuId:Long,
                                                dialog: DialogBuilder) {
            ProductDao.openProductView(activity, productId)
            dialog.dismiss()
        }
        private fun openEditSku(activity: Activity,skuId:Long,
        dialog: DialogBuilder) {
            activity.startActivity(
               Intent(activity, ActivityAddOrEditSKU::class.java).putExtra("sku_id", skuId)
            )
            dialog.dismiss()
        }
        /**
         * Checks the edit permission before asking for confirmation. When access is denied, only a
         * message is shown and the sheet stays open.
         */
        private fun onDeleteClick(
            productId: Long, activity: Activity, position: Int, skuId: Long, dialog: DialogBuilder
        ) {
            if (PermissionManager.isDenied(PermissionManager._EDIT_PRODUCT_PERMISSION, productId)) {
                AppUtils.showMessage(activity, R.string.no_access)
                return
            }
            confirmDelete(activity, position, skuId)
            dialog.dismiss()
        }
        /**
         * Shows a two-button dialog titled with the SKU name in red. Only the confirm button
         * deletes; cancel calls doNothing.
         */
        fun confirmDelete(activity: Activity, position: Int, skuId: Long) {
            val title = "${AppUtils.wrapRedFont(activity.getString(R.string.delete_spec))} : ${SkuRepo.getName(skuId)}"
            val message:String=activity.getString(R.string.delete_confirm)
            val onConfirm = Runnable { deleteSku(skuId, activity, position) }
            AppDialogs.showTwoButtonDialogWithDefaults(
                activity,
                title,
                message,
                onCancel = { doNothing() },
                onConfirm = onConfirm
            )
        }

        /**
         * Marks the SKU as removed through SkuRepo.setRemoved, then updates whichever screen hosts
         * the menu.
         */
        private fun deleteSku(skuId: Long, activity: Activity, position: Int) {
            SkuRepo.setRemoved(skuId, true)
            AppUtils.showMessage(activity, R.string.removed_left_list)
            // In the list screen the item is taken out of the adapter at the given position. Any
            // other host is closed, since the SKU it shows is now removed.
            if (activity is ActivitySKUList) {
                val fl = activity
                fl.mAdapter.notifyItemRemoved(position)
                fl.filteredItems.remove(fl.filteredItems.removeAt(position))
            } else activity.finish()
        }

        /**
         * Empty cancel handler for confirmDelete, so cancelling just closes the dialog.
         */
        private fun doNothing() {}
    }
}
