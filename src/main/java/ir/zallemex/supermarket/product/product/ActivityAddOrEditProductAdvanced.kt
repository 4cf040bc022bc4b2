/*
 * An Android screen that creates a new advanced product or edits an existing one, building its
 * form in code and saving it to the product table. onCreate picks edit mode (a positive product id
 * without copy mode, which sets the lock) or create mode, checks permissions, builds the views
 * through initViews and, for edit or copy, fills them through loadProduct. Category, tag, unit and
 * attribute choices come back through callbacks from selector screens and are held in mainGroup,
 * subGroup, selectedTags and selectedVariableArray. Confirming runs onConfirmed, which validates
 * the form and then either inserts a new row or hands the locked case to updateProduct.
 */
package ir.zallemex.supermarket.product.product

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.category.ActivityChooseCategory
import ir.zallemex.supermarket.product.category.ProductCategory
import ir.zallemex.supermarket.product.product.attributes.ActivityAddOrEditAttrValue

import app.media.BackgroundJob
import app.media.ImageLoader
import app.sku.SkuAttributeTable
import app.marketer.PermissionManager as Permissions
import database.KeyValue
import database.TableOps
import premium.PremiumManager

import tools.AppDialogs
import tools.AppUtils
import tools.Extensions as CursorUtils
import tools.activity.SecureBaseActivity
import tools.custom_views.MyEditText
import tools.custom_views.MyFlexView
import tools.custom_views.MyImageView
import tools.my_selector.other.ActivitySelectList

import widgets.EditFieldView
import widgets.FormViews
import widgets.createBtn

class ActivityAddOrEditProductAdvanced : SecureBaseActivity() {

    /**
     * Zero means no product yet; in create and copy mode onConfirmed replaces it with a freshly
     * generated id just before inserting.
     */
    private var productId: Long = 0
    /**
     * Holds the update-time column read in loadProduct, passed to ImageLoader together with the
     * image key.
     */
    private var extraId: Long = 0
    lateinit var edt_name: MyEditText
    lateinit var edt_tax_percent: MyEditText
    lateinit var edt_unit: MyEditText
    lateinit var edt_variable: MyFlexView
    /**
     * Name as loaded from the database, so updateProduct only checks for a duplicate name when the
     * user actually changed it.
     */
    private var lastName = ""
    /**
     * The duplicate-name warning is shown once; after that, the next confirmation skips the check
     * and saves anyway.
     */
    private var firstSave = true
    lateinit var lytAll: LinearLayout
    lateinit var txt_group: EditFieldView
    lateinit var myCircleImageView: MyImageView
    /**
     * Chosen sku attribute ids, saved in selection order as "#id" pieces, e.g. [3, 7] becomes
     * "#3#7".
     */
    lateinit var selectedVariableArray: ArrayList<Long>
    /**
     * Category ids chosen in ActivityChooseCategory; zero until something is chosen or loaded.
     */
    private var mainGroup = 0L
    private var subGroup = 0L
    /**
     * Tag ids; every save prepends each one, so [4, 9] is stored as "#9#4".
     */
    lateinit var selectedTags: ArrayList<Long>
    private var isCopyMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_add_product_advanced)


        // Without premium access only a limited number of products may be created
        if (!PremiumManager.isPremium() && !PremiumManager.isTrial() && ProductDao.getAllProductIds().size >= 5) {
            SecureBaseActivity.registerCallback { activity ->
                AppDialogs.showSubscriptionDialog(activity)
            }
            finish()
            return
        }


        lytAll = findViewById(R.id.lytAll)

        isCopyMode = intent.getBooleanExtra("copyMode", false)
        productId = intent.getLongExtra("product_id", 0)
        // Copy mode loads the source product's data but leaves the screen unlocked, so onConfirmed
        // inserts it as a new product instead of updating the source.
        setLocked(productId > 0 && !isCopyMode)
        selectedTags = arrayListOf()

        if (isLocked) {
            setTitleResId(2131952758)
            setHeaderTitle(getString(2131952382))
        } else {
            setTitleResId(2131952689)
            setHeaderTitle(getString(2131951756))
        }


        if (isLocked) {
            if (Permissions.isDenied(Permissions._EDIT_PRODUCT_PERMISSION, productId)) {
                showErrorAndExit()
            }
        } else {
            if (Permissions.isDenied(Permissions._ADD_PRODUCT_PERMISSION, productId)) {
                showErrorAndExit()
            }
        }

        // Must exist before loadProduct and showSelectedVariables, which both read it.
        selectedVariableArray = arrayListOf()

        bottomView.setClickListener(BackgroundJob({
            onConfirmed()
        }))

        // initViews must run before loadProduct, because loading writes into the views it creates.
        if (isLocked || isCopyMode) {

            initViews()
            loadProduct()
        } else {
            initViews()
        }

    }


    /**
     * Views are appended to lytAll in creation order, which is their on-screen order. The name,
     * unit and tax inputs are registered in fields with their column names; onConfirmed and
     * updateProduct turn those entries into column values.
     */
    fun initViews() {


        val backGroundColor = getString(2131953606)
        myCircleImageView = MyImageView(
            self, lytAll,
            title = backGroundColor
        ) {
            openImagePicker()
        }

        img = myCircleImageView.imageView
        edt_name = MyEditText(
            self,
            lytAll, hint = getString(2131953612),
            maxLength = 100
        )

        fields.add(FieldEntry(edt_name, "name"))

        txt_group = EditFieldView(
            self,
            lytAll,
            descText = getString(2131953603),
            maxLine = 10
        ) {
            openCategoryChooser()
        }


        // Create MyEditText for units
        edt_unit = MyEditText(
            self,
            lytAll,
            hint = getString(2131952170),
            textCapSentences = true
        )

        // Add the button to the EditText
        edt_unit.createBtn(2131952731) { onUnitClick() }

        fields.add(FieldEntry(edt_unit, "unit"))

        edt_tax_percent = MyEditText(
            self, lytAll, hint = AppUtils.wrapSmallFont(getString(2131954143)),
            inputType = MyEditText.decimalType, maxLength = 4
        )
        fields.add(FieldEntry(edt_tax_percent, "tax"))


        // Shows each chosen attribute as a removable item; tapping it opens the attribute
        // selection.
        edt_variable = MyFlexView(self)
        edt_variable.setHintAndDescText(getString(2131954243))
        edt_variable.setClearBtnVisibility(false)

        edt_variable.setOnClickListener {
            onVariableClick()
        }

        lytAll.addView(edt_variable)


        FormViews.createTextView(
            self,
            lytAll, getString(2131952640),
            gravity = Gravity.CENTER
        )

    }


    private fun openImagePicker() {
        AppDialogs.showImagePickerDialog(this)
    }

    /**
     * When no attributes exist yet, a dialog offers to open the attribute editor instead of
     * showing an empty list; otherwise a multi-select list opens, pre-checked with the current
     * selection.
     */
    private fun onVariableClick() {


        if (ActivitySelectList().loadAttributes().size == 0) {

            AppDialogs.showTwoButtonDialogWithDefaults(
                self,
                title = getString(2131951912),
                descText = getString(2131953295)
            ) {

                openAttrValueActivity()

            }

            return

        }




        ActivitySelectList.startForMultiSelect(
            this,
            "sku_attribute",
            selected = selectedVariableArray
        ) { selectedArray ->

            onVariablesSelected(selectedArray as ArrayList<Long>)
        }


    }


    /**
     * Replaces the selection rather than adding to it, and resets the view first so the shown
     * items match the list exactly.
     */
    private fun onVariablesSelected(selectedArray: ArrayList<Long>) {
        selectedVariableArray.clear()
        selectedVariableArray.addAll(selectedArray)
        edt_variable.reset()
        showSelectedVariables()
    }

    private fun openAttrValueActivity() {

        startActivity(Intent(self, ActivityAddOrEditAttrValue::class.java))
    }

    /**
     * Passes the current tags in the same reversed "#id" form used for storage, e.g. [4, 9] gives
     * "#9#4", along with the current groups.
     */
    private fun openCategoryChooser() {
        var selectedTagNames = ""
        selectedTags.forEach {
            selectedTagNames = "#${it}$selectedTagNames"
        }

        ActivityChooseCategory.start(
            self,
            primaryGroupId = mainGroup,
            secondaryGroupId = subGroup,
            selectedTags = selectedTagNames,
        ) { mainGroup, subGroup, tags ->
            onCategorySelected(mainGroup, subGroup, tags)
        }

    }

    /**
     * Stores the returned groups and tags, then writes the label "main - sub<br>" followed by the
     * tag names in reverse order, each prefixed by "#" and followed by two spaces.
     */
    private fun onCategorySelected(
        mainGroup: Long,
        subGroup: Long,
        tags: ArrayList<Long>
    ) {


        this.mainGroup = mainGroup
        this.subGroup = subGroup


        selectedTags.clear()
        selectedTags.addAll(tags)

        var selectedTagNames = ""
        selectedTags.forEach {
            selectedTagNames =
                "#${ProductCategory.getName(it)}  $selectedTagNames"
        }


        val grp1 = ProductCategory.getName(mainGroup)
        val grp2 = ProductCategory.getName(subGroup)

        txt_group
            .applyText("$grp1 - $grp2<br>${selectedTagNames}")

    }

    private fun onUnitClick() {

        ActivitySelectList.launch(
            self,
            ActivitySelectList.getUnitsTypeName(), onSelect = ::onUnitSelected
        )


    }

    /**
     * The position is used as an index into a freshly built unit list, so it relies on
     * buildUnitItems returning items in the same order as the list the user picked from.
     */
    private fun onUnitSelected(position: Long) {

        edt_unit.setText(ActivitySelectList().buildUnitItems()[position.toInt()].name)

    }


    /**
     * Builds the same label as onCategorySelected, except that zero tag ids are skipped and the
     * line break is added only when there are tags.
     */
    fun updateGroupText() {

        var selectedTagsText = ""

        if (selectedTags.size > 0) {
            selectedTags.forEach {
                if (it != 0L)
                    selectedTagsText = "#${ProductCategory.getName(it)}  $selectedTagsText"
            }
            selectedTagsText = "<br>$selectedTagsText"
        }

        txt_group
            .applyText(
                "${ProductCategory.getName(mainGroup)} - ${ProductCategory.getName(subGroup)}${selectedTagsText}"
            )
    }


    /**
     * Reads the non-removed row with this id; if several rows matched, the last one's values would
     * win. Tags are split on "#", so "#9#4" gives "", "9" and "4", and only pieces that
     * parseLongSafe turns into a positive number are added.
     */
    fun loadProduct() {
        val cursor = SupermarketApp.database.rawQuery(
                "SELECT * FROM product where remove = 0 AND " +
                        "product_id = '$productId'", null
            )

        while (cursor.moveToNext()) {
            mainGroup = CursorUtils.getCursorLong(cursor, "main_group")
            subGroup = CursorUtils.getCursorLong(cursor, "sub_group")
            lastName = CursorUtils.getCursorString(cursor, "name")
            edt_name.setText(lastName)
            edt_tax_percent.setText(CursorUtils.getCursorString(cursor, "tax"))
            edt_unit.setText(CursorUtils.getCursorString(cursor, "unit"))
            extraId = CursorUtils.getCursorLong(cursor, ProductDao.updateTimeColumn)
            CursorUtils.getCursorString(cursor, "tags").split("#").forEach {
                if (CursorUtils.parseLongSafe(it) > 0) selectedTags.add(CursorUtils.parseLongSafe(it))
            }
        }
        cursor.close()

        // The image is looked up under the key "product_<id>", matching the file name that saving
        // writes.
        ImageLoader().loadImage(self, "product_$productId", img, extraId)
        // Replaces the selection with the ids stored for this product before drawing them.
        selectedVariableArray = ProductDao.getVariableIds(productId)



        updateGroupText()
        showSelectedVariables()
    }

    /**
     * Appends one item per id without clearing the view first, so callers that redraw must reset
     * edt_variable beforehand.
     */
    fun showSelectedVariables() {
        selectedVariableArray.forEach { variableId ->

            val entryView = FormViews
                .inflateItem(
                    self,
                    SkuAttributeTable
                        .getAttributeName(variableId)
                )


            entryView.findViewById<View>(R.id.removeBtn).setOnClickListener {
                onVariableRemoved(entryView, variableId)
            }

            edt_variable.addItem(entryView)

        }
    }

    /**
     * Removes the id from both the view and the list, so the next save no longer stores it.
     */
    private fun onVariableRemoved(entryView: View, variableId: Long) {
        edt_variable.removeItem(entryView)
        selectedVariableArray.remove(variableId)
    }


    /**
     * The tax check runs first, in every mode: 99.5 passes, while 100 or more shows a dialog,
     * marks the field and stops.
     */
    override fun onConfirmed() {

        if (edt_tax_percent.double >= 100) {
            AppDialogs.showTwoButtonDialogWithDefaults(
                this,
                title = getString(2131951912),
                descText = getString(2131954145),
                btnContinue = getString(2131953336),
                btnCancel = ""
            ) {
            }
            edt_tax_percent.showErrorRes(2131954145)
            return
        }

        // Only create and copy mode check the name here; edit mode validates inside updateProduct
        // and returns.
        if (!isLocked) {
            if ((edt_name.string.isEmpty())) {
                edt_name.showErrorRes(2131953613)
                return
            } else {
                // The duplicate check passes 0 as the id, so every existing product counts.
                // firstSave is cleared before the dialog, so confirming it through
                // saveAfterWarning skips this check and saves.
                if (firstSave && ProductDao.isProductNameTaken(edt_name.string, 0L)) {
                    firstSave = false
                    AppDialogs.showTwoButtonDialogWithDefaults(
                        self,
                        title = getString(2131951912),
                        descText = getString(2131953599)
                    ) {

                        saveAfterWarning()
                    }
                    return

                }
            }
        } else {
            updateProduct()
            return
        }




        // The id is generated only after validation passes, and the image file is written under it
        // before the row is inserted.
        productId = TableOps.generateId("product")

        getBitmap()?.let { bitmap -> AppUtils.saveBitmapToFile(bitmap, "product_" + productId + ".jpg") }

        // Field values come first, followed by fixed columns; is_advanced_product is always set to
        // 1 for rows created here.
        val keyValueList = arrayListOf<KeyValue>()
        fields.forEach { entry ->
            keyValueList.add(KeyValue("${entry.columeName}", "${AppUtils.getEditValue(entry.edt)}"))
        }

        var tagString = ""
        var tmpVariables = ""
        selectedTags.forEach {
            tagString = "#$it$tagString"
        }

        selectedVariableArray.forEach {
            tmpVariables += "#$it"
        }


        keyValueList.add(KeyValue("product_id", "${productId}"))
        keyValueList.add(KeyValue("variables", tmpVariables))
        keyValueList.add(KeyValue("is_advanced_product", "1"))
        keyValueList.add(KeyValue("main_group", "${mainGroup}"))
        keyValueList.add(KeyValue("sub_group", "${subGroup}"))
        keyValueList.add(KeyValue("tags", "${tagString}"))
        TableOps.insertRow("product", keyValueList, true)
        AppUtils.showMessage(this, 2131953243)

        // The caller receives the id as the string "sku<id>", e.g. 42 gives "sku42", while
        // ActivityViewProduct receives the plain Long.
        setResult(RESULT_OK, Intent().putExtra("product_id", "sku${productId}"))


        startActivity(Intent(self, ActivityViewProduct::class.java).apply {
            putExtra("product_id", productId)
        })

        finish()
    }

    private fun saveAfterWarning() {
        onConfirmed()
    }


    /**
     * Rejects an empty name, then checks uniqueness only when the name differs from the loaded
     * one, passing this product's own id to the check.
     */
    fun updateProduct() {


        val tmpName = edt_name.string

        if (tmpName.length < 1) {
            edt_name.showErrorRes(2131953613)
            return

        }


        if (lastName != tmpName && ProductDao.isProductNameTaken(tmpName, productId)) {
            AppUtils.showMessage(this, 2131953599)
            return
        }


        ProductDao.getVariableIds(productId).forEach {
            containsVariable(it)
        }



        // Overwrites the image file under the same name that was used when the product was
        // created.
        getBitmap()?.let { bitmap -> AppUtils.saveBitmapToFile(bitmap, "product_" + productId + ".jpg") }

        var tags = ""

        selectedTags.forEach {
            tags = "#$it$tags"
        }


        // Writes the same columns as an insert, except product_id and is_advanced_product, to the
        // row matched by product_id.
        val kv = arrayListOf<KeyValue>()
        fields.forEach { entry ->
            kv.add(KeyValue(entry.columeName, "${AppUtils.getEditValue(entry.edt)}"))
        }


        var tmpVariables = ""

        selectedVariableArray.forEach {
            tmpVariables += "#$it"
        }


        kv.add(KeyValue("variables", "$tmpVariables"))

        kv.add(KeyValue("main_group", "${mainGroup}"))
        kv.add(KeyValue("sub_group", "${subGroup}"))
        kv.add(KeyValue("tags", tags))
        TableOps.updateRowsWhere(
            "product", kv,
            KeyValue("product_id", "$productId"), true
        )

        finish()
    }

    /**
     * Reports whether the id is in the current selection, by a linear scan.
     */
    private fun containsVariable(variableId: Long): Boolean =
        selectedVariableArray.any { it == variableId }


}
