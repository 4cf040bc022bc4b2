/*
 * Shows one inventory transfer row from the in_out table, picked by the "in_out_id" intent extra,
 * as a stack of titled fields inside lytAll. populateViews rebuilds those fields on every resume
 * and refresh and also fills counterpartId, which later keys the image. Tapping a field opens its
 * product, SKU or store screen, and the bottom card opens the transfer editor. The companion
 * showOptions bottom sheet is shared with ActivityTransferList. Its delete path marks the row
 * removed, recalculates inventory, then finishes this screen or drops the row from the list host's
 * adapter.
 */
package ir.zallemex.supermarket.product.transfer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import database.LedgerQueries
import de.hdodenhof.circleimageview.CircleImageView
import dialog.DialogBuilder
import app.inout.InOutTable
import app.inventory.InventoryDao
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import kotlin.jvm.internal.Ref
import app.media.ImageLoader
import app.marketer.PermissionManager
import sku.SkuRepo
import store.StoreTable
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyImageView
import widgets.EditFieldView

class ActivityViewTransfer : SecureBaseActivity() {

    /**
     * Row id taken from the "in_out_id" extra in onCreate; it defaults to 0 when the extra is
     * absent.
     */
    private var inOutId: Long = 0
    /**
     * Filled by populateViews from InOutTable.updateTimeColumn and passed to ImageLoader, so it
     * stays 0 until a row has been read.
     */
    private var counterpartId: Long = 0
    lateinit var lytAll: LinearLayout

    private fun onOptionsClicked(view: View) {
        // Null item because this host shows a single transfer; on delete, deleteTransfer finishes
        // this activity instead of touching a list.
        showOptions(this, null, inOutId, counterpartId)
    }

    private fun onRefresh() {
        // The spinner is cleared at once, and populateViews runs right away. A later sync callback
        // rebuilds the fields again only when it reports true.
        swipeRefreshLayout.isRefreshing = false
        SupermarketApp.syncController.start(
            this
        ) { reloadIfNeeded(it) }
        populateViews()
    }

    private fun reloadIfNeeded(shouldReload: Boolean) {
        if (shouldReload) populateViews()
    }

    /**
     * The LongRef holders are filled inside the cursor block of populateViews, and the click
     * lambdas read element when tapped.
     */
    private fun openProduct(productId: Ref.LongRef) {
        ProductDao.openProductView(this, productId.element)
    }

    private fun openSku(skuId: Ref.LongRef) {
        SkuRepo.openDetail(this, skuId.element)
    }

    private fun openFromStore(fromStoreId: Ref.LongRef) {
        StoreTable.openStore(this, fromStoreId.element)
    }

    private fun openToStore(toStoreId: Ref.LongRef) {
        StoreTable.openStore(this, toStoreId.element)
    }

    private fun onCardClicked(view: View) {
        // Opens the same editor with the same extra key as the Edit row of the options sheet.
        startActivity(
            Intent(self, ActivityAddOrEditProductTransfer::class.java)
                .putExtra("in_out_id", inOutId)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_view_m1)
        inOutId = intent.getLongExtra("in_out_id", 0)

        // The permission check is made per transfer id, and showErrorAndExit is called when access
        // is denied.
        if (PermissionManager.isDenied(
                PermissionManager._VIEW_STORE_PERMISSION,
                inOutId
            )
        ) showErrorAndExit()

        setHeaderTitle(getString(R.string.inventory_transfer))
        lytAll = this.findViewById(R.id.lytAll)

        bottomView.cardView.setOnClickListener { onCardClicked(it) }
        titleResId = R.string.edit_info
        bottomView.txtRight.setOnClickListener { onOptionsClicked(it) }
        swipeRefreshLayout.setOnRefreshListener { onRefresh() }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume shows edits made in ActivityAddOrEditProductTransfer after
        // returning from it.
        populateViews()
    }

    fun populateViews() {
        // Clearing first keeps repeated calls from resume, refresh and the sync callback from
        // stacking duplicate fields.
        lytAll.removeAllViews()
        val fromStoreId = Ref.LongRef()
        val toStoreId = Ref.LongRef()
        val productId = Ref.LongRef()
        val skuId = Ref.LongRef()

        var productTitle = ""
        var skuTitle = ""
        var transferInfo = ""
        var totalUnit = ""
        var dateTime = ""
        var totalAmount = 0.0

        // Only the first matching row is read. With no match, the titles stay empty, the amount
        // stays 0.0 and all ids stay 0.
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM in_out where in_out_id= '" + inOutId + "'", null
        )
        if (cursor.moveToFirst()) {
            productId.element = Extensions.getCursorLong(cursor, "product_id")
            skuId.element = Extensions.getCursorLong(cursor, "sku_id")
            totalAmount = Extensions.getCursorDouble(cursor, "input")
            productTitle = ProductDao.getProductName(productId.element)
            skuTitle = SkuRepo.getName(skuId.element)
            fromStoreId.element = Extensions.getCursorLong(cursor, "from_store_id")
            toStoreId.element = Extensions.getCursorLong(cursor, "store_id")
            transferInfo = Extensions.getCursorString(cursor, InOutTable.infoColumn)
            dateTime = Extensions.getCursorString(cursor, InOutTable.dateTimeColumn)
            // counterpartId takes the update-time column, which then serves as the extra argument
            // for loading the "in_out_<id>" image.
            counterpartId = Extensions.getCursorLong(cursor, InOutTable.updateTimeColumn)

            totalUnit = ProductDao.getUnit(productId.element, getString(R.string.default_unit))
            val unitSub = ProductDao.getUnitSub(
                productId.element,
                getString(R.string.default_unit)
            )
            // When is_sub is 1, the sub-unit label replaces the main unit. For example, an input
            // of 2.5 then shows as "2.5" followed by the sub-unit name.
            if (Extensions.getCursorInt(cursor, "is_sub") == 1) totalUnit = unitSub
        }
        cursor.close()


        // Created before the fields so the image sits at the top of lytAll; the result is stored
        // in the inherited img.
        val myImageView = MyImageView(self, lytAll)
        img = myImageView.imageView
        ImageLoader().loadImage(self, "in_out_$inOutId", img, counterpartId)


        EditFieldView(
            self, lytAll, productTitle,
            title = getString(R.string.product_name)
        ) { openProduct(productId) }

        // The SKU field is added only when SkuRepo returned a non-empty name.
        if (skuTitle.isNotEmpty()) EditFieldView(
            self, lytAll, skuTitle,
            title = getString(R.string.sku)
        ) { openSku(skuId) }

        EditFieldView(
            self, lytAll, StoreTable.getStoreName(fromStoreId.element),
            title = getString(R.string.from_stocks)
        ) { openFromStore(fromStoreId) }

        EditFieldView(
            self, lytAll, StoreTable.getStoreName(toStoreId.element),
            title = getString(R.string.to_stocks)
        ) { openToStore(toStoreId) }

        // The quantity field joins the formatted amount and the unit label with a single space.
        EditFieldView(
            self, lytAll, PriceFormatter.formatPlain(totalAmount) + " " + totalUnit,
            title = getString(R.string.inventory_quantity)
        )

        EditFieldView(
            self, lytAll, transferInfo,
            title = getString(R.string.inventory_transfer_info)
        )

        EditFieldView(
            self, lytAll, dateTime,
            title = getString(R.string.date_time)
        )
        // Extra record details are appended below the fields for this in_out row.
        ProductDao.showRecord(this, lytAll, "in_out", inOutId)


        val decorView = window.decorView
        // Fonts are applied after every field has been added, so the newly built views are styled
        // too.
        AppUtils.applyFontToViews(decorView as ViewGroup)
    }

    companion object {
        /**
         * Shows the edit/delete bottom sheet for a transfer.
         *
         * @param activity the host. [ActivityViewTransfer] is finished after
         * delete; [ActivityTransferList] removes the row from its adapter lists.
         * For any other host only the inventory is recalculated.
         * @param item item being acted on, used only when the host is a
         * list view (identifies the row to remove from the adapter). Pass
         * null when the host is a single-item view.
         * @param inOutId the transfer row's id.
         * @param counterpartId used only for the avatar image on the sheet.
         */
        fun showOptions(
            activity: Activity,
            item: ActivityTransferList.TransferItem?,
            inOutId: Long,
            counterpartId: Long,
        ) {
            val dialogBuilder = DialogBuilder(activity)
            val inflater = activity.layoutInflater
            val dialogView = inflater.inflate(R.layout.fragment_product_or_customer_info_m1, null)
            val lytAll = dialogView.findViewById<LinearLayout>(R.id.lytAll)
            val imageView = dialogView.findViewById<CircleImageView>(R.id.imageView)
            val toolbarTitle = dialogView.findViewById<TextView>(R.id.toolbarTitle)

            // The sheet shows a fixed title string, whatever the host is.
            toolbarTitle.text = activity.getText(R.string.repair_entry)

            // Uses the same "in_out_<id>" key and counterpartId as the view screen, so the sheet
            // shows the same picture.
            ImageLoader().loadImage(
                activity, "in_out_$inOutId", imageView,
                counterpartId
            )

            // Edit row
            AppUtils.addTitledRow(
                activity, lytAll,
                activity.getString(R.string.edit),
                activity.getString(R.string.edit_info),
            ) { openEditor(activity, inOutId, dialogBuilder) }

            // Delete row
            AppUtils.addTitledRow(
                activity, lytAll,
                activity.getString(R.string.delete),
                activity.getString(R.string.delete_inventory),
            ) { confirmDelete(activity, inOutId, dialogBuilder, item) }

            AppUtils.showBottomSheet(activity, dialogBuilder, dialogView)
        }

        private fun openEditor(
            activity: Activity,
            inOutId: Long,
            dialogBuilder: DialogBuilder
        ) {
            activity.startActivity(
                Intent(activity, ActivityAddOrEditProductTransfer::class.java)
                    .putExtra("in_out_id", inOutId)
            )
            // The sheet is dismissed after the editor starts, so it is gone when the user comes
            // back.
            dialogBuilder.dismiss()
        }

        private fun confirmDelete(
            activity: Activity,
            inOutId: Long,
            dialogBuilder: DialogBuilder,
            item: ActivityTransferList.TransferItem?
        ) {
            // Deletion runs only from the confirming button's callback; the other button just
            // closes the prompt.
            AppDialogs.showTwoButtonDialogWithDefaults(
                activity, AppUtils.formatText(activity.getString(R.string.are_you_sure)),
                activity.getString(R.string.no_thanks)
            ) { deleteTransfer(inOutId, activity, dialogBuilder, item) }
        }

        private fun deleteTransfer(
            inOutId: Long,
            activity: Activity,
            dialogBuilder: DialogBuilder,
            item: ActivityTransferList.TransferItem?
        ) {
            // Read the row before it is marked removed so the inventory of its
            // product or SKU can be recalculated afterwards.
            val row = LedgerQueries.loadInOut(inOutId)
            InOutTable.setRemove(inOutId, true)
            // A positive skuId recalculates that SKU's stock. A skuId of 0 or less recalculates
            // stock at product level.
            if (row.skuId > 0) {
                InventoryDao.recalculateSkuInventory(row.productId, row.skuId)
            } else {
                InventoryDao.recalculateProductInventory(row.productId)
            }

            // View-mode host: close it. List-mode host: drop the row from its lists.
            if (activity is ActivityViewTransfer) {
                activity.finish()
            } else if (activity is ActivityTransferList) {
                // The position is taken before either remove, because after removal indexOf can no
                // longer find the item to report which adapter slot vanished.
                val position = activity.filteredItems.indexOf(item)
                activity.allItems.remove(item)
                activity.filteredItems.remove(item)
                activity.mAdapter.notifyItemRemoved(position)
            }

            // The toast and the sheet dismissal happen for every host, including hosts that only
            // had inventory recalculated.
            AppUtils.showToast(activity, activity.getString(R.string.save_change_done))
            dialogBuilder.dismiss()
        }
    }
}
