/*
 * Shows one store's details and a bottom-sheet menu of actions for it. onCreate reads the store id
 * from the intent, checks the view permission and wires the header card, the options button and
 * pull-to-refresh. onResume then rebuilds the field list from the local store table, so every
 * return to the screen shows current data. Pull-to-refresh runs a sync and rebuilds again only
 * when the sync reports a change. The companion's showOptions builds the action sheet from an
 * activity and ids alone, so it needs no instance of this screen.
 */
package ir.zallemex.supermarket.product.store

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import de.hdodenhof.circleimageview.CircleImageView
import dialog.DialogBuilder
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import app.media.ImageLoader
import app.marketer.PermissionManager
import store.StoreTable
import tools.AppUtils
import tools.Extensions
import tools.activity.SecureBaseActivity
import tools.custom_views.MyImageView
import widgets.EditFieldView

class ActivityViewStore : SecureBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record_view)
        // A missing extra yields 0, and that id is still passed to the permission check below.
        storeId = intent.getLongExtra("store_id", 0)
        if (PermissionManager.isDenied(
                PermissionManager._VIEW_STORE_PERMISSION,
                storeId
            )
        ) {
            // Returning here skips all view wiring, so none of the listeners below are set for a
            // denied store.
            showErrorAndExit()
            return
        }
        setHeaderTitle(getString(R.string.store_details))
        lytAll = findViewById<LinearLayout>(R.id.lyt_all_record)
        bottomView.cardView.setOnClickListener {
            openStoreEditor(it)
        }
        titleResId = R.string.edit_store
        bottomView.txtRight.setOnClickListener {
            openOptions(it)
        }
        swipeRefreshLayout.setOnRefreshListener { refreshStore() }
    }

    private fun openStoreEditor(it: View) {
        startActivity(Intent(self, ActivityAddOrEditStore::class.java).putExtra("store_id", storeId))
    }

    private fun openOptions(it: View) {
        showOptions(this, null, storeId, imageId)
    }

    override fun onResume() {
        super.onResume()
        // Populating here rather than in onCreate redraws the fields after the user comes back
        // from the editor opened by the card click.
        populateStore()
    }

    private fun refreshStore() {
        // The spinner is cleared at once. The screen is rebuilt from local data right away, and
        // rebuilt again through reloadIfChanged only when the sync callback passes true.
        swipeRefreshLayout.isRefreshing = false
        SupermarketApp.syncController.start(this) { reloadIfChanged(it) }
        populateStore()
    }

    private fun reloadIfChanged(changed: Boolean) {
        if (changed) populateStore()
    }

    fun populateStore() {
        // Clearing first stops each rebuild from appending a second copy of the image and fields.
        lytAll.removeAllViews()
        var name = ""
        var phone = ""
        var address = ""
        var info = ""
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM store where store_id= '" + storeId + "'", null
        )
        // When no row matches, the texts stay empty and imageId keeps whatever value an earlier
        // load left in it.
        if (cursor.moveToFirst()) {
            name = Extensions.getCursorString(cursor, "name")
            phone = Extensions.getCursorString(cursor, "phone")
            address = Extensions.getCursorString(cursor, "address")
            info = Extensions.getCursorString(cursor, StoreTable.infoColumn)
            // The update-time column is stored as imageId, which is handed to the image loader
            // here and to the options sheet.
            imageId = Extensions.getCursorLong(cursor, StoreTable.updateTimeColumn)
        }
        cursor.close()
        img = MyImageView(self, lytAll).imageView
        // The image key is "store_" plus the id, so store 7 loads "store_7"; showOptions builds
        // the same key.
        ImageLoader().loadImage(self, "store_" + storeId, img, imageId)
        EditFieldView(self, lytAll, name, title = getString(R.string.store_name))
        EditFieldView(self, lytAll, phone, title = getString(R.string.phone))
        EditFieldView(self, lytAll, address, title = getString(R.string.address))
        EditFieldView(self, lytAll, info, false, title = getString(R.string.information))
        // Records linked to this store under the "store" type are appended below the fields.
        ProductDao.showRecord(this, lytAll, "store", storeId)
        AppUtils.hideKeyboardOnTouch(window.decorView as ViewGroup)
    }

    lateinit var lytAll: LinearLayout

    private var storeId: Long = 0
    private var imageId: Long = 0

    companion object {
        /**
         * Builds three rows whose actions all dismiss the sheet after acting, then shows it as a
         * bottom sheet on the given activity.
         */
        fun showOptions(activity: Activity, item: ActivityListStore.StoreItem?, storeId: Long, imageId: Long) {
            val dialogBuilder = DialogBuilder(activity)
            val bottomView = activity.layoutInflater.inflate(R.layout.item_bottom_sheet, null)
            val lytAll = bottomView.findViewById<LinearLayout>(R.id.lyt_all_record)
            val imageView = bottomView.findViewById<CircleImageView>(R.id.image_bottom_sheet)
            val txtTitle = bottomView.findViewById(R.id.txt_title_bottom_sheet) as TextView
            txtTitle.text = activity.getText(R.string.store)

            ImageLoader().loadImage(activity, "store_$storeId", imageView, imageId)
            // This row passes the id to deleteStore, which makes it the default store.
            AppUtils.addTitledRow(
                activity,
                lytAll!!,
                activity.getString(R.string.set_as_default),
                activity.getString(R.string.set_as_default)
            ) { deleteStore(storeId, dialogBuilder, activity) }
            AppUtils.addTitledRow(
                activity,
                lytAll,
                activity.getString(R.string.product_de_product),
                activity.getString(R.string.records_for_the_person)
            ) { openReport(activity, storeId, dialogBuilder) }
            AppUtils.addTitledRow(
                activity,
                lytAll,
                activity.getString(R.string.edit),
                activity.getString(R.string.edit_store)
            ) { editStoreFromMenu(activity, storeId, dialogBuilder) }

            AppUtils.showBottomSheet(activity, dialogBuilder, bottomView)
        }

        private fun deleteStore(
            storeId: Long,
            dialogBuilder: DialogBuilder,
            activity: Activity
        ) {
            // After saving the default and closing the sheet, the calling activity is recreated so
            // its views are built again.
            StoreTable.setDefaultStoreId(storeId)
            dialogBuilder.dismiss()
            activity.recreate()
        }

        private fun openReport(activity: Activity, storeId: Long, dialogBuilder: DialogBuilder) {
            activity.startActivity(
                Intent(
                    activity,
                    ActivityReport::class.java
                ).putExtra("store_id", storeId)
            )
            dialogBuilder.dismiss()
        }

        private fun editStoreFromMenu(
            activity: Activity,
            storeId: Long,
            dialogBuilder: DialogBuilder
        ) {
            // Opens the same editor as the card click on the details screen, keyed by the same
            // store_id extra.
            activity.startActivity(
                Intent(activity, ActivityAddOrEditStore::class.java).putExtra(
                    "store_id",
                    storeId
                )
            )
            dialogBuilder.dismiss()
        }
    }
}
