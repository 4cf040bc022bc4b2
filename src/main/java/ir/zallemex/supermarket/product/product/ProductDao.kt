/*
 * Defines the product table's columns and collects the queries and screen launches that product
 * features share, reading the product, sku, in_out, service and invoice_cost tables through
 * SupermarketApp.database. Single-field reads go through getStringValue, getDoubleValue,
 * getIntValue and getLongValue, keyed by product id. List and total reads run raw queries, keep
 * mostly rows with remove = 0, and close each cursor after its loop. Stock and price totals come
 * from in_out rows, and transfer rows carrying a from_store_id are left out of them. Both add
 * screens start for a result with one shared request code, which callers read through
 * getRequestCode().
 */
package ir.zallemex.supermarket.product.product

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.database.Cursor
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.inout.InOutTable
import app.media.ProductItem
import database.ColumnDef
import database.DatabaseSetup
import database.KeyValue
import database.LedgerQueries
import database.Models
import database.TableOps
import database.TableSchema
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.category.ProductCategory
import org.json.JSONArray
import org.json.JSONObject
import premium.PremiumManager
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.custom_views.MyBtn
import tools.custom_views.MyDateView

/**
 * A Kotlin object, so one instance and its state are shared app-wide. The column names, type
 * constants and value getters used below are not declared here and come from the TableSchema base.
 */
object ProductDao: TableSchema()
{
    val instance get() = this
    /**
     * Both openAddNormalProduct and openAddAdvancedProduct pass this same code, so
     * onActivityResult cannot tell the two add screens apart by request code alone.
     */
    private val requestCode = 123

    fun getRequestCode() = requestCode

    /**
     * Prices, sizes and tax use textType and are read back through getDoubleValue. The
     * is_advanced_product, send-to-server, remove and must-update flags default to zero, so a new
     * row starts as a normal, unsent, live product.
     */
    fun getProductColumns(): List<ColumnDef> = listOf(ColumnDef(idColumn, primaryKeyType),
        ColumnDef("product_id", integerType),
        ColumnDef("product_code", textType),
        ColumnDef("is_advanced_product", integerDefaultZeroType)
        , ColumnDef("name", textType),
        ColumnDef("main_group", textType),
        ColumnDef("sub_group", textType),
        ColumnDef("tags", textType),
        ColumnDef("unit", textType),
        ColumnDef("buy_price", textType),
        ColumnDef("sell_price", textType),
        ColumnDef("sell_price2", textType),

        ColumnDef("unit_sub", textType),
        ColumnDef("weight", textType),
        ColumnDef("height", textType),
        ColumnDef("width", textType),
        ColumnDef("length", textType),
        ColumnDef("is_online", textType),
        ColumnDef("online_off", textType),
        ColumnDef("online_info", textType),
        ColumnDef("online_key_value", textType),
        ColumnDef("buy_price_sub", textType),
        ColumnDef("sell_price_sub", textType),
        ColumnDef("sell_price_sub2", textType)
        , ColumnDef("zarib", integerType)
        , ColumnDef("bar_code", textType)
        , ColumnDef(infoColumn, textType)
        , ColumnDef("invoice_info", textType)
        , ColumnDef("tax", textType)
        , ColumnDef("variables", textType),
        ColumnDef("min_expire", integerType),
        ColumnDef("min_inventory", integerType)
        ,ColumnDef(sendToServerColumn, integerDefaultZeroType)
        , ColumnDef(updateTimeColumn, textType)
        , ColumnDef(insertTimeColumn, textType)
        , ColumnDef(updateByUserColumn, textType)
        , ColumnDef(insertByUserColumn, textType),
        ColumnDef(removeColumn, integerDefaultZeroType)
        , ColumnDef(getMustUpdateKeyName(), integerDefaultZeroType)
    )

    // Splits a quantity given in main units plus sub units into whole main units and remaining sub units
    fun splitByUnit(input: Double, negativeInput: Double, unit: Double): Models.Totals
    {
        val totals = Models.Totals()
        // A zero unit would divide by zero below. Instead the input passes through unchanged,
        // negativeInput is ignored and subBalance keeps its Totals default.
        if(unit == 0.0){
            totals.balance = input
        }
        else{
            // Both amounts are converted to sub units first, then split again. Example: input 2,
            // negativeInput -3, unit 12 gives a sum of 21, so count is 1 and subCount is 9.
            // toInt truncates toward zero and % keeps the sign of the sum, so a sum of -5 gives
            // count 0 and subCount -5.
            val sum = input * unit + negativeInput
            totals.balance = (sum / unit).toInt().toDouble()
            totals.subBalance = sum % unit
        }
        return totals
    }

    /**
     * Holds a running maximum and minimum for buy and sell prices. The minima start at
     * Double.MAX_VALUE as a sentinel so that the first positive price always replaces them, and
     * the maxima start at 0.
     */
    class PriceRange
    {
        private var maxBuyPrice: Double = 0.0
        private var minBuyPrice: Double = Double.MAX_VALUE
        private var maxSellPrice: Double = 0.0
        private var minSellPrice: Double = Double.MAX_VALUE

        fun getMaxBuyPrice() = maxBuyPrice

        fun getMinBuyPrice() = minBuyPrice

        fun getMaxSellPrice() = maxSellPrice

        fun getMinSellPrice() = minSellPrice

        fun setMaxBuyPrice(count: Double)
        {
            maxBuyPrice = count
        }

        fun setMinBuyPrice(count: Double)
        {
            minBuyPrice = count
        }

        fun setMaxSellPrice(count: Double)
        {
            maxSellPrice = count
        }

        fun setMinSellPrice(count: Double)
        {
            minSellPrice = count
        }
    }

    /**
     * Scans every live SKU of the product. Maxima include zero prices, but minima only take prices
     * above zero, so an unpriced SKU cannot pull the minimum down to 0. Example: sell prices 0, 50
     * and 30 give a max of 50 and a min of 30.
     */
    fun getSkuPriceRange(productId: Long): PriceRange
    {
        val range = PriceRange()
        val c: Cursor = SupermarketApp.database.rawQuery("SELECT buy_price,sell_price FROM sku WHERE remove = 0 AND product_id = $productId", null)
        while (c.moveToNext())
        {
            val buyPrice = Extensions.getCursorDouble(c, "buy_price")
            val sellPrice = Extensions.getCursorDouble(c, "sell_price")
            range.setMaxBuyPrice(Math.max(range.getMaxBuyPrice(), buyPrice))
            range.setMaxSellPrice(Math.max(range.getMaxSellPrice(), sellPrice))
            if(sellPrice > 0.0) range.setMinSellPrice(Math.min(range.getMinSellPrice(), sellPrice))
            if(buyPrice > 0.0) range.setMinBuyPrice(Math.min(range.getMinBuyPrice(), buyPrice))
        }
        // If no SKU had a positive price the sentinel is still set, so it is turned back into 0. A
        // product with no SKUs therefore returns all four values as 0.
        if(range.getMinBuyPrice() == Double.MAX_VALUE) range.setMinBuyPrice(0.0)
        if(range.getMinSellPrice() == Double.MAX_VALUE) range.setMinSellPrice(0.0)
        c.close()
        return range
    }

    /**
     * The screen is started before the chooser dialog is dismissed; both helpers follow the same
     * order.
     */
    private fun addAdvancedProductAndDismiss(activity: Activity, dialog: Dialog){
        openAddAdvancedProduct(activity)
        dialog.dismiss()
    }

    private fun addNormalProductAndDismiss(activity: Activity, dialog: Dialog){
        openAddNormalProduct(activity)
        dialog.dismiss()
    }

    /**
     * Without the advanced-product feature the normal add screen opens directly. Otherwise a
     * chooser dialog offers a normal and an advanced add button.
     */
    fun showAddProductDialog(activity: Activity)
    {
        if(!PremiumManager.isAdvancedProduct)
            openAddNormalProduct(activity)
        else {
            val customView = activity.layoutInflater.inflate(R.layout.layout_dialog_shop_add_menu, null)
            val logDialog = AppDialogs.createStyledDialog(activity, customView)
            customView!!.findViewById<TextView>(R.id.txt_dialog_title).text = activity.getString(R.string.product)
            // Showing a dialog on a finishing activity fails in Android with a window token error,
            // so the show is skipped in that case.
            if (!activity.isFinishing) logDialog.show()
            // The variable txtDialogOne is bound to the view txt_dialog_two and holds the normal
            // label, while txtDialogTow is bound to txt_dialog_one and holds the advanced label.
            val txtDialogOne: TextView = customView.findViewById(R.id.txt_dialog_two)
            val txtDialogTow: TextView = customView.findViewById(R.id.txt_dialog_one)
            txtDialogOne.text = activity.getText(R.string.normal1)
            txtDialogTow.text = activity.getText(R.string.advanced1)
            txtDialogOne.visibility = View.VISIBLE
            txtDialogTow.visibility = View.VISIBLE
            val llDialog = customView.findViewById<LinearLayout>(R.id.ll_dialog_buttons)
            llDialog.orientation = LinearLayout.HORIZONTAL
            llDialog.gravity = Gravity.CENTER
            // Each MyBtn receives llDialog and a lambda that calls the matching helper, which
            // starts the chosen add screen and then dismisses logDialog.
            MyBtn(activity, llDialog, 0, activity.getString(R.string.add_new_item), 0, false, 0, 0F, 0F, 0, 0, null, { addNormalProductAndDismiss(activity, logDialog) } )
            MyBtn(activity, llDialog, 0, activity.getString(R.string.add_advance_new), 0, false, 0, 0F, 0F, 0, 0, null, { addAdvancedProductAndDismiss(activity, logDialog) } )
            AppUtils.applyFontToViews(customView as ViewGroup)
        }
    }

    fun openAddNormalProduct(activity: Activity)
    {
        // Started for a result with the shared requestCode, so the calling activity gets control
        // back in onActivityResult.
        activity.startActivityForResult(
            Intent(
            activity,
            ActivityAddOrEditProductNormal::class.java
        )
            , requestCode)
    }

    fun openAddAdvancedProduct(activity: Activity)
    {
        activity.startActivityForResult(
            Intent(
            activity,
            ActivityAddOrEditProductAdvanced::class.java
        ), requestCode)
    }

    /**
     * The id goes in as a Long extra under "product_id", so ActivityViewProduct has to read it
     * back as a Long. No result is expected.
     */
    fun openProductView(activity: Activity, productId: Long)
    {
        activity.startActivity(
            Intent(activity, ActivityViewProduct::class.java).putExtra(
                "product_id",
                productId
            )
        )
    }

    /**
     * Single quotes are doubled so the name stays inside the SQL string, for example O'Neil
     * becomes O''Neil. It returns true when any live product with exactly this name has an id
     * other than selectedProductId, so a product being edited does not clash with itself. Example:
     * with Milk stored as id 5, selectedProductId 5 gives false and 7 gives true.
     */
    fun isProductNameTaken(product_name: String, selectedProductId: Long): Boolean
    {
        val realProductName = product_name.replace("'", "''")
        val c: Cursor = SupermarketApp.database.rawQuery("SELECT product_id FROM product WHERE name = '" + realProductName + "' AND remove = 0" , null)
        var result = false
        while (c.moveToNext())
        {
            val productId = Extensions.getCursorLong(c, "product_id")
            // Once result is set to true it stays true, so a single other match is enough.
            if (productId != selectedProductId) result = true
        }
        c.close()
        return result
    }

    /**
     * Product rows are compared against selectedProductId and SKU rows against selectedSkuId, so
     * an item being edited is not counted against its own barcode. The product table is checked
     * first.
     */
    fun isBarcodeTaken(barcode: String, selectedProductId: Long, selectedSkuId: Long): Boolean
    {
        if(selectedSkuId > 0 && selectedProductId > 0) Throwable(IllegalArgumentException(" حتما حتما فقط یکی از آیدی ها ارسال بشه"))

        val realBarcode = barcode.replace("'", "''")
        val c: Cursor = SupermarketApp.database.rawQuery("SELECT product_id FROM product WHERE bar_code = '" + realBarcode + "' AND remove = 0" , null)
        var result = false
        while (c.moveToNext())
        {
            val productId = Extensions.getCursorLong(c, "product_id")
            if (productId != selectedProductId) result = true
        }
        c.close()
        // The sku query runs only when no other product already holds the barcode.
        if(result) return true

        val skuCursor: Cursor = SupermarketApp.database.rawQuery("SELECT sku_id FROM sku WHERE bar_code = '" + realBarcode + "' AND remove = 0" , null)
        while (skuCursor.moveToNext())
        {
            val productId = Extensions.getCursorLong(skuCursor, "sku_id")
            if (productId != selectedSkuId) result = true
        }
        skuCursor.close()
        return result
    }

    /**
     * Same pattern as isProductNameTaken, applied to product_code.
     */
    fun isProductCodeTaken(product_code: String, selectedProductId: Long): Boolean
    {
        val realCode = product_code.replace("'", "''")
        val c: Cursor = SupermarketApp.database.rawQuery("SELECT product_id FROM product WHERE product_code = '" + realCode + "' AND remove = 0" , null)
        var result = false
        while (c.moveToNext())
        {
            val productId = Extensions.getCursorLong(c, "product_id")
            if (productId != selectedProductId) result = true
        }
        c.close()
        return result
    }

    /**
     * True only when the stored flag is exactly 1; any other value counts as a normal product.
     */
    fun isAdvancedProduct(productId: Long) = 1 == getIntValue("product", "is_advanced_product", productId)

    /**
     * Reads the remove column, so the result is true while the product's remove flag is 0.
     */
    fun isColumnZero(productId: Long) = getIntValue("product", removeColumn, productId) == 0

    /**
     * An empty stored unit falls back to def_value, which is itself empty by default; getUnit does
     * the same for the main unit.
     */
    fun getUnitSub(productId: Long, def_value: String = ""): String
    {
        val real = getStringValue("product", "unit_sub", productId)
        if(real.length > 0) return real
        return def_value
    }

    fun getUnit(productId: Long, defult: String = ""): String
    {
        val real = getStringValue("product", "unit", productId)
        if(real.length > 0) return real
        return defult
    }

    /**
     * These price getters read text columns through getDoubleValue and return the value as a
     * Double.
     */
    fun getBuyPrice(productId: Long): Double
    {
        return getDoubleValue("product", "buy_price", productId)
    }

    fun getBuyPriceSub(productId: Long): Double
    {
        return getDoubleValue("product", "buy_price_sub", productId)
    }

    fun getSellPrice(productId: Long): Double
    {
        return getDoubleValue("product", "sell_price", productId)
    }

    fun getSellPrice2(productId: Long): Double
    {
        return getDoubleValue("product", "sell_price2", productId)
    }

    fun getSellPriceSub(productId: Long): Double
    {
        return getDoubleValue("product", "sell_price_sub", productId)
    }

    fun getSellPriceSub2(productId: Long): Double
    {
        return getDoubleValue("product", "sell_price_sub2", productId)
    }

    /**
     * Names of the product's live SKUs, in the order the query returns them.
     */
    fun getSkuNames(mainProductId: Long): ArrayList<String>
    {
        val arr = ArrayList<String>()
        val skuCursor: Cursor = SupermarketApp.database.rawQuery("SELECT name FROM sku WHERE remove = 0 and product_id = $mainProductId" , null)
        while (skuCursor.moveToNext())
            arr.add(Extensions.getCursorString(skuCursor, "name"))
        skuCursor.close()

        return arr
    }

    /**
     * Each key is prefixed with "product" or "sku", so product 12 and SKU 12 give the distinct
     * keys product12 and sku12. Advanced products are left out because their SKUs are listed
     * instead.
     */
    fun getAllItemKeys(): ArrayList<String>
    {
        val lst = ArrayList<String>()
        val cursor = SupermarketApp.database.rawQuery("SELECT product_id FROM product WHERE remove = 0  AND is_advanced_product = 0" , null)
        while (cursor.moveToNext())
            lst.add("product" + Extensions.getCursorLong(cursor, "product_id"))
        cursor.close()

        // setProductRemoved flags a product's SKUs along with the product, so SKUs of removed
        // products normally drop out here as well.
        val skuCursor = SupermarketApp.database.rawQuery("SELECT sku_id FROM sku WHERE remove = 0" , null)
        while (skuCursor.moveToNext())
            lst.add("sku" + Extensions.getCursorLong(skuCursor, "sku_id"))

        skuCursor.close()
        return lst
    }

    /**
     * Each item fills exactly one id field: productId, skuId, serviceId or obneTecId. Callers
     * tell the item kind by which one is set. Advanced products appear only through their SKUs.
     */
    fun getAllItems(): ArrayList<ProductItem>
    {
        // The list is built in this order: normal products, then SKUs, then services, then invoice
        // costs.
        val lst = ArrayList<ProductItem>()
        val cursor = SupermarketApp.database.rawQuery("SELECT product_id,name,bar_code,product_code FROM product WHERE remove = 0 and is_advanced_product = 0" , null)
        while (cursor.moveToNext())
        {
            val item = ProductItem()
            item.productId = Extensions.getCursorLong(cursor, "product_id")
            item.name = Extensions.getCursorString(cursor, "name")
            item.barCode = Extensions.getCursorString(cursor, "bar_code")
            item.productCode = Extensions.getCursorString(cursor, "product_code")
            lst.add(item)
        }
        cursor.close()

        val skuCursor = SupermarketApp.database.rawQuery("SELECT sku_id,name,bar_code,sku_code FROM sku WHERE remove = 0" , null)
        while (skuCursor.moveToNext())
        {
            val item = ProductItem()
            item.skuId = Extensions.getCursorLong(skuCursor, "sku_id")
            item.name = Extensions.getCursorString(skuCursor, "name")
            item.barCode = Extensions.getCursorString(skuCursor, "bar_code")
            // The SKU's sku_code is stored in the productCode field, so lookups by code treat
            // products and SKUs the same way.
            item.productCode = Extensions.getCursorString(skuCursor, "sku_code")
            lst.add(item)
        }
        skuCursor.close()

        // Service and cost items carry only an id and a name. Their barCode and productCode stay
        // at the ProductItem defaults.
        val serviceCursor = SupermarketApp.database.rawQuery("SELECT service_id , name FROM service WHERE remove = 0" , null)
        while (serviceCursor.moveToNext())
        {
            val item = ProductItem()
            item.serviceId = Extensions.getCursorLong(serviceCursor, "service_id")
            item.name = Extensions.getCursorString(serviceCursor, "name")
            lst.add(item)
        }
        serviceCursor.close()

        val costCursor = SupermarketApp.database.rawQuery("SELECT invoice_cost_id , name FROM invoice_cost WHERE remove = 0" , null)
        while (costCursor.moveToNext())
        {
            val item = ProductItem()
            item.obneTecId = Extensions.getCursorLong(costCursor, "invoice_cost_id")
            item.name = Extensions.getCursorString(costCursor, "name")
            lst.add(item)
        }
        costCursor.close()

        return lst
    }

    /**
     * The same removed flag is written to the product row and to the sku table keyed by
     * product_id. Passing false restores both.
     */
    fun setProductRemoved(productId: Long, removed: Boolean)
    {
        TableOps.markDeletedOne("product", KeyValue("product_id", "" + productId), removed)
        TableOps.markDeletedOne("sku", KeyValue("product_id", "" + productId), removed)
    }

    /**
     * price_colume_name picks the product column to write. The value is stored as the Double's
     * string form, so 1500 is written as "1500.0".
     */
    fun updatePrice(productId: Long, price_colume_name: String, price: Double)
    {
        val kv = ArrayList<KeyValue>()
        kv.add(KeyValue(price_colume_name, "" + price))
        TableOps.updateRowsWhere("product", kv, KeyValue("product_id", "" + productId), true)
    }

    /**
     * The variables column holds ids separated by '#', and empty pieces are skipped. Example:
     * "#3#7#" gives [3, 7], and an empty column gives an empty list. A non-numeric piece makes
     * toLong throw NumberFormatException.
     */
    fun getVariableIds(productId: Long): ArrayList<Long>
    {
        val str = getStringValue("product", "variables", productId)
        val arr = str.split("#")

        val result = ArrayList<Long>()

        for(i in arr)
            if(i.length > 0)
                result.add(i.toLong())

        return result
    }

    fun getZarib(productId: Long) = getDoubleValue("product", "zarib", productId)

    /**
     * Any stored value other than 0.0 counts as having one.
     */
    fun hasZarib(productId: Long) = getDoubleValue("product", "zarib", productId) != 0.0

    fun getTax(productId: Long) = getDoubleValue("product", "tax", productId)

    /**
     * Expects a JSON array of objects with one key each, for example
     * [{"color":"red"},{"size":"L"}], which gives color=red and size=L. Only the first key of each
     * object is read. A non-object element fails the cast, and an object with no keys makes next()
     * throw.
     */
    fun parseKeyValueList(string: String): ArrayList<KeyValue>
    {
        val arr: JSONArray = AppUtils.parseJsonArray(string)

        val lst = ArrayList<KeyValue>()

        // For an empty array the range 0..-1 would run no loop anyway. This check simply skips it
        // outright.
        if(arr.length() - 1 >= 0)
            for (i in 0..(arr.length() - 1))
            {
                val obj: JSONObject = arr[i] as JSONObject

                val key = obj.keys().next() as String
                val value: String = obj.getString(key)
                lst.add(KeyValue(key, value))
            }

        return lst
    }

    /**
     * Same input shape as parseKeyValueList, turned into one "key : value" line per object, with
     * the last line also ending in a newline. Values go through toString, so numbers and nested
     * JSON become text before toCleanText.
     */
    fun formatJsonPairs(string: String): String
    {
        val arr: JSONArray = AppUtils.parseJsonArray(string)

        var result = ""

        if(arr.length() - 1 >= 0)
            for (i in 0..(arr.length() - 1))
            {
                val obj: JSONObject = arr[i] as JSONObject

                val key = obj.keys().next() as String
                val value = obj[key].toString()

                result += key + " : " + Extensions.toCleanText(value) + "\n"
            }

        return result
    }

    /**
     * Computes an average purchase price weighted by quantity. A table_name of "sku" filters
     * in_out by sku_id, and any other value filters by product_id. SupermarketApp.sqlFilter is
     * appended after the remove condition.
     */
    fun getAverageInputPrice(table_name: String = "product", id: Long): Double // Product , sku
    {
        var q = "SELECT from_store_id ,price , input ,back_buy_sell_id  FROM in_out WHERE product_id = $id AND remove = 0 " + SupermarketApp.sqlFilter

        if (table_name == "sku")
            q = "SELECT from_store_id ,price , input ,back_buy_sell_id  FROM in_out WHERE sku_id = $id AND remove = 0 " + SupermarketApp.sqlFilter

        var totalInput = 0.0
        var totalPrice = 0.0

        val c = SupermarketApp.database.rawQuery(q, null)

        while (c.moveToNext())
        {
            // Rows carrying a back_buy_sell_id or a from_store_id are not counted. Rows with zero
            // input add nothing to either sum.
            if(Extensions.getCursorLong(c, "back_buy_sell_id") > 0) continue
            if(Extensions.getCursorLong(c, "from_store_id") > 0) continue

            val price = Extensions.getCursorDouble(c, "price")
            val input = Extensions.getCursorDouble(c, "input")

            totalInput = AppUtils.sumPrecise(totalInput, input)
            totalPrice = AppUtils.sumPrecise(totalPrice, AppUtils.multiplyMoney(price, input))
        }
        c.close()

        // Example: input 10 at price 100 and 30 at price 200 give totalPrice 7000 and totalInput
        // 40, so the average is 175. A zero total returns 0.0 instead of dividing.
        return if(totalInput == 0.0) 0.0 else AppUtils.divideMoney(totalPrice, totalInput)
    }

    /**
     * The output counterpart of getAverageInputPrice: an average sale price weighted by output
     * quantity, with the same row exclusions and the same zero guard.
     */
    fun getAverageOutputPrice(table_name: String = "product", id: Long): Double // Product , sku
    {
        var q = "SELECT from_store_id ,price , output , back_buy_sell_id   FROM in_out WHERE product_id = $id AND remove = 0 " + SupermarketApp.sqlFilter

        if (table_name == "sku")
            q = "SELECT from_store_id ,price , output , back_buy_sell_id FROM in_out WHERE sku_id = $id AND remove = 0 " + SupermarketApp.sqlFilter

        var totalOutput = 0.0
        var totalPrice = 0.0

        val c = SupermarketApp.database.rawQuery(q, null)

        while (c.moveToNext())
        {
            if(Extensions.getCursorLong(c, "back_buy_sell_id") > 0) continue
            if(Extensions.getCursorLong(c, "from_store_id") > 0) continue

            val price = Extensions.getCursorDouble(c, "price")
            val output = Extensions.getCursorDouble(c, "output")

            totalOutput = AppUtils.sumPrecise(totalOutput, output)
            totalPrice = AppUtils.sumPrecise(totalPrice, AppUtils.multiplyMoney(price, output))
        }
        c.close()

        return if(totalOutput == 0.0) 0.0 else AppUtils.divideMoney(totalPrice, totalOutput)
    }

    /**
     * Adds up input and output per product into main-unit and sub-unit totals, chosen by is_sub.
     * Each row's date-time is parsed to milliseconds for the range test.
     */
    fun getStockLevels(productId: Long, fromTime: Long, toTime: Long): Models.Totals
    {
        val totals = Models.Totals()
        val c: Cursor = SupermarketApp.database.rawQuery("SELECT ${InOutTable.dateTimeColumn} ,output,is_sub , input, from_store_id FROM in_out WHERE product_id = $productId AND remove = 0 ${SupermarketApp.sqlFilter}", null)
        while (c.moveToNext())
        {
            if(Extensions.getCursorLong(c, "from_store_id") > 0) continue

            val localDate = AppUtils.getCursorValue(c, InOutTable.dateTimeColumn)
            val currentTime = AppUtils.parseTimeToMillis(localDate)
            val input = Extensions.getCursorDouble(c, "input")
            val output = Extensions.getCursorDouble(c, "output")
            val isSub = Extensions.getCursorInt(c, "is_sub") == 1
            // Only when both bounds are 0 does every row count. With fromTime 0 and toTime 200,
            // rows are still limited to times up to 200.
            if(fromTime == 0L && toTime == 0L)
            {
                if(isSub)
                {
                    totals.subInput = AppUtils.sumPrecise(totals.subInput, input)
                    totals.subOutput = AppUtils.sumPrecise(totals.subOutput, output)
                }
                else
                {
                    totals.input = AppUtils.sumPrecise(totals.input, input)
                    totals.output = AppUtils.sumPrecise(totals.output, output)
                }
            }
            else if(toTime >= currentTime && fromTime <= currentTime)
            {
                if(isSub)
                {
                    totals.subInput = AppUtils.sumPrecise(totals.subInput, input)
                    totals.subOutput = AppUtils.sumPrecise(totals.subOutput, output)
                }
                else
                {
                    totals.input = AppUtils.sumPrecise(totals.input, input)
                    totals.output = AppUtils.sumPrecise(totals.output, output)
                }
            }
        }
        c.close()
        return totals
    }

    /**
     * Lists in_out rows with is_finish = 0 and a non-empty expiry_date. Gregorian-type dates are
     * formatted through AppUtils.formatDate for expiryDateText, other types are shown as stored,
     * and expiryDate always keeps the raw stored string.
     */
    fun getExpiryList(): ArrayList<LedgerQueries.InOut>
    {
        val arr = ArrayList<LedgerQueries.InOut>()
        val cursor = SupermarketApp.database.rawQuery("SELECT ${InOutTable.dateTimeColumn},product_id,expiry_date,expiry_date_type FROM in_out WHERE remove = 0 and is_finish = 0 ${SupermarketApp.sqlFilter}" , null)
        while (cursor.moveToNext())
        {
            val date = Extensions.getCursorString(cursor, "expiry_date")
            if(date.length != 0)
            {
                val inOut = LedgerQueries.InOut()
                inOut.expiryDateType = Extensions.getCursorInt(cursor, "expiry_date_type")
                if(inOut.expiryDateType == MyDateView.getTypeGregorian())
                {
                    val real = AppUtils.formatDate(date)
                    inOut.expiryDateText = real
                }
                else inOut.expiryDateText = date
                inOut.productId = Extensions.getCursorLong(cursor, "product_id")
                inOut.dateTime = Extensions.getCursorString(cursor, InOutTable.dateTimeColumn)
                inOut.expiryDate = Extensions.getCursorString(cursor, "expiry_date")
                arr.add(inOut)
            }
        }
        cursor.close()
        return arr
    }

    fun getMinExpire(productId: Long) = getLongValue("product", "min_expire", productId)

    fun getNextProductId() = DatabaseSetup.lastRowId("product")

    fun getProductCode(productId: Long) = getStringValue("product", "product_code", productId)

    fun getProductName(productId: Long) = getStringValue("product", "name", productId)

    /**
     * Builds the text "main - sub" from the group names, then adds a second line of "#name " for
     * each positive tag id found in the '#'-separated tags column. parseLongSafe lets empty or bad
     * pieces fail the id > 0 check. A missing product returns "".
     */
    fun getProductCategoryText(productId: Long) : String
    {
        var str = ""

        val c : Cursor = SupermarketApp.database.rawQuery("SELECT * FROM product WHERE product_id = $productId LIMIT 1", null)
        if (c.moveToFirst())
        {
            val main = Extensions.getCursorLong(c, "main_group")
            val sub = Extensions.getCursorLong(c, "sub_group")

            str = ProductCategory.getName(main) + " - " + ProductCategory.getName(sub) + "\n"

            for (idStr in Extensions.getCursorString(c, "tags").split("#"))
            {
                val id = Extensions.parseLongSafe(idStr)
                if (id > 0) str += "#" + ProductCategory.getName(id) + " "
            }
        }
        c.close()

        // With no tags the text ends in its only "\n", so removing the first "\n" leaves just the
        // group line. With tags, the newline stays between the two lines.
        if(str.endsWith("\n"))
            str = AppUtils.replaceFirst(str, "\n", "")

        return str
    }

    /**
     * Reads any product column by name as a Double.
     */
    fun getColumnValue(columeName: String, productId: Long) = getDoubleValue("product", columeName, productId)

    fun getAllProductIds(): ArrayList<Long>
    {
        val arr = ArrayList<Long>()
        val cursor = SupermarketApp.database.rawQuery("SELECT product_id FROM product WHERE remove = 0" , null)
        while (cursor.moveToNext())
        {
            val productId: Long = Extensions.getCursorLong(cursor, "product_id")
            arr.add(productId)
        }
        cursor.close()
        return arr
    }

    /**
     * Collects distinct, non-empty units in the order first seen. contains is a linear scan, so
     * the cost grows with the square of the number of distinct units.
     */
    fun getAllUnits(): ArrayList<String>
    {
        val arr = ArrayList<String>()
        val cursor = SupermarketApp.database.rawQuery("SELECT unit FROM product WHERE remove = 0" , null)
        while (cursor.moveToNext())
        {
            val unit: String = Extensions.getCursorString(cursor, "unit" )
            if(unit.length > 0 && !arr.contains(unit)) arr.add(unit)
        }
        cursor.close()
        return arr
    }

    /** Value of the product's sales counted in its main unit (price × output), transfers left out. */
    fun getSellTotal(productId: Long) = sumSales(productId, 0)

    /** The same for the sales counted in its sub unit. */
    fun getSellSubTotal(productId: Long) = sumSales(productId, 1)

    /**
     * The id and flag are passed as bound arguments. Only rows with output above zero and a
     * matching is_sub are summed. IFNULL makes a null from_store_id count as 0, so those rows are
     * kept.
     */
    private fun sumSales(productId: Long, isSub: Int): Double {
        var total = 0.0
        val c = SupermarketApp.database.rawQuery(
            "SELECT price, output FROM in_out WHERE product_id = ? AND is_sub = ? AND output > 0 " +
                    "AND remove = 0 AND IFNULL(from_store_id, 0) = 0",
            arrayOf(productId.toString(), isSub.toString())
        )
        while (c.moveToNext())
            // Each row adds price × output, for example a price of 2000 and an output of 3 add
            // 6000.
            total = AppUtils.sumPrecise(total, AppUtils.multiplyMoney(Extensions.getCursorDouble(c, "price"), Extensions.getCursorDouble(c, "output")))
        c.close()
        return total
    }
}
