/*
 * Shows one invoice cost record read directly from the invoice_cost table and offers edit and
 * delete actions on it. onCreate reads the id from the "invoice_cost_id" extra and wires the
 * bottom bar and pull-to-refresh. onResume and refresh both rebuild the screen through
 * loadObneTec. The companion's showOptions builds a bottom sheet that leads either to the edit
 * screen or, through a permission check and a confirmation dialog, to a soft delete. showOptions,
 * confirmRemove and removeObneTec also take a list activity and item, so one delete path can
 * update an ActivityListObneTec or close this screen.
 */
package ir.zallemex.supermarket.product.product.invoice_cost

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.media.ImageLoader
import de.hdodenhof.circleimageview.CircleImageView
import dialog.DialogBuilder
import obnetec.ObneTecRepo
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import app.marketer.PermissionManager
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyImageView
import widgets.EditFieldView

class ActivityViewObneTec: SecureBaseActivity(){

    /**
     * Filled by loadObneTec from the column named by ObneTecRepo.updateTimeColumn and passed as
     * the last argument to ImageLoader.loadImage; it stays 0 until the first load.
     */
    private var productId: Long = 0
    private var unit = ""
    private var name = ""
    /**
     * Record id from the "invoice_cost_id" extra; 0 means no id was passed, and onCreate then
     * closes the screen.
     */
    private var obneTecId: Long = 0
    /**
     * Container that loadObneTec clears and refills on every load; it is set in onCreate, so
     * nothing may use it before then.
     */
    lateinit var lytAll: LinearLayout

    companion object {

        @JvmStatic
        private fun onOptionsClick(self: ActivityViewObneTec, v: View) {
            // Passes a null list item, so a delete started here ends with removeObneTec finishing
            // this activity instead of updating a list.
            showOptions(self, null, self.obneTecId, self.productId)
        }

        @JvmStatic
        private fun onEditClick(self: ActivityViewObneTec, v: View) {
            self.startActivity(
                Intent(self, ActivityAddOrEditObneTec::class.java).putExtra(
                    "invoice_cost_id",
                    self.obneTecId
                )
            )
        }
        @JvmStatic
        private fun onRefresh(self: ActivityViewObneTec) {
            // The sync result arrives later through finishRefresh, while the local copy is
            // reloaded at once so the screen does not wait on the sync.
            SupermarketApp.syncController.start(self) { finishRefresh(self, it) }
            self.loadObneTec()
        }

        @JvmStatic
        private fun finishRefresh(self: ActivityViewObneTec, pull: Boolean) {
            self.swipeRefreshLayout.isRefreshing = false
            // The screen reloads only when the sync callback reports true; otherwise the immediate
            // reload in onRefresh stands.
            if (pull) {
                self.loadObneTec()
            }
        }

        /**
         * Used as the cancel action of the delete dialog, so cancelling leaves the record and the
         * screen as they are.
         */
        @JvmStatic
        private fun doNothing() {}

        @JvmStatic
        private fun editObneTec(activity: Activity, obneTecId: Long, dialog: DialogBuilder) {
            activity.startActivity(Intent(activity, ActivityAddOrEditObneTec::class.java).putExtra("invoice_cost_id", obneTecId))
            // The sheet is dismissed after the edit screen starts, so it is not left open behind
            // it.
            dialog.dismiss()
        }

        @JvmStatic
        private fun onDeleteClick(activity: Activity, obneTecId: Long, b: ActivityListObneTec.ObneTecItem?, dialog: DialogBuilder) {
            val ppm = PermissionManager
            // Access is refused in two cases, checked in order: the level for
            // _EDIT_COST_PERMISSION equals _EDIT_LEVEL, or isDenied reports this record. Either
            // case shows a message and leaves the sheet open.
            if (ppm.getPermissionLevel(ppm._EDIT_COST_PERMISSION) == ppm._EDIT_LEVEL) {
                AppUtils.showMessage(activity, R.string.you_access_denied)
                return
            }
            if (ppm.isDenied(ppm._EDIT_COST_PERMISSION, obneTecId)) {
                AppUtils.showMessage(activity, R.string.you_access_denied)
                return
            }
            // The removal does not happen here; it runs only from the confirm button of the dialog
            // shown by confirmRemove.
            confirmRemove(activity, b, obneTecId)
            dialog.dismiss()
        }

        @JvmStatic
        private fun removeObneTec(obneTecId: Long, activity: Activity, b: ActivityListObneTec.ObneTecItem?) {
            // This is a soft delete: the row keeps its data with the removed flag set.
            // loadObneTec filters on remove = 0, so the row then reads as not found.
            ObneTecRepo.setRemoved(obneTecId, true)
            AppUtils.showMessage(activity, R.string.cost_deleted_successfully)
            // On the list screen the item is taken out of the adapter data; from any other
            // activity, such as this view screen, the screen closes because its record is gone.
            if (activity is ActivityListObneTec) {
                // The index is taken before the item leaves filteredItems, since afterwards
                // indexOf would no longer find it.
                activity.adapter.notifyItemRemoved(activity.filteredItems.indexOf(b))
                activity.allItems.remove(b)
                activity.filteredItems.remove(b)
            } else {
                activity.finish()
            }
        }

        /**
         * Serves both this view screen and the list screen: b is the list item to drop after a
         * delete, or null when called from here.
         */
        fun showOptions(activity: Activity, b: ActivityListObneTec.ObneTecItem?, obneTecId: Long, productId: Long) {
            val dialog = DialogBuilder(activity)
            val view = activity.layoutInflater.inflate(R.layout.bottom_sheet_view, null)
            val lytAll: LinearLayout = view.findViewById(R.id.lyt_all)
            val img :CircleImageView= view.findViewById(R.id.image)
            val txtTitle:TextView = view.findViewById(R.id.txt_title)
            txtTitle.text = activity.getText(R.string.cost_image)
            img.setImageBitmap(null)
            // The image key "invoice_cost_<id>" is the same one onResume and loadObneTec use
            // for this record.
            ImageLoader().loadImage(activity, "invoice_cost_$obneTecId", img, productId)
            AppUtils.addTitledRow(
                activity,
                lytAll,
                activity.getString(R.string.edit),
                activity.getString(R.string.editing_cost)
            ) {
                editObneTec(activity, obneTecId, dialog)
            }
            AppUtils.addTitledRow(
                activity,
                lytAll,
                activity.getString(R.string.delete),
                activity.getString(R.string.deleting_cost)
            ) {
                onDeleteClick(activity, obneTecId, b, dialog)
            }
            AppUtils.showBottomSheet(activity, dialog, view)
        }
        fun confirmRemove(activity: Activity, b: ActivityListObneTec.ObneTecItem?, obneTecId: Long) {
            val title = activity.getString(R.string.are_you_sure)
            // The message is the red-wrapped "are you sure" title, then " : ", then the record
            // name from ObneTecRepo.
            val message = AppUtils.wrapRedFont(title) + " : " + ObneTecRepo.getName(obneTecId)
            val positiveText = activity.getString(R.string.confirm_delete)
            val doNothing = Runnable { doNothing() }
            val action = Runnable { removeObneTec(obneTecId, activity, b) }
            AppDialogs.showTwoButtonDialogWithDefaults(
                activity,
                message,
                positiveText,
                onCancel = doNothing,
                onConfirm = action
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_layout)
        // A missing extra reads as 0, which the next check treats as not found.
        obneTecId = intent.getLongExtra("invoice_cost_id", 0)
        if (obneTecId == 0L) {
            AppUtils.showMessage(this, R.string.cost_not_found)
            finish()
            return
        }
        setHeaderTitle(getString(R.string.view_invoice_cost))
        titleResId = R.string.editing_cost
        lytAll = findViewById(R.id.lyt_all)
        // The right text of the bottom bar opens the options sheet, while the card below opens the
        // edit screen directly.
        bottomView.txtRight.setOnClickListener { v -> onOptionsClick(this, v) }
        bottomView.cardView.setOnClickListener { v -> onEditClick(this, v) }
        val ppm = PermissionManager
        // View access is checked per record id through PermissionManager.
        if (ppm.isDenied(ppm._VIEW_COST_PERMISSION, obneTecId)) {
            showErrorAndExit()
        }
        swipeRefreshLayout.setOnRefreshListener{  onRefresh(this) }

    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up changes made on the edit screen when the user comes
        // back.
        loadObneTec()
        val imageLoader = ImageLoader()
        // loadObneTec has already created img and loaded it; this call loads the same key again
        // with the productId that load just read.
        imageLoader.loadImage(this, "invoice_cost_$obneTecId", img, productId)
    }

    fun loadObneTec() {
        // The previous fields are cleared first, so repeated loads from onResume and refresh do
        // not stack duplicate views.
        lytAll.removeAllViews()
        unit = ""
        var cost = 0.0
        var info: String? = ""
        var invoiceInfo: String? = ""

        val dbi: SQLiteDatabase = SupermarketApp.database
        val cursor = dbi.rawQuery(
            "SELECT * FROM invoice_cost where remove = 0 AND invoice_cost_id = $obneTecId",
            null
        )
        // An empty result covers both an unknown id and a record already soft-deleted; in both
        // cases the screen closes.
        if (cursor.count == 0) {
            cursor.close()
            AppUtils.showMessage(this, R.string.record_not_found)
            finish()
            return
        }
        // If more than one row matches, the last one's values win, since each pass overwrites the
        // same variables.
        while (cursor.moveToNext()) {
            name = Extensions.getCursorString(cursor, "name")
            unit = Extensions.getCursorString(cursor, "unit")
            cost = Extensions.getCursorDouble(cursor, "price")
            info = Extensions.getCursorString(cursor, ObneTecRepo.infoColumn)
            invoiceInfo = Extensions.getCursorString(cursor, "invoice_info")
            productId = Extensions.getCursorLong(cursor, ObneTecRepo.updateTimeColumn)
        }
        cursor.close()
        // The image view is created again on every load because removeAllViews dropped the
        // previous one.
        img = MyImageView(self, lytAll, textResId = R.string.cost_image).imageView
        ImageLoader().loadImage(this, "invoice_cost_$obneTecId", img, productId)
        EditFieldView( self, lytAll, "$name", labelText = getString(R.string.name))
        EditFieldView( self, lytAll, ("$unit"), labelText = getString(R.string.unit))
        // The label is the rate text followed, in parentheses, by the each-unit text and the unit
        // just read.
        EditFieldView( self, lytAll, PriceFormatter.format2(cost) + " " + SupermarketApp.currency,
            labelText = getString(R.string.consider_rate) + " (" + getString(R.string.each_unit) + " " + unit + ")")
        // Only the info field passes false as the fourth argument; the other fields keep that
        // parameter's default.
        EditFieldView( self, lytAll, "$info", false, labelText = getString(R.string.info), maxLength = 1000)
        EditFieldView(self, lytAll, "$invoiceInfo", labelText = getString(R.string.cost_desc), maxLength = 1000)
        ProductDao.showRecord(this, lytAll, "invoice_cost", obneTecId)
        AppUtils.applyFontToViews(lytAll)
        // The refresh spinner is stopped here too, so a pull shows as done once the local data is
        // shown, even while the sync is still running.
        swipeRefreshLayout.isRefreshing = false

    }


}
