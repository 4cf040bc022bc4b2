/*
 * Adds or edits one stock transfer of a product, optionally of one SKU, from a source store to a
 * destination store, and saves it as a row in the in_out table. A positive in_out_id extra means
 * an existing row: the screen is locked, loadInOut fills the fields from that row, and confirming
 * updates it through insertInOut. Otherwise refreshProductData fills product and stock data, and
 * confirming inserts a new row. The picker callbacks change the shared ids (productId, skuId,
 * fromStoreId, storeId) and redraw the store labels with remaining stock. Inventory is
 * recalculated after every save.
 */
package ir.zallemex.supermarket.product.transfer

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import database.KeyValue
import database.Models
import database.TableOps
import app.inout.InOutTable
import app.inventory.InventoryDao
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import app.media.BackgroundJob
import app.media.ImageLoader
import app.report.rows.ReportBuilder
import sku.SkuRepo
import store.StoreTable
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.activity.SecureBaseActivity
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.my_selector.other.ActivitySelectList
import tools.my_selector.product.ActivityProductSelect
import users.EnumUsers
import widgets.EditFieldView

class ActivityAddOrEditProductTransfer : SecureBaseActivity() {

    lateinit var lytAll: LinearLayout
    lateinit var edt_name: EditFieldView
    lateinit var edt_count: MyEditText
    lateinit var edt_sku_name: EditFieldView
    lateinit var edt_date_time: MyDateView
    lateinit var edt_from_store_name: EditFieldView
    lateinit var edt_to_store_name: EditFieldView
    lateinit var edt_info: MyEditText
    /**
     * Toggles the count between main and sub units; it is shown only for new transfers of products
     * whose conversionRate is above zero.
     */
    lateinit var btnChangeMainTpoSubUUnit: View

    /**
     * When true, the entered count is in sub units: the stock check allows for this and the row is
     * saved with is_sub = 1.
     */
    private var isSubUnit: Boolean = false


    lateinit var product_instance: Models.Product
    private var sku: Models.Sku? = null
    private var hasSku: Boolean = false
    /**
     * Zero means a new transfer; a positive value is the in_out row being edited and also names
     * its image file.
     */
    private var inOutId: Long = 0
    private var productId: Long = 0
    private var skuId: Long = 0
    /**
     * Source store, taken from the default store in onCreate. storeId is the destination and stays
     * 0 until one is picked.
     */
    private var fromStoreId: Long = 0
    private var storeId: Long = 0
    /**
     * True when the product's conversionRate is above zero. It decides whether the unit toggle
     * button can appear.
     */
    private var hasStock: Boolean = false
    private var conversionRate: Double = 0.0
    private var productName: String = ""
    private var skuName: String = ""
    private var mainUnitName: String = ""
    private var subUnitName: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_or_edit_product_transfer)
        disableRefresh()

        productId = intent.getLongExtra("product_id", 0)
        skuId = intent.getLongExtra("sku_id", 0)
        inOutId = intent.getLongExtra("in_out_id", 0)
        // Only an existing row (inOutId > 0) locks the screen. Locking blocks product changes and
        // sends confirmation to the update path.
        setLocked((inOutId > 0))


        // The screen closes only when both permissions are denied, so either the input or the
        // output right is enough to stay.
        if (isLocked) {
            if (EnumUsers.isDenied(
                    EnumUsers.EDIT_OUTPUT,
                    inOutId
                ) && EnumUsers.isDenied(EnumUsers.EDIT_INPUT, inOutId)
            )
                showErrorAndExit()

            setHeaderTitle(getString(R.string.page_title_transfer))
        } else {
            if (EnumUsers.isDenied(
                    EnumUsers.ADD_INPUT,
                    inOutId
                ) && EnumUsers.isDenied(EnumUsers.ADD_OUTPUT, inOutId)
            )
                showErrorAndExit()

            setHeaderTitle(getString(R.string.new_product_transfer))
        }

        lytAll = findViewById(R.id.layoutAll)
        // Confirmation runs onConfirmed through a BackgroundJob wrapper.
        bottomView.setClickListener(BackgroundJob({
            onConfirmed()
        }))

        img = MyImageView(
            self,
            lytAll,
            onClick = { openImagePicker() }
        ).imageView

        edt_name = EditFieldView(
            this,
            lytAll,
            hint = getString(R.string.edit_field_product_name_title),
            onClick = { pickProduct() }
        )

        edt_sku_name = EditFieldView(
            this,
            lytAll,
            hint = getString(R.string.sku_name),
            onClick = { pickSku() }
        )

        edt_count = MyEditText(
            this,
            lytAll,
            hint = "تعداد انتقالی (" + getString(R.string.main_unit_name) + ")",
            inputType = MyEditText.defaultInputType,
        )

        // The toggle button is attached to the product name field, and toggleSubUnit flips the
        // unit mode.
        btnChangeMainTpoSubUUnit =
            edt_name.addButton(
                getString(R.string.action_sub_unit_mode),
                R.string.btn_change_unit
            ) { toggleSubUnit(it) }


        fromStoreId = StoreTable.getDefaultStoreId()

        edt_from_store_name = EditFieldView(
            this,
            lytAll,
            StoreTable.getStoreName(fromStoreId),
            hint = getString(R.string.edit_field_from_store_title),
            onClick = { pickFromStore() }
        )

        // storeId is still 0 here, so the destination label starts from the name for id 0 until a
        // store is picked.
        edt_to_store_name = EditFieldView(
            this,
            lytAll,
            StoreTable.getStoreName(storeId),
            hint = getString(R.string.edit_field_to_store_title),
            onClick = { pickToStore() }
        )

        edt_date_time = MyDateView(
            self,
            lytAll,
            hint = getString(R.string.edit_field_date),
            text = AppUtils.getPersianDateTime(),

            )


        // hasSku has not been loaded yet, so the SKU field always starts hidden. loadInOut or
        // refreshProductData show it again when the product has SKUs.
        if (!hasSku) {
            edt_sku_name.visibility = View.GONE
        }

        edt_info = MyEditText(
            self,
            lytAll,
            hint = getString(R.string.edit_field_info),
            maxLength = 1000
        )


        // Editing fills the fields from the stored row. A new transfer loads product and stock
        // data from the ids passed in the intent.
        if (isLocked)
            loadInOut()
        else
            refreshProductData()




        val rootView: ViewGroup = window.decorView as ViewGroup
        AppUtils.applyFontToViews(rootView)

    }


    //load ********************************************************************************************************************************************************************************************************

    fun loadInOut() {
        // inOutId is a Long, so the interpolated query can only hold a number.
        val sql = "SELECT * FROM in_out WHERE in_out_id = $inOutId"
        val cursor = SupermarketApp.database.rawQuery(sql, null)
        var updateTime = 0L
        if (cursor.moveToFirst()) {
            productId = Extensions.getCursorLong(cursor, "product_id")
            skuId = Extensions.getCursorLong(cursor, "sku_id")
            fromStoreId = Extensions.getCursorLong(cursor, "from_store_id")
            storeId = Extensions.getCursorLong(cursor, "store_id")
            edt_from_store_name.applyText(StoreTable.getStoreName(fromStoreId))
            edt_to_store_name.applyText(StoreTable.getStoreName(storeId))
            val input = Extensions.getCursorDouble(cursor, "input")



            // Product details, units and the count are filled only when the row has a product.
            // Store names, info, date and image load in either case.
            if (productId > 0) {
                product_instance = Models.loadProduct(productId)
                conversionRate = product_instance.conversionRate
                sku = Models.loadSku(skuId)
                // The unit mode comes from the stored is_sub flag, and the unit name in the count
                // hint follows it.
                isSubUnit = Extensions.getCursorInt(cursor, "is_sub") == 1
                hasSku = product_instance.hasSku
                if (hasSku) {
                    edt_sku_name.applyText(SkuRepo.getName(skuId))
                    edt_sku_name.visibility = View.VISIBLE
                } else if (isSubUnit) {
                    edt_sku_name.visibility = View.GONE
                }
                edt_name.applyText(ProductDao.getProductName(productId))
                mainUnitName = product_instance.mainUnitName
                subUnitName = product_instance.subUnitName
                hasStock = product_instance.conversionRate > 0
                val unitName = if (isSubUnit) subUnitName else mainUnitName
                edt_count.setHintDesc("تعداد انتقالی (" + unitName + ")")
                edt_count.setText(input)
            }
            edt_info.setText(Extensions.getCursorString(cursor, InOutTable.infoColumn))
            edt_date_time.setText(Extensions.getCursorString(cursor, InOutTable.dateTimeColumn))
            updateTime = Extensions.getCursorLong(cursor, InOutTable.updateTimeColumn)
        }
        cursor.close()
        // loadInOut is called only when locked, so this leaves the unit button hidden and the
        // stored unit mode cannot change while editing.
        if (!isLocked && hasStock) {
            btnChangeMainTpoSubUUnit.visibility = View.VISIBLE
        } else {
            btnChangeMainTpoSubUUnit.visibility = View.GONE
        }
        // The image key matches the in_out_<id>.jpg file written on save. updateTime is passed
        // with the key, and it stays 0 when no row was found.
        ImageLoader().loadImage(
            self,
            "in_out_$inOutId",
            img,
            updateTime
        )


    }

    //data load ********************************************************************************************************************************************************************************************************

    fun refreshProductData() {

        // 1. دریافت اطلاعات محصول و موجودی

        product_instance = Models.loadProduct(productId)


        // A positive skuId loads that SKU and shows its name; otherwise any earlier SKU selection
        // is cleared. The later hasSku check decides the field's final visibility.
        if (skuId > 0) {
            sku = Models.loadSku(skuId)
            edt_sku_name.applyText(sku!!.name)
            edt_sku_name.visibility = View.VISIBLE
        } else {
            edt_sku_name.visibility = View.GONE
            edt_sku_name.applyText("")
            sku = null
        }




        productName = product_instance.productName
        // Unit names and conversionRate are cached in fields, so the stock texts, the unit hints
        // and the sub-unit stock check in onConfirmed can use them without reloading the product.
        conversionRate = product_instance.conversionRate
        skuName = SkuRepo.getName(skuId)
        hasSku = product_instance.hasSku
        mainUnitName = product_instance.mainUnitName
        subUnitName = product_instance.subUnitName
        hasStock = (product_instance.conversionRate > 0)


        val unitName = if (isSubUnit) subUnitName else mainUnitName
        edt_count.setHintDesc("تعداد انتقالی (" + unitName + ")")
        edt_name.applyText(product_instance.productName)


        // The block below sets the final visibility: the button shows only for a new transfer
        // whose product has a positive conversionRate.
        btnChangeMainTpoSubUUnit.visibility = if (hasStock) View.VISIBLE else View.GONE

        // نمایش دکمه تغییر واحد
        if (!isLocked && hasStock) {
            btnChangeMainTpoSubUUnit.visibility = View.VISIBLE
        } else {
            btnChangeMainTpoSubUUnit.visibility = View.GONE
        }

        // مدیریت اسکیو و موجودی


        if (hasSku) {

            edt_sku_name.visibility = View.VISIBLE

        } else {

            edt_sku_name.visibility = View.GONE

        }


        // Shows the source store's remaining stock of this product, formatted from the main
        // balance and the sub balance with the current unit names.
        val row = InventoryDao.loadStoreProductRow(fromStoreId, productId)
        val stockText = ReportBuilder.formatQuantity(
            row.balance,
            row.subBalance,
            mainUnitName,
            subUnitName,
            conversionRate,
        )
        edt_from_store_name.applyText(
            StoreTable.getStoreName(fromStoreId) +
                    " (" +
                    Extensions.toCompactText("${getString(R.string.remaining_stock_title)} : $stockText)")
        )


        // Changing the product resets the destination, so it must be picked again before
        // confirming or the storeId == 0 check rejects the save.
        edt_to_store_name.getEditText().setText("")
        storeId = 0
    }

    //on click ********************************************************************************************************************************************************************************************************


    private fun openImagePicker() {
        AppDialogs.showImagePickerDialog(this)
    }

    private fun pickProduct() {
        // An edited transfer keeps its product; the update path in insertInOut never writes
        // product_id.
        if (isLocked) return
        ActivityProductSelect.launch(
            this
        ) { onProductSelected(it) }
    }

    /**
     * The picker returns the id with a type prefix. For example, "product42" sets productId 42 and
     * clears the SKU, while "sku15" sets skuId 15 and looks up its product.
     */
    private fun onProductSelected(it: String) {
        if (it.contains("product")) {
            productId = java.lang.Long.parseLong(it.replace("product", ""))

            skuId = 0

        } else if (it.contains("sku")) {
            skuId = java.lang.Long.parseLong(it.replace("sku", ""))
            productId = SkuRepo.getProductId(skuId)

        }


        refreshProductData()
    }

    /**
     * The product id is passed as a string so the list shows only this product's SKUs. Nothing
     * stops picking before a product is chosen, when productId is still 0.
     */
    private fun pickSku() {
        ActivitySelectList.launch(
            this,
            "sku",
            productId = "" + productId

        ) { onSkuSelected(it) }
    }

    /**
     * The SKU is loaded here and loaded again in refreshProductData. The refresh also clears the
     * destination store.
     */
    private fun onSkuSelected(id: Long) {
        skuId = id
        sku = Models.loadSku(skuId)
        edt_sku_name.applyText(sku!!.name)
        refreshProductData()
    }

    /**
     * Only the label and the count hint change. A number already typed is not converted and is
     * read in the new unit when saved.
     */
    private fun toggleSubUnit(view: View) {
        isSubUnit = !isSubUnit
        val btnLabel =
            btnChangeMainTpoSubUUnit.findViewById<TextView?>(R.id.title_text)
        if (isSubUnit) {
            btnLabel?.setText(getString(R.string.action_main_unit_mode))
            edt_count.setHintDesc("تعداد انتقالی (" + subUnitName + ")")
        } else {
            btnLabel?.setText(getString(R.string.action_sub_unit_mode))
            edt_count.setHintDesc("تعداد انتقالی (" + mainUnitName + ")")
        }
    }

    /**
     * Passes the current destination id to the list. pickToStore passes the source id in the same
     * way.
     */
    private fun pickFromStore() {
        ActivitySelectList.launch(
            this,
            "store",
            storeId
        ) { onFromStoreSelected(it) }
    }

    private fun onFromStoreSelected(w: Long) {
        fromStoreId = w
        // This local value hides the storeId field, so the destination is left as it is. The stock
        // shown is for the new source store.
        val storeId = fromStoreId
        val row = InventoryDao.loadStoreProductRow(storeId, productId)
        val stockText = ReportBuilder.formatQuantity(
            row.balance,
            row.subBalance,
            mainUnitName,
            subUnitName,
            conversionRate
        )
        edt_from_store_name.applyText(
            StoreTable.getStoreName(fromStoreId) +
                    " (" + Extensions.toCompactText("${getString(R.string.remaining_stock_title)} : $stockText)")
        )
    }

    private fun pickToStore() {
        ActivitySelectList.launch(
            this,
            "store",
            fromStoreId
        ) { onStoreSelected(it) }
    }

    /**
     * Shows how much of the product the destination already holds. Picking id 0 clears the label.
     */
    private fun onStoreSelected(x: Long) {
        storeId = x
        val row = InventoryDao.loadStoreProductRow(
            storeId,
            productId,
        )
        val stockText = ReportBuilder.formatQuantity(
            row.balance,
            row.subBalance,
            mainUnitName,
            subUnitName,
            conversionRate,
        )
        if (storeId > 0) {
            edt_to_store_name.applyText(
                StoreTable.getStoreName(storeId) + " (" +
                        Extensions.toCompactText("${getString(R.string.remaining_stock_title)} : $stockText)")
            )
        }
        if (storeId == 0L) {
            edt_to_store_name.applyText("")
        }
    }

    override fun onConfirmed() {

        // The checks run in a fixed order, and the first failure shows a toast and stops. If both
        // ids are 0, the toast about equal stores appears, not the one about a missing source
        // store.
        if (fromStoreId == storeId) {
            AppUtils.showToast(this, "انبار مبدا و مقصد نمیتواند یکسال باشد.")
            return
        }
        if (fromStoreId == 0L) {
            AppUtils.showToast(this, "انبار مبدا انتخاب نشده است.")
            return
        }
        if (storeId == 0L) {
            AppUtils.showToast(this, "انبار مقصد انتخاب نشده است.")
            return
        }
        // edt_count.double must be above zero. A zero or negative count is rejected before the
        // stock is read.
        if (edt_count.double <= 0.0) {
            AppUtils.showToast(this, "تعداد نمیتواند صفر یا منفی باشد.")
            return
        }


        // Stock is read from the source store at confirm time, so it may differ from the stock
        // text shown when the store was picked.
        val row = InventoryDao.loadStoreProductRow(fromStoreId, productId)
        // In sub-unit mode the stock limit is the whole stock counted in sub units. For example,
        // with conversionRate 12, balance 3 and subBalance 5, the most that can be entered
        // is 3 × 12 + 5 = 41. If conversionRate is 0, this branch is skipped and the count is
        // checked against balance even while isSubUnit is set.
        if (isSubUnit && conversionRate != 0.0) {
            if (edt_count.double > (row.balance * conversionRate + row.subBalance)) {
                AppUtils.showToast(this, "تعداد وارد شده از موجودی انبار بیشتر میباشد.")
                return
            }
        } else {
            // In main units only balance counts and subBalance is ignored. With balance
            // 3 and subBalance 5, at most 3 can be entered.
            if (edt_count.double > row.balance) {
                AppUtils.showToast(this, "تعداد وارد شده از موجودی انبار بیشتر میباشد.")
                return
            }
        }

        // A product with SKUs cannot be saved without a chosen SKU. This check runs after the
        // stock check, which uses product-level balances.
        if (hasSku && skuId == 0L) {
            AppUtils.showMessage(this, R.string.no_sku_is_selected)
            return
        }

        // A locked screen edits an existing row, and insertInOut updates it in place. Otherwise a
        // new id is made first, so the image file and the row share it.
        if (isLocked) {
            insertInOut()
        } else {
            inOutId = TableOps.generateId("in_out")

            if (bitmap != null) {
                AppUtils.saveBitmapToFile(bitmap, "in_out_$inOutId.jpg")
            }
            val values = ArrayList<KeyValue>()
            values.add(KeyValue("in_out_id", "" + inOutId))
            values.add(KeyValue(InOutTable.dateTimeColumn, edt_date_time.getString()))
            // Transfers are stored with fee and price set to zero. input holds the count in
            // whatever unit mode is active.
            values.add(KeyValue("fee", "0"))
            values.add(KeyValue("price", "0"))


            values.add(KeyValue(InOutTable.infoColumn, edt_info.string))
            values.add(KeyValue("store_id", "" + storeId))
            values.add(KeyValue("from_store_id", "" + fromStoreId))
            values.add(KeyValue("product_id", "" + productId))
            values.add(KeyValue("sku_id", "" + skuId))
            values.add(KeyValue("input", "" + edt_count.double))

            // is_sub is added only in sub-unit mode. In main-unit mode the column is left out of
            // the values.
            if (isSubUnit) {
                values.add(KeyValue("is_sub", "1"))
            }
            TableOps.insertRow("in_out", values, true)

            // Balances are recalculated for the SKU when one is set, and for the whole product
            // otherwise, so the stored stock matches the new row.
            if (skuId > 0) {
                InventoryDao.recalculateSkuInventory(productId, skuId)
            } else {
                InventoryDao.recalculateProductInventory(productId)
            }
            AppUtils.showMessage(this, R.string.addSuccess)
            finish()
        }
    }


    //db ********************************************************************************************************************************************************************************************************


    fun insertInOut() {

        // Only checks that the count text is not empty. Range and stock checks were already done
        // by onConfirmed, the only caller shown.
        if (edt_count.string.length < 1) {
            edt_count.showErrorRes(R.string.error_empty_field)
            return
        }

        // Replaces the row's image file only when a new bitmap was picked; otherwise the saved
        // image stays.
        if (bitmap != null) {
            AppUtils.saveBitmapToFile(bitmap, "in_out_$inOutId.jpg")
        }


        val values = ArrayList<KeyValue>()
        values.add(KeyValue("fee", "0"))
        values.add(KeyValue("price", "0"))
        values.add(KeyValue("store_id", "" + storeId))
        values.add(KeyValue("from_store_id", "" + fromStoreId))
        values.add(KeyValue(InOutTable.infoColumn, edt_info.string))
        values.add(KeyValue(InOutTable.dateTimeColumn, edt_date_time.getString()))
        values.add(KeyValue("sku_id", "" + skuId))
        values.add(KeyValue("input", "" + edt_count.double))
        if (isSubUnit) {
            values.add(KeyValue("is_sub", "1"))
        }

        // Updates only the row whose in_out_id matches. product_id is not in the values, so the
        // product stays the same.
        TableOps.updateRowsWhere(
            "in_out",
            values,
            KeyValue("in_out_id", "" + inOutId),
            true
        )

        // Recalculates with the current skuId. If the edit changed the SKU, only the newly chosen
        // SKU is recalculated here.
        if (skuId > 0) {
            InventoryDao.recalculateSkuInventory(productId, skuId)
        } else {
            InventoryDao.recalculateProductInventory(productId)
        }
        AppUtils.showMessage(this, R.string.updateSuccess)
        finish()
    }


}
