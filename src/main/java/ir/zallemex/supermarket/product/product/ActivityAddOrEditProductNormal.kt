/*
 * Shows one form that creates a product, edits an existing one, or copies one into a new product,
 * and writes the result to the "product" table. onCreate checks the license limit and permissions,
 * then buildForm (with buildUnitSection) creates every input and registers most of them in
 * `fields` under a column name, and loadProduct fills them when an id was passed. The confirm
 * button runs onConfirmed: new and copied products are validated and then written by insertProduct
 * on a background step together with opening-stock rows in "in_out", while edits go through
 * saveProduct and an update of the existing row. Duplicate-name, code and barcode warnings can be
 * accepted by the user, and the skip* flags remember that acceptance while the validation reruns.
 */
package ir.zallemex.supermarket.product.product

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.rey.material.widget.CheckBox
import database.KeyValue
import database.LedgerQueries
import database.TableOps
import app.inout.InOutTable
import app.inventory.InventoryDao
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.product.category.ActivityChooseCategory
import ir.zallemex.supermarket.product.category.ProductCategory
import app.media.BackgroundThenUi
import app.media.ImageLoader
import app.media.BackgroundJob
import android.widget.ArrayAdapter
import org.json.JSONArray
import org.json.JSONObject
import app.marketer.PermissionManager
import premium.PremiumManager
import store.StoreTable
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.ActivityBarCodeScaner
import tools.activity.SecureBaseActivity
import tools.activity.SecureBaseActivity.FieldEntry
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.custom_views.MyFlexView
import tools.custom_views.MyImageView
import tools.my_selector.other.ActivitySelectList
import widgets.BaseActionView
import widgets.MessageBar
import widgets.EditFieldView
import widgets.ExpandableSection
import widgets.FormViews
import widgets.createBtn

/**
 * Keeps all form views as lateinit fields, because they are created in buildForm and
 * buildUnitSection and read later by the save paths, the watchers and the unit listeners.
 */
class ActivityAddOrEditProductNormal : SecureBaseActivity() {

    lateinit var lytAll: LinearLayout
    lateinit var edtName: MyEditText
    lateinit var edt_product_code: MyEditText
    lateinit var edt_sell_price: MyEditText
    lateinit var edt_zarib: MyEditText
    lateinit var edt_unit_sub: MyEditText
    lateinit var edt_buy_price: MyEditText
    lateinit var edt_buy_price_sub: MyEditText
    lateinit var edt_sell_price_sub: MyEditText
    lateinit var edt_sell_price_2: MyEditText
    lateinit var edt_sell_price_sub_2: MyEditText
    lateinit var edt_unit: MyEditText
    lateinit var edt_input_sub: MyEditText
    lateinit var edt_inventory_alert: MyEditText
    lateinit var edt_tax_percent: MyEditText
    lateinit var edt_expire_alert: MyEditText
    lateinit var edt_info: MyEditText
    lateinit var edt_invoice_info: MyEditText
    lateinit var edt_barcode_view: MyEditText
    lateinit var edt_weight: MyEditText
    lateinit var edt_width: MyEditText
    lateinit var edt_input: MyEditText
    lateinit var edt_lenght: MyEditText
    lateinit var edt_height: MyEditText
    /**
     * Its checked state controls whether the sub-unit inputs are shown, how the hints are worded,
     * and whether insertProduct adds the sub-unit columns.
     */
    lateinit var chkMutliUnit: CheckBox
    lateinit var chkOnlineShop: CheckBox
    lateinit var edt_online_shop_info: MyEditText
    lateinit var edt_online_shop_off: MyEditText
    lateinit var edt_online_shop_key: MyEditText
    lateinit var edt_online_shop_value: MyEditText
    lateinit var txt_group: EditFieldView
    /**
     * Created with no parent and added to lytUnitPro; updateUnitDescription writes and shows it.
     */
    lateinit var txtUnitDesc: TextView
    /**
     * Category ids chosen as tags. It is saved as a string built by prepending "#id" for each
     * entry, so [3, 7] becomes "#7#3", and loadProduct splits that string back on "#".
     */
    lateinit var selectedTags: ArrayList<Long>
    lateinit var flexView: MyFlexView

    lateinit var myCircleImageView: MyImageView
    /**
     * Comes from the "product_id" extra and is 0 when the extra is absent. For new and copied
     * products, onConfirmed replaces it with TableOps.generateId before anything is written.
     */
    private var productId: Long = 0
    /**
     * Main and sub group ids, filled by loadProduct or by the category chooser callback, and saved
     * as main_group and sub_group.
     */
    private var mainGroupId: Long = 0
    private var subGroupId: Long = 0
    /**
     * Despite the names, while each of these flags is true the matching warning is shown.
     * Accepting a warning sets its flag to false and reruns the save, so that check passes for the
     * rest of the activity.
     */
    private var skipCodeCheck = true
    private var skipBuyPriceCheck = true
    private var skipNameCheck = true
    private var skipBarcodeCheck = true
    /**
     * Set when the form is opened from an existing product to create a new one; onConfirmed then
     * takes the insert path even though isLocked is true.
     */
    private var copyMode = false
    /**
     * Vertical container for the sub-unit, zarib and unit description views, hidden until the
     * multi-unit box is checked.
     */
    lateinit var lytUnitPro: LinearLayout
    /**
     * The online-shop key/value pairs behind the chips in flexView; both save paths serialize it
     * to JSON.
     */
    lateinit var online_shop_key_value_array: ArrayList<KeyValue>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fr_add_or_edit_product_normal)
        // without a license only a limited number of products may be created
        if (!PremiumManager.isPremium() && !PremiumManager.isPremiumLocalUnlimited && ProductDao.getAllProductIds().size >= 5) {
            // The subscription dialog is registered as a callback instead of being shown here,
            // because this activity finishes right away.
            SecureBaseActivity.registerCallback {
                AppDialogs.showSubscriptionDialog(it)
            }
            finish()
            return
        }
        online_shop_key_value_array = ArrayList()
        // In copy mode a product_id is also passed, so isLocked becomes true; copyMode is what
        // later sends the save to the insert path.
        copyMode = intent.getBooleanExtra("copyMode", false)
        productId = intent.getLongExtra("product_id", 0)
        // isLocked is true exactly when a positive id arrived; the header title, the hidden
        // opening-stock inputs and the choice of save path all depend on it.
        setLocked(productId > 0)
        this.disableRefresh()
        InventoryDao.recalculateProductInventory(productId)
        selectedTags = ArrayList()
        if (isLocked)
            setHeaderTitle(getString(R.string.edit_product))
        else
            setHeaderTitle(getString(R.string.new_product))


        // Editing an existing row needs the edit permission. Creating a new product or a copy
        // needs the add permission.
        if (isLocked && !copyMode) {
            if (PermissionManager.isDenied(PermissionManager._EDIT_PRODUCT_PERMISSION, productId))
                showErrorAndExit()
        } else {
            if (PermissionManager.isDenied(PermissionManager._ADD_PRODUCT_PERMISSION, productId))
                showErrorAndExit()
        }
        lytAll = findViewById(R.id.lytAll)
        // The confirm button on the bottom bar runs onConfirmed wrapped in a BackgroundJob.
        bottomView.setClickListener(BackgroundJob({ onConfirmed() }))

        myCircleImageView = MyImageView(
            self,
            lytAll,
            title = getString(R.string.product_image),
            onClick = { AppDialogs.showImagePickerDialog(this) }
        )
        // Exposes the picker's ImageView as the inherited img; the save paths write the inherited
        // bitmap to "product_<id>.jpg".
        img = myCircleImageView.imageView
        // buildForm must finish before loadProduct, which writes into the lateinit views it
        // creates; reversing the two calls would throw UninitializedPropertyAccessException.
        buildForm()
        if (isLocked || copyMode)
            loadProduct()


    }

    /**
     * Adds the inputs to lytAll in display order. Each FieldEntry pairs a view with the column
     * name that both save paths write it to, and views that are never registered (opening stock,
     * online shop, checkboxes) are handled explicitly in the save code. buildUnitSection runs
     * partway through, so the unit views exist before the price hints are set.
     */
    fun buildForm() {

        // Created without a parent and attached later at lytAll.addView(infoSection), so it
        // appears below the price rows.
        val infoSection = ExpandableSection(
            self,
            title = getString(R.string.more_info)
        )

        edtName = MyEditText(
            self,
            lytAll,
            title = getString(R.string.product_name),
            maxLength = 100
        );fields.add(FieldEntry(edtName, "name"))

        edt_product_code = MyEditText(
            self,
            lytAll,
            title = getString(R.string.product_code)
        );fields.add(FieldEntry(edt_product_code, "product_code"))

        // Shows the chosen groups and tags as text; a tap opens the category chooser instead of
        // allowing typing.
        txt_group = EditFieldView(
            self,
            lytAll,
            title = getString(R.string.product_group),
            maxLines = 10,
            onClick = { openTagChooser() }
        )

        buildUnitSection()

        // input inventory
        edt_input = MyEditText(
            self,
            title = getString(R.string.input_inventory),
            inputType = MyEditText.decimalType
        )
        // Opening stock in the sub unit. It starts hidden and is shown only by onMultiUnitChanged,
        // and only for a new product.
        edt_input_sub = MyEditText(
            self,
            title = AppUtils.formatLabel(getString(R.string.input_inventory_sub)),
            inputType = MyEditText.decimalType
        )
        // The sub field is passed before the main field; the same argument order is used for every
        // price pair below.
        FormViews.addPair(self, lytAll, edt_input_sub, edt_input)
        edt_input_sub.visibility = View.GONE
        // An existing product's stock is not edited here; insertProduct is the only code that
        // writes opening-stock rows, so the inputs are hidden in edit mode.
        if (isLocked) {
            edt_input_sub.visibility = View.GONE
            edt_input.visibility = View.GONE
        }

        // buy price
        edt_buy_price = MyEditText(
            self,
            title = getString(R.string.price_buy) + getString(R.string.currency_suffix),
            inputType = MyEditText.decimalType
        );fields.add(FieldEntry(edt_buy_price, "buy_price"))
        edt_buy_price_sub = MyEditText(
            self,
            title = getString(R.string.price_buy) + getString(R.string.currency_suffix),
            inputType = MyEditText.decimalType
        );fields.add(FieldEntry(edt_buy_price_sub, "buy_price_sub"))
        FormViews.addPair(self, lytAll, edt_buy_price_sub, edt_buy_price)
        // Sub-unit price fields start hidden; onMultiUnitChanged shows them when multi-unit is
        // checked.
        edt_buy_price_sub.visibility = View.GONE
        if (!PermissionManager.isDenied(PermissionManager._VIEW_BUY_PRICE_PERMISSION, productId))
            edt_buy_price_sub.setText("")

        // sell price
        edt_sell_price = MyEditText(
            self,
            title = getString(R.string.price_sell_1) + getString(R.string.currency_suffix),
            inputType = MyEditText.decimalType
        );fields.add(FieldEntry(edt_sell_price, "sell_price"))
        edt_sell_price_sub = MyEditText(
            self,
            title = getString(R.string.price_sell_1) + getString(R.string.currency_suffix),
            inputType = MyEditText.decimalType
        );fields.add(FieldEntry(edt_sell_price_sub, "sell_price_sub"))
        FormViews.addPair(self, lytAll, edt_sell_price_sub, edt_sell_price)
        edt_sell_price_sub.visibility = View.GONE

        // second sell price
        edt_sell_price_2 = MyEditText(
            self,
            title = getString(R.string.price_sell_2) + getString(R.string.currency_suffix),
            inputType = MyEditText.decimalType
        );fields.add(FieldEntry(edt_sell_price_2, "sell_price2"))
        edt_sell_price_sub_2 = MyEditText(
            self,
            title = getString(R.string.price_sell_2) + getString(R.string.currency_suffix),
            inputType = MyEditText.decimalType
        );fields.add(FieldEntry(edt_sell_price_sub_2, "sell_price_sub2"))
        FormViews.addPair(self, lytAll, edt_sell_price_sub_2, edt_sell_price_2)
        edt_sell_price_sub_2.visibility = View.GONE

        // edt_unit and edt_unit_sub already exist because buildUnitSection ran above.
        // updateHintTexts also reads chkMutliUnit and the price fields, so this call must stay
        // after all of them are created.
        edt_unit.addWorkWatcher { updateHintTexts() }
        edt_unit_sub.addWorkWatcher { updateHintTexts() }
        updateHintTexts()

        lytAll.addView(infoSection)

        edt_info = MyEditText(
            self,
            infoSection.lytBody,
            title = getString(R.string.info),
            lines = 2,
            maxLength = 1000
        );fields.add(FieldEntry(edt_info, ProductDao.infoColumn))

        edt_invoice_info = MyEditText(
            self,
            infoSection.lytBody,
            title = getString(R.string.invoice_info),
            maxLength = 1000
        );fields.add(FieldEntry(edt_invoice_info, "invoice_info"))

        edt_barcode_view = MyEditText(
            self,
            infoSection.lytBody,
            title = getString(R.string.barcode)
        );fields.add(FieldEntry(edt_barcode_view, "bar_code"))
        // Adds an icon button to the barcode field. When camera permission is present, the
        // scanner's result replaces the field text.
        createBtn(
            edt_barcode_view,
            R.string.icon_barcode,
            click = {
                if (AppUtils.hasCameraPermission(self)) {
                    ActivityBarCodeScaner.showScannerDialog(this) { code ->
                        edt_barcode_view.setText("" + code)
                    }
                }
            }
        )

        // Integer input of at most 4 characters, saved to min_expire; the next two alerts use the
        // same length limit.
        edt_expire_alert = MyEditText(
            self,
            infoSection.lytBody,
            title = AppUtils.formatLabel(getString(R.string.expire_alert)),
            inputType = MyEditText.integerType,
            maxLength = 4
        );fields.add(FieldEntry(edt_expire_alert, "min_expire"))

        edt_inventory_alert = MyEditText(
            self,
            infoSection.lytBody,
            title = AppUtils.formatLabel(getString(R.string.inventory_alert)),
            inputType = MyEditText.decimalType,
            maxLength = 4
        );fields.add(FieldEntry(edt_inventory_alert, "min_inventory"))

        edt_tax_percent = MyEditText(
            self,
            infoSection.lytBody,
            title = AppUtils.formatLabel(getString(R.string.tax_percent)),
            inputType = MyEditText.integerType,
            maxLength = 4
        );fields.add(FieldEntry(edt_tax_percent, "tax"))

        edt_weight = MyEditText(
            self,
            infoSection.lytBody,
            title = AppUtils.formatLabel(getString(R.string.weight) + " (\u06af\u0631\u0645) "),
            inputType = MyEditText.integerType,
            maxLength = 20
        );fields.add(FieldEntry(edt_weight, "weight"))

        // dimensions share one horizontal row
        val lytSize = LinearLayout(this)
        lytSize.orientation = LinearLayout.HORIZONTAL
        infoSection.lytBody.addView(lytSize)

        edt_height = MyEditText(
            self,
            lytSize,
            title = AppUtils.formatLabel(getString(R.string.height) + "(\u0645\u06cc\u0644\u06cc\u200c\u0645\u062a\u0631)"),
            inputType = MyEditText.integerType
        )
        (edt_height.layoutParams as LinearLayout.LayoutParams).width = ViewGroup.LayoutParams.WRAP_CONTENT
        (edt_height.layoutParams as LinearLayout.LayoutParams).weight = 1f
        fields.add(FieldEntry(edt_height, "height"))

        edt_width = MyEditText(
            self,
            lytSize,
            title = AppUtils.formatLabel(getString(R.string.width) + "(\u0645\u06cc\u0644\u06cc\u200c\u0645\u062a\u0631)"),
            inputType = MyEditText.integerType
        )
        (edt_width.layoutParams as LinearLayout.LayoutParams).width = ViewGroup.LayoutParams.WRAP_CONTENT
        (edt_width.layoutParams as LinearLayout.LayoutParams).weight = 1f
        fields.add(FieldEntry(edt_width, "width"))

        edt_lenght = MyEditText(
            self,
            lytSize,
            title = AppUtils.formatLabel(getString(R.string.length) + "(\u0645\u06cc\u0644\u06cc\u200c\u0645\u062a\u0631)"),
            inputType = MyEditText.integerType
        )
        (edt_lenght.layoutParams as LinearLayout.LayoutParams).width = ViewGroup.LayoutParams.WRAP_CONTENT
        (edt_lenght.layoutParams as LinearLayout.LayoutParams).weight = 1f
        fields.add(FieldEntry(edt_lenght, "length"))

        // online shop
        val onlineSection = ExpandableSection(
            this,
            lytAll,
            title = getString(R.string.online_shop)
        )
        // None of the online-shop views below are registered in fields; both save paths write
        // is_online, online_off, online_info and online_key_value by hand.
        chkOnlineShop = FormViews.createCheckBox(
            this,
            onlineSection.lytBody,
            "\u06a9\u0627\u0644\u0627 \u062f\u0631 \u0622\u0646\u0644\u0627\u06cc\u0646 \u0634\u0627\u067e \u0646\u0645\u0627\u06cc\u0634 \u062f\u0627\u062f\u0647 \u0634\u0648\u062f."
        )
        edt_online_shop_info = MyEditText(
            this,
            onlineSection.lytBody,
            title = "\u0645\u0639\u0631\u0641\u06cc \u06a9\u0627\u0644\u0627",
            maxLength = 2500
        )
        // The discount allows two characters here, while onConfirmed also rejects values above
        // 100.
        edt_online_shop_off = MyEditText(
            this,
            onlineSection.lytBody,
            title = "\u062f\u0631\u0635\u062f \u062a\u062e\u0641\u06cc\u0641 \u062f\u0631 \u0622\u0646\u0644\u0627\u06cc\u0646 \u0634\u0627\u067e",
            inputType = MyEditText.decimalType,
            maxLength = 2
        )
        // Kept in a local variable only so the catalog-only branch below can hide it.
        val txtKeyValueHelp = FormViews.createTextView(
            this,
            onlineSection.lytBody,
            "\u062f\u0631 \u0642\u0633\u0645\u062a \u0632\u06cc\u0631 \u0645\u06cc\u062a\u0648\u0627\u0646\u06cc\u062f \u0628\u0631\u0627\u06cc \u06a9\u0627\u0644\u0627 \u0648\u06cc\u0698\u06af\u06cc \u0648 \u0645\u0642\u062f\u0627\u0631 \u0648\u06cc\u0698\u06af\u06cc \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f. \u0628\u0631\u0627\u06cc \u0645\u062b\u0627\u0644 \n\u062c\u0646\u0633 \u0628\u062f\u0646\u0647 : \u067e\u0644\u0627\u0633\u062a\u06cc\u06a9\n\u0642\u062f\u0631\u062a \u0645\u0648\u062a\u0648\u0631 : \u06f8\u06f0\u06f0 \u0648\u0627\u062a",
            gravity = Gravity.CENTER
        )
        edt_online_shop_key = MyEditText(
            this,
            title = "\u0648\u06cc\u0698\u06af\u06cc"
        )
        edt_online_shop_value = MyEditText(
            this,
            title = "\u0645\u0642\u062f\u0627\u0631"
        )
        FormViews.addPair(self, onlineSection.lytBody, edt_online_shop_value, edt_online_shop_key)
        // Appends the current key and value as a chip; see addOnlineKeyValue.
        val btnAdd: View = MyBtn(
            self,
            onlineSection.lytBody,
            text = "\u0627\u0641\u0632\u0648\u062f\u0646",
            onClick = { addOnlineKeyValue() }
        )
        flexView = MyFlexView(self)
        flexView.setDesc(getString(R.string.no_feature_added))
        flexView.setClearBtnVisibility(false)
        onlineSection.lytBody.addView(flexView)

        // Without the online-shop feature the whole section is hidden. The catalog branch below
        // may show it again with a reduced set of views.
        if (!PremiumManager.isOnlineShop()) {
            onlineSection.visibility = View.GONE
        }
        // only the product description is kept when the showcase is enabled without the online shop
        if (!PremiumManager.isOnlineShop() && PremiumManager.isCatalog) {
            onlineSection.setHeadTitle(getString(R.string.product_showcase))
            onlineSection.visibility = View.VISIBLE
            chkOnlineShop.visibility = View.GONE
            edt_online_shop_off.visibility = View.GONE
            edt_online_shop_key.visibility = View.GONE
            edt_online_shop_value.visibility = View.GONE
            flexView.visibility = View.GONE
            txtKeyValueHelp.visibility = View.GONE
            btnAdd.visibility = View.GONE
        }
    }

    /**
     * Builds the unit input, the hidden multi-unit block (sub unit, zarib, description) and the
     * checkbox that reveals it. The unit watchers keep the description text in step with the
     * inputs.
     */
    fun buildUnitSection() {

        // The label starts hidden and is passed to onMultiUnitChanged, which shows it together
        // with the multi-unit block.
        val lblUnit = MessageBar(
            self,
            lytAll,
            getString(R.string.unit),
            textColor = this.getColorOf(R.color.red),
        )
        lblUnit.visibility = View.GONE

        edt_unit = MyEditText(
            self,
            lytAll,
            title = getString(R.string.unit),
            autoCompletText = true
        )
        // Suggestions appear after one typed character.
        edt_unit.autoEditText.threshold = 1
        createBtn(
            edt_unit,
            R.string.icon_list,
            click = { openUnitList(edt_unit) }
        )
        // One adapter over ProductDao.getAllUnits serves both unit inputs, so both suggest the
        // same list of stored unit names.
        val unitAdapter = ArrayAdapter(self, R.layout.item_suggestion, R.id.txt_suggestion, ProductDao.getAllUnits())
        edt_unit.autoEditText.setAdapter(unitAdapter)
        fields.add(FieldEntry(edt_unit, "unit"))

        lytUnitPro = LinearLayout(self)

        lytUnitPro.orientation = LinearLayout.VERTICAL
        // edit unit sub
        edt_unit_sub = MyEditText(
            self,
            title = getString(R.string.sub_unit_hint),
            autoCompletText = true
        )
        edt_unit_sub.autoEditText.threshold = 1
        fields.add(FieldEntry(edt_unit_sub, "unit_sub"))
        edt_unit_sub.autoEditText.setAdapter(unitAdapter)
        createBtn(
            edt_unit_sub,
            R.string.icon_list,
            click = { openUnitList(edt_unit_sub) }
        )

        edt_zarib = MyEditText(
            self,
            title = getString(R.string.zarib),
            inputType = MyEditText.decimalType
        );fields.add(FieldEntry(edt_zarib, "zarib"))

        FormViews.addPair(self, lytUnitPro, edt_zarib, edt_unit_sub)
        // Created with a null parent and added to lytUnitPro just below.
        txtUnitDesc = FormViews.createTextView(
            self,
            null,
            "",
            R.color.desc_text,
            AppUtils.getDimension(R.dimen.text_small),
            Gravity.CENTER
        )
        lytUnitPro.addView(txtUnitDesc)
        txtUnitDesc.visibility = View.GONE

        // Any change to the unit, sub unit or zarib rewrites the description text.
        edt_unit.addWorkWatcher { updateUnitDescription() }
        edt_unit_sub.addWorkWatcher { updateUnitDescription() }
        edt_zarib.addWorkWatcher { updateUnitDescription() }

        chkMutliUnit = FormViews.createCheckBox(self, text = getString(R.string.multi_unit))
        // lblUnit is a local variable, so the listener passes it to the handler explicitly.
        chkMutliUnit.setOnCheckedChangeListener { _, isChecked -> onMultiUnitChanged(lblUnit, isChecked) }
        lytUnitPro.visibility = View.GONE
        lytAll.addView(lytUnitPro)
        lytAll.addView(chkMutliUnit)
    }

    /**
     * Shows or hides the sub-unit views and refreshes the hints. The opening-stock sub field
     * appears only when the product is not locked, which matches edt_input_sub being hidden in
     * edit mode. Unchecking hides every sub view again but leaves the values already typed in
     * them.
     */
    private fun onMultiUnitChanged(lblUnit: BaseActionView, isChecked: Boolean) {
        if (isChecked) {
            lytUnitPro.visibility = View.VISIBLE
            lblUnit.visibility = View.VISIBLE
            edt_unit.setHintDesc(getString(R.string.main_unit_hint))
            if (!isLocked)
                edt_input_sub.visibility = View.VISIBLE
            edt_buy_price_sub.visibility = View.VISIBLE
            edt_sell_price_sub.visibility = View.VISIBLE
            edt_sell_price_sub_2.visibility = View.VISIBLE
        } else {
            edt_unit.setHintDesc(getString(R.string.unit_name))
            lytUnitPro.visibility = View.GONE
            lblUnit.visibility = View.GONE
            // This setHintDesc runs after the one two lines above and replaces it, so the
            // unchecked hint is R.string.unit.
            edt_unit.setHintDesc(getString(R.string.unit))
            edt_input_sub.visibility = View.GONE
            edt_buy_price_sub.visibility = View.GONE
            edt_sell_price_sub.visibility = View.GONE
            edt_sell_price_sub_2.visibility = View.GONE
        }
        updateHintTexts()
    }

    /**
     * Opens the units list. The chosen index is looked up in a freshly built unit list, and that
     * item's name becomes the target field's text.
     */
    private fun openUnitList(target: MyEditText) {
        ActivitySelectList.launch(
            self,
            ActivitySelectList.getUnitsTypeName(),
            onSelect = { index ->
                target.setText(ActivitySelectList().buildUnitItems()[index.toInt()].name)
            }
        )
    }

    /**
     * Shows "main - sub" group names followed by the tag names. Tags with id 0 are skipped, and
     * because each name is prepended, [3, 7] shows "#<7>  #<3>  ". The "<br>" prefix is added
     * whenever the list is non-empty, even if every id in it is 0.
     */
    fun updateTagsLabel() {
        var txt = ""
        if (selectedTags.size > 0) {
            for (tag in selectedTags) {
                if (tag == 0L) continue
                txt = "#" + ProductCategory.getName(tag) + "  " + txt
            }
            txt = "<br>" + txt
        }
        txt_group.applyText(
            ProductCategory.getName(mainGroupId) + " - " +
                    ProductCategory.getName(subGroupId) + txt
        )
    }

    /**
     * Passes the current selection as a "#id" string; [3, 7] becomes "#7#3". The callback replaces
     * both group ids and the whole tag list, then refreshes the label.
     */
    private fun openTagChooser() {
        var tags = ""
        for (tag in selectedTags) {
            tags = "#$tag$tags"
        }
        ActivityChooseCategory.start(
            self,
            primaryGroupId = mainGroupId,
            secondaryGroupId = subGroupId,
            selectedTags = tags,
        ) { mainId, subId, pickedTags ->
            mainGroupId = mainId
            subGroupId = subId
            selectedTags.clear()
            selectedTags.addAll(pickedTags)
            updateTagsLabel()
        }
    }

    /**
     * Rebuilds every chip from online_shop_key_value_array. A chip's remove button removes the
     * chip and also the first list element equal to its entry, so the list stays in step with what
     * is shown.
     */
    fun refreshOnlineKeyValues() {
        flexView.reset()
        for (keyValue in online_shop_key_value_array) {
            val chip = FormViews.createChip(this, keyValue.key + " : " + keyValue.value)
            flexView.addItem(chip)
            chip.findViewById<View>(R.id.btn_remove).setOnClickListener {
                flexView.removeItem(chip)
                online_shop_key_value_array.remove(keyValue)
            }
        }
    }

    /**
     * Appends the current key and value text exactly as typed: empty or repeated pairs are
     * accepted, and the two inputs are not cleared.
     */
    private fun addOnlineKeyValue() {
        online_shop_key_value_array.add(KeyValue(edt_online_shop_key.string, edt_online_shop_value.string))
        refreshOnlineKeyValues()
    }

    /**
     * Rewrites the hint of every stock and price field with the unit it refers to. With multi-unit
     * checked and unit "box" typed, the main hints read "(per box)", and an empty sub unit falls
     * back to R.string.sub_unit. When unchecked, the sub name is "", but those fields are hidden
     * then.
     */
    fun updateHintTexts() {
        val unitName = if (chkMutliUnit.isChecked) {
            if (edt_unit.string.isNotEmpty()) edt_unit.string else getString(R.string.main_unit)
        } else {
            if (edt_unit.string.isNotEmpty()) edt_unit.string else getString(R.string.unit_name)
        }

        val unitNameSub = if (chkMutliUnit.isChecked) {
            if (edt_unit_sub.string.isNotEmpty())
                edt_unit_sub.string
            else getString(R.string.sub_unit)
        } else ""
        edt_input.setHintDesc(AppUtils.formatLabel(getString(R.string.input_inventory) + " (${unitName})"))
        edt_input_sub.setHintDesc(AppUtils.formatLabel(getString(R.string.input_inventory) + " (${unitNameSub})"))
        edt_buy_price.setHintDesc(AppUtils.formatLabel(getString(R.string.price_buy) + " (${getString(R.string.per)} $unitName)"))
        edt_buy_price_sub.setHintDesc(AppUtils.formatLabel(getString(R.string.price_buy) + " (${getString(R.string.per)} $unitNameSub)"))

        edt_sell_price.setHintDesc(AppUtils.formatLabel(getString(R.string.price_sell_1) + " (${getString(R.string.per)} $unitName)"))
        edt_sell_price_sub.setHintDesc(AppUtils.formatLabel(getString(R.string.price_sell_1) + " (${getString(R.string.per)} $unitNameSub)"))

        edt_sell_price_2.setHintDesc(AppUtils.formatLabel(getString(R.string.price_sell_2) + " (${getString(R.string.per)} $unitName)"))
        edt_sell_price_sub_2.setHintDesc(AppUtils.formatLabel(getString(R.string.price_sell_2) + " (${getString(R.string.per)} $unitNameSub)"))
        updateUnitDescription()
    }

    /**
     * Fills the form from LedgerQueries.loadProduct(productId) and runs after buildForm in both
     * edit and copy mode. The image is looked up under "product_<id>", with updateTime passed to
     * the loader.
     */
    fun loadProduct() {
        val product = LedgerQueries.loadProduct(productId)
        mainGroupId = product.mainGroup
        subGroupId = product.subGroup
        if (isLocked) {
            ImageLoader().loadImage(
                self,
                "product_$productId",
                myCircleImageView.imageView,
                product.updateTime
            )
        }


        edtName.setText(product.name)
        edt_product_code.setText(product.productCode)
        edt_unit.setText(product.unit)
        edt_unit_sub.setText(product.unitSub)
        // Numeric values are shown through PriceFormatter.format2, the same formatter the unit
        // description uses.
        edt_zarib.setText(PriceFormatter.format2(product.zarib))

        edt_buy_price.setText(PriceFormatter.format2(product.buyPrice))
        edt_buy_price_sub.setText(PriceFormatter.format2(product.buyPriceSub))

        edt_sell_price.setText(PriceFormatter.format2(product.sellPrice))
        edt_sell_price_2.setText(PriceFormatter.format2(product.sellPrice2))

        edt_sell_price_sub.setText(PriceFormatter.format2(product.sellPriceSub))
        edt_sell_price_sub_2.setText(
            PriceFormatter.format2(
                product.sellPriceSub2
            )
        )
        edt_info.setText(product.info)
        edt_invoice_info.setText(product.invoiceInfo)
        edt_barcode_view.setText(product.barCode)
        edt_expire_alert.setText("" + product.minExpire)
        edt_inventory_alert.setText("" + product.minInventory)
        edt_tax_percent.setText("" + product.tax)


        edt_weight.setText(PriceFormatter.format2(product.weight))
        edt_width.setText(PriceFormatter.format2(product.width))
        edt_lenght.setText(PriceFormatter.format2(product.length))
        edt_height.setText(PriceFormatter.format2(product.height))

        // Stored as an integer, and only the value 1 counts as checked.
        chkOnlineShop.setCheckedImmediately(product.isOnline == 1)
        edt_online_shop_info.setText("" + product.onlineInfo)
        edt_online_shop_off.setText(PriceFormatter.format2(product.onlineOff))

        online_shop_key_value_array.clear()
        // Reads the online_key_value text, which both save paths write as a JSON array of one-key
        // objects, back into the editable list.
        online_shop_key_value_array.addAll(ProductDao.parseKeyValueList(product.onlineKeyValue))
        refreshOnlineKeyValues()

        // edit tag
        for (i in product.tags.split("#")) {
            if (Extensions.parseLongSafe(i) > 0)
                selectedTags.add(Extensions.parseLongSafe(i))
        }

        // hide buy prices without permission
        if (PermissionManager.isDenied(
                PermissionManager._VIEW_BUY_PRICE_PERMISSION,
                productId
            )
        ) {
            // saveProduct skips the buy_price and buy_price_sub columns under this same permission
            // check, so blanking them here does not erase the stored prices.
            edt_buy_price.setText("")
            edt_buy_price_sub.setText("")
        }


        // multi unit
        if (product.zarib > 0)
            chkMutliUnit.isChecked = true
        chkMutliUnit.visibility = View.GONE

        updateTagsLabel()
    }

    /**
     * Edit path, reached from onConfirmed for a locked product that is not a copy. The name and
     * code warnings return early; their confirm handlers clear the matching skip flag and call
     * this method again. A duplicate barcode shows a dialog with no confirm action, so the save
     * stops there. The lookups pass productId here, while onConfirmed passes 0.
     */
    fun saveProduct() {

        if (edtName.string.length < 1) {
            edtName.showErrorRes(R.string.error_empty)
            return
        }

        if (skipNameCheck && ProductDao.isProductNameTaken(
                edtName.string,
                productId
            )
        ) {
            AppDialogs.showDialog(
                this,
                getString(R.string.attention),
                getString(R.string.product_name_exists),
                getString(R.string.yes_confirm),
                "",
                onPositive = ::confirmNameWarning
            )
            return
        }


        if (skipCodeCheck && edt_product_code.string.isNotEmpty()) {
            if (ProductDao.isProductCodeTaken(edt_product_code.string, productId)) {
                AppDialogs.showDialog(
                    this,
                    getString(R.string.product_code),
                    getString(R.string.product_code_exists),
                    onPositive = ::confirmCodeWarning
                )
                return
            }
        }
        if (edt_barcode_view.string.isNotEmpty()) {
            if (ProductDao.isBarcodeTaken(edt_barcode_view.string, productId, 0)) {
                AppDialogs.showDialog(
                    self,
                    getString(R.string.attention),
                    getString(R.string.barcode_exists),
                )
                return
            }
        }

        // With multi-unit on, a zarib of 0 is rejected and no override is offered.
        if (chkMutliUnit.isChecked && edt_zarib.double == 0.0) {
            AppDialogs.showDialog(
                self,
                getString(R.string.attention),
                getString(R.string.invalid_zarib),
            )
            return
        }



        // save file
        bitmap?.let { it1 ->
            AppUtils.saveBitmapToFile(
                it1,
                "product_$productId.jpg"
            )
        }

        // other fields
        val keyValues = arrayListOf<KeyValue>()
        // Every registered FieldEntry becomes a column-value pair under its column name, except
        // buy prices the user may not view. Fields
        // never registered, such as the opening-stock inputs and the online-shop inputs, are added
        // explicitly below or not saved at all.
        for (field in fields) {
            // Applies the permission rule described above. The values were blanked in loadProduct,
            // so writing them would overwrite the real prices.
            if (("${field.columeName}" == "buy_price" || "${field.columeName}" == "buy_price_sub") &&
                PermissionManager.isDenied(PermissionManager._VIEW_BUY_PRICE_PERMISSION, productId)
            ) continue
            keyValues.add(
                KeyValue(
                    "${field.columeName}",
                    "${AppUtils.getEditValue(field.edt)}"
                )
            )
        }

        // to save online shop key values
        val arr = ArrayList<JSONObject>()
        // Each pair becomes its own one-key object, so a key "a" with value "b" is stored as
        // [{"a":"b"}]. Repeated keys therefore survive as separate objects.
        online_shop_key_value_array.forEach {
            arr.add(
                JSONObject().put(
                    it.key,
                    it.value
                )
            )
        }

        var tagStr = ""
        if (selectedTags.size > 0)
            for (tag in selectedTags) {
                // Prepending reverses the order, so [3, 7] is stored as "#7#3", and an empty list
                // stores "".
                tagStr = "#" + tag + tagStr
            }

        keyValues.add(KeyValue("is_online", if (chkOnlineShop.isChecked) "1" else "0"))
        keyValues.add(KeyValue("online_off", "" + edt_online_shop_off.double))
        keyValues.add(KeyValue("online_info", "" + edt_online_shop_info.string))
        keyValues.add(KeyValue("online_key_value", JSONArray(arr).toString()))

        keyValues.add(KeyValue("main_group", "$mainGroupId"))
        keyValues.add(KeyValue("sub_group", "$subGroupId"))
        keyValues.add(KeyValue("tags", "" + tagStr))

        // Updates only the row whose product_id matches. The activity then finishes without
        // calling setResult.
        TableOps.updateRowsWhere(
            "product",
            keyValues, KeyValue("product_id", "" + productId), true
        )



        finish()
    }

    /**
     * Runs when the confirm button is pressed. Discounts above 100 and taxes of 100 or more are
     * rejected first (a tax of 99 passes, a tax of 100 does not). New and copied products then go
     * through warnings that each return early and rerun this method after the user confirms; edits
     * go to saveProduct.
     */
    override fun onConfirmed() {

        if (edt_online_shop_off.double > 100) {
            edt_online_shop_off.showErrorRes(R.string.invalid_number)
            return
        }

        if (edt_tax_percent.double >= 100) {
            AppDialogs.showDialog(
                this,
                getString(R.string.attention),
                getString(R.string.invalid_tax),
                getString(R.string.edit),
                "",
                onPositive = {}
            )
            edt_tax_percent.showErrorRes(R.string.invalid_tax)
            return
        }

        // Copy mode takes this branch even though isLocked is true, so the loaded product becomes
        // a new row and the source row is left unchanged.
        if (copyMode || !isLocked) {
            if (edtName.string.length < 1) {
                edtName.showErrorRes(R.string.error_empty)
                return
            }

            // A duplicate name can be accepted: the confirm action clears skipNameCheck and reruns
            // every check from the top.
            if (skipNameCheck && ProductDao.isProductNameTaken(edtName.string, 0)) {
                AppDialogs.showDialog(
                    this,
                    getString(R.string.attention),
                    getString(R.string.product_name_exists),
                    getString(R.string.yes_confirm),
                    "",
                    onPositive = {
                        skipNameCheck = false
                        onConfirmed()
                    }
                )
                return
            }

            // inventory entered without a buy price
            if (skipBuyPriceCheck && edt_input.double > 0.0 && edt_buy_price.double == 0.0) {
                AppDialogs.showDialog(
                    self,
                    getString(R.string.buy_price_zero_title),
                    getString(R.string.buy_price_zero_message),
                    getString(R.string.yes_confirm),
                    "",
                    onPositive = {
                        skipBuyPriceCheck = false
                        onConfirmed()
                    }
                )
                return
            }

            if (edt_product_code.string.isNotEmpty() && skipCodeCheck && ProductDao.isProductCodeTaken(edt_product_code.string, 0)) {
                AppDialogs.showDialog(
                    self,
                    getString(R.string.attention),
                    getString(R.string.product_code_exists_continue),
                    getString(R.string.yes_confirm),
                    "",
                    onPositive = {
                        skipCodeCheck = false
                        onConfirmed()
                    }
                )
                return
            }

            // Unlike saveProduct, this path lets the user accept a duplicate barcode.
            if (skipBarcodeCheck && edt_barcode_view.string.isNotEmpty() &&
                ProductDao.isBarcodeTaken(edt_barcode_view.string, 0, 0)
            ) {
                AppDialogs.showDialog(
                    self,
                    getString(R.string.attention),
                    getString(R.string.barcode_exists),
                    getString(R.string.yes_confirm),
                    "",
                    onPositive = {
                        skipBarcodeCheck = false
                        onConfirmed()
                    }
                )
                return
            }

            if (chkMutliUnit.isChecked && edt_zarib.double == 0.0) {
                AppDialogs.showDialog(
                    self,
                    getString(R.string.attention),
                    getString(R.string.invalid_zarib),
                )
                return
            }

            // A fresh id replaces any id loaded for copying, and it must be set before the image
            // file name and insertProduct use it.
            productId = TableOps.generateId("product")
            // save file
            bitmap?.let { AppUtils.saveBitmapToFile(it, "product_$productId.jpg") }

            // online shop key values
            val arr = ArrayList<JSONObject>()

            online_shop_key_value_array.forEach {
                arr.add(
                    JSONObject().put(
                        it.key,
                        it.value
                    )
                )
            }

            // insertProduct runs in the first lambda. The toast, the result and finish run in the
            // second lambda, after the insert. The result extra is the string "product" followed
            // by the id, not the numeric id.
            BackgroundThenUi(
                this,
                { insertProduct(arr) },
                {
                    AppUtils.showToast(this, getString(R.string.msg_item_added_success))
                    setResult(RESULT_OK, Intent().putExtra("product_id", "product$productId"))
                    finish()
                }
            )

        } else {
            // A locked product that is not a copy is updated in place, and none of the new-product
            // checks above run.
            saveProduct()
        }
    }

    /**
     * Builds the new product row from every registered field plus the explicit online-shop, tag,
     * group and is_advanced_product columns. It then records opening stock as "in_out" rows and
     * recalculates the product's inventory. It reads selectedTags, mainGroupId, subGroupId and the
     * view values from the background step started in onConfirmed.
     */
    private fun insertProduct(arr: ArrayList<JSONObject>) {
        var tagStr = ""
        for (tag in selectedTags) {
            tagStr = "#" + tag + tagStr
        }
        val keyValues = arrayListOf<KeyValue>()
        // productId was set by generateId just before this runs in the background, so the row and its
        // in_out entries share that id.
        keyValues.add(KeyValue("product_id", "" + productId))
        for (field in fields) {
            keyValues.add(
                KeyValue(
                    "${field.columeName}",
                    "${AppUtils.getEditValue(field.edt)}"
                )
            )
        }
        // These sub-unit columns are added only when multi-unit is checked. When it is unchecked,
        // the sub-unit fields still appear in the loop above, because they are registered in
        // fields.
        if (chkMutliUnit.isChecked) {
            keyValues.add(KeyValue("buy_price_sub", "" + edt_buy_price_sub.double))
            keyValues.add(KeyValue("sell_price_sub", "" + edt_sell_price_sub.double))
            keyValues.add(KeyValue("sell_price_sub2", "" + edt_sell_price_sub_2.double))
            keyValues.add(KeyValue("unit_sub", "" + edt_unit_sub.string))
            keyValues.add(KeyValue("zarib", "" + edt_zarib.double))
        }
        keyValues.add(KeyValue("is_online", if (chkOnlineShop.isChecked) "1" else "0"))
        keyValues.add(KeyValue("online_off", "" + edt_online_shop_off.double))
        keyValues.add(KeyValue("online_info", "" + edt_online_shop_info.string))
        keyValues.add(KeyValue("online_key_value", JSONArray(arr).toString()))
        keyValues.add(KeyValue("tags", tagStr))
        keyValues.add(KeyValue("is_advanced_product", "0"))
        keyValues.add(KeyValue("main_group", "$mainGroupId"))
        keyValues.add(KeyValue("sub_group", "$subGroupId"))
        TableOps.insertRow("product", keyValues, true)

        // initial inventory of the main unit
        if (edt_input.double > 0.0) {
            val inOut = arrayListOf<KeyValue>()
            inOut.add(KeyValue("product_id", "" + productId))
            inOut.add(KeyValue("store_id", "" + StoreTable.getDefaultStoreId()))
            inOut.add(KeyValue("input", "" + edt_input.double))
            inOut.add(KeyValue("price", "" + edt_buy_price.double))
            inOut.add(KeyValue("fee", "" + edt_buy_price.double))
            inOut.add(KeyValue(InOutTable.dateTimeColumn, "" + AppUtils.getPersianDate()))
            inOut.add(KeyValue(InOutTable.infoColumn, getString(R.string.input_inventory)))
            // The row goes to the store returned by StoreTable.getDefaultStoreId and is dated with
            // AppUtils.getPersianDate.
            TableOps.insertRow("in_out", inOut, true)
        }

        // initial inventory of the sub unit
        if (edt_input_sub.double > 0.0) {
            val inOut = arrayListOf<KeyValue>()
            inOut.add(KeyValue("product_id", "" + productId))
            inOut.add(KeyValue("store_id", "" + StoreTable.getDefaultStoreId()))
            inOut.add(KeyValue("input", "" + edt_input_sub.double))
            // This row is marked is_sub and uses the sub-unit buy price for both price and fee.
            inOut.add(KeyValue("is_sub", "1"))
            inOut.add(KeyValue("price", "" + edt_buy_price_sub.double))
            inOut.add(KeyValue("fee", "" + edt_buy_price_sub.double))
            inOut.add(KeyValue(InOutTable.dateTimeColumn, "" + AppUtils.getPersianDate()))
            inOut.add(KeyValue(InOutTable.infoColumn, getString(R.string.input_inventory)))
            TableOps.insertRow("in_out", inOut, true)
        }
        // Runs after the product row and any stock rows exist, so the recalculation includes the
        // opening stock.
        InventoryDao.recalculateProductInventory(productId)
    }


    /**
     * Accepting the duplicate-code warning disables that check and restarts saveProduct from its
     * first validation.
     */
    private fun confirmCodeWarning() {
        skipCodeCheck = false
        saveProduct()
    }


    /**
     * Accepting the duplicate-name warning works the same way, and the name check is skipped on
     * the rerun.
     */
    private fun confirmNameWarning() {
        skipNameCheck = false
        saveProduct()
    }

    /**
     * Does nothing while multi-unit is unchecked. Otherwise it hides the text when zarib is empty
     * and builds "each <unit> equals <zarib> <sub unit>" from string resources, falling back to
     * the main-unit and sub-unit names when a field is empty. For example, unit "box", sub unit
     * "piece" and zarib 12 give that sentence with 12 formatted by PriceFormatter.format2.
     */
    fun updateUnitDescription() {
        if (!chkMutliUnit.isChecked)
            return

        if (edt_zarib.string.length == 0) {
            txtUnitDesc.visibility = View.GONE
        } else {
            txtUnitDesc.visibility = View.VISIBLE
        }
        var zarribUnit = edt_unit.string
        var subZarribUnit = edt_unit_sub.string
        if (zarribUnit.isEmpty())
            zarribUnit = getString(R.string.main_unit)
        if (subZarribUnit.isEmpty())
            subZarribUnit = getString(R.string.sub_unit)

        txtUnitDesc.text =
            "${getString(R.string.each_unit)} $zarribUnit ${getString(R.string.equal)} ${
                PriceFormatter.format2(
                    edt_zarib.double
                )
            } $subZarribUnit"

    }

}
