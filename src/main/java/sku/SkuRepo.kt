/*
 * Defines the sku table's columns and gives typed reads of a sku's fields by id, uniqueness checks
 * for sku codes and names, and price and remove-flag writes. Attribute data is a JSON list of
 * LongPair entries. formatAttributes turns it into readable text, and getColor picks the color
 * entry out of it. showSkus queries a product's skus and builds a card for each, adding that text
 * plus prices and inventory as permissions allow, then a footer that opens the full list.
 * createBadge builds a small rounded label and makes it square after layout through makeSquare.
 */
package sku

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.inventory.InventoryDao
import app.marketer.PermissionManager as Permissions
import app.sku.ItemNameFormatter
import app.sku.SkuAttributeTable
import app.sku.SkuAttributeTable.LongPair
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import database.ColumnDef
import database.KeyValue
import database.TableOps
import database.TableSchema
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import ir.zallemex.supermarket.product.product.sku.ActivitySKUList
import ir.zallemex.supermarket.product.product.sku.ActivityViewSKU
import tools.AppUtils
import tools.AppUtils.getDimension2
import tools.AppUtils.isDarkColor
import tools.AppUtils.wrapBold
import tools.Extensions.Companion.getActivityColor
import tools.Extensions.Companion.getCursorDouble
import tools.Extensions.Companion.getCursorLong
import tools.Extensions.Companion.getCursorString
import tools.PriceFormatter
import widgets.FormViews

object SkuRepo: TableSchema() {
    val instance get() = this

    /**
     * The minimum width is set to the current height, so the view is at least as wide as it is
     * tall. Height is 0 before layout, which is why createBadge calls this through post.
     */
    private fun makeSquare(v: TextView) {

        val value = v.height
        v.minWidth = value
    }

    fun formatAttributes(atribiutes:String) : String  {
        var attribute = ""
        // An empty JSON array and an empty string both give an empty result without calling Gson.
        if(atribiutes == "[]")
            return ""

        if (atribiutes.isNotEmpty()) {
            // Each LongPair's first is looked up as the attribute name, and its second is
            // formatted as the value.
            val typeToken = TypeToken.getParameterized(
                List::class.java,
                LongPair::class.java
            ).type
            val skuAttributes = GsonBuilder().create()
                .fromJson<ArrayList<LongPair>>(atribiutes, typeToken)

            for (attr in skuAttributes) {
                val attrName = SkuAttributeTable.getAttributeName(attr.first)
                val attrValue = wrapBold(ItemNameFormatter.format(attr.second))
                // Each entry ends with a five-character separator: two spaces, a bar and two
                // spaces.
                attribute += "$attrName: $attrValue  |  "
            }
            if (attribute.isNotEmpty())
                // Dropping the last five characters removes the trailing separator. Pairs for A=x
                // and B=y give "A: x  |  B: y", with the values wrapped in bold.
                attribute = attribute.substring(0, attribute.length - 5)
        }

        return attribute
    }

    /**
     * Prices, dimensions and flags such as is_online are stored as text and converted by the typed
     * getters below.
     */
    override val columns: List<ColumnDef> get() = listOf(
        ColumnDef(idColumn, primaryKeyType),
        ColumnDef("sku_id", integerType),
        ColumnDef("product_id", integerType),

        ColumnDef("name", textType),
        ColumnDef("sku_code", textType),
        ColumnDef("attributes", textType),
        ColumnDef("buy_price", textType),
        ColumnDef("sell_price", textType),
        ColumnDef("sell_price2", textType),
        ColumnDef("weight", textType),
        ColumnDef("height", textType),
        ColumnDef("width", textType),
        ColumnDef("length", textType),
        ColumnDef("is_online", textType),
        ColumnDef("online_off", textType),
        ColumnDef(infoColumn, textType),
        ColumnDef("invoice_info", textType),
        ColumnDef("bar_code", textType),
        ColumnDef("min_expire", textType),
        ColumnDef("min_inventory", textType),

        ColumnDef(sendToServerColumn, integerDefaultZeroType),
        ColumnDef(updateTimeColumn, textType),
        ColumnDef(insertTimeColumn, textType),
        ColumnDef(updateByUserColumn, textType),
        ColumnDef(insertByUserColumn, textType),
        ColumnDef(removeColumn, integerDefaultZeroType),
        ColumnDef(getMustUpdateKeyName(), integerDefaultZeroType)
    )

    fun getProductId(id:Long):Long {
        return getLongValue("sku", "product_id", id)
    }

    fun getName(id:Long):String {
        return getStringValue("sku", "name", id)
    }

    fun getSkuCode(id:Long):String {
        return getStringValue("sku", "sku_code", id)
    }

    fun getMinExpire(id:Long):Long {
        return getLongValue("sku", "min_expire", id)
    }

    fun getBuyPrice(id:Long):Double {
        return getDoubleValue("sku", "buy_price", id)
    }

    fun getSellPrice(id:Long):Double {
        return getDoubleValue("sku", "sell_price", id)
    }

    fun getSellPrice2(id:Long):Double {
        return getDoubleValue("sku", "sell_price2", id)
    }

    /**
     * This parses the same attribute JSON as formatAttributes and returns the color value of the
     * entry whose first is 1, through ItemNameFormatter.getColorValue. If several entries have
     * first 1, the last one wins. It returns "" when there is none or when parsing yields null.
     */
    fun getColor(atribiutes:String): String {
        var skuColor:String = ""
        val typeToken = TypeToken.getParameterized(
            List::class.java,
            LongPair::class.java
        ).type

        val foundAtrs = GsonBuilder().create()
            .fromJson<ArrayList<LongPair>>(atribiutes, typeToken) ?: return skuColor
        for (foundAtr in foundAtrs) {
            if (foundAtr.first == 1L) {
                skuColor = ItemNameFormatter.getColorValue(foundAtr.second)
            }
        }

        return skuColor
    }

    /**
     * The caller chooses the column, so one method can read buy_price, sell_price or sell_price2.
     */
    fun getPriceByColumn(columeName:String, id:Long):Double {
        return getDoubleValue("sku", columeName, id)
    }

    fun isActive(id:Long):Boolean {
        return getIntValue("sku", removeColumn, id) == 0
    }

    fun isSkuCodeTaken(skuCode:String?, id:Long):Boolean {
        val sku_id = id
        var isTaken = false

        var sku_code = skuCode

        if (sku_code != null)
            // Single quotes are doubled so the code can sit inside the quoted SQL literal, turning
            // O'Neil into O''Neil.
            sku_code = sku_code.replace("'", "''")

        val query = "SELECT sku_id FROM sku WHERE sku_code = '$sku_code' AND remove = 0 "
        val cursor = SupermarketApp.instance.database.rawQuery(query, null)
        // For an existing sku (id > 0), any matching row with another sku_id marks the code taken,
        // and a row with the same id is the sku itself. With id 7, matches {7} give false and
        // matches {7, 9} give true.
        while (cursor.moveToNext()) {
            if (sku_id > 0 && sku_id != cursor.getCursorLong("sku_id"))
                isTaken = true
        }
        // For a new sku (id 0), any match counts. A negative id never reports the code as taken.
        if (sku_id == 0L && cursor.count > 0)
            isTaken = true
        cursor.close()

        return isTaken
    }

    /**
     * Looks for at most one other non-removed row with this name under the product. For sku_id 0, any
     * match counts as taken.
     */
    fun isNameTaken(sku_name:String, product_id:Long, sku_id:Long): Boolean {

        var sku_name_val: String ?= sku_name

        var isTaken = false

        val sku_id_val = sku_id
        val product_id_val = product_id

        sku_name_val = sku_name_val!!.replace("'", "''")

        // The query already excludes the sku's own id and stops at one row, so for a positive
        // sku_id the check below only confirms that the found id differs.
        val query = "SELECT sku_id FROM sku WHERE name = '${sku_name_val}' AND product_id = '$product_id_val' AND sku_id != '$sku_id_val' AND remove = 0 LIMIT 1 "
        val cursor = SupermarketApp.instance.database.rawQuery(query, null)
        if (cursor.moveToFirst()) {
            if (sku_id_val > 0 && sku_id_val != cursor.getCursorLong("sku_id"))
                isTaken = true
        }
        if (sku_id_val == 0L && cursor.count > 0)
            isTaken = true
        cursor.close()
        return isTaken
    }

    /**
     * Rebuilds wrapLyt with at most five cards for the product's non-removed skus, followed by a
     * footer that shows the total count and opens the full list.
     */
    fun showSkus(
        activity: Activity,
        wrapLyt: LinearLayout,
        product_id: Long
    ) {
        wrapLyt.removeAllViews()
        val unit = ProductDao.getUnit(product_id, "")

        val cursor = SupermarketApp.instance.database.rawQuery("SELECT * FROM sku where product_id = '$product_id' and remove = 0", null)
        // count is the total number of matching rows, not the number drawn. For example, 8 skus
        // give 5 cards and a footer showing 8.
        val count = cursor.count
        var i = 0
        // The loop ends once five cards have been added or the rows run out.
        while (cursor.moveToNext() && i != 5) {

            val sku_id = cursor.getCursorLong("sku_id")
            val name = cursor.getCursorString("name")
            val attributes = cursor.getCursorString("attributes")
            val sku_code = cursor.getCursorString("sku_code")
            var buy_price = cursor.getCursorDouble("buy_price")
            var sell_price = cursor.getCursorDouble("sell_price")
            val invoice_info = cursor.getCursorString(infoColumn)
            val bar_code = cursor.getCursorString("bar_code")
            val totalSkuInventory = InventoryDao.getSkuTotal(sku_id)

            val skuLyt = activity.layoutInflater.inflate(R.layout.cv_sku_search, null)
            val attributesLyt = skuLyt.findViewById<LinearLayout>(R.id.attributesLyt)
            val colorTxtV = skuLyt.findViewById<TextView>(R.id.colorTxtV)
            val newSkuTxtV = skuLyt.findViewById<TextView>(R.id.newSkuTxtV)
            // The new-sku label in the card layout stays hidden in this list.
            newSkuTxtV.visibility = View.GONE

            // sku color
            val skuColor = SkuRepo.getColor(attributes)
            if (skuColor.isNotEmpty()) {
                try {
                    // The stored color is hex without a leading #. A value that Color.parseColor
                    // rejects leaves the swatch background unchanged.
                    colorTxtV.setBackgroundColor(Color.parseColor("#$skuColor"))
                } catch (ex: Exception) {
                }
            }

            skuLyt.setOnClickListener { v ->
                openSku(activity, sku_id, v)
            }

            val formatedAttr = formatAttributes(attributes)

            if (name.isNotEmpty()) {
                val txt = "${activity.getString(R.string.name)}: ${wrapBold(name)}"
                FormViews.createTextView(activity, attributesLyt, txt, R.color.text_gray)
            }
            if (formatedAttr.isNotEmpty()) {
                FormViews.createTextView(activity, attributesLyt, formatedAttr, R.color.text_gray)
            }

            if (sku_code.isNotEmpty()) {
                FormViews.createTextView(activity, attributesLyt, "${activity.getString(R.string.sku)}: ${wrapBold(sku_code)}", R.color.text_gray)
            }
            if (bar_code.isNotEmpty()) {
                FormViews.createTextView(activity, attributesLyt, "${activity.getString(R.string.bar_code)}: ${wrapBold(bar_code)}", R.color.text_gray)
            }
            // Without permission to view buy prices the value is zeroed, and because only positive
            // prices are printed it then drops out of the card.
            if (Permissions.isDenied(Permissions._VIEW_BUY_PRICE_PERMISSION, product_id))
                buy_price = 0.0

            var priceStr = ""
            // Each price is shown only when it is above zero, and the sell part carries its own
            // leading separator.
            if (buy_price > 0.0) {
                priceStr += activity.getString(R.string.buy_price) + ": ${PriceFormatter.formatPlain(buy_price)} ${SupermarketApp.instance.currency}"
            }
            if (sell_price > 0.0) {
                priceStr += "   |   ${activity.getString(R.string.sell_price)}: ${PriceFormatter.formatPlain(sell_price)} ${SupermarketApp.instance.currency}"
            }
            if (priceStr.isNotEmpty()) {
                FormViews.createTextView(activity, attributesLyt, priceStr)
            }
            if (invoice_info.isNotEmpty())
                FormViews.createTextView(activity, attributesLyt, invoice_info)

            // Inventory is shown unless the permission is denied for this sku, and it is labelled
            // with the product's unit.
            if (!Permissions.isDenied(Permissions._VIEW_INVENTORY_PERMISSION, sku_id)) {
                FormViews.createTextView(activity, attributesLyt, "${activity.getString(R.string.total_inventory)}: ${PriceFormatter.formatPlain(totalSkuInventory)} $unit")
            }
            // Alternating backgrounds are applied once all text rows of the card are in place.
            FormViews.alternateRowBackgrounds(activity, attributesLyt, false)
            wrapLyt.addView(skuLyt)
            i++
        }
        cursor.close()

        if(count > 0) {
            // The count replaces the placeholder character in the sku_count_ph string, and tapping
            // the footer opens the list screen for the product.
            FormViews.createTextView(activity, wrapLyt, activity.getString(R.string.sku_count_ph).replace("\u066a", "$count"), gravity = Gravity.CENTER, listener = { v ->
                openSkuList(activity, product_id, v)
            })
        }
        // Fonts are applied once over the whole container, which covers every card and the footer.
        AppUtils.applyFontToViews(wrapLyt)
    }

    private fun openSkuList(activity: Activity, product_id: Long, v: View?) {
        // The list screen receives the product under the extra key product_id.
        activity.startActivity(Intent(activity, ActivitySKUList::class.java)
            .putExtra("product_id", product_id))
    }

    private fun openSku(activity: Activity, sku_id: Long, v: View?) {
        activity.startActivity(Intent(activity, ActivityViewSKU::class.java)
            .putExtra("sku_id", sku_id))
    }

    fun setRemoved(id:Long, remove:Boolean) {
        // The row is matched on sku_id, and remove chooses whether the row is flagged or
        // unflagged.
        TableOps.markDeletedOne("sku", KeyValue("sku_id", id.toString()), remove)
    }

    /**
     * The caller names the price column to write, such as "sell_price2", and the Double is stored
     * as its text.
     */
    fun setPrice(id:Long, price_colume_name:String, price:Double) {
        val keyVal = ArrayList<KeyValue>()
        keyVal.add(KeyValue(price_colume_name, price.toString()))
        TableOps.updateRowsWhere("sku", keyVal, KeyValue("sku_id", id.toString()), true)
    }

    fun openDetail(activity:Activity, id:Long) {
        activity.startActivity(Intent(activity, ActivityViewSKU::class.java).putExtra("sku_id", id))
    }

    /**
     * Builds a TextView on a rounded rectangle with a white stroke, filled with color. color must
     * be a form that Color.parseColor accepts, such as "#FF0000", or the call throws
     * IllegalArgumentException.
     */
    fun createBadge(activity: Activity, color:String, text:String = ""): View {
        val cornerRadius = AppUtils.getDimension2(2131165416).toFloat()
        val tv = TextView(activity)
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        // There are eight values, an x and a y radius for each corner, and all are equal so every
        // corner is rounded the same.
        shape.cornerRadii = floatArrayOf(
            cornerRadius,
            cornerRadius,  // Top left radius in px
            cornerRadius,
            cornerRadius,  // Top right radius in px
            cornerRadius,
            cornerRadius,  // Bottom right radius in px
            cornerRadius,
            cornerRadius // Bottom left radius in px
        )
        shape.setColor(Color.parseColor(color))
        shape.setStroke(2, activity.getActivityColor(R.color.white))

        // Spaces pad the text on both sides inside the badge.
        tv.text = " $text "
        tv.background = shape
        tv.gravity = Gravity.CENTER

        // Squaring is posted so it runs after layout, when the view's height is known.
        tv.post {
            makeSquare(tv)
        }

        // If the resource named white resolves to a dark color the text uses gray1, and otherwise
        // it uses black.
        if(isDarkColor(activity.getActivityColor(R.color.white)))
            tv.setTextColor(activity.getActivityColor(R.color.gray1))
        else
            tv.setTextColor(activity.getActivityColor(R.color.black))

        return tv
    }

}
