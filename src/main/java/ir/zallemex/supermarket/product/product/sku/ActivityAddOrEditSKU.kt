/*
 * Lets the user create, copy or edit one SKU of a product, with its pricing, stock alert, barcode,
 * size and online-shop fields and one chosen value per attribute. onCreate reads the intent, sets
 * the locked (edit) state and checks permissions, then seeds the attribute list before buildForm
 * builds the form. When an existing SKU is shown, loadSkuFromDatabase fills the form afterwards.
 * The attribute list and the fields list are shared state, and both save paths read them.
 * onConfirmed runs the checks and then inserts a new row, or hands off to saveSkuWithChecks, which
 * updates the existing row.
 */
package ir.zallemex.supermarket.product.product.sku

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.sku.ItemNameFormatter
import app.sku.SkuAttributeTable
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.rey.material.widget.CheckBox
import database.KeyValue
import database.TableOps
import app.inout.InOutTable
import app.inventory.InventoryDao
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import app.marketer.PermissionManager
import app.media.BackgroundJob
import app.media.BackgroundThenUi
import app.media.ImageLoader
import premium.PremiumManager
import com.google.gson.reflect.TypeToken
import sku.SkuRepo
import store.StoreTable
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.ActivityBarCodeScaner
import tools.activity.SecureBaseActivity
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.my_selector.other.ActivitySelectList
import widgets.EditFieldView
import widgets.ExpandableSection
import widgets.FormViews
import widgets.createBtn

/**
 * Screen state is held in fields. The check flags let a confirmed warning dialog re-run the save
 * while skipping the check the user already accepted.
 */
class ActivityAddOrEditSKU : SecureBaseActivity() {
    private var productId: Long = 0
    private var skuId: Long = 0
    /**
     * Despite its name, this is filled from SkuRepo.updateTimeColumn and is only passed to
     * ImageLoader as its last argument.
     */
    private var inventory: Long = 0
    private var copyMode = false
    // Pairs of attribute id and selected value id
    private val attributes: ArrayList<SkuAttributeTable.LongPair> = ArrayList()
    /**
     * Each flag starts true and is cleared once the user has been shown the matching duplicate or
     * price dialog, so the next pass skips that check.
     */
    private var checkSkuCode = true
    private var checkBuyPrice = true
    private var checkName = true
    lateinit var myCircleImageView: MyImageView
    lateinit var lytAll: LinearLayout
    lateinit var edt_name: MyEditText
    lateinit var edt_sku_code: MyEditText
    lateinit var edt_input: MyEditText
    lateinit var edt_buy_price: MyEditText
    lateinit var edt_sell_price: MyEditText
    lateinit var edt_min_inventory: MyEditText
    lateinit var edt_expire_alert: MyEditText
    lateinit var edt_barcode: MyEditText
    lateinit var expandableLayout: ExpandableSection
    lateinit var edt_invoice_info: MyEditText
    lateinit var edt_info: MyEditText
    lateinit var edt_weight: MyEditText
    lateinit var edt_height: MyEditText
    lateinit var edt_width: MyEditText
    lateinit var edt_lenght: MyEditText
    lateinit var chkOnlineShop: CheckBox
    lateinit var edt_online_shop_off: MyEditText


    /**
     * Order matters here: attributes must be seeded before buildForm, because buildForm renders
     * them, and loading must come last so stored values overwrite the empty defaults.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_add_edit_sku)


        copyMode = intent.getBooleanExtra("copyMode", false)
        productId = intent.getLongExtra("product_id", 0)
        skuId = intent.getLongExtra("sku_id", 0)
        //If the product id is not available from the bundle, reset it from the sku id
        if (productId == 0L) productId = SkuRepo.getProductId(skuId)

        // Locked means an existing SKU is edited in place. Copy mode loads an existing SKU but is
        // not locked, so saving goes through the insert path and gets a fresh id.
        setLocked(skuId > 0 && !copyMode)
        if (isLocked) {
            setTitleResId(R.string.edit1)
            setHeaderTitle(getString(R.string.floorplan_edit))
        } else {
            setTitleResId(R.string.new1)
            setHeaderTitle(getString(R.string.add))
        }

        if (isLocked) {
            // Edit and add are guarded by different permissions, both checked against the product
            // id.
            if (PermissionManager.isDenied(PermissionManager._EDIT_PRODUCT_PERMISSION, productId)) showErrorAndExit()
        } else {
            if (PermissionManager.isDenied(PermissionManager._ADD_PRODUCT_PERMISSION, productId)) showErrorAndExit()
        }

        lytAll = findViewById(R.id.lytAll) as LinearLayout
        // The confirm button always enters onConfirmed, which then branches on the locked state.
        bottomView.setClickListener(BackgroundJob({ onConfirmed() }))


        myCircleImageView = MyImageView(self, lytAll, title = getString(R.string.chiesebr)) {
            AppDialogs.showImagePickerDialog(this)
        }

        img = myCircleImageView.imageView

        // Each of the product's variable attributes starts as a pair with value 0. Zero means no
        // value is chosen, and such pairs are dropped when saving.
        for (l in ProductDao.getVariableIds(productId)) {
            attributes.add(SkuAttributeTable.LongPair(l, 0))
        }
        buildForm()

        if (isLocked || copyMode) loadSkuFromDatabase()
    }

    /**
     * Fills the form from the sku row whose id is skuId. In copy mode this is the source SKU, and
     * its id is replaced only at insert time.
     */
    fun loadSkuFromDatabase() {
        // The initial stock field is hidden, so only the new-SKU path in onConfirmed can post an
        // opening in_out entry.
        edt_input.visibility = View.GONE


        val cursor = SupermarketApp.database.rawQuery("SELECT * FROM sku where sku_id = '$skuId'", null)
        if (cursor.moveToFirst()) {

            edt_sku_code.setText(Extensions.getCursorString(cursor, "sku_code"))
            edt_name.setText(Extensions.getCursorString(cursor, "name"))
            edt_buy_price.setText(PriceFormatter.format2(Extensions.getCursorDouble(cursor, "buy_price")))
            edt_sell_price.setText(PriceFormatter.format2(Extensions.getCursorDouble(cursor, "sell_price")))
            edt_info.setText(Extensions.getCursorString(cursor, SkuRepo.infoColumn))
            edt_invoice_info.setText(Extensions.getCursorString(cursor, "invoice_info"))
            edt_barcode.setText(Extensions.getCursorString(cursor, "bar_code"))
            // This value is read here so the image load below can use it after the cursor is
            // closed.
            inventory = Extensions.getCursorLong(cursor, SkuRepo.updateTimeColumn)
            edt_min_inventory.setText(Extensions.getCursorLong(cursor, "min_inventory").toString())
            edt_expire_alert.setText(Extensions.getCursorLong(cursor, "min_expire").toString())
            edt_weight.setText(PriceFormatter.format2(Extensions.getCursorLong(cursor, "weight")))
            edt_width.setText(PriceFormatter.format2(Extensions.getCursorLong(cursor, "width")))
            edt_lenght.setText(PriceFormatter.format2(Extensions.getCursorLong(cursor, "length")))
            edt_height.setText(PriceFormatter.format2(Extensions.getCursorLong(cursor, "height")))

            chkOnlineShop.setCheckedImmediately(Extensions.getCursorInt(cursor, "is_online") == 1)
            edt_online_shop_off.setText(PriceFormatter.format2(Extensions.getCursorDouble(cursor, "online_off")))


            // Copy the stored values onto the product's attributes
            val attributesType = TypeToken
                    .getParameterized(List::class.java, SkuAttributeTable.LongPair::class.java).type
            val loadedAttributes: ArrayList<SkuAttributeTable.LongPair> =
                    GsonBuilder().create().fromJson(Extensions.getCursorString(cursor, "attributes"), attributesType)
            // Stored values are matched onto the product's current attributes by id. For example,
            // seeded [(5,0),(7,0)] with stored [(7,12),(9,3)] gives [(5,0),(7,12)]. Stored ids the
            // product no longer has are ignored, and new attributes stay unset.
            for (a in attributes) for (aa in loadedAttributes) if (a.first == aa.first) a.second = aa.second

        }
        cursor.close()
        // The image is looked up by the key sku_<skuId>, the same name both save paths write the
        // picked bitmap under.
        ImageLoader().loadImage(self, "sku_" + skuId, img, inventory)
        // Runs after the stored values are merged, so the rows redrawn in buildForm now show the
        // loaded selections.
        refreshAttributeRows()
        // Without the view-buy-price permission the price is loaded and then blanked, so the field
        // shows nothing.
        if (PermissionManager.isDenied(PermissionManager._VIEW_BUY_PRICE_PERMISSION, skuId)) edt_buy_price.setText("")
    }

    /**
     * Builds every input view and registers most of them in fields, a list of view and column name
     * pairs. Both save paths turn that list into column values. The initial stock and online-shop
     * inputs are not registered and are written by hand.
     */
    fun buildForm() {
        // The product's unit, with the piece string as fallback, is shown in the price titles,
        // since prices are entered per unit.
        val unit = ProductDao.getUnit(productId, getString(R.string.piece))

        // Name gets its own full-width row. The next few fields are created without a parent and
        // placed two per row by addPair.
        edt_name = MyEditText(self, lytAll, title = getString(R.string.name))

        edt_sku_code = MyEditText(self, title = getString(R.string.code))

        edt_input = MyEditText(self, title = getString(R.string.input),
                inputType = MyEditText.decimalType)

        edt_buy_price = MyEditText(self, title = AppUtils.wrapSmallFont(getString(R.string.buyprice) + " (" + getString(R.string.per) + " " + unit) + ")",
                inputType = MyEditText.decimalType)

        edt_sell_price = MyEditText(self, title = AppUtils.wrapSmallFont(getString(R.string.sellprice) + " (" + getString(R.string.per) + " " + unit) + ")",
                inputType = MyEditText.decimalType)

        edt_min_inventory = MyEditText(self, title = getString(R.string.alert_mindoc),
                inputType = MyEditText.decimalType)

        edt_barcode = MyEditText(self, title = getString(R.string.barcode))
        edt_barcode.createBtn(R.string.camera) {
            ActivityBarCodeScaner.showScannerDialog(self) { edt_barcode.setText(it) }
        }

        FormViews.addPair(self, lytAll, edt_input, edt_sku_code)
        FormViews.addPair(self, lytAll, edt_sell_price, edt_buy_price)
        FormViews.addPair(self, lytAll, edt_min_inventory, edt_barcode)

        edt_expire_alert = MyEditText(self, lytAll, title = getString(R.string.factor_expire),
                inputType = MyEditText.decimalType)
        edt_invoice_info = MyEditText(self, lytAll, title = getString(R.string.factor_info),
                maxLength = 1000)
        edt_info = MyEditText(self, lytAll, title = getString(R.string.tableEntry_AdditionalInfo),
                lines = 2, maxLength = 1000)



        // Each entry ties an edit view to the sku column it is loaded from and saved to. A new
        // column needs an entry here to be written by either save path.
        fields.add(FieldEntry(edt_sku_code, "sku_code"))
        fields.add(FieldEntry(edt_name, "name"))
        fields.add(FieldEntry(edt_buy_price, "buy_price"))
        fields.add(FieldEntry(edt_sell_price, "sell_price"))
        fields.add(FieldEntry(edt_barcode, "bar_code"))
        fields.add(FieldEntry(edt_info, SkuRepo.infoColumn))
        fields.add(FieldEntry(edt_invoice_info, "invoice_info"))
        fields.add(FieldEntry(edt_min_inventory, "min_inventory"))
        fields.add(FieldEntry(edt_expire_alert, "min_expire"))

        edt_weight = MyEditText(self, lytAll, title = AppUtils.wrapSmallFont(this.getString(R.string.weight) + " (گرم) "),
                inputType = MyEditText.textType, maxLength = 20)
        fields.add(FieldEntry(edt_weight, "weight"))

        // Height, width and length share one horizontal row. The wrap-content width with weight 1
        // splits the row evenly.
        val lytHeight = LinearLayout(this)
        lytHeight.orientation = LinearLayout.HORIZONTAL
        lytAll.addView(lytHeight)

        edt_height = MyEditText(self, lytHeight, title = AppUtils.wrapSmallFont(this.getString(R.string.height) + "(میلی\u200cمتر)"),
                inputType = MyEditText.textType)
        (edt_height.layoutParams as LinearLayout.LayoutParams).width = ViewGroup.LayoutParams.WRAP_CONTENT
        (edt_height.layoutParams as LinearLayout.LayoutParams).weight = 1f
        fields.add(FieldEntry(edt_height, "height"))

        edt_width = MyEditText(self, lytHeight, title = AppUtils.wrapSmallFont(this.getString(R.string.width) + "(میلی\u200cمتر)"),
                inputType = MyEditText.textType)
        (edt_width.layoutParams as LinearLayout.LayoutParams).width = ViewGroup.LayoutParams.WRAP_CONTENT
        (edt_width.layoutParams as LinearLayout.LayoutParams).weight = 1f
        fields.add(FieldEntry(edt_width, "width"))

        edt_lenght = MyEditText(self, lytHeight, title = AppUtils.wrapSmallFont(this.getString(R.string.length) + "(میلی\u200cمتر)"),
                inputType = MyEditText.textType)
        (edt_lenght.layoutParams as LinearLayout.LayoutParams).width = ViewGroup.LayoutParams.WRAP_CONTENT
        (edt_lenght.layoutParams as LinearLayout.LayoutParams).weight = 1f
        fields.add(FieldEntry(edt_lenght, "length"))


        val _02_kala_dar_online_shop = getString(R.string._02_kala_dar_online_shop)
        // The online-shop checkbox and discount live in a collapsible section. It stays hidden
        // without the online-shop premium feature, but its values are still saved.
        val exp = ExpandableSection(this, lytAll, title = _02_kala_dar_online_shop)
        chkOnlineShop = FormViews.createCheckBox(this, exp.lytBody, "کالا در آنلاین شاپ نمایش داده شود.")
        edt_online_shop_off = MyEditText(this, exp.lytBody, title = "درصد تخفیف در آنلاین شاپ",
                inputType = MyEditText.decimalType, maxLength = 2)
        if (!PremiumManager.isOnlineShop()) exp.visibility = View.GONE






        // The attribute section must exist before refreshAttributeRows, which fills its body.
        expandableLayout = ExpandableSection(self, lytAll, title = getString(R.string.attribute))
        refreshAttributeRows()
    }

    /**
     * Rebuilds one row per attribute pair from scratch, so it can be called again after the pairs
     * change. Each row writes straight into its pair: the clear button resets the value to 0, and
     * picking from the list stores the chosen value id.
     */
    fun refreshAttributeRows() {
        expandableLayout.lytBody.removeAllViews()
        for (a in attributes) {
            val attributeName = SkuAttributeTable.getAttributeName(a.first)
            val title = ItemNameFormatter.format(a.second)

            val editField = EditFieldView(self, expandableLayout.lytBody, AppUtils.wrapBold(title),
                    hint = attributeName)
            editField.addClearBtn { a.second = 0 }
            editField.setOnClickListener {
                // The selector is opened for sku_value lists, filtered by this attribute's id
                // passed as info.
                ActivitySelectList.launch(self, "sku_value", info = a.first.toString()) {
                    editField.applyText("" + ItemNameFormatter.format(it))
                    a.second = it
                }

            }


        }
        // A product with no variable attributes shows a single-item note instead of rows.
        if (attributes.size == 0) FormViews.createTextView(self, expandableLayout.lytBody,
                getString(R.string.singleitem), gravity = Gravity.CENTER)
    }

    /**
     * Validates the shared fields, then sends edits to saveSkuWithChecks. For a new or copied SKU
     * it runs the duplicate checks one at a time, each showing a dialog and returning, before
     * inserting.
     */
    override fun onConfirmed() {

        if (edt_name.string.length == 0) {
            edt_name.showErrorRes(R.string.product_needName)
            return
        } else if (edt_online_shop_off.double > 100) {
            edt_online_shop_off.showErrorRes(R.string.msgOnlineShopOff100)
            return
        }

        if (isLocked) {
            saveSkuWithChecks()
            return
        }

        // Excluded id 0 means every existing SKU of the product is compared. Confirming the dialog
        // clears the flag and re-enters this method, which then moves on to the next check.
        if (checkName && SkuRepo.isNameTaken(edt_name.string, productId, 0)) {
            AppDialogs.showTwoButtonDialogWithDefaults(this, getString(R.string.error), getString(R.string.nameRepetitive), getString(R.string.useSameTitle), "", onConfirm = Runnable {
                checkName = false
                onConfirmed()
            })
            return
        } else if (checkBuyPrice && edt_input.double > 0 && edt_buy_price.double == 0.0) {
            AppDialogs.showTwoButtonDialogWithDefaults(self, getString(R.string.warning), getString(R.string.enterDocWithoutBuyPrice),
                    onConfirm = Runnable { onConfirmed() })
            checkBuyPrice = false
            return
        } else if (edt_sku_code.string.length > 0 && checkSkuCode && SkuRepo.isSkuCodeTaken(edt_sku_code.string, 0)) {
            AppDialogs.showTwoButtonDialogWithDefaults(self, getString(R.string.error), getString(R.string.skuCodeRepetitive),
                    onConfirm = Runnable { onConfirmed() })
            checkSkuCode = false
            return
        } else if (edt_barcode.string.length > 0 && ProductDao.isBarcodeTaken(edt_barcode.string, 0, 0)) {
            AppDialogs.showTwoButtonDialogWithDefaults(self, getString(R.string.error), getString(R.string.barcodeRepetitive))
            return
        }

        // The id is created only after all checks pass. Copy mode also lands here and replaces the
        // source id it loaded from.
        skuId = TableOps.generateId("sku")

        if (bitmap != null) AppUtils.saveBitmapToFile(bitmap!!, "sku_$skuId.jpg")
        // The first block does the inserts and stock sync, and the second shows the message and
        // finishes only after that block.
        BackgroundThenUi(this, {
            val content = java.util.ArrayList<KeyValue>()
            for (b in fields) content.add(KeyValue("" + b
                    .columeName, "" + AppUtils.getEditValue(b.edt)))
            content.add(KeyValue("is_online", if (chkOnlineShop.isChecked) "1" else "0"))
            content.add(KeyValue("online_off", "" + edt_online_shop_off.double))

            content.add(KeyValue("product_id", "" + productId))
            // Only chosen values are stored. For example, [(5,0),(7,12)] is saved as the single
            // pair (7,12), and loading later restores 5 as unset.
            content.add(KeyValue("attributes",
                    "" + Gson().toJson(attributes.filter { it.second > 0 })))
            content.add(KeyValue("sku_id", "" + skuId))
            TableOps.insertRow("sku", content, true)


            // Opening stock posts an in_out row to the default store, using the buy price as both
            // price and fee.
            if (edt_input.double > 0) {
                val inOutContent = java.util.ArrayList<KeyValue>()
                inOutContent.add(KeyValue("product_id", "" + productId))
                inOutContent.add(KeyValue("sku_id", "" + skuId))
                inOutContent.add(KeyValue("store_id", "" + StoreTable.getDefaultStoreId()))
                inOutContent.add(KeyValue("input", "" + edt_input.double))
                inOutContent.add(KeyValue("price", "" + edt_buy_price.double))
                inOutContent.add(KeyValue("fee", "" + edt_buy_price.double))
                inOutContent.add(KeyValue(InOutTable.dateTimeColumn, "" + AppUtils.getPersianDateTime()))
                inOutContent.add(KeyValue(InOutTable.infoColumn, getString(R.string.input)))
                TableOps.insertRow("in_out", inOutContent, true)
            }

            // Runs after the sku and in_out inserts so the product's SKU inventory includes the
            // new row.
            InventoryDao.syncProductSkus(productId)


        }, {
            AppUtils.showMessage(this, R.string.savedSuccessfully)
            // The caller receives the new id as a string with the sku prefix, not as a long.
            setResult(Activity.RESULT_OK, Intent().putExtra("sku_id", "sku" + skuId))
            finish()


        })
    }

    /** Saves the changes of an existing SKU after checking for duplicates. */
    fun saveSkuWithChecks() {

        // Same duplicate checks as the insert path, but this SKU's own id is excluded so an
        // unchanged name, barcode or code does not match itself.
        if (checkName && SkuRepo.isNameTaken(edt_name.string, productId, skuId)) {
            AppDialogs.showTwoButtonDialogWithDefaults(this, getString(R.string.error), getString(R.string.nameRepetitive), getString(R.string.useSameTitle), "", onConfirm = Runnable {
                checkName = false
                saveSkuWithChecks()
            })
            return
        } else if (edt_barcode.string.length > 0 && ProductDao.isBarcodeTaken(edt_barcode.string, 0, skuId)) {
            AppDialogs.showTwoButtonDialogWithDefaults(self, getString(R.string.error),
                    getString(R.string.barcodeRepetitive))
            return
        }

        // Unlike the insert path, the code check here clears its flag only when the user confirms.
        var skuCode = edt_sku_code.string
        if (checkSkuCode && skuCode.length > 0 && SkuRepo.isSkuCodeTaken(skuCode, skuId)) {
            AppDialogs.showTwoButtonDialogWithDefaults(this,
                    getString(R.string.code), getString(R.string.codeRepetitive), onConfirm = Runnable {
                checkSkuCode = false
                saveSkuWithChecks()
            })
            return
        }

        // Save the image as sku_<skuId>.jpg
        if (bitmap != null) {
            AppUtils.saveBitmapToFile(bitmap!!, "sku_"+skuId+".jpg")
        }

        // Builds the same column list as the insert path, minus product_id and sku_id, and updates
        // only the row matching this sku_id.
        val contents = java.util.ArrayList<KeyValue>()
        for (b in fields) {
            contents.add(KeyValue("" + b.columeName, "" + AppUtils.getEditValue(b.edt)))
        }

        contents.add(KeyValue("is_online", if (chkOnlineShop.isChecked) "1" else "0"))
        contents.add(KeyValue("online_off", "" + edt_online_shop_off.double))

        contents.add(KeyValue("attributes", "" + Gson().toJson(attributes.filter
        {it.second >0})))
        TableOps.updateRowsWhere("sku", contents, KeyValue("sku_id", "" + skuId), true)

        // The edit path finishes without setting a result or syncing inventory.
        finish()


    }

}
