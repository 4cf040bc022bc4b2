/*
 * Shows one purchase, sale, service or account movement from the in_out table, chosen by the
 * "in_out_id" intent extra. populateViews reloads the record and rebuilds the whole form in lytAll
 * on every resume and on pull-to-refresh. A record counts as a sale when its input is above zero,
 * and that choice picks the view permission, the header and which fields appear. The companion
 * holds the options and delete dialogs, which take any BaseActivity, so report screens can use
 * them too; removeItemOrFinish then either removes the report row or closes this screen.
 */
package ir.zallemex.supermarket.product.input_output

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import belvara.BelvaRaRepository
import buysell.BuySellRepository
import obnetec.ObneTecRepo
import database.LedgerQueries
import de.hdodenhof.circleimageview.CircleImageView
import dialog.DialogBuilder
import app.media.ImageLoader
import app.inout.InOutTable
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.product.product.ProductDao
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import app.person.balance.PersonDao
import app.marketer.PermissionManager
import premium.PremiumManager
import service.ServiceRepo
import store.StoreTable
import tools.AppUtils
import tools.Calculations
import tools.AppDialogs
import tools.PriceFormatter
import tools.activity.SecureBaseActivity as BaseActivity
import tools.custom_views.MyImageView
import tools.custom_views.my_selector.MySelector
import sku.SkuRepo as ProductVariantTable
import widgets.EditFieldView
import widgets.FormViews

/**
 * View a purchase/sale in_out record with all details:
 * product info, amounts, profit, seller/buyer, transport, shop.
 */
class ActivityViewInOut : BaseActivity() {

    /**
     * Id from the intent; it stays 0 when the extra is absent.
     */
    private var inOutId: Long = 0
    /**
     * Refreshed from the record on each populateViews; openBuySellView and the seller/buyer field
     * use it.
     */
    private var buySellId: Long = 0
    /**
     * Passed to the image loader with the image key.
     */
    private var updateTime: Long = 0
    /**
     * True when the sell amount is above zero. populateViews sets it again on every run.
     */
    private var mIsSell = false
    /**
     * Container for every generated field; populateViews empties it first.
     */
    lateinit var lytAll: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lyt_view_category)
        inOutId = intent.getLongExtra("in_out_id", 0)
        setTitleResId(R.string.receipt_invoice)
        lytAll = findViewById(R.id.lyt_all)

        // The card opens the edit screen, and txtRight opens the options sheet with menu position
        // 0, so deleting from here closes this activity.
        bottomView.cardView.setOnClickListener { openEditScreen(this, it) }
        bottomView.txtRight.setOnClickListener { deleteInOut(this, it) }
        swipeRefreshLayout.setOnRefreshListener { refreshOnPull(this) }
    }

    override fun onResume() {
        super.onResume()
        populateViews()
    }

    fun populateViews() {
        // populateViews runs on each resume and on each refresh, so the old views must go first or
        // every field would appear twice.
        lytAll.removeAllViews()
        val record = LedgerQueries.loadInOut(inOutId)

        buySellId = record.buySellId
        updateTime = record.updateTime
        mIsSell = record.input > 0.0

        // Only one of input and output is expected to be set, so the larger one is the quantity,
        // e.g. input 0 and output 4 give 4.
        val amount = maxOf(record.input, record.output)

        // onAccessDenied runs when isDenied returns true for the view permission that matches
        // the record's direction.
        if (mIsSell) {
            if (PermissionManager.isDenied(PermissionManager._VIEW_INPUT_PERMISSION, inOutId)) {
                onAccessDenied()
            }
        } else {
            if (PermissionManager.isDenied(PermissionManager._VIEW_OUTPUT_PERMISSION, inOutId)) {
                onAccessDenied()
            }
        }

        // The image is stored under the key "in_out_<id>", and updateTime goes along with it.
        img = MyImageView(self, lytAll).getImg()
        ImageLoader().loadImage(self, "in_out_$inOutId", img, updateTime)

        // Returned status
        if (record.belvaRaId > 0) {
            FormViews.createTextView(this, lytAll, getString(R.string.receiptReturn), gravity = 17)
        }

        // Done/Pending status
        if (mIsSell && record.productId > 0) {
            val statusSelector = MySelector(self, lytAll, title = getString(R.string.condition))
            statusSelector.addItem("   ${getString(R.string.pending)}   ") { setStatusPending(this) }
            statusSelector.addItem("   ${getString(R.string.done)}   ") { setStatusDone(this) }
            // The items are added pending then done, matching the 0 and 1 that setFinished writes,
            // so isFinish serves as the item index.
            statusSelector.selectItemAt(record.isFinish, invokeWork = false)
            FormViews.createTextView(this, lytAll, getString(R.string.explanation), gravity = 17)
            FormViews.createTextView(this, lytAll, "", gravity = 17)
        }

        // Product/Service/Account name + amount header
        var name = ""
        var unit = ""

        // Name and unit come from the first positive link, checked in the order product, service,
        // account; only the product and service branches set a header.
        if (record.productId > 0) {
            name = ProductDao.getProductName(record.productId)
            // A variant's name is appended, e.g. "Rice" and "5kg" give "Rice 5kg".
            if (record.skuId > 0) name += " " + ProductVariantTable.getName(record.skuId)

            val typeStr = getString(R.string.rial)
            // is_sub 0 picks the main unit name. Any other value picks the sub unit.
            unit = if (record.isSub == 0) ProductDao.getUnit(record.productId, typeStr)
            else ProductDao.getUnitSub(record.productId, typeStr)

            val title = if (mIsSell) getString(R.string.sell)
            else getString(R.string.purchase)
            setHeaderTitle(title)

        } else if (record.serviceId > 0) {
            name = ServiceRepo.getName(record.serviceId)
            unit = ServiceRepo.getUnit(record.serviceId)
            val title = if (mIsSell) getString(R.string.income) else getString(R.string.expenses)
            setHeaderTitle(title)

        } else if (record.obneTecId > 0) {
            name = ObneTecRepo.getName(record.obneTecId)
            unit = ObneTecRepo.getUnit(record.obneTecId)
        }

        // Name field
        EditFieldView(self, lytAll,
            name,
            descText1 = if (record.productId > 0) getString(R.string.product)
                       else if (record.serviceId > 0) getString(R.string.service)
                       else getString(R.string.account)
        ) { openLinkedRecord(record, this) }

        // Amount field
        EditFieldView(self, lytAll, PriceFormatter.format2(amount), descText1 = unit)

        // Commission field
        val commissionView = EditFieldView(self, lytAll, PriceFormatter.format2(record.fee))
        // Example label: "Commission(per kg) (USD)" when unit is kg and the currency is USD.
        commissionView.setDescText1(getString(R.string.commission) + "(" + getString(R.string.per) + " $unit) (${SupermarketApp.currency})")

        // Cost amount + Total amount (side by side)
        val costView = EditFieldView(self, text = PriceFormatter.format2(record.price),
            descText1 = "${getString(R.string.costAmount)} (${SupermarketApp.currency})")

        // Total is quantity times unit price, e.g. 3 × 1,000 = 3,000.
        val totalView = EditFieldView(self, text = PriceFormatter.format2(AppUtils.multiplyMoney(amount, record.price)),
            descText1 = "${getString(R.string.totalAmount)} (${SupermarketApp.currency})")

        // Puts the two fields on one row, total first and then cost.
        FormViews.addPair(self, lytAll, totalView, costView)
        // Only product records keep the total visible.
        if (record.productId == 0L) totalView.visibility = View.GONE

        // Hide commission for the view-only buy price level
        if (mIsSell) {
            if (PermissionManager.getPermissionLevel(PermissionManager._VIEW_BUY_PRICE_PERMISSION) == PermissionManager._VIEW_LEVEL) {
                commissionView.visibility = View.GONE
            }
        }
        // Updated service cost
        if (record.serviceId > 0 && !mIsSell) {
            EditFieldView(self, lytAll,
                PriceFormatter.format2(record.serviceFixPrice),
                descText1 = "${getString(R.string.updatedServiceCost)} ${SupermarketApp.currency}")
        }

        // Shop name
        if (record.productId > 0 && PremiumManager.hasMultipleStores()) {
            EditFieldView(self, lytAll,
                StoreTable.getStoreName(record.storeId),
                descText1 = getString(R.string.shop)
            ) { openStore(this, record) }
        }

        // Seller or Buyer
        if (buySellId > 0) {
            val buyerId = BuySellRepository.getBuyerIdValue(buySellId)
            val sellerId = BuySellRepository.getSellerId(buySellId)
            // Blank when the buy/sell has no buyer; a missing person name becomes "".
            val buyerText = if (buyerId > 0) getString(R.string.buyer) + " " + AppUtils.wrapBold(PersonDao.getName(buyerId) ?: "") else ""
            // The seller wins when both are set, otherwise the buyer text is shown, e.g. "Seller
            // <b>Name</b>".
            val sellerBuyer = if (sellerId > 0) getString(R.string.seller) + " " + AppUtils.wrapBold(PersonDao.getName(sellerId) ?: "") else buyerText

            EditFieldView(self, lytAll,
                "$sellerBuyer - ${getString(R.string.discountPercentSens)}",
                maxLines = 2,
                descText1 = getString(R.string.discountPercent)
            ) { openBuySellView(this) }
        }

        // Back buy/sell
        if (record.belvaRaId > 0) {
            EditFieldView(self, lytAll,
                getString(R.string.discountPercentSens),
                maxLines = 2,
                descText1 = getString(R.string.discountPercent)
            ) { openBelvaRa(this, record) }
        }

        // Total buy price for admin
        if (PermissionManager.isAdmin() && record.output > 0) {
            val totalBuy = Calculations().getTotalBuyPrice(inOutId)
            EditFieldView(self, lytAll,
                PriceFormatter.format2(totalBuy) + " " + SupermarketApp.currency,
                descText1 = getString(R.string.totalBuyPrice))
        }

        // Adds the shared extra details for this in_out row below the fields built above.
        ProductDao.showRecord(this, lytAll, "in_out", inOutId)

        // Runs last so that the font reaches every view added above.
        AppUtils.applyFontToViews(window.decorView as ViewGroup)
    }

    // ── Static dialogs ─────────────────────────────────────────────

    companion object {

        /**
         * Both branches flag the row as removed in the same way; only the title and warning text
         * differ, and the stronger warning is used when the record has input.
         */
        fun confirmDelete(activity: BaseActivity, inOutId: Long, menuPosition: Int) {
            val title: String; val desc: String
            if (InOutTable.hasInput(inOutId)) {
                title = activity.getString(R.string.attention)
                desc = activity.getString(R.string.deleteInvoiceWarning)
                AppDialogs.showTwoButtonDialogWithDefaults(activity, title, desc) {
                    InOutTable.setRemove(inOutId, true)
                    AppUtils.showMessage(activity, R.string.recordDeleted)
                    removeItemOrFinish(activity, menuPosition)
                }
            } else {
                title = activity.getString(R.string.confirmation)
                desc = activity.getString(R.string.deleteRecordQuestion)
                AppDialogs.showTwoButtonDialogWithDefaults(activity, title, desc) {
                    InOutTable.setRemove(inOutId, true)
                    AppUtils.showMessage(activity, R.string.recordDeletedSuccess)
                    removeItemOrFinish(activity, menuPosition)
                }
            }
        }

        fun showOptionsDialog(activity: BaseActivity, id: Long, menuPosition: Int) {
            // Sale direction decides which edit permission guards deletion.
            val isSell = InOutTable.hasInput(id)
            val updateTime = InOutTable.getLongValue("in_out", InOutTable.updateTimeColumn, id)
            val dialog = DialogBuilder(activity)
            val view = activity.getLayoutInflater().inflate(R.layout.lyt_bottom_sheet, null)
            val linearLayout = view.findViewById<LinearLayout>(R.id.lyt_all)
            val imageView = view.findViewById<CircleImageView>(R.id.image)
            val textView = view.findViewById<TextView>(R.id.txtTitle)
            textView.setText(activity.getText(R.string.operations))
            imageView.setImageBitmap(null)
            ImageLoader().loadImage(activity.self, "in_out_$id", imageView, updateTime)

            AppUtils.addTitledRow(activity, linearLayout, activity.getString(R.string.editOperation), activity.getString(R.string.receipt_invoice)) {
                // Opens the add/edit screen on the same record.
                activity.startActivity(Intent(activity.self, ActivityAddOrEditInputOutput::class.java).putExtra("in_out_id", id))
                dialog.dismiss()
            }

            AppUtils.addTitledRow(activity, linearLayout, activity.getString(R.string.deleteOperation), activity.getString(R.string.toDelete)) {
                // onAccessDenied runs instead of the confirmation when isDenied returns true for
                // the edit permission. Otherwise confirmDelete is called.
                if (isSell && PermissionManager.isDenied(PermissionManager._EDIT_INPUT_PERMISSION, id)) activity.onAccessDenied()
                else if (!isSell && PermissionManager.isDenied(PermissionManager._EDIT_OUTPUT_PERMISSION, id)) activity.onAccessDenied()
                else confirmDelete(activity, id, menuPosition)
                dialog.dismiss()
            }
            AppUtils.showBottomSheet(activity.self, dialog, view)
        }

        /**
         * For a report, the row object is looked up through selectedRows[menuPosition] before
         * removeAt drops that entry, so the lookup must come first. For this activity the screen
         * just closes, and for any other activity nothing happens.
         */
        private fun removeItemOrFinish(item: BaseActivity, menuPosition: Int) {
            if (item is ActivityReport) {
                item.rows.remove(item.selectedRows[menuPosition])
                item.adapter.notifyItemRemoved(menuPosition)
                item.selectedRows.removeAt(menuPosition)
            } else if (item is ActivityViewInOut) {
                item.finish()
            }
        }
    }

    private fun openBuySellView(out: ActivityViewInOut) {
        BuySellRepository.openBuySellView(out.self, out.buySellId)
    }


    /**
     * The spinner stops at once and the form is rebuilt from local data. A sync then starts, and
     * its callback rebuilds the form again only when the sync reports new data.
     */
    private fun refreshOnPull(activity: ActivityViewInOut) {
        activity.swipeRefreshLayout.setRefreshing(false)
        SupermarketApp.syncController.start(activity) { updated ->
            if (updated) activity.populateViews()
        }
        activity.populateViews()
    }

    private fun openEditScreen(a: ActivityViewInOut, view: View) {
        a.startActivity(Intent(a.self, ActivityAddOrEditInputOutput::class.java).putExtra("in_out_id", a.inOutId))
    }

    /**
     * A variant takes priority over its product, so a record with both opens the variant detail; a
     * record with no positive link opens nothing.
     */
    private fun openLinkedRecord(inOut: LedgerQueries.InOut, a: ActivityViewInOut) {
        // Navigate to the linked record
        when {
            inOut.skuId > 0 ->
                ProductVariantTable.openDetail(a.self, inOut.skuId)
            inOut.productId > 0 ->
                ProductDao.openProductView(a.self, inOut.productId)
            inOut.serviceId > 0 ->
                ServiceRepo.openDetail(a.self, inOut.serviceId)
            inOut.obneTecId > 0 ->
                ObneTecRepo.openDetail(a.self, inOut.obneTecId)
        }
    }

    private fun deleteInOut(a: ActivityViewInOut, view: View) {
        showOptionsDialog(a.self, a.inOutId, 0)
    }

    /**
     * Writes 0 to the finished flag, matching the pending item at index 0.
     */
    private fun setStatusPending(a: ActivityViewInOut) {
        InOutTable.setFinished(a.inOutId, 0)
    }

    /**
     * Writes 1, matching the done item at index 1.
     */
    private fun setStatusDone(a: ActivityViewInOut) {
        InOutTable.setFinished(a.inOutId, 1)
    }

    private fun openStore(a: ActivityViewInOut, inOut: LedgerQueries.InOut) {
        // Navigate to the store
        StoreTable.openStore(a.self, inOut.storeId)
    }

    /**
     * Opens the return record that this in_out belongs to.
     */
    private fun openBelvaRa(a: ActivityViewInOut, inOut: LedgerQueries.InOut) {
        BelvaRaRepository.openBelvaRa(a.self, inOut.belvaRaId)
    }
}
