/*
 * Creates a new row in the service table or edits an existing one, depending on whether a positive
 * "service_id" extra was passed. onCreate first turns away users who are neither premium locally
 * nor on the server once five or more service ids exist. It then picks edit or add mode, checks
 * the matching permission and builds the form. buildFields pairs each input with its column in the
 * shared fields list, which onConfirmed (insert) and saveEdit (update) both walk to build column
 * values, so a field added there is saved in both modes. A picked image is written to a file named
 * after the service id.
 */
package ir.zallemex.supermarket.product.product.service

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import app.media.BackgroundJob
import app.media.ImageLoader
import android.widget.ArrayAdapter
import database.KeyValue
import database.TableOps
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import app.marketer.PermissionManager
import premium.PremiumManager
import service.ServiceRepo
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.my_selector.other.ActivitySelectList
import widgets.createBtn

class ActivityAddOrEditService : SecureBaseActivity() {
    /**
     * Read by loadService from the column named by ServiceRepo.updateTimeColumn and passed to
     * ImageLoader with the service image key.
     */
    private var productId: Long = 0
    /**
     * Stays 0 in add mode until onConfirmed generates an id; it is positive in edit mode.
     */
    private var serviceId: Long = 0
    lateinit var edtName: MyEditText
    lateinit var edt_unit: MyEditText
    lateinit var edt_fixed_price: MyEditText
    lateinit var edt_price: MyEditText
    lateinit var edt_info: MyEditText
    lateinit var edt_invoice_info: MyEditText
    lateinit var edt_tax_percent: MyEditText
    lateinit var myCircleImageView: MyImageView
    lateinit var lytAll: LinearLayout

    companion object {

        @JvmStatic
        private fun openMainScreen(it: Activity){
            AppDialogs.showSubscriptionDialog(it)

        }

        @JvmStatic
        private fun saveFromMenu(self: ActivityAddOrEditService) {
            self.onConfirmed()
        }

        @JvmStatic
        private fun pickImage(self: ActivityAddOrEditService) {
            AppDialogs.showImagePickerDialog(self)
        }


        @JvmStatic
        private fun onUnitClick(self: ActivityAddOrEditService, v: View) {
            val selLauncher = ActivitySelectList
            // The selector returns the chosen position as a Long, which applySelectedUnit uses as
            // a list index.
            selLauncher.launch(self.self, selLauncher.unitsType) {
                applySelectedUnit(self, it)
            }
        }

        @JvmStatic
        private fun applySelectedUnit(self: ActivityAddOrEditService, arg: Long) {
            try {
                // The unit list is rebuilt here and indexed by the returned position; for example,
                // position 2 picks the third item.
                val list = ActivitySelectList().buildUnitItems()
                val selItem = list[arg.toInt()]
                self.edt_unit.setText(selItem.name)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Each input is added to fields in the order shown, and onConfirmed and saveEdit write the
     * columns in that order. buildUnitField runs here, so edt_unit exists before loadService uses
     * it.
     */
    fun buildFields(){
            edtName = MyEditText(self, lytAll, labelText = getString(R.string.name), maxLen = 100)
            fields.add(SecureBaseActivity.FieldEntry(edtName, "name"))
            buildUnitField()
            edt_fixed_price = MyEditText(self, lytAll, labelText = getString(R.string.fixed_price), inputType = MyEditText.integerType)
            fields.add(SecureBaseActivity.FieldEntry(edt_fixed_price, "fix_price"))
            edt_price = MyEditText(self, lytAll, labelText = getString(R.string.consider_rate), inputType = MyEditText.integerType)
            fields.add(SecureBaseActivity.FieldEntry(edt_price, "price"))
            edt_info = MyEditText(self, lytAll, labelText = getString(R.string.info), maxLen = 1000)
            fields.add(SecureBaseActivity.FieldEntry(edt_info, ServiceRepo.infoColumn))
            edt_invoice_info = MyEditText(self, lytAll, labelText = getString(R.string.cost_desc), maxLen = 1000)
            fields.add(SecureBaseActivity.FieldEntry(edt_invoice_info, "invoice_info"))
            // maxLen = 2 allows at most two characters, such as "15", with decimal input.
            edt_tax_percent = MyEditText(self, lytAll, labelText = AppUtils.wrapSmallFont(getString(R.string.consider_percent)), inputType = MyEditText.decimalType, maxLen = 2)
            fields.add(SecureBaseActivity.FieldEntry(edt_tax_percent, "tax"))
    }
    /**
     * Must run after buildFields, since it writes into the lateinit inputs.
     */
    fun loadService() {
        var info = ""
        var fixPrice = 0.0
        var price = 0.0
        var taxPercent = 0.0
        var invoiceInfo = ""
        var unitTitle = ""
        var serviceTitle = ""
        val dbi = SupermarketApp.database
        val i = dbi.rawQuery(
            "SELECT * FROM service where remove = 0 AND service_id = '$serviceId'",
            null
        )
        // If several rows match, the last one wins; if none match, every input keeps its empty or
        // zero default.
        while (i.moveToNext()) {
            serviceTitle = Extensions.getCursorString(i, "name")
            unitTitle = Extensions.getCursorString(i, "unit")
            fixPrice = Extensions.getCursorDouble(i, "fix_price")
            price = Extensions.getCursorDouble(i, "price")
            taxPercent = Extensions.getCursorDouble(i, "tax")
            info = Extensions.getCursorString(i, ServiceRepo.infoColumn)
            invoiceInfo = Extensions.getCursorString(i, "invoice_info")
            productId = Extensions.getCursorLong(i, ServiceRepo.updateTimeColumn)
        }
        i.close()
        // The stored image is loaded only in edit mode, under the same "service_<id>" base name
        // that the save path uses for its file.
        if (isLocked) ImageLoader().loadImage(
            self,
            "service_$serviceId",
            img,
            productId
        )
        edtName.setText(serviceTitle)
        edt_unit.setText(unitTitle)
        edt_fixed_price.setText(PriceFormatter.format2(fixPrice))
        edt_price.setText(PriceFormatter.format2(price))
        edt_info.setText(info)
        edt_invoice_info.setText(invoiceInfo)
        edt_tax_percent.setText(taxPercent)
    }

    fun saveEdit() {
        // An empty name stops the save and shows the error on the name field; nothing is written.
        if (edtName.string.length < 1) {
            edtName.showErrorRes(R.string.empty_service_name)
            return
        }
        val values = java.util.ArrayList<KeyValue>()
        for (item in fields) {
            val value = item
            // Each field's value is stored as a string under its column name.
            values.add(KeyValue("" + value.columeName, "" + AppUtils.getEditValue(value.edt)))
        }
        // Updates only the row whose service_id matches.
        TableOps.updateRowsWhere("service", values, KeyValue("service_id", "" + serviceId), true)
        // The image file is written only when bitmap is set; otherwise the existing file stays.
        if (bitmap != null) AppUtils.saveBitmapToFile(bitmap, "service_$serviceId.jpg")
        finish()
    }

    override fun onConfirmed() {
        // Edit mode updates the existing row and skips id generation.
        if (isLocked) {
            saveEdit()
            return
        }
        if (edtName.string.length < 1) {
            edtName.showErrorRes(R.string.empty_service_name)
            return
        }
        // A new id is generated only after the name check passes.
        serviceId = TableOps.generateId("service")
        // The image is saved before the row is inserted, using the new id in the file name; for
        // example, id 42 gives service_42.jpg.
        if (bitmap != null) AppUtils.saveBitmapToFile(bitmap, "service_$serviceId.jpg")
        val values = java.util.ArrayList<KeyValue>()
        for (item in fields) {
            val value = item
            values.add(KeyValue("" + value.columeName, "" + AppUtils.getEditValue(value.edt)))
        }
        values.add(KeyValue("service_id", "" + serviceId))
        TableOps.insertRow("service", values, true)
        AppUtils.showMessage(this, R.string.service_added_successfully)
        // The result extra is a string made of "service" and the id, such as "service42", not the
        // numeric id.
        setResult(RESULT_OK, Intent().putExtra("service_id", "service$serviceId"))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_layout)
        val premiumManager = PremiumManager
        // This check runs before the mode is known, so with five or more services a non-premium
        // user is turned away from both adding and editing.
        if (
            !premiumManager.isPremiumLocal &&
            !premiumManager.isPremiumServer &&
            ServiceRepo.getAllIds().size >= 5
        ) {
            // The subscription dialog is not shown directly; the callback is registered, then the
            // activity finishes.
            SecureBaseActivity.registerCallback { openMainScreen(it) }
            finish()
            return
        }
        serviceId = intent.getLongExtra("service_id", 0)
        // A positive id means edit mode; a missing extra reads as 0 and means add mode.
        setLocked(serviceId>0)
        if (isLocked) {
            titleResId =
                R.string.edit_service
            setHeaderTitle(getString(R.string.editing_service))
        } else {
            titleResId = R.string.add_service
            setHeaderTitle(getString(R.string.new_service))
        }
        val ppm = PermissionManager
        // Edit mode and add mode are checked against different permissions.
        if (isLocked) {
            if (ppm.isDenied(ppm._EDIT_SERVICE_PERMISSION, serviceId)) {
                showErrorAndExit()
            }
        } else {
            if (ppm.isDenied(ppm._ADD_SERVICE_PERMISSION, serviceId)) {
                showErrorAndExit()
            }
        }
        lytAll = findViewById(R.id.lyt_all)

        // The save click goes through saveFromMenu wrapped in a BackgroundJob.
        bottomView.setClickListener(BackgroundJob({ saveFromMenu(this) }))

        // Tapping the image opens the image picker dialog.
        myCircleImageView = MyImageView(self, lytAll) {
            pickImage(this)
        }


        img = myCircleImageView.imageView

        // Both modes build the fields; only edit mode fills them from the database.
        if (isLocked) {
            buildFields()
            loadService()
        } else {
            buildFields()
        }
    }
    fun buildUnitField(){
        edt_unit = MyEditText(self, lytAll, labelText = getString(R.string.unit), autoCompletText = true)
        // The select button opens the unit list, while typing offers autocomplete from every unit
        // that ProductDao returns.
        edt_unit.createBtn(R.string.select){onUnitClick(this, it)}
        val unitAdapter = ArrayAdapter(
            self,
            R.layout.simple_list_item,
            R.id.txt_item,
            ProductDao.getAllUnits()
        )
        edt_unit.autoEditText.setAdapter(unitAdapter)
        // Registered under the "unit" column like the other inputs, so it is saved in both modes.
        fields.add(SecureBaseActivity.FieldEntry(edt_unit, "unit"))

    }

}
