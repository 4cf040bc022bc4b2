/*
 * Lets an admin change one price field (buy, sell or second sell) for many products and SKUs at
 * once. The new price can be typed per row, or made by adding or subtracting a fixed amount or a
 * percentage, with optional truncation to a power of ten. Rows go into the shared items list
 * either from every non-removed product and SKU or from a picked selection. The adapter recomputes
 * each row's new price through calculateNewPrice on every bind, so any control change only calls
 * notifyDataSetChanged. The apply button asks for confirmation, then validateAndSave runs the same
 * calculation for every row, and only when none is negative does applyChanges write the values and
 * empty the list.
 */
package tools.activity

import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import database.KeyValue
import database.LedgerQueries
import database.TableOps
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import app.media.ImageLoader
import app.marketer.PermissionManager
import sku.SkuRepo
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.MyRecyclerView
import tools.custom_views.MySpinner
import tools.custom_views.my_selector.MySelector
import tools.my_selector.product.ActivityProductSelect
import widgets.FormViews

/**
 * The controls are built in onCreate and then read live by calculateNewPrice and the adapter, so
 * they must be assigned before any row is bound.
 */
class ActivityPriceChange : SecureBaseActivity() {
    lateinit var lytAll: LinearLayout
    lateinit var type_selector: MySelector
    lateinit var side_selector: MySelector
    lateinit var edtPrice: MyEditText
    lateinit var priceSpinner: MySpinner
    lateinit var edtRound: MyEditText
    lateinit var recyclerView: MyRecyclerView
    lateinit var adapter: PriceAdapter
    /**
     * Shared by loading, the adapter and saving. A row with skuId above zero is treated as a SKU
     * everywhere; any other row with productId above zero is treated as a product.
     */
    var items = ArrayList<PriceItem>()
        private set
    /**
     * Currency label read from the app in onCreate and appended to every price shown in a row.
     */
    lateinit var currency: String

    /**
     * One editable row. For SKU rows the sub-unit prices, unitSub and isAdvanced keep their
     * defaults, so only the main price is ever shown or written for them.
     */
    class PriceItem {
        var productId: Long = 0
        var skuId: Long = 0
        var name: String = ""
        var buyPrice: Double = 0.0
        var sellPrice: Double = 0.0
        var sellPrice2: Double = 0.0
        var buyPriceSub: Double = 0.0
        var sellPriceSub: Double = 0.0
        var sellPriceSub2: Double = 0.0
        /**
         * newPrice1 and newPrice2 stay null until the row's edit fields change. calculateNewPrice
         * reads them only in manual-entry mode.
         */
        var newPrice1: Double? = null
        var newPrice2: Double? = null
        /**
         * True when the product's zarib is above zero. It switches on the second price line, the
         * second edit field and the sub-unit column in the update.
         */
        var isAdvanced: Boolean = false
        // The row's update time, handed to the image loader as the image's last change.
        var categoryId: Long = 0
        var unit: String = ""
        var unitSub: String = ""
    }

    /**
     * Ids given to the spinner entries in onCreate. Every branch that picks a price column
     * compares priceSpinner.selectedId against them, and an id matching none leaves the price at
     * 0.0 and the column key empty.
     */
    val buyOptionId = 1
    val sellOptionId = 2
    val sellOption2Id = 3

    /**
     * Replaces the list with every product and SKU whose remove flag is 0, products first, then
     * redraws. Fresh PriceItem objects are built, so manually typed prices from before are
     * dropped.
     */
    fun loadProducts() {
        items.clear()

        // لود محصولات ساده
        val cursor = SupermarketApp.instance.database.rawQuery(
            "SELECT * FROM product WHERE remove = 0",
            null
        )

        while (cursor.moveToNext()) {
            // فقط محصولات غیر پیشرفته
            if (Extensions.getCursorInt(cursor, "is_advanced_product") != 1) {
                val item = PriceItem()
                item.productId = Extensions.getCursorLong(cursor, "product_id")
                item.name = Extensions.getCursorString(cursor, "name")
                item.buyPrice = Extensions.getCursorDouble(cursor, "buy_price")
                item.sellPrice = Extensions.getCursorDouble(cursor, "sell_price")
                item.sellPrice2 = Extensions.getCursorDouble(cursor, "sell_price2")
                item.buyPriceSub = Extensions.getCursorDouble(cursor, "buy_price_sub")
                item.sellPriceSub = Extensions.getCursorDouble(cursor, "sell_price_sub")
                item.sellPriceSub2 = Extensions.getCursorDouble(cursor, "sell_price_sub2")
                item.isAdvanced = Extensions.getCursorDouble(cursor, "zarib") > 0
                item.unit = Extensions.getCursorString(cursor, "unit")
                item.unitSub = Extensions.getCursorString(cursor, "unit_sub")
                item.categoryId = Extensions.getCursorLong(cursor, ProductDao.updateTimeColumn)
                items.add(item)
            }
        }
        cursor.close()

        // لود SKUها
        val skuCursor = SupermarketApp.instance.database.rawQuery(
            "SELECT * FROM sku WHERE remove = 0",
            null
        )

        // SKU rows read only the three main prices; their unit comes from the owning product
        // through ProductDao.getUnit.
        while (skuCursor.moveToNext()) {
            val item = PriceItem()
            item.skuId = Extensions.getCursorLong(skuCursor, "sku_id")
            item.productId = Extensions.getCursorLong(skuCursor, "product_id")
            item.name = Extensions.getCursorString(skuCursor, "name")
            item.buyPrice = Extensions.getCursorDouble(skuCursor, "buy_price")
            item.sellPrice = Extensions.getCursorDouble(skuCursor, "sell_price")
            item.sellPrice2 = Extensions.getCursorDouble(skuCursor, "sell_price2")
            item.unit = ProductDao.getUnit(item.productId)
            item.categoryId = Extensions.getCursorLong(skuCursor, SkuRepo.updateTimeColumn)
            items.add(item)
        }
        skuCursor.close()

        adapter.notifyDataSetChanged()
    }

    /**
     * Rebuilds the list from picker ids such as "product12" or "sku7": the tag text is removed and
     * the rest is parsed with parseLongSafe. A string is tested for "product" before "sku", and
     * one containing neither is skipped.
     */
    fun loadFromSelection(it: ArrayList<String>) {
        items.clear()

        for (s in it) {
            if (s.contains("product")) {
                val id = s.replace("product", "")
                val product = LedgerQueries.loadProduct(Extensions.parseLongSafe(id))
                val item = PriceItem()
                item.productId = product.id
                item.name = product.name
                item.buyPrice = product.buyPrice
                item.sellPrice = product.sellPrice
                item.sellPrice2 = product.sellPrice2
                item.buyPriceSub = product.buyPriceSub
                item.sellPriceSub = product.sellPriceSub
                item.sellPriceSub2 = product.sellPriceSub2
                item.isAdvanced = product.zarib > 0
                item.unit = product.unit
                item.unitSub = product.unitSub
                item.categoryId = product.updateTime
                items.add(item)
            } else if (s.contains("sku")) {
                val id = s.replace("sku", "")
                val sku = LedgerQueries.loadSku(Extensions.parseLongSafe(id))
                val item = PriceItem()
                item.skuId = sku.id
                item.productId = sku.productId
                item.name = sku.name
                item.buyPrice = sku.buyPrice
                item.sellPrice = sku.sellPrice
                // The SKU's second sell price is read separately by column name rather than from
                // the loaded object.
                item.sellPrice2 = SkuRepo.getPriceByColumn("sell_price2", sku.id)
                item.unit = ProductDao.getUnit(item.productId)
                item.categoryId = sku.updateTime
                items.add(item)
            }
        }

        adapter.notifyDataSetChanged()
    }


    /**
     * Writes the computed prices, one update per row, then reports success and empties the list.
     * It is reached through validateAndSave, which has already checked that no value written here
     * is negative.
     */
    fun applyChanges() {
        val progressDialog = AppUtils.createLoadingDialog(this)

        for (item in items) {
            // SKU rows update a single column of the sku table, matched by sku_id.
            if (item.skuId > 0) {
                var key = ""

                if (priceSpinner.selectedId == buyOptionId) {
                    key = "buy_price"
                }
                if (priceSpinner.selectedId == sellOptionId) {
                    key = "sell_price"
                }
                if (priceSpinner.selectedId == sellOption2Id) {
                    key = "sell_price2"
                }
                val conditions = ArrayList<KeyValue>()
                // The number is written as its Double text, so 2200.0 is stored as "2200.0".
                val kv1 = KeyValue(key, calculateNewPrice(item, false).toString() + "")
                conditions.add(kv1)
                val where = KeyValue("sku_id", "" + item.skuId)
                TableOps.updateRowsWhere("sku", conditions, where, true)

            } else if (item.productId > 0) {
                // Product rows always update the main column. They add the matching _sub column
                // only when isAdvanced, all in one update matched by product_id.
                var key = ""

                if (priceSpinner.selectedId == buyOptionId) {
                    key = "buy_price"
                }
                if (priceSpinner.selectedId == sellOptionId) {
                    key = "sell_price"
                }
                if (priceSpinner.selectedId == sellOption2Id) {
                    key = "sell_price2"
                }
                val conditions = ArrayList<KeyValue>()

                val kv1 = KeyValue(key, calculateNewPrice(item, false).toString() + "")
                conditions.add(kv1)

                var key2 = ""

                if (priceSpinner.selectedId == buyOptionId) {
                    key2 = "buy_price_sub"
                }
                if (priceSpinner.selectedId == sellOptionId) {
                    key2 = "sell_price_sub"
                }
                if (priceSpinner.selectedId == sellOption2Id) {
                    key2 = "sell_price_sub2"
                }
                if (item.isAdvanced) {
                    val kv22 = KeyValue(key2, calculateNewPrice(item, true).toString() + "")
                    conditions.add(kv22)
                }

                val where = KeyValue("product_id", "" + item.productId)
                TableOps.updateRowsWhere("product", conditions, where, true)
            }

        }

        AppUtils.dismissSafely(progressDialog)
        AppDialogs.showTwoButtonDialogWithDefaults(
            this,
            getString(R.string.warning),
            getString(R.string.price_set_successful)
        )
        // With the list empty, a second apply finds no rows and writes nothing until products are
        // loaded or picked again.
        items.clear()
        adapter.notifyDataSetChanged()
    }

    /**
     * Computes a row's price after the change from the type selector, side selector, amount field,
     * price spinner and round field. It covers the main unit or, when isAdvanced is true, the sub
     * unit. Binding and saving both call it, so the preview and the stored value come from the
     * same rule.
     */
    fun calculateNewPrice(item: PriceItem, isAdvanced: Boolean): Double {
        var result = 0.0

        // Index 0 of side_selector passes the entered amount as a positive delta. Index 1 (minus)
        // passes it negated.
        val isPlus: Boolean = side_selector.getCurrentSelectedItem() == 0

        // A selector index other than 0, 1 or 2 leaves result at 0.0. So does a spinner id
        // matching no option in modes 1 and 2.
        when (type_selector.getCurrentSelectedItem()) {
            0 -> { // قیمت جدید دستی
                if (isAdvanced) {
                    // A row whose field was never edited or is empty keeps its current price.
                    result = item.newPrice2?.takeIf { it != 0.0 } ?: currentPrice(item, true)

                } else {
                    result = item.newPrice1?.takeIf { it != 0.0 } ?: currentPrice(item, false)
                }
            }
            // Adds the entered amount to the current price of the chosen column. For a base of
            // 5000 and an amount of 250, minus gives 4750 and plus gives 5250.
            1 -> { // مبلغ موردنظر
                if (priceSpinner.selectedId == buyOptionId) {
                    val basePrice = if (isAdvanced) item.buyPriceSub else item.buyPrice
                    result = if (isPlus) {
                        AppUtils.sumPrecise(basePrice, edtPrice.double)
                    } else {
                        AppUtils.sumPrecise(basePrice, -edtPrice.double)
                    }
                } else if (priceSpinner.selectedId == sellOptionId) {

                    val basePrice = if (isAdvanced) item.sellPriceSub else item.sellPrice
                    result = if (isPlus) {
                        AppUtils.sumPrecise(basePrice, edtPrice.double)
                    } else {
                        AppUtils.sumPrecise(basePrice, -edtPrice.double)
                    }

                } else if (priceSpinner.selectedId == sellOption2Id) {

                    val basePrice = if (isAdvanced) item.sellPriceSub2 else item.sellPrice2
                    result = if (isPlus) {
                        AppUtils.sumPrecise(basePrice, edtPrice.double)
                    } else {
                        AppUtils.sumPrecise(basePrice, -edtPrice.double)
                    }
                }
            }
            2 -> { // درصد
                // The field holds a percentage, so 10 becomes 0.1. A base of 2000 then gives 2200
                // for plus and 1800 for minus.
                val percent = edtPrice.double / 100
                if (priceSpinner.selectedId == buyOptionId) {
                    val basePrice = if (isAdvanced) item.buyPriceSub else item.buyPrice
                    result = if (isPlus) {
                        AppUtils.sumPrecise(basePrice, basePrice * percent)
                    } else {
                        AppUtils.sumPrecise(basePrice, -(basePrice * percent))
                    }
                } else if (priceSpinner.selectedId == sellOptionId) {
                    val basePrice = if (isAdvanced) item.sellPriceSub else item.sellPrice
                    result = if (isPlus) {
                        AppUtils.sumPrecise(basePrice, basePrice * percent)
                    } else {
                        AppUtils.sumPrecise(basePrice, -(basePrice * percent))
                    }
                } else if (priceSpinner.selectedId == sellOption2Id) {
                    val basePrice = if (isAdvanced) item.sellPriceSub2 else item.sellPrice2
                    result = if (isPlus) {
                        AppUtils.sumPrecise(basePrice, basePrice * percent)
                    } else {
                        AppUtils.sumPrecise(basePrice, -(basePrice * percent))
                    }
                }
            }
        }

        // گرد کردن
        if (edtRound.int > 0) {
            // Truncates to a multiple of 10 raised to the round field's value. With 2, roundTo is
            // 100 and 12345.6 becomes 123 * 100 = 12300. toInt cuts toward zero, so -150 becomes
            // -100. This step applies to manually typed prices as well.
            val roundTo = Math.pow(10.0, edtRound.int.toDouble())
            result = (result / roundTo).toInt() * roundTo
        }

        return result
    }

    /**
     * Fallback for manual mode: the row's existing price in the column chosen by the spinner, for
     * the main or sub unit.
     */
    private fun currentPrice(item: PriceItem, isAdvanced: Boolean): Double = when (priceSpinner.selectedId) {
        buyOptionId -> if (isAdvanced) item.buyPriceSub else item.buyPrice
        sellOptionId -> if (isAdvanced) item.sellPriceSub else item.sellPrice
        sellOption2Id -> if (isAdvanced) item.sellPriceSub2 else item.sellPrice2
        else -> 0.0
    }

    /**
     * Runs calculateNewPrice for every value applyChanges would write, including the sub-unit
     * price of advanced products. A result of exactly zero passes. Any value below zero blocks
     * saving with a warning, and nothing is written.
     */
    fun validateAndSave() {
        val progressDialog = AppUtils.createLoadingDialog(this)
        var hasNegative = false

        for (item in items) {
            if (item.skuId > 0) {
                val newPrice = calculateNewPrice(item, false)
                if (newPrice < 0) {
                    hasNegative = true
                }
            } else if (item.productId > 0) {
                var newPrice = calculateNewPrice(item, false)
                if (newPrice < 0) {
                    hasNegative = true
                }
                if (item.isAdvanced) {
                    newPrice = calculateNewPrice(item, true)
                    if (newPrice < 0) {
                        hasNegative = true
                    }
                }
            }
        }

        AppUtils.dismissSafely(progressDialog)

        if (hasNegative) {
            AppDialogs.showTwoButtonDialogWithDefaults(
                this,
                getString(R.string.warning),
                "قیمت برخی از کالاها بعد از اعمال تغییرات منفی میباشد. امکان ذخیره سازی وجود ندارد."
            )
        } else {
            applyChanges()
        }
    }

    /**
     * Formats with US symbols, so grouping uses commas and the decimal separator is a dot. The
     * pattern allows two fraction digits, but maximumFractionDigits then raises the limit to five,
     * so 1234567.125 prints as "1,234,567.125".
     */
    fun formatPrice(price: Double): String {
        val formatter = NumberFormat.getInstance(Locale.US)
        (formatter as DecimalFormat).applyPattern("#,###.##")
        formatter.maximumFractionDigits = 5
        return formatter.format(price)
    }

    /**
     * Builds the screen, wires every control to a redraw, and loads all products at the end.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_scrollable_list)
        // بررسی دسترسی
        if (!PermissionManager.isAdmin()) {
            // Non-admins leave here, and the return keeps the rest of onCreate, which assigns the
            // controls and loads rows, from running.
            showErrorAndExit()
            return
        }

        lytAll = findViewById(R.id.lytAll)
        setHeaderTitle(getString(R.string.change_price_range))

        currency = SupermarketApp.instance.currency

        bottomView.txtCenter.setText(getString(R.string.apply))
        bottomView.txtRight.visibility =View.GONE

        // The button only opens a confirmation dialog; validateAndSave runs from its positive
        // action.
        bottomView.cardView.setOnClickListener { _ ->
                        val title = getString(R.string.warning)
                        val message = getString(R.string.confirm_price_update_minus)
                        val positiveLabel = getString(R.string.confirm)
                        val negativeLabel = getString(R.string.cancel)

                        AppDialogs.showTwoButtonDialogWithDefaults(
                            this,
                            title,
                            message,
                            positiveLabel,
                            negativeLabel
                        ) {
                            validateAndSave()
                        }
        }

        disableRefresh()
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        // The adapter is assigned before the selectors, edit fields and spinner are created
        // because their callbacks call adapter.notifyDataSetChanged. Reading an unassigned
        // lateinit property throws.
        adapter = PriceAdapter()
        recyclerView.setAdapter(adapter)

        // Index 0 is manual per-row entry, 1 a fixed amount and 2 a percentage. calculateNewPrice
        // and onBindViewHolder branch on these positions, so the order of the addItem calls
        // matters.
        type_selector = MySelector(self, null, null, getString(R.string.price_change_type))
        type_selector.addItem(getString(R.string.no_change_applied)) { hideEditors() }
        type_selector.addItem(getString(R.string.price_change_amount)) { showPriceEditors() }
        type_selector.addItem(getString(R.string.price_change_percent)) { showPercentEditors() }
        type_selector.setSelectionLast(true)

        // Item order matters here too: calculateNewPrice treats index 0 as plus.
        side_selector = MySelector(self, null, null, getString(R.string.selected))
        side_selector.addItem(getString(R.string.all_selected)) { refreshOnSideAll() }
        side_selector.addItem(getString(R.string.price_change_minus)) { refreshOnSideSelected() }
        side_selector.setSelectionLast(true)


        edtPrice = MyEditText(this, null, null, "مبلغ مورد نظر را وارد کنید", false, 0, MyEditText.decimalType)
        edtRound = MyEditText(this, null, null, "تعداد ارقام گرد شده", false, 0, MyEditText.decimalType)

        // Both fields only trigger a redraw; their values are read when rows are bound or saved.
        edtPrice.addWorkWatcher { onEditPrice1Changed() }
        edtRound.addWorkWatcher { onEditPrice2Changed() }

        val priceTypes = arrayListOf(
            MySpinner.SpinnerItem(buyOptionId, "قیمت خرید"),
            MySpinner.SpinnerItem(sellOptionId, "قیمت فروش"),
            MySpinner.SpinnerItem(sellOption2Id,"قیمت فروش دوم")
        )

        priceSpinner = MySpinner(this, null, null, "", "فیلد قیمت", priceTypes)
        priceSpinner.setItemToShow(2)
        priceSpinner.setBgColor(getColorOf(R.color.bg_main))
        priceSpinner.setOnItemClick { onPriceTypeSelected(it) }



        val alertText = FormViews.createTextView(
            this,
            null,
            "قبل از اعمال تغییرات، راهنمای این بخش را مطالعه کنید."
        )
        alertText.setPadding(20, 10, 20, 10)
        val checkBox = FormViews.createCheckBox(
            this,
            null,
            getString(R.string.select_all_products)
        )

        // The box is checked before the listener is attached, so this does not call
        // onSelectAllChanged. The loadProducts call at the end performs the first load.
        checkBox.setCheckedImmediately(true)
        checkBox.setOnCheckedChangeListener { button, isChecked ->
            onSelectAllChanged(button, isChecked)
        }

        lytAll.addView(checkBox, 0)

        FormViews.addPair(this, lytAll, priceSpinner, edtRound, 0)

        lytAll.setBackgroundColor(getColorOf(R.color.bg_main))

        // Each view is inserted at index 0 and pushes earlier ones down. alertText therefore ends
        // on top, followed by side_selector, type_selector and edtPrice.
        lytAll.addView(edtPrice, 0)
        lytAll.addView(type_selector, 0)
        lytAll.addView(side_selector, 0)
        lytAll.addView(alertText, 0)

        loadProducts()
    }

    /**
     * Checking reloads all products. Unchecking empties the list and opens the product picker,
     * whose result replaces the list through loadFromSelection.
     */
    private fun onSelectAllChanged(button: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            loadProducts()
        } else {
            items.clear()
            adapter.notifyDataSetChanged()
            ActivityProductSelect.openSelector(this) { array ->
                onProductsPicked(array)
            }
        }
    }

    private fun onProductsPicked(it: ArrayList<String>) {
        loadFromSelection(it)
    }

    /**
     * Manual mode reads the per-row fields, so the side selector and amount field are hidden; the
     * redraw switches each row to its edit fields.
     */
    private fun hideEditors() {
        side_selector.visibility = View.GONE
        edtPrice.visibility = View.GONE
        adapter.notifyDataSetChanged()
    }

    private fun showPriceEditors() {
        side_selector.visibility = View.VISIBLE
        edtPrice.visibility = View.VISIBLE
        edtPrice.setHintDesc("مبلغ تغییر را وارد کنید")
        adapter.notifyDataSetChanged()
    }

    private fun showPercentEditors() {
        side_selector.visibility = View.VISIBLE
        edtPrice.visibility = View.VISIBLE
        edtPrice.setHintDesc("درصد تغییر را وارد کنید")
        adapter.notifyDataSetChanged()
    }

    /**
     * These handlers only redraw, since every row's preview is computed during binding from the
     * current control values.
     */
    private fun refreshOnSideAll() {
        adapter.notifyDataSetChanged()
    }

    private fun refreshOnSideSelected() {
        adapter.notifyDataSetChanged()
    }

    private fun onEditPrice1Changed() {
        adapter.notifyDataSetChanged()
    }

    private fun onEditPrice2Changed() {
        adapter.notifyDataSetChanged()
    }

    private fun onPriceTypeSelected(id: Int) {
        adapter.notifyDataSetChanged()
    }

    /**
     * Shows one row per entry of items with its current and new price. All numbers are recomputed
     * on each bind, so no per-row state is kept besides newPrice1 and newPrice2.
     */
    inner class PriceAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        inner class PriceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val container: ViewGroup = itemView.findViewById(R.id.container)
            val nameView: TextView = itemView.findViewById(R.id.tvTitle)
            val currentPriceView: TextView = itemView.findViewById(R.id.tvCurrentPrice)
            val newPriceView: TextView = itemView.findViewById(R.id.tvNewPrice)
            val editPrice1: MyEditText = itemView.findViewById(R.id.edtPrice)
            val editPrice2: MyEditText = itemView.findViewById(R.id.edtPrice2)
            val imageView: MyImageView = itemView.findViewById(R.id.imageView)
            val imageLoader = ImageLoader()

            /**
             * Watchers are added once per holder, not per bind. They look up the item by the
             * holder's current adapterPosition, so a recycled holder writes into whichever row it
             * shows now.
             */
            init {
                editPrice1.visibility = View.GONE
                editPrice2.visibility = View.GONE
                editPrice1.setInputType1(MyEditText.decimalType)
                editPrice1.setBgColor(getColorOf(R.color.bg_second))
                editPrice1.editText.setTextColor(ContextCompat.getColor(this@ActivityPriceChange, R.color.text_main))
                editPrice2.setInputType1(MyEditText.decimalType)
                editPrice2.setBgColor(getColorOf(R.color.bg_second))
                editPrice2.editText.setTextColor(ContextCompat.getColor(this@ActivityPriceChange, R.color.text_main))

                editPrice1.editText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable) {
                        items[adapterPosition].newPrice1 = editPrice1.double
                    }
                })
                editPrice2.editText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable) {
                        items[adapterPosition].newPrice2 = editPrice2.double
                    }
                })


                imageView.setTitle(R.string.product)
                imageView.setCornerRadios(AppUtils.getDimension2(R.dimen.round_mid))
                AppUtils.applyFontToViews(container)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PriceViewHolder {
            val view = LayoutInflater.from(this@ActivityPriceChange).inflate(R.layout.item_scrollable_list, parent, false)
            return PriceViewHolder(view)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Fills a row and uses the current type selector to choose whether the preview text or the
         * edit fields are visible.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]

            val priceHolder = holder as PriceViewHolder

            if (item.skuId > 0) {
                // The image key is "sku_" or "product_" plus the id, matching the row kind.
                priceHolder.imageLoader.loadImage(
                    self,
                    "sku_${item.skuId}",
                    priceHolder.imageView.imageView,
                    item.categoryId
                )
            } else {
                priceHolder.imageLoader.loadImage(
                    self,
                    "product_${item.productId}",
                    priceHolder.imageView.imageView,
                    item.categoryId
                )
            }

            priceHolder.nameView.text = item.name
            priceHolder.editPrice1.setHintDesc("قیمت جدید (${item.unit})")
            priceHolder.editPrice2.setHintDesc("قیمت جدید (${item.unitSub})")

            // Only a stored value above zero is shown; null or zero leaves the field empty.
            if ((item.newPrice1 ?: 0.0) > 0) {
                priceHolder.editPrice1.setText(item.newPrice1.toString())
            } else {
                priceHolder.editPrice1.setText("")
            }
            if ((item.newPrice2 ?: 0.0) > 0) {
                priceHolder.editPrice2.setText(item.newPrice2.toString())
            } else {
                priceHolder.editPrice2.setText("")
            }

            // The current-price line follows the spinner's column. An advanced product gets a
            // second line with its sub-unit price, joined by an HTML line break.
            if (priceSpinner.selectedId == buyOptionId) {
                priceHolder.currentPriceView.setText(Html.fromHtml("قیمت فعلی: ${formatPrice(item.buyPrice)} $currency (${item.unit})"))
            } else if (priceSpinner.selectedId == sellOptionId) {
                priceHolder.currentPriceView.setText(Html.fromHtml("قیمت فعلی: ${formatPrice(item.sellPrice)} $currency (${item.unit})"))
            }
            else if (priceSpinner.selectedId == sellOption2Id)
            {
                priceHolder.currentPriceView.setText(Html.fromHtml("قیمت فعلی: ${formatPrice(item.sellPrice2)} $currency (${item.unit})"))
            }

            if (item.isAdvanced) {
                if (priceSpinner.selectedId == buyOptionId) {
                    priceHolder.currentPriceView.append(Html.fromHtml("<br>قیمت فعلی: ${formatPrice(item.buyPriceSub)} $currency (${item.unitSub})"))
                } else if (priceSpinner.selectedId == sellOptionId) {
                    priceHolder.currentPriceView.append(Html.fromHtml("<br>قیمت فعلی: ${formatPrice(item.sellPriceSub)} $currency (${item.unitSub})"))
                }
                else if (priceSpinner.selectedId == sellOption2Id)
                {
                    priceHolder.currentPriceView.append(Html.fromHtml("<br>قیمت فعلی: ${formatPrice(item.sellPriceSub2)} $currency (${item.unitSub})"))
                }
            }


            // The preview always calls calculateNewPrice, even while it is hidden in manual mode.
            priceHolder.newPriceView.setText(Html.fromHtml("قیمت جدید: ${formatPrice(calculateNewPrice(item, false))} $currency (${item.unit})"))
            if (item.isAdvanced) {
                priceHolder.newPriceView.append(Html.fromHtml("<br>قیمت جدید: ${formatPrice(calculateNewPrice(item, true))} $currency (${item.unitSub})"))
            }

            // Manual mode hides the preview and shows the edit fields, the second one only for
            // advanced products; the other modes do the opposite.
            if (type_selector.getCurrentSelectedItem() == 0) {
                priceHolder.newPriceView.visibility = View.GONE
                priceHolder.editPrice1.visibility = View.VISIBLE
                if (item.isAdvanced) {
                    priceHolder.editPrice2.visibility = View.VISIBLE
                } else {
                    priceHolder.editPrice2.visibility = View.GONE
                }
            } else {
                priceHolder.newPriceView.visibility = View.VISIBLE
                priceHolder.editPrice1.visibility = View.GONE
                priceHolder.editPrice2.visibility = View.GONE
            }

            // Tapping a row opens the SKU detail or the product view for that row's id.
            priceHolder.container.setOnClickListener {
                if (item.skuId > 0) {
                    SkuRepo.openDetail(self, item.skuId)
                } else {
                    ProductDao.openProductView(self, item.productId)
                }
            }
        }
    }
}
