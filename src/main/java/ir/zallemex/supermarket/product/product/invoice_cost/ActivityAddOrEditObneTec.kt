/*
 * Screen that adds a new row to the invoice_cost table or edits an existing one. onCreate reads
 * invoice_cost_id from the intent: a positive id selects locked (edit) mode, which checks the edit
 * permission, builds the inputs and fills them from the database, while 0 checks the add
 * permission and builds empty inputs. Each input is registered in the inherited fields list with
 * its column name. On confirm, that list is turned into key-value pairs for either an update keyed
 * by the id or an insert under a newly generated id. A picked image is saved to a file named after
 * the id.
 */
package ir.zallemex.supermarket.product.product.invoice_cost

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.widget.LinearLayout
import app.marketer.PermissionManager
import app.media.BackgroundJob
import app.media.ImageLoader
import android.widget.ArrayAdapter
import database.KeyValue
import database.TableOps
import obnetec.ObneTecRepo
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.my_selector.other.ActivitySelectList
import widgets.createBtn

class ActivityAddOrEditObneTec : SecureBaseActivity() {
    lateinit var lytAll: LinearLayout
    lateinit var myCircleImageView: MyImageView
    lateinit var edtName: MyEditText
    lateinit var edt_unit: MyEditText
    lateinit var edt_price: MyEditText
    lateinit var edt_info: MyEditText
    lateinit var edt_invoice_info: MyEditText
    private var obneTecId = 0L
    private var costRowId = 0L

    fun loadObneTec() {

        var name = ""
        var price = 0.0
        var unit = ""
        var invoiceInfo = ""
        var info = ""
        val db = SupermarketApp.instance.database
        // Only rows with remove = 0 match; if none match, the inputs keep the defaults (empty
        // text, price 0.0), and if several match, the last row read wins.
        var cursor: Cursor = db.rawQuery("SELECT * FROM invoice_cost where remove = 0 AND invoice_cost_id = '$obneTecId' ;", null)
        while (cursor.moveToNext()) {
            name = Extensions.getCursorString(cursor, "name")
            unit = Extensions.getCursorString(cursor, "unit")
            price = Extensions.getCursorDouble(cursor, "price")
            invoiceInfo = Extensions.getCursorString(cursor, "invoice_info")
            info = Extensions.getCursorString(cursor, ObneTecRepo.infoColumn)
            // The value from ObneTecRepo.updateTimeColumn is kept only to be passed to the image
            // loader below.
            costRowId = Extensions.getCursorLong(cursor, ObneTecRepo.updateTimeColumn)
        }
        cursor.close()
        // Only an existing row can have an image file, so a new entry skips the load.
        if (isLocked) {
            ImageLoader().loadImage(self, "invoice_cost_$obneTecId", img, costRowId)
        }
        edtName.setText(name)
        edt_unit.setText(unit)
        edt_price.setText(PriceFormatter.format2(price))
        edt_info.setText(info)
        edt_invoice_info.setText(invoiceInfo)
    }

    fun updateObneTec() {
        // An empty name shows an error and returns, so nothing is saved and the screen stays open.
        if (edtName.string.length < 1) {
            edtName.showErrorRes(R.string.entire_name_warning)
            return
        }
        // The image file name uses the same id as the row, for example id 42 gives
        // invoice_cost_42.jpg, matching the key loadObneTec loads.
        if (bitmap != null) {
            AppUtils.saveBitmapToFile(bitmap, "invoice_cost_$obneTecId.jpg")
        }
        var data: ArrayList<KeyValue> = java.util.ArrayList()
        // One pair per registered input, in registration order, with each input's value taken as a
        // string.
        for (item in fields) {
            data.add(KeyValue("${item.columeName}", "${AppUtils.getEditValue(item.edt)}"))
        }
        // Only the row whose invoice_cost_id equals this id is updated, and the screen closes
        // without setting a result.
        TableOps.updateRowsWhere("invoice_cost", data, KeyValue("invoice_cost_id", "$obneTecId"), true)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_or_edit_invoice_cost)
        // A missing extra yields 0, which means add mode.
        obneTecId = intent.getLongExtra("invoice_cost_id", 0)
        setLocked(obneTecId > 0)
        if (isLocked) {
            setTitleResId(R.string.editObneTecText)
            setHeaderTitle(getString(R.string.editObneTecTooltip))
        } else {
            setTitleResId(R.string.addObneTecText)
            setHeaderTitle(getString(R.string.addObneTecTooltip))
        }

        if (isLocked) {
            if (PermissionManager.isDenied(PermissionManager._EDIT_COST_PERMISSION, obneTecId)) {
                showErrorAndExit()
            }
        } else {
            if (PermissionManager.isDenied(PermissionManager._ADD_COST_PERMISSION, obneTecId)) {
                showErrorAndExit()
            }
        }

        lytAll = findViewById(R.id.lytAll)
        // The confirm button runs onConfirmed through BackgroundJob.
        bottomView.setClickListener(BackgroundJob({ onConfirmed() }))
        myCircleImageView = MyImageView(self, lytAll) { AppDialogs.showImagePickerDialog(this) }
        // The inherited img field is pointed at this view so loadObneTec's image load and the
        // picker both target it.
        this.img = myCircleImageView.imageView
        // The edit texts must exist before loadObneTec fills them, because the lateinit fields
        // are unset until then.
        if (isLocked) {
            initEditTexts()
            loadObneTec()
        } else {
            initEditTexts()
        }
    }

    fun initUnitEdit() {
        edt_unit = MyEditText(self, lytAll, hint = getString(R.string.entire_unit), autoCompletText = true)
        edt_unit.createBtn(R.string.more) { _ -> showUnitSelector() }
        // Typing suggests units from ProductDao.getAllUnits.
        edt_unit.autoEditText.setAdapter(ArrayAdapter(self, ir.zallemex.supermarket.R.layout.layout_suggest_vendor_by_name, ir.zallemex.supermarket.R.id.txtName, ProductDao.getAllUnits()))
        fields.add(FieldEntry(edt_unit, "unit"))
    }

    private fun showUnitSelector() {
        // The selector returns an index into the list rebuilt by buildUnitItems; a result that
        // cannot be parsed or is out of range throws, the exception is swallowed and the unit text
        // stays unchanged.
        ActivitySelectList.Companion.launch(self, ActivitySelectList.Companion.unitsType) { result ->
            try {
                val items = ActivitySelectList().buildUnitItems()
                var item = items[result.toInt()]
                val unitName = item.name
                edt_unit.setText(unitName)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Inputs are added to lytAll and to fields in this order, which fixes both the on-screen order
     * and the order of columns written on save.
     */
    fun initEditTexts() {
        edtName = MyEditText(self, lytAll, hint = getString(R.string.name))
        fields.add(FieldEntry(edtName, "name"))
        initUnitEdit()
        edt_price = MyEditText(self, lytAll, hint = getString(R.string.averageCostText), inputType = MyEditText.decimalType)
        fields.add(FieldEntry(edt_price, "price"))
        edt_info = MyEditText(self, lytAll, hint = getString(R.string.entireInfoText), maxLength = 1000)
        fields.add(FieldEntry(edt_info, ObneTecRepo.infoColumn))
        edt_invoice_info = MyEditText(self, lytAll, hint = getString(R.string.entire_invoice), maxLength = 1000)
        fields.add(FieldEntry(edt_invoice_info, "invoice_info"))
    }

    override fun onConfirmed() {
        if (isLocked) {
            updateObneTec()
        } else {
            if (edtName.string.length < 1) {
                edtName.showErrorRes(R.string.entire_obneTec_warning)
                return
            }
            // A new id is generated only after the name check passes.
            obneTecId = TableOps.generateId("invoice_cost")
            if (bitmap != null) {
                AppUtils.saveBitmapToFile(bitmap, "invoice_cost_$obneTecId.jpg")
            }
            var data: ArrayList<KeyValue> = java.util.ArrayList()
            for (item in fields) {
                data.add(KeyValue("${item.columeName}", "${AppUtils.getEditValue(item.edt)}"))
            }
            // The id column is not among the registered inputs, so it is appended separately for
            // the insert.
            data.add(KeyValue("invoice_cost_id", "$obneTecId"))
            TableOps.insertRow("invoice_cost", data, true)
            AppUtils.showMessage(this, R.string.successful_saved)
            // The returned extra is a string, not a long: id 42 is returned as "invoice_cost42".
            setResult(RESULT_OK, Intent().putExtra("invoice_cost_id", "invoice_cost$obneTecId"))
            finish()
        }
    }
}
