/*
 * Builds a form screen for adding a new stock input or output row to the in_out table, or editing
 * an existing one, for a product, SKU, service or invoice cost. onCreate reads the intent extras,
 * checks the add or edit permission and builds the form views. It then fills the form either from
 * the selected product through refreshForProduct, or from the stored row through loadInOut.
 * Pickers and the main/sub unit toggle change shared fields such as productId, skuId, isSub and
 * storeId, and then refresh the form. The bottom save button calls onConfirmed, which inserts a
 * new row or hands off to saveService for an existing one; both then recalculate inventory.
 */
package ir.zallemex.supermarket.product.input_output

import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import buysell.BuySellRepository
import com.rey.material.widget.CheckBox
import database.KeyValue
import database.Loader
import database.TableOps
import app.media.BackgroundJob
import app.media.ImageLoader
import app.inout.InOutTable
import app.inventory.InventoryDao
import obnetec.ObneTecRepo
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import app.marketer.PermissionManager
import app.person.balance.PersonDao
import service.ServiceRepo
import sku.SkuRepo
import store.StoreTable
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions as CursorUtils
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.my_selector.other.ActivitySelectList
import tools.my_selector.product.ActivityProductSelect
import widgets.EditFieldView
import widgets.FormViews

class ActivityAddOrEditInputOutput : SecureBaseActivity() {
    /**
     * True when the loaded product has SKUs; onConfirmed then requires a SKU, and the price is
     * read from the SKU.
     */
    private var hasSku: Boolean = false
    /**
     * Set from product stock > 0; the main/sub unit toggle is shown only when this is true and the
     * form is not locked.
     */
    private var hasStock: Boolean = false
    /**
     * Starts as the default store in onCreate and is replaced by the store picker or by the stored
     * row; it is saved as store_id.
     */
    private var storeId: Long = 0
    lateinit var lytAll: LinearLayout
    lateinit var edt_name: EditFieldView
    lateinit var edt_sku_name: EditFieldView
    lateinit var edt_count: MyEditText
    lateinit var edt_fix_cost: MyEditText
    lateinit var edt_off: MyEditText
    lateinit var edt_off_percent: MyEditText
    lateinit var edt_date_time: MyDateView
    lateinit var edt_price: MyEditText
    lateinit var edt_store_name: EditFieldView
    lateinit var edt_info: MyEditText
    lateinit var edtExpire: MyDateView
    lateinit var btnChangeMainTpoSubUUnit: View
    lateinit var chk_no_benefit: CheckBox

    /**
     * Decides buy price versus sell price, input versus output column, and which permissions are
     * checked; it is set from the "type" extra or from the stored row.
     */
    private var isInput: Boolean = false
    /**
     * When true, count and price are in the sub unit, and a new row gets is_sub = 1.
     */
    private var isSub: Boolean = false
    lateinit var product_instance: Loader.Product
    private var sku: Loader.Sku? = null
    private var productId: Long = 0
    private var serviceId: Long = 0
    private var obneTecId: Long = 0
    private var buySellId: Long = 0
    private var personId: Long = 0
    private var skuId: Long = 0
    /**
     * 0 means a new entry; any value > 0 locks the form into edit mode, and onConfirmed sets it to
     * the newly generated id.
     */
    var inOutId: Long = 0
        private set
    private var productName: String? = ""
    private var productInfo: String? = ""
    private var mainName: String = ""
    private var subName: String = ""
    private var expiryDate: String? = ""
    /**
     * Date calendar type saved with the expiry date; MyDateView reports it through setExpiryDate.
     */
    private var expiryDateType: Int = MyDateView.typePersian


    /**
     * Wrapped in a BackgroundJob in onCreate and attached to the bottom view as the save action.
     */
    private val saveFromButton: () -> Unit = {
        onConfirmed()
    }

    /** Opens the image picker dialog. */
    private val openHelpDialog: () -> Unit = {
        AppDialogs.showImagePickerDialog(this@ActivityAddOrEditInputOutput)
    }

    /** Opens the store selection list. */
    private val openStorePicker: () -> Unit = {
        ActivitySelectList.launch(
            this@ActivityAddOrEditInputOutput,
            "store"
        ) { selectedId ->
            setStoreId(selectedId)
        }
    }

    /** Stores the selected store ID and updates UI. */
    private fun setStoreId(l: Long) {
        // Keeps the id used when saving and shows that store's name in the store field.
        storeId = l
        edt_store_name.applyText(StoreTable.getStoreName(storeId))
    }

    /** Saves the selected expiry date and date type. */
    private fun setExpiryDate(date: String, time: String, i: Int) {
        // Only expiryDate and the type are kept; the time argument is ignored, and saving reads
        // the date text from edtExpire directly.
        expiryDate = date
        expiryDateType = i
    }

    /** Opens the product selection screen (only if not locked/readonly). */
    private val openProductPicker: () -> Unit = picker@{
        // In edit mode the product of a stored row cannot be swapped.
        if (isLocked) return@picker  // Only allow change if not locked

        ActivityProductSelect.launch(this@ActivityAddOrEditInputOutput) {
            applyProductSelection(it)
        }
    }

    /**
     * Parses the selected `productId` or `skuId` from result string.
     * Then refreshes the form for the selected product.
     */
    private fun applyProductSelection(it: String) {
        // Example: "product12" sets productId 12 and clears any SKU, while "sku7" sets skuId 7 and
        // looks up its owning product. A string with neither tag leaves both ids unchanged, but
        // the form is still refreshed.
        if (it.contains("product")) {
            productId = it.replace("product", "").toLong()
            skuId = 0
        } else if (it.contains("sku")) {
            skuId = it.replace("sku", "").toLong()
            productId = SkuRepo.getProductId(skuId)
        }
        refreshForProduct()
    }

    /**
     * Toggles between use of the main/sub unit and refreshes
     * the price and unit labels accordingly.
     */
    private val changeMainTpoSubUUnit: View.OnClickListener = object : View.OnClickListener {
        // Flips the unit and clears the count, because a count typed in one unit has no meaning in
        // the other. The price is reset to the product's price for the new unit.
        override fun onClick(view: View) {
            isSub = !isSub
            val tvBtn = btnChangeMainTpoSubUUnit.findViewById<TextView>(R.id.title_text)
            edt_count.setText("")

            if (isSub) {
                edt_price.setText(if (isInput) product_instance.buyPriceSub() else product_instance.sellPriceSub())
                edt_price.setHintDesc(getString(R.string.price) + " " + subName)
                edt_count.setHintDesc(subName)
                tvBtn?.text = getString(R.string.sub_unit)
            } else {
                edt_price.setText(if (isInput) product_instance.buyPrice() else product_instance.sellPrice())
                edt_price.setHintDesc(getString(R.string.price) + " " + mainName)
                edt_count.setHintDesc(mainName)
                tvBtn?.text = getString(R.string.main_unit)
            }

            // When viewing buy prices is denied for this product, the buy price just filled in is
            // blanked again.
            if (isInput) {
                val showPrice: Boolean = PermissionManager.isDenied(PermissionManager._VIEW_BUY_PRICE_PERMISSION, productId)
                if (showPrice) edt_price.setText("")
            }
        }
    }

    /** Opens the SKU selection list based on current productId. */
    private val openSkuPicker: () -> Unit = {
        ActivitySelectList.launch(
            this@ActivityAddOrEditInputOutput,
            "sku",
            filter = "" + productId
        ) { selectedId ->
            applySkuSelection(selectedId)
        }
    }

    /** Sets selected SKU, updates the SKU field label and refreshes the form. */
    private fun applySkuSelection(z: Long) {
        // Loads the SKU so its name can be shown, then refreshForProduct reloads the product and
        // reapplies price and labels for this SKU.
        skuId = z
        sku = Loader.loadSku(skuId)
        edt_sku_name.applyText(sku!!.name())
        refreshForProduct()
    }

    /** Saves the entered price as the new price (handled by `updatePrice()`). */
    private val onUpdatePriceClick: View.OnClickListener = View.OnClickListener { view ->
        updatePrice(view!!)
    }

    /**
     * Returns the current price for comparison.
     *
     * - If SKU selected: get SKU buy/sell price.
     * - Else if product selected: use product buy/sell price (main or sub).
     * - Else if service: fetch price from ServiceRepo.
     * - Else if invoice cost: fetch cost price from ObneTecRepo.
     */
    private val currentProductPrice: Double
        get() {
            // Checked in the order SKU, product, service, invoice cost, so a SKU price wins over
            // its product's price. With no id set the result is 0.0, and updatePrice writes in the
            // same order.
            return if (skuId > 0) {
                if (isInput) SkuRepo.getBuyPrice(skuId) else SkuRepo.getSellPrice(skuId)
            } else if (productId > 0) {
                if (isInput) {
                    if (isSub) ProductDao.getBuyPriceSub(productId)
                    else ProductDao.getBuyPrice(productId)
                } else {
                    if (isSub) ProductDao.getSellPriceSub(productId)
                    else ProductDao.getSellPrice(productId)
                }
            } else if (serviceId > 0) {
                ServiceRepo.getPrice(serviceId)
            } else if (obneTecId > 0) {
                ObneTecRepo.getPrice(obneTecId)
            } else {
                0.0
            }
        }

    /**
     * Shows or hides the "update price" button based on whether
     * the entered price differs from the current known price.
     */
    private fun updatePriceVisibility(updateBtn: View) {
        val currentPrice: Double = currentProductPrice

        // A zero or empty price never offers the update button. Example: stored price 500 and
        // typed 550 shows it, while typed 500 hides it.
        if (edt_price.double == 0.0) {
            updateBtn.visibility = View.GONE
        } else {
            updateBtn.visibility =
                if (currentPrice != edt_price.double) View.VISIBLE else View.GONE
        }
    }

    /** Reloads the selected product and SKU and refreshes names, unit labels and price. */
    fun refreshForProduct() {
        // Called after any change of productId, skuId or unit; it assumes productId refers to a
        // product Loader can load.
        product_instance = Loader.loadProduct(productId)

        // The SKU object is reloaded only when a SKU is selected; otherwise any previous SKU is
        // dropped so prices fall back to the product.
        if (skuId > 0) {
            sku = Loader.loadSku(skuId)
            edt_sku_name.applyText(sku!!.name())
            edt_sku_name.visibility = View.VISIBLE
        } else {
            edt_sku_name.visibility = View.GONE
            edt_sku_name.applyText("")
            sku = null
        }

        // The unit names are cached here for the unit toggle, which uses them without reloading
        // the product.
        hasSku = product_instance.hasSku()
        mainName = product_instance.mainName()
        subName = product_instance.subName()


        hasStock = product_instance.stock() > 0
        val unitName: String? = if (isSub) subName else mainName
        edt_price.setHintDesc(getString(R.string.price) + " " + unitName)
        edt_count.setHintDesc(getString(R.string.count) + " (" + unitName + ") ")
        edt_name.applyText(product_instance.name())


        // Show/hide the conversion button depending on lock and stock
        btnChangeMainTpoSubUUnit.visibility = if (hasStock) View.VISIBLE else View.GONE

        // The lock check runs after the stock-only assignment above and decides the final
        // visibility of the unit button.
        if (!isLocked && hasStock) {
            btnChangeMainTpoSubUUnit.visibility = View.VISIBLE
        } else {
            btnChangeMainTpoSubUUnit.visibility = View.GONE
        }
        // The SKU field is shown whenever the product has SKUs, even before one is chosen, so the
        // user can open the SKU picker.
        if (hasSku) edt_sku_name.visibility = View.VISIBLE else edt_sku_name.visibility = View.GONE

        // Runs last so the price uses the hasSku value and SKU just loaded.
        refreshPriceText()
    }

    /** Fills the price field with the buy or sell price of the product or SKU. */
    private fun refreshPriceText() {
        // Input entries show the buy price and output entries the sell price, taken from the SKU
        // when the product has SKUs (0.0 if none is selected yet). A denied buy-price permission
        // shows 0.
        val price: Double = if (isInput) {
            val buyPrice: Double = if (hasSku) {
                sku?.buyPrice() ?: 0.0
            } else {
                product_instance.buyPrice()
            }
            if (PermissionManager.isDenied(
                    PermissionManager._VIEW_BUY_PRICE_PERMISSION,
                    productId
                )
            ) 0.0
            else buyPrice
        } else {
            if (hasSku) sku?.sellPrice() ?: 0.0 else product_instance.sellPrice()
        }
        // Setting the text also fires the price watcher and updatePriceVisibility attached in
        // onCreate.
        edt_price.setText(PriceFormatter.format2(price))
    }

    /** Validates and saves a new in_out entry; existing entries are saved by saveService(). */
    override fun onConfirmed() {
        // A locked form means an existing row, so this method only validates and inserts new rows.
        if (isLocked) {
            saveService()
            return
        }
        if (hasSku && skuId == 0L) {
            AppUtils.showMessage(this, R.string.select_sku_message)
            return
        }
        // A zero or empty count is rejected; negative counts pass this check.
        if (edt_count.double == 0.0) {
            edt_count.showErrorRes(R.string.must_add_count)
            return
        }
        // Percent above 100 is rejected; exactly 100 makes the discounted price 0.
        if (edt_off_percent.double > 100) {
            edt_off_percent.showErrorRes(R.string.invalid_percent_value)
            return
        }
        // Only one discount kind may be set; the dialog just informs the user and nothing is
        // saved.
        if (edt_off.double > 0.0 && edt_off_percent.double > 0.0) {
            val title = getString(R.string.choose)
            val description = getString(R.string.cant_set_two_discounts)
            AppDialogs.showTwoButtonDialogWithDefaults(
                self,
                title,
                description,
                secondButtonText = ""
            )
            return
        }

        // The id is generated first because the image file name below is built from it.
        inOutId = TableOps.generateId("in_out")

        if (this.bitmap != null) {
            AppUtils.saveBitmapToFile(this.bitmap, "in_out_" + inOutId + ".jpg")
        }

        val off: Double = edt_off.double
        val offPercent: Double = edt_off_percent.double
        // A percent discount takes priority over the fixed one. Example: price 1000, 10% gives
        // finalOff 100 and price 900; with no percent and off 50, the price is 950. No tax is
        // applied on insert.
        val finalOff: Double = if (offPercent > 0.0) (edt_price.double * offPercent / 100) else off
        val finalPrice: Double = edt_price.double - finalOff

        val keys: ArrayList<KeyValue> = arrayListOf<KeyValue>()
        keys.add(KeyValue("in_out_id", inOutId.toString()))
        keys.add(KeyValue(InOutTable.dateTimeColumn, edt_date_time.getString()))
        // fee keeps the undiscounted unit price and price the discounted one; loadInOut reads fee
        // back into the price field.
        keys.add(KeyValue("fee", edt_price.double.toString() + ""))
        keys.add(KeyValue("price", finalPrice.toString() + ""))
        keys.add(KeyValue(InOutTable.infoColumn, edt_info.string))
        keys.add(KeyValue("store_id", storeId.toString() + ""))
        keys.add(KeyValue("product_id", productId.toString() + ""))
        keys.add(KeyValue("sku_id", skuId.toString() + ""))
        keys.add(KeyValue("expiry_date", "" + edtExpire.getString()))
        keys.add(KeyValue("expiry_date_type", expiryDateType.toString() + ""))
        keys.add(KeyValue("off", AppUtils.getEditValue(edt_off)))
        keys.add(KeyValue("off_percent", AppUtils.getEditValue(edt_off_percent)))
        keys.add(KeyValue("no_benefit", if (chk_no_benefit.isChecked) "1" else "0"))

        // The is_sub column is written only for the sub unit; loadInOut treats anything other than
        // 1 as the main unit.
        if (isSub) {
            keys.add(KeyValue("is_sub", "1"))
        }
        // The count goes into exactly one of the input and output columns; loadInOut later uses
        // whichever one is > 0 to tell input from output.
        if (isInput) {
            keys.add(KeyValue("input", edt_count.double.toString() + ""))
        } else {
            keys.add(KeyValue("output", edt_count.double.toString() + ""))
        }
        TableOps.insertRow("in_out", keys, true)

        // Inventory is recalculated after the insert so the new row is counted; SKU stock is used
        // when the product has SKUs.
        if (edt_count.double > 0) {
            if (hasSku) {
                InventoryDao.recalculateSkuInventory(productId, skuId)
            } else {
                InventoryDao.recalculateProductInventory(productId)
            }
        }

        if (isInput) {
            AppUtils.showMessage(this, R.string.input_added)
        } else {
            AppUtils.showMessage(this, R.string.output_added)
        }

        finish()
    }


    /**
     * Loads an existing input/output record into the form:
     * product or service, SKU, store, amounts, dates and image.
     */
    private fun loadInOut() {
        // Reads the single row for inOutId. If no row exists, the form keeps its defaults and only
        // the image load below runs.
        var cursor: Cursor =
            SupermarketApp.database.rawQuery("SELECT * FROM in_out WHERE in_out_id = " + inOutId, null)
        var imageTime: Long = 0
        if (cursor.moveToFirst()) {
            productId = CursorUtils.getCursorLong(cursor, "product_id")
            skuId = CursorUtils.getCursorLong(cursor, "sku_id")
            serviceId = CursorUtils.getCursorLong(cursor, "service_id")
            obneTecId = CursorUtils.getCursorLong(cursor, "invoice_cost_id")
            buySellId = CursorUtils.getCursorLong(cursor, "buy_sell_id")
            personId = CursorUtils.getCursorLong(cursor, "person_id")
            storeId = CursorUtils.getCursorLong(cursor, "store_id")
            val fee: Double = CursorUtils.getCursorDouble(cursor, "fee")
            val off: Double = CursorUtils.getCursorDouble(cursor, "off")
            val offPercent: Double = CursorUtils.getCursorDouble(cursor, "off_percent")
            val input: Double = CursorUtils.getCursorDouble(cursor, "input")
            val output: Double = CursorUtils.getCursorDouble(cursor, "output")
            // Only one column is normally non-zero, so the larger one is the entry's count.
            // Example: input 5 and output 0 give value 5 and isInput true.
            val value: Double = Math.max(input, output)
            isInput = input > 0
            edt_off.setText(off)
            edt_off_percent.setText(offPercent)

            // Products fill unit and SKU labels, services show the fixed-cost field and hide the
            // store, and invoice-cost rows hide the no-benefit checkbox.
            if (productId > 0) {
                product_instance = Loader.loadProduct(productId)
                sku = Loader.loadSku(skuId)
                isSub = CursorUtils.getCursorInt(cursor, "is_sub") == 1
                hasSku = product_instance.hasSku()
                // A product with SKUs shows the SKU name; otherwise, for a sub-unit row, the count
                // hint shows the sub unit name.
                if (hasSku) {
                    edt_sku_name.applyText(SkuRepo.getName(skuId))
                    edt_sku_name.visibility = View.VISIBLE
                } else if (isSub) {
                    edt_count.setHintDesc(getString(R.string.count) + " (" + product_instance.subName() + ") ")
                    edt_sku_name.visibility = View.GONE
                }

                edt_name.applyText(ProductDao.getProductName(productId))
                mainName = product_instance.mainName()
                subName = product_instance.subName()
                hasStock = product_instance.stock() > 0
                val unitName: String? = if (isSub) subName else mainName
                edt_price.setHintDesc(getString(R.string.price) + " " + unitName)
                edt_count.setHintDesc(getString(R.string.count) + " (" + unitName + ") ")
            } else if (serviceId > 0) {
                edt_store_name.visibility = View.GONE
                edt_fix_cost.visibility = View.VISIBLE
                edt_fix_cost.setText(CursorUtils.getCursorDouble(cursor, "service_fix_price"))
                edt_name.applyText(ServiceRepo.getName(serviceId))
                edt_count.setHintDesc(getString(R.string.count) + " (" + ServiceRepo.getUnit(serviceId) + ") ")
                edt_price.setHintDesc(getString(R.string.price) + " " + ServiceRepo.getUnit(serviceId))
            }
            else if (obneTecId > 0)
            {
                chk_no_benefit.visibility = View.GONE
            }

            chk_no_benefit.isChecked = CursorUtils.getCursorLong(cursor, "no_benefit") ==  1L

            // Shows count × fee, without discount or tax, as the starting total. Example: 3 × 200
            // shows 600 with the currency.
            bottomView.txtTitleBottom.text = PriceFormatter.format2(value * fee) + " " + SupermarketApp.currency
            edt_store_name.setTextAsHtml(StoreTable.getStoreName(storeId))
            edt_count.setText(value)
            edt_price.setText(fee)
            edt_info.setText(CursorUtils.getCursorString(cursor, InOutTable.infoColumn))
            edt_date_time.setText(CursorUtils.getCursorString(cursor, InOutTable.dateTimeColumn))
            edtExpire.setText(CursorUtils.getCursorString(cursor, "expiry_date"))
            expiryDateType = CursorUtils.getCursorInt(cursor, "expiry_date_type")
            edtExpire.dateType = expiryDateType


            // The row's update time is passed to ImageLoader with the image key, so a changed
            // image is not confused with an older one.
            imageTime = CursorUtils.getCursorLong(cursor, InOutTable.updateTimeColumn)
        }
        cursor.close()
        // Stored rows cannot change unit, so the toggle is hidden whatever refreshForProduct would
        // decide.
        btnChangeMainTpoSubUUnit.visibility = View.GONE
        ImageLoader().loadImage(
            self,
            "in_out_" + inOutId,
            this.img,
            imageTime
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_input_output)
        disableRefresh()
        // Missing extras default to 0, which means no product, no SKU and a new entry.
        productId = intent.getLongExtra("product_id", 0)
        skuId = intent.getLongExtra("sku_id", 0)
        inOutId = intent.getLongExtra("in_out_id", 0)
        productName = ProductDao.getProductName(productId)
        productInfo = SkuRepo.getName(productId)
        // Locking is decided before the permission checks, because isLocked picks edit permissions
        // over add permissions.
        setLocked(inOutId > 0)

        if (isLocked) {
            // In edit mode the direction comes from the stored row, not from the intent.
            isInput = InOutTable.hasInput(inOutId)
            if (isInput) {
                if (PermissionManager.isDenied(
                        PermissionManager._EDIT_INPUT_PERMISSION,
                        inOutId
                    )
                )
                    showErrorAndExit()
                setHeaderTitle(getString(R.string.input_details))

            } else {
                if (PermissionManager.isDenied(
                        PermissionManager._EDIT_OUTPUT_PERMISSION,
                        inOutId
                    )
                )
                    showErrorAndExit()
                setHeaderTitle(getString(R.string.output_details))

            }
        } else {
            val typeExtra: String? = intent.getStringExtra("type")
            // Only the exact extra "input" makes an input entry; a missing or other value leaves
            // it an output.
            if (typeExtra != null) if ("input" == typeExtra) isInput = true

            if (isInput) {
                if (PermissionManager.isDenied(
                        PermissionManager._ADD_INPUT_PERMISSION,
                        inOutId
                    )
                )
                    showErrorAndExit()
                setHeaderTitle(getString(R.string.add_input))

            } else {
                if (PermissionManager.isDenied(
                        PermissionManager._ADD_OUTPUT_PERMISSION,
                        inOutId
                    )
                )
                    showErrorAndExit()
                setHeaderTitle(getString(R.string.add_output))
            }
        }

        // Every form view below is added to this layout in creation order, which sets the
        // on-screen order of the fields.
        lytAll = findViewById<LinearLayout>(R.id.all)

        titleResId = if(isInput) R.string.new_input else R.string.new_output
        bottomView.setClickListener(BackgroundJob(saveFromButton))
        // Tapping the image opens the image picker; the picked bitmap is saved on confirm under
        // the in_out id.
        img = MyImageView(self, lytAll, onClick = openHelpDialog).imageView


        this.chk_no_benefit = FormViews.createCheckBox(this, lytAll, getString(R.string.not_beneficial))
        if(isInput)
            // The no-benefit checkbox is offered only for outputs.
            chk_no_benefit.visibility = View.GONE

        edt_name = EditFieldView(this, lytAll, hint = getString(R.string.select_product), onClick = openProductPicker)
        this.btnChangeMainTpoSubUUnit = edt_name.addButton(getString(R.string.main_unit), R.string.ic_exchange, changeMainTpoSubUUnit)
        edt_sku_name = EditFieldView(this, lytAll, hint = getString(R.string.select_sku), onClick = openSkuPicker)

        var hintContent: String = (if (isInput) getString(R.string.input_count) else getString(R.string.output_count)) + " (" + mainName + ")"
        edt_count = MyEditText(this, lytAll, hint = hintContent, inputType = MyEditText.defaultInputType)
        edt_price = MyEditText(self, lytAll, inputType = MyEditText.defaultInputType)
        // The update-price button stays hidden until the price watcher finds the typed price
        // differs from the stored one.
        val updatePriceBtn: View = edt_price.addButton(getString(R.string.update_price), R.string.ic_update_basket, onUpdatePriceClick)
        updatePriceBtn.visibility = View.GONE
        edt_price.addWorkWatcher {
            updatePriceVisibility(updatePriceBtn)
        }
        edt_fix_cost = MyEditText(this, lytAll, hint = getString(R.string.fix_cost), inputType = MyEditText.defaultInputType)
        edt_fix_cost.visibility = View.GONE
        edt_off = MyEditText(this, hint = getString(R.string.off), inputType = MyEditText.defaultInputType)
        edt_off_percent = MyEditText(
            this,
            hint = getString(R.string.off_percent),
            inputType = MyEditText.defaultInputType
        )
        // The two discount fields are created without a parent and placed side by side as one row.
        FormViews.addPair(self, lytAll, edt_off_percent, edt_off)
        // New entries default to the default store; loadInOut overwrites this for stored rows.
        storeId = StoreTable.getDefaultStoreId()
        edt_store_name = EditFieldView(
            this,
            lytAll,
            StoreTable.getStoreName(storeId),
            hint = getString(R.string.select_store),
            onClick = openStorePicker
        )
        edt_date_time = MyDateView(
            self,
            lytAll,
            hint = getString(if (isInput) (R.string.input_date_time) else (R.string.output_date_time)),
            text = AppUtils.getPersianDateTime()
        )

        // hasSku still holds its initial false here, so the SKU field starts hidden until
        // refreshForProduct or loadInOut shows it.
        if (!hasSku) {
            edt_sku_name.visibility = View.GONE
        }

        // Shows the discounted, taxed total of the current row
        val priceWatcher: TextWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val price: Double = edt_price.double
                val count: Double = edt_count.double
                val off: Double = edt_off.double
                val offPercent: Double = edt_off_percent.double
                // The percent discount wins over the fixed one, and tax is applied after the
                // discount. Example: price 1000, 10%, tax 9, count 2 gives 900, then 981, then a
                // total of 1962.
                val discountVal : Double = if (offPercent > 0.0) (offPercent * price / 100) else off
                val priceWithDiscount: Double = price - discountVal
                // Tax is read from the stored row; for a new entry inOutId is 0.
                val tax: Double = InOutTable.getTax(inOutId)

                val finalPrice: Double = if(tax > 0.0) priceWithDiscount + (tax * priceWithDiscount / 100) else priceWithDiscount

                val finalSum : Double = finalPrice * count
                bottomView.txtTitleBottom.text = Html.fromHtml(getString(R.string.final_total) + " : " + PriceFormatter.formatPlain(finalSum) + " " + SupermarketApp.currency)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        }

        edt_info = MyEditText(self, lytAll, hint = getString(R.string.info), maxLength = 1000)

        edtExpire = MyDateView(
            self,
            lytAll,
            hint = getString(R.string.expiry_date),
            displayMode = MyDateView.getModeDateTime(),
            showClearButton = true,
            showDateTypePicker = true,
            work = { date, time, type ->
                setExpiryDate(date, time, type)
            })
        // The expiry date is offered only for inputs.
        if (!isInput) {
            edtExpire.visibility = View.GONE
        }
        // The same watcher is attached to all four fields, so any change to count, price or a
        // discount recomputes the bottom total.
        edt_count.editText.addTextChangedListener(priceWatcher)
        edt_price.editText.addTextChangedListener(priceWatcher)
        edt_off.editText.addTextChangedListener(priceWatcher)
        edt_off_percent.editText.addTextChangedListener(priceWatcher)



        // The view fields must exist before either fill method runs, since both write into them.
        if (isLocked) {
            loadInOut()
        } else {
            refreshForProduct()
        }


        val decorView = window.decorView as ViewGroup
        // Clears the initial focus so no field starts focused.
        decorView.clearFocus()
    }

    /**
     * Validates and updates an existing in_out entry, then recalculates
     * inventory and the linked buy/sell and person records.
     * */
    private fun saveService() {
        // Here only an empty count is rejected, unlike onConfirmed, which rejects a value of 0.
        if (edt_count.string.length < 1) {
            edt_count.showErrorRes(R.string.must_add_count)
            return
        }
        if (edt_off_percent.double > 100) {
            edt_off_percent.showErrorRes(R.string.invalid_percent_value)
            return
        }


        if (edt_off.double > 0.0 && edt_off_percent.double > 0.0) {
            val title = getString(R.string.choose)
            val description = getString(R.string.cant_set_two_discounts)
            AppDialogs.showTwoButtonDialogWithDefaults(
                self,
                title,
                description,
                secondButtonText = ""
            )
            return
        }

        val off: Double = edt_off.double
        val offPercent: Double = edt_off_percent.double
        // Example: price 1000 with 10% gives 900, and a stored tax of 9 raises it to 981; unlike a
        // new insert, the saved price includes tax.
        val finalOff: Double = if(offPercent > 0.0) offPercent * edt_price.double / 100 else off
        var discountedPrice: Double = AppUtils.sumPrecise(edt_price.double, -finalOff)

        val tax: Double = InOutTable.getTax(inOutId)
        if (tax > 0) {
            discountedPrice = discountedPrice + (tax * discountedPrice / 100)
        }

        if (this.bitmap != null) {
            AppUtils.saveBitmapToFile(this.bitmap, "in_out_" + inOutId + ".jpg")
        }

        val keys: ArrayList<KeyValue> = arrayListOf<KeyValue>()

        // fee is saved as the raw field text, while price is the computed value.
        keys.add(KeyValue("fee", edt_price.string))
        keys.add(KeyValue("price", discountedPrice.toString() + ""))
        keys.add(KeyValue("store_id", storeId.toString() + ""))
        keys.add(KeyValue(InOutTable.infoColumn, edt_info.string))
        keys.add(KeyValue(InOutTable.dateTimeColumn, edt_date_time.getString()))
        keys.add(KeyValue("sku_id", skuId.toString() + ""))
        keys.add(KeyValue("expiry_date", "" + edtExpire.getString()))
        keys.add(KeyValue("off", AppUtils.getEditValue(edt_off)))
        keys.add(KeyValue("off_percent", AppUtils.getEditValue(edt_off_percent)))
        keys.add(KeyValue("service_fix_price", AppUtils.getEditValue(edt_fix_cost)))
        keys.add(KeyValue("expiry_date_type", expiryDateType.toString() + ""))
        keys.add(KeyValue("no_benefit", if (chk_no_benefit.isChecked) "1" else "0"))


        // Both columns are written, and the unused one is set to 0, so the direction stays clear
        // when loadInOut reads the row back.
        if (isInput) {
            keys.add(KeyValue("input", AppUtils.getEditValue(edt_count)))
            keys.add(KeyValue("output", "0"))
        } else {
            keys.add(KeyValue("input", "0"))
            keys.add(KeyValue("output", AppUtils.getEditValue(edt_count)))
        }

        // Updates only the row whose in_out_id matches; product_id and is_sub are not part of the
        // update.
        TableOps.updateRowsWhere("in_out", keys, KeyValue("in_out_id", "" + inOutId),true)

        // Here the choice depends on whether a SKU id is stored, not on the product's hasSku flag
        // as in onConfirmed.
        if (skuId > 0) {
            InventoryDao.recalculateSkuInventory(productId, skuId)
        } else {
            InventoryDao.recalculateProductInventory(productId)
        }

        if (isInput) {
            AppUtils.showMessage(this, R.string.input_updated)
        } else {
            AppUtils.showMessage(this, R.string.output_updated)
        }

        // finish only schedules closing the screen, so the linked buy/sell and person
        // recalculations below still run.
        finish()

        // Linked buy/sell and person records are recalculated only when the row refers to them (id
        // > 0).
        if(buySellId > 0)
        {
            BuySellRepository.recalculateBuySell(buySellId)
        }

        if(personId > 0)
        {
            PersonDao.updateBalance(personId)
        }
    }


    /**
     * Updates the price of the selected SKU, product, service or invoice cost with the new value.
     */
    fun updatePrice(updateBtn: View) {
        val newPrice: Double = edt_price.double
        // The button hides and the message appears before the write; the price is written to one
        // target only, chosen in the same order as currentProductPrice.
        updateBtn.visibility = View.GONE
        AppUtils.showMessage(this, R.string.price_updated)

        if (skuId > 0) {
            SkuRepo.setPrice(skuId, if (isInput) "buy_price" else "sell_price", newPrice)
        } else if (productId > 0) {
            // Inputs change the buy price and outputs the sell price, in the sub-unit column when
            // isSub is set.
            if (isInput) {
                ProductDao.updatePrice(productId, if (isSub) "buy_price_sub" else "buy_price", newPrice)
            } else {
                ProductDao.updatePrice(productId, if (isSub) "sell_price_sub" else "sell_price", newPrice)
            }
        } else if (serviceId > 0) {
            ServiceRepo.setPrice(serviceId, newPrice)
        } else if (obneTecId > 0) {
            ObneTecRepo.setPrice(obneTecId, newPrice)
        }
    }


}
