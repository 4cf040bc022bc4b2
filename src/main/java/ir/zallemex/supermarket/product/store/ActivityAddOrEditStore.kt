/*
 * Shows a form for one store that either inserts a new row or updates an existing one, a choice
 * made once in onCreate from the store_id extra, where any value above 0 means edit (locked) mode.
 * onCreate checks permissions and, when adding, the premium store limit, then builds the name,
 * phone, address and info inputs and registers each with its column name in fields. In edit mode
 * loadStore fills those inputs from the database and keeps the row's update time in serverId for
 * the image loads. Confirming runs onConfirmed through a BackgroundJob, which either inserts a row
 * or hands off to submitUpdate; both read the inputs through fields, save any chosen bitmap as
 * store_<id>.jpg and close the activity.
 */
package ir.zallemex.supermarket.product.store

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import app.marketer.PermissionManager
import app.media.BackgroundJob
import app.media.ImageLoader
import database.KeyValue
import database.TableOps
import de.hdodenhof.circleimageview.CircleImageView
import dialog.DialogBuilder
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import premium.PremiumManager
import store.StoreTable
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.activity.SecureBaseActivity
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView

class ActivityAddOrEditStore : SecureBaseActivity() {
    /**
     * Stays 0 when adding until onConfirmed generates an id; in edit mode it names the row being
     * changed and the image file store_<id>.jpg.
     */
    private var storeId: Long = 0
    /**
     * Holds the row's update-time column once loadStore runs and is passed to ImageLoader with the
     * image name; it stays 0 when adding.
     */
    private var serverId: Long = 0
    lateinit var lytAll: LinearLayout
    lateinit var edt_name: MyEditText
    lateinit var edt_phone: MyEditText
    lateinit var edt_address: MyEditText
    lateinit var edt_info: MyEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_product)
        setTitleResId(R.string.storeManager)
        storeId = intent.getLongExtra("store_id", 0)
        // Edit mode is decided only here, so every later isLocked branch follows this extra:
        // store_id 5 edits store 5, while a missing extra (0) adds a new store.
        setLocked(storeId > 0)
        disableRefresh()
        setHeaderTitle(getString(if (isLocked) R.string.editStore else R.string.addStore))
        // The permission checked depends on whether a store is edited or added
        if (isLocked) {
            if (PermissionManager.isDenied(PermissionManager._EDIT_STORE_PERMISSION, storeId)) {
                AppUtils.showMessage(this, R.string.accessForbidden)
                finish()
                return
            }
        } else {
            if (PermissionManager.isDenied(PermissionManager._ADD_STORE_PERMISSION, storeId)) {
                AppUtils.showMessage(this, R.string.accessForbidden)
                finish()
                return
            }
            // A new store is refused once the count reaches the premium limit, e.g. a limit of 3
            // with 3 stores already stops here; editing skips this check.
            if (PremiumManager.getMaxStore() <= StoreTable.countStores) {
                AppUtils.showMessage(this, R.string.reachMaxStore)
                finish()
                return
            }
        }

        lytAll = findViewById(R.id.all_layout)
        bottomView.txtRight.setOnClickListener { showImageChooser(this) }
        bottomView.setClickListener(BackgroundJob({ onConfirmed() }))
        img = MyImageView(self, lytAll) {
            AppDialogs.showImagePickerDialog(this)
        }.imageView
        edt_name = MyEditText(
            self, lytAll, null, getString(R.string.enterStoreNameHint)
        )
        edt_phone = MyEditText(
            self, lytAll, null, getString(R.string.addPhone),
            inputType = MyEditText.defaultInputType, inputLength = 20
        )
        edt_address = MyEditText(
            self, lytAll, null, getString(R.string.address),
            inputLength = 400
        )
        edt_info = MyEditText(
            self, lytAll, null, getString(R.string.storeInfo),
            inputLength = 1000
        )
        // The order of these entries sets the column order of both the insert and the update
        // lists.
        fields.add(FieldEntry(edt_name, "name"))
        fields.add(FieldEntry(edt_phone, "phone"))
        fields.add(FieldEntry(edt_address, "address"))
        fields.add(FieldEntry(edt_info, StoreTable.infoColumn))
        // Loading has to come after the inputs exist, because loadStore writes into them.
        if (isLocked) loadStore()
    }

    override fun onConfirmed() {
        if (isLocked) {
            submitUpdate()
            return
        }
        if (edt_name.string.isEmpty()) {
            edt_name.showErrorRes(R.string.pleaseEnterStoreName)
            return
        }
        // The id is generated only after the name check passes, and before the image is saved, so
        // the file name store_<id>.jpg matches the new row.
        storeId = TableOps.generateId("store")
        if (bitmap != null) {
            AppUtils.saveBitmapToFile(bitmap, "store_" + storeId + ".jpg")
        }
        val columns = ArrayList<KeyValue>()
        for (field in fields) {
            // Every registered input becomes a column and value pair, so a new input is saved once
            // it has a fields entry.
            columns.add(KeyValue("" + field.columeName, AppUtils.getEditValue(field.edt).toString()))
        }
        // store_id is appended after the input columns, so it is the last pair in the inserted
        // row.
        columns.add(KeyValue("store_id", storeId.toString()))
        TableOps.insertRow("store", columns, true)
        AppUtils.showMessage(this, R.string.submitOrder)
        finish()
    }

    fun loadStore() {
        val cursor = SupermarketApp.instance.database.rawQuery(
            "SELECT * FROM store where store_id = '$storeId' LIMIT 1",
            null
        )
        // If no row matches, the inputs stay empty and serverId stays 0, but the image load below
        // still runs.
        if (cursor.moveToFirst()) {
            edt_name.setText(Extensions.getCursorString(cursor, "name"))
            edt_phone.setText(Extensions.getCursorString(cursor, "phone"))
            edt_address.setText(Extensions.getCursorString(cursor, "address"))
            edt_info.setText(Extensions.getCursorString(cursor, StoreTable.infoColumn))
            serverId = Extensions.getCursorLong(cursor, StoreTable.updateTimeColumn)
        }
        cursor.close()
        ImageLoader().loadImage(this, "store_" + storeId, img, serverId)
        edt_name.editText.requestFocus()
    }

    fun submitUpdate() {
        if (edt_name.string.isEmpty()) {
            edt_name.showErrorRes(R.string.pleaseEnterStoreName)
            return
        }
        if (bitmap != null) {
            AppUtils.saveBitmapToFile(bitmap, "store_" + storeId + ".jpg")
        }
        val columns = ArrayList<KeyValue>()
        for (field in fields) {
            columns.add(KeyValue(field.columeName, AppUtils.getEditValue(field.edt).toString()))
        }
        // Only the registered columns are rewritten, on the rows whose store_id matches; store_id
        // itself is not in the update list.
        TableOps.updateRowsWhere(
            "store", columns,
            KeyValue("store_id", storeId.toString()), true
        )
        AppUtils.showMessage(this, R.string.updateSuccessful)
        finish()
    }

    /**
     * Builds a bottom sheet that shows this store's image with two rows: the first starts this
     * activity again with storeId, which opens edit mode when storeId is above 0, and the second
     * only dismisses the sheet.
     */
    fun showImageChooser(activity: Activity) {
        val dialog = DialogBuilder(activity)
        val contentView = activity.layoutInflater.inflate(R.layout.bottom_sheet_view, null)
        val lytAll: LinearLayout = contentView.findViewById(R.id.all_layout)
        val imageView: CircleImageView = contentView.findViewById(R.id.all_image)
        val txtTitle: TextView = contentView.findViewById(R.id.all_title)
        txtTitle.text = activity.getText(R.string.selectImage)
        imageView.setImageBitmap(null)
        ImageLoader().loadImage(activity, "store_" + storeId, imageView, serverId)
        AppUtils.addTitledRow(
            activity, lytAll, activity.getString(R.string.editStore),
            activity.getString(R.string.exportItemsAsHtml)
        ) {
            activity.startActivity(
                Intent(
                    activity,
                    ActivityAddOrEditStore::class.java
                ).putExtra("store_id", storeId)
            )
            dialog.dismiss()
        }
        AppUtils.addTitledRow(
            activity, lytAll, activity.getString(R.string.importFromGallery),
            activity.getString(R.string.importBarcodeFromGallery)
        ) {
            dialog.dismiss()
        }
        AppUtils.showBottomSheet(self, dialog, contentView)
    }
}
