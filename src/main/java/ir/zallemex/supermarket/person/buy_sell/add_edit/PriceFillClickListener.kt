/*
 * Handles a pick from a product search dropdown in `BuySellAddEditor`. It publishes the picked
 * item through a shared ref and fills the editor's price with the item's buy or sell price. It
 * then locks the name and preselects a quantity of 1. For products in sell mode, it also queries
 * `in_out` for the latest sale price overall and the latest sale price to the current buyer. Each
 * positive price is shown in its view, and tapping the view copies that price into the editor's
 * price field.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.text.Html
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import app.media.ProductItem
import app.media.ProductSearchAdapter
import obnetec.ObneTecRepo
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import kotlin.jvm.internal.Ref
import service.ServiceRepo
import sku.SkuRepo
import tools.Extensions
import tools.PriceFormatter

/**
 * `itemRef` is shared with whoever built this listener, so the selection is visible to them after
 * a click. `type` is compared against `sellMode()`. A null `generalPriceView` turns off the
 * sale-history lookup.
 */
internal class PriceFillClickListener(
    private val searchAdapter: ProductSearchAdapter,
    private val itemRef: Ref.ObjectRef<ProductItem?>,
    private val editor: BuySellAddEditor,
    private val type: Int,
    private val generalPriceView: TextView?,
    private val personPriceView: TextView
) : AdapterView.OnItemClickListener {


    companion object {
        /**
         * Copies the held price into the editor's price field only when it is positive.
         */
        private fun applyCostOnClick1(lastPrice: Ref.DoubleRef, editor: BuySellAddEditor, v: View) {
            if (lastPrice.element > 0) editor.edtPrice.setText(lastPrice.element)
        }
        /**
         * Applies the same positive-only rule, for the buyer-specific price.
         */
        private fun applyLastPriceOnClick(lastPrice1: Ref.DoubleRef, editor: BuySellAddEditor, v1: View) {
            if (lastPrice1.element > 0) editor.edtPrice.setText(lastPrice1.element)
        }
    }



    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val selectedItem = searchAdapter.getItem(position) ?: return
        // The shared ref is set before any price lookup.
        itemRef.element = selectedItem

        var lastPrice = 0.0

        // The checks run in sequence and the last positive id wins, giving the priority service,
        // then obneTec, then product, then SKU. For example, `productId` 4 with `serviceId` 9 uses
        // the service price.
        if (selectedItem.skuId > 0) lastPrice = if (editor.isBuy) SkuRepo.getBuyPrice(selectedItem.skuId) else SkuRepo.getSellPrice(selectedItem.skuId)
        if (selectedItem.productId > 0) lastPrice = if (editor.isBuy) ProductDao.getBuyPrice(selectedItem.productId) else ProductDao.getSellPrice(selectedItem.productId)
        if (selectedItem.obneTecId > 0) lastPrice = ObneTecRepo.getPrice(selectedItem.obneTecId)
        if (selectedItem.serviceId > 0) lastPrice = ServiceRepo.getPrice(selectedItem.serviceId)

        editor.lastTotal = lastPrice
        editor.edtName.setEditable1(false)
        editor.edtName.lytBtn.visibility = View.VISIBLE
        editor.edtPrice.setText(PriceFormatter.format2(lastPrice))
        // Focuses the quantity, fills it with 1 and selects that digit so typing replaces it.
        editor.edtQty.requestFocus()
        editor.edtQty.setText("1")
        editor.edtQty.editText.setSelection(0, 1)


        // Offer the product's last sale price, overall and for the current person
        if (selectedItem.productId > 0 && type == BuySellAddEditor.sellMode() && generalPriceView != null) {
            // `lastSuggestedPrice` holds the price for the current buyer, and
            // `lastSuggestedPrice1` holds the latest price overall.
            val lastSuggestedPrice = Ref.DoubleRef()
            var lastSuggestedPrice1 = Ref.DoubleRef()

            val db = SupermarketApp.instance.database
            // Matches this product's non-removed rows with a positive `output` and a positive
            // `buy_sell_id`. `ORDER BY id desc LIMIT 1` keeps only the newest row. The `CAST`s
            // make the comparisons numeric.
            var cursorH = db.rawQuery(
                "SELECT price FROM in_out where product_id = '" + selectedItem.productId + "' and  " +
                        "CAST(output AS INTEGER) > 0 and CAST(buy_sell_id AS INTEGER) > 0 and remove = 0 " +
                        "ORDER BY id desc LIMIT 1;", null
            )

            // With no matching row the price stays 0.0, and that hides the general view below.
            if (cursorH.moveToFirst())
            {
                lastSuggestedPrice1.element = Extensions.getCursorDouble(cursorH, "price")

            }
            cursorH.close()
            // A buyer id is available only when the editor's activity is
            // `ActivityAddOrEditBuySell`. Otherwise it is 0, which skips the per-buyer query and
            // leaves that price at 0.0.
            val currentBuyerId: Long = if (editor.activity is ActivityAddOrEditBuySell) (editor.activity as ActivityAddOrEditBuySell).getBuyerId() else 0
            if (currentBuyerId > 0) {
                // Runs the same query, narrowed to rows whose `person_id` is the current buyer.
                cursorH = db.rawQuery(
                    ("SELECT price FROM in_out where product_id = '" + selectedItem.productId + "' "
                            + "and person_id = '" + currentBuyerId + "' "
                            + "and  CAST(output AS INTEGER) > 0 and CAST(buy_sell_id AS INTEGER) > 0 "
                            + "and remove = 0 ORDER BY id desc LIMIT 1;"),
                    null
                )
                if (cursorH.moveToFirst())
                { lastSuggestedPrice.element =  Extensions.getCursorDouble(cursorH, "price") }
                cursorH.close()
            }

            // Views show a price only when it is positive. Otherwise their text and click
            // listener are cleared.
            if (lastSuggestedPrice1.element > 0) {
                // Builds the label, formatted price and currency into one string, which
                // `Html.fromHtml` renders so the normal and compact text markup takes effect.
                val text = editor.activity.getString(R.string.lastPrice) + ": " +Extensions.toNormalText( PriceFormatter.format2(
                    lastSuggestedPrice1.element)) + " " + Extensions.toCompactText(SupermarketApp.instance.currency)
                generalPriceView.text = Html.fromHtml(text)
                generalPriceView.setOnClickListener { v: View ->
                    applyCostOnClick1(
                        lastSuggestedPrice1,
                        editor,
                        v
                    )
                }
            } else {
                // Clearing the listener matters because these views stay across picks. Without it,
                // a tap would apply the previous item's price.
                generalPriceView.text = ""
                generalPriceView.setOnClickListener(null)
            }

            if (lastSuggestedPrice.element > 0) {
                val text = editor.activity.getString(R.string.costPrice) + ": " + Extensions.toNormalText( PriceFormatter.format2(
                    lastSuggestedPrice.element)) + " " + Extensions.toCompactText(SupermarketApp.instance.currency)
                personPriceView.text = Html.fromHtml(text)
                personPriceView.setOnClickListener { v: View ->
                    applyLastPriceOnClick(
                        lastSuggestedPrice,
                        editor,
                        v
                    )
                }
            } else {
                personPriceView.text = ""
                personPriceView.setOnClickListener(null)
            }
        }
    }
}
