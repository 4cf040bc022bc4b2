/*
 * Renders one page of a product catalog pager, showing the item at a given position of the host
 * ActivityCatalog's selectedItems list. newInstance stores that position under "id", and
 * onCreateView reads it back to load the product and build the page: image, title, info rows, sell
 * price and a quantity editor. Typing, increment and decrement all write the new count into the
 * shared selectedItems list and then call refreshSummary. refreshSummary recomputes totals over
 * every item and updates the activity's summary text and buttons. The host must be an
 * ActivityCatalog, or the casts throw.
 */
package ir.zallemex.supermarket.order.catalog

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import database.LedgerQueries
import app.inventory.InventoryDao
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.category.ProductCategory
import app.media.ImageLoader
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView

class CatalogFragment : Fragment() {

    /**
     * Assigned in onCreateView and written by refreshSummary, so refreshSummary must not run
     * before the view is created or the lateinit access throws.
     */
    lateinit var txtNumber: TextView

    fun addInfoRow(wraper: LinearLayout, title: String, icon: String) {
        // Inflating with a null parent discards the layout params of the row's XML root, so
        // addView below gives the row the wrapper's default params.
        val convertView = activity!!.layoutInflater.inflate(R.layout.info_row, null)

        val txtLable = convertView.findViewById<TextView>(R.id.txtLabel)
        val txtIcon = convertView.findViewById<TextView>(R.id.txtIcon)

        val layRoot = convertView.findViewById<LinearLayout>(R.id.layRoot)

        layRoot.setBackgroundColor(
            Extensions.getActivityColor(
                activity!!,
                R.color.colorBackground2
            )
        )
        // Overrides any minimum height declared in the row layout so rows can be as short as their
        // text.
        layRoot.minimumHeight = 0

        txtIcon.setTextColor(Extensions.getActivityColor(activity!!, R.color.colorBlue))

        txtLable.textSize = AppUtils.getDimension(R.dimen.infoRowLabelFontSize).toFloat()
        txtIcon.textSize = AppUtils.getDimension(R.dimen.infoRowLabelFontSize).toFloat()

        txtIcon.setPadding(0, 0, 0, 0)
        txtLable.tag = "l"
        txtIcon.tag = "icon"

        // The title is parsed as HTML, so markup in category paths, prices or product comments is
        // rendered rather than shown literally.
        txtLable.text = Html.fromHtml(title)
        txtIcon.text = icon

        wraper.addView(convertView)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.item_product_in_catalog, container, false)



        val imgSource = view.findViewById<MyImageView>(R.id.imgSource)
        val txtTitle = view.findViewById<TextView>(R.id.txtLabel)

        // lParams is the same object as imageView.layoutParams, so both lines set the one params
        // instance to the same square size before the first layout.
        val lParams = imgSource.imageView.layoutParams
        lParams.height = AppUtils.getDimension2(R.dimen.catalogImageSize).toInt()
        imgSource.imageView.layoutParams.width = AppUtils.getDimension2(R.dimen.catalogImageSize).toInt()

        txtNumber = view.findViewById(R.id.txtNumber)

        view.findViewById<View>(R.id.imgFirst).setOnClickListener { view -> goToFirstPage(view) }
        view.findViewById<View>(R.id.imgLast).setOnClickListener { view -> goToLastPage(view) }


        // Display flags come from the host activity, so every page shows the same optional rows.
        val isBuy = (activity!! as ActivityCatalog).buyPrice
        val isInventory = (activity!! as ActivityCatalog).inventory


        // The !! throws only when no arguments bundle exists, which happens when the fragment was
        // not built through newInstance.
        val id = arguments?.getInt("id")!!

        // id must be a valid index into selectedItems; this entry supplies product_id here and
        // count below.
        val selectedProduct = (activity!! as ActivityCatalog).selectedItems[id]


        val product = LedgerQueries.loadProduct(selectedProduct.product_id)

        // A null or empty unit is replaced before use, because the unit appears in the inventory
        // row and the quantity hint.
        if (product.unit == null || product.unit!!.isEmpty()) product.unit = getString(R.string.pardakht)

        // The image is looked up by a key built from the product id, and product.updateTime is
        // passed along with it.
        ImageLoader()
            .loadImage(
                activity!!,
                "product_" + product.id,
                imgSource.imageView,
                product.updateTime
            )

        txtTitle.text = product.name


        val laySub = view.findViewById<LinearLayout>(R.id.laySubTitles)


        val group = activity!!.getString(R.string.group) + ":  " +
                ProductCategory.instance.getCategoryPath(product.id)

        val groupIcon = activity!!.getString(R.string.description_icon_list)
        addInfoRow(laySub, group, groupIcon)

        // The buy price row appears only when the host's buyPrice flag is set.
        if (isBuy) {
            val prc = activity!!.getString(R.string.buy_price) + ":  " +
                    PriceFormatter.format2(product.buyPrice) +
                    " " + SupermarketApp.instance.currency

            val icon = activity!!.getString(R.string.description_icon_cost)
            addInfoRow(laySub, prc, icon)
        }

        if (isInventory) {
            // The balance from InventoryDao is formatted with the product unit, which may be the
            // fallback set above.
            val invertory = InventoryDao.findProductRow(product.id)

            val inventoryText = activity!!.getString(R.string.inventory) + ":  " +
                    PriceFormatter.format2(invertory.balance) + " " + product.unit

            val icon = activity!!.getString(R.string.description_icon_inventory)
            addInfoRow(laySub, inventoryText, icon)
        }

        // The comment row is added only when info has text.
        if (product.info.length > 0) {
            val txt = activity!!.getString(R.string.comment) + ":  " +
                    product.info

            val icon = activity!!.getString(R.string.description_icon_eye)
            addInfoRow(laySub, txt, icon)
        }


        val txtPrice = view.findViewById<TextView>(R.id.txtDiscountPrice)

        val priceText = PriceFormatter.format2(
            product.sellPrice.toDouble()
        ) + " " + SupermarketApp.instance.currency
        txtPrice.text = priceText


        val edtNumber = view.findViewById<MyEditText>(R.id.eNumber)
        edtNumber.setHintDesc(product.unit)
        edtNumber.editText.setTextColor(
            ContextCompat.getColor(
                activity!!,
                R.color.colorBack
            )
        )
        edtNumber.setInputType1(MyEditText.decimalType)
        edtNumber.setBgColor(ContextCompat.getColor(activity!!, R.color.colorBackground))

        // The editor starts from the stored count, so a recreated page shows the quantity already
        // entered.
        edtNumber.setText(
            PriceFormatter.format2((activity!! as ActivityCatalog).selectedItems[id].count)
        )

        edtNumber.addWorkWatcher { onCountEdited(id, edtNumber) }


        view.findViewById<View>(R.id.imgIncrement)
            .setOnClickListener { incrementCount(edtNumber, id, it) }

        view.findViewById<View>(R.id.imgDecrement)
            .setOnClickListener { decrementCount(edtNumber, id, it) }

        AppUtils.applyFontToViews(view as ViewGroup)

        // Runs once at creation so the page label and the activity summary match the current list.
        refreshSummary(id)

        return view
    }


    // Shows the page position and the totals of all catalog items in the activity
    private fun refreshSummary(id: Int) {

        val size = (activity!! as ActivityCatalog).selectedItems.size
        // Position is one-based, so id 0 in a list of 5 items shows 1 and 5.
        txtNumber.text = (id + 1).toString() + " از " + size.toString()

        var countsum = 0.0
        var mysum = 0.0
        var countitem = 0.0
        // Sums across every item, not just this page. Counts 2, 0 and 1.5 with fees 1000, 500 and
        // 200 give mysum 2300, countsum 3.5 and countitem 2.
        for (struct in (activity!! as ActivityCatalog).selectedItems) {
            mysum += struct.count * struct.fee
            countsum += struct.count

            if (struct.count > 0) countitem++
        }

        var txt = ""
        // Save and the selected-only toggle are shown only while the total count is positive;
        // otherwise the summary text is cleared.
        if (countsum > 0.0) {
            txt += "کالاها: " + PriceFormatter.format2(countitem) +
                    "\nتعداد کل: " + PriceFormatter.format2(countsum) +
                    "\n" + PriceFormatter.format2(mysum) + " " +
                    SupermarketApp.instance.currency

            (activity!! as ActivityCatalog).btnSave.visibility = View.VISIBLE
            (activity!! as ActivityCatalog).txtShowOlnySelected.visibility = View.VISIBLE
        } else {
            (activity!! as ActivityCatalog).btnSave.visibility = View.GONE
            (activity!! as ActivityCatalog).txtShowOlnySelected.visibility = View.GONE
        }

        (activity!! as ActivityCatalog).txtSum.text = txt
    }

    private fun goToFirstPage(view1: View) {
        (activity!! as ActivityCatalog).view_pager.setCurrentItem(0, true)
    }

    private fun goToLastPage(view1: View) {
        val size = (activity!! as ActivityCatalog).selectedItems.size
        (activity!! as ActivityCatalog).view_pager.setCurrentItem(size, true)
    }

    /**
     * Parses the field's current value into the item's count, then refreshes the totals.
     */
    private fun onCountEdited(id: Int, edtNumber: MyEditText) {
        (activity!! as ActivityCatalog).selectedItems[id].count = edtNumber.double
        refreshSummary(id)
    }

    private fun incrementCount(edtNumber: MyEditText, id: Int, view: View) {
        // Adds one to whatever the field holds, not to the stored count, so 2.5 becomes 3.5.
        val count = edtNumber.double + 1
        val s = PriceFormatter.format2(count)
        edtNumber.setText(s)

        (activity!! as ActivityCatalog).selectedItems[id].count = count
        refreshSummary(id)
    }

    private fun decrementCount(edtNumber: MyEditText, id: Int, view: View) {
        var count = edtNumber.double - 1
        // Counts are clamped at zero, so 0.4 minus one gives 0, not -0.6.
        count = if (count < 0.0) 0.0 else count

        (activity!! as ActivityCatalog).selectedItems[id].count = count
        val s = PriceFormatter.format2(count)
        edtNumber.setText(s)
        refreshSummary(id)
    }


    companion object Factory {
        fun newInstance(position: Int): CatalogFragment {
            val f = CatalogFragment()
            val args = Bundle()
            // The key "id" must match the one onCreateView reads.
            args.putInt("id", position)
            f.arguments = args
            return f
        }
    }
}
