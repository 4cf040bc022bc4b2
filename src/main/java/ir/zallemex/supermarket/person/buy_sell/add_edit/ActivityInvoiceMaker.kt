/*
 * Lists the rows of the shared `BuySellAddEditor` (its `listMaker`) as editable name, price and
 * count forms in a `RecyclerView`. `buySellInstance` in the companion must be set before this
 * activity binds any row, because every adapter method dereferences it with `!!`. Tapping a row
 * opens the SKU detail or the product view for that row. In each row, the name field autocompletes
 * against the product list. Picking a suggestion looks up a buy or sell price, stores it in the
 * editor's `lastTotal`, locks the name and preselects a count of 1. The search adapter's own
 * callback instead hands the result to the editor's product, service or obneTec popups.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.media.ProductItem
import app.media.ProductSearchAdapter
import obnetec.ObneTecRepo
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import service.ServiceRepo
import sku.SkuRepo
import tools.AppDialogs
import tools.AppUtils
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyEditText
import tools.custom_views.MyRecyclerView
import widgets.FormViews

class ActivityInvoiceMaker : SecureBaseActivity() {
    lateinit var toolbarLayout: LinearLayout
    lateinit var recyclerView: MyRecyclerView
    lateinit var adapter: InvoiceAdapter

    lateinit var unitLabel: String

    companion object {

        /**
         * Being in the companion, this editor is shared by every instance of the activity and
         * outlives each one. The adapter reads rows from it and writes `lastTotal` to it, so it
         * must be non-null before the list is bound or a suggestion is picked.
         */
        var buySellInstance: BuySellAddEditor? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_add_or_edit_invoice)

        toolbarLayout = findViewById(R.id.linear)
        setHeaderTitle(getString(R.string.get_invoice))
        unitLabel = SupermarketApp.instance.currency

        bottomView.txtCenter.text = getString(R.string.save_and_close)
        bottomView.txtRight.visibility = View.GONE
        bottomView.cardView.setOnClickListener { view: View ->
            AppDialogs.instance.showTwoButtonDialogWithDefaults(
                context = this,
                title = getString(R.string.deleteAlert),
                subtitle = getString(R.string.productListInvoiceDeleteAlert),
                positiveText = getString(R.string.Yes),
                negativeText = getString(R.string.No),
                onPositiveClick = {},
            )
        }
        disableRefresh()
        recyclerView = findViewById(R.id.lvListInvoice)
        // Tells the `RecyclerView` that changes to its contents never change its own size, so it
        // can skip laying itself out again when rows change.
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        adapter = InvoiceAdapter()
        recyclerView.setAdapter(adapter)
        // Builds a guidance text view through `FormViews` and pads it 20 px left and right and 10
        // px top and bottom.
        FormViews.instance.createTextView(
            this, null,
            "قبل از اعمال تغییرات، راهنمای این بخش را مطالعه کنید."
        ).setPadding(
            20,10,20,10
        )
    }

    /**
     * Holds no copy of the rows: the count and each bound row come straight from
     * `buySellInstance.listMaker` at bind time.
     */
    inner class InvoiceAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {



        fun bindItem(holder: ItemViewHolder, position: Int) {

            val item=(buySellInstance!!.listMaker[position])
            holder.nameInput.setText(item.name)
            // The row label is 1-based, so position 0 shows row 1.
            holder.rowNumberView.setText("ردیف:${position+1}")
            // `sku_id` takes priority over `product_id`. For example, `sku_id` 7 with `product_id`
            // 3 opens SKU 7, while `sku_id` 0 always falls back to the product view.
            holder.container.setOnClickListener { view ->

                if (item.sku_id>0)
                    SkuRepo.openDetail(self,item.sku_id)
                else
                    ProductDao.openProductView(self,item.product_id)
            }

        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            // `viewType` is ignored, so every row uses one layout. Inflating against the parent
            // with `attachToRoot` false lets the `RecyclerView` attach the view itself.
            val view = LayoutInflater.from(this@ActivityInvoiceMaker)
                .inflate(R.layout.item_invice_row_add_or_edit, parent, false)
            return ItemViewHolder(view)
        }

        override fun getItemCount(): Int {
            return buySellInstance!!.listMaker.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because `onCreateViewHolder` returns only `ItemViewHolder`.
            bindItem(holder as ItemViewHolder, position)
        }

        inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val container: ViewGroup = view.findViewById(R.id.linearLayout)
            val nameInput: MyEditText = view.findViewById(R.id.etProductName)
            val priceInput: MyEditText = view.findViewById(R.id.edPrice)
            val countInput: MyEditText = view.findViewById(R.id.edCount)
            val rowNumberView: TextView = view.findViewById(R.id.txtRowNumber)


            /**
             * Runs once per inflated holder, not per bind, so these settings, the search adapter
             * and the listeners stay with the holder as it is recycled across positions.
             */
            init {
                countInput.setHideCalculator(true)
                countInput.setInputType1(MyEditText.decimalType)
                priceInput.setInputType1(MyEditText.decimalType)
                countInput.calBtn!!.visibility = View.GONE

                // The keyboard action moves from name to count, and ends on price with Done.
                nameInput.editText.imeOptions = EditorInfo.IME_ACTION_NEXT
                countInput.editText.imeOptions = EditorInfo.IME_ACTION_NEXT
                priceInput.editText.imeOptions = EditorInfo.IME_ACTION_DONE

                nameInput.applyMargins(0, 8)
                priceInput.applyMargins(8, 0)
                countInput.applyMargins(-3, -3)

                nameInput.setHintDesc(AppUtils.wrapSmallFont(getString(R.string.product_s)))
                priceInput.setHintDesc(getString(R.string.priceO))
                countInput.setHintDesc(getString(R.string.count))
                nameInput.editText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        charSequence: CharSequence,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {

                    }

                    override fun onTextChanged(
                        charSequence: CharSequence,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {

                    }

                    override fun afterTextChanged(editable: Editable) {

                    }
                })

                // Each holder gets its own search adapter over the product list read when the
                // holder is created. Its result callback goes to `handleSuggestion`, separately
                // from the item-click listener below.
                val searchAdapter = ProductSearchAdapter(
                   this@ActivityInvoiceMaker

                   ,
                    ProductDao.getAllItems()
                )   { result -> handleSuggestion(result) }
                nameInput.autoEditText.setAdapter(searchAdapter)

                nameInput.autoEditText.onItemClickListener =
                    object : AdapterView.OnItemClickListener {
                        override fun onItemClick(
                            adapterView: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            arg3: Long
                        ) {
                            // A null item ends the click with no change.
                            val item = searchAdapter.getItem(position) ?: return
                            // The checks run in sequence and each positive id overwrites the
                            // price. The effective priority is obneTec, then service, then
                            // product, then SKU. For example, `skuId` 5 with `productId` 2 uses
                            // the product's price. SKU and product prices follow the editor's buy
                            // or sell mode; service and obneTec have a single price.
                            var lastPrice = 0.0

                            if (item.skuId > 0) {
                                lastPrice =  if(buySellInstance!!.isBuy) SkuRepo.getBuyPrice(item.skuId) else SkuRepo.getSellPrice(
                                    item.skuId)
                                }
                            if (item.productId > 0) {
                                lastPrice = if(buySellInstance!!.isBuy) ProductDao.getBuyPrice(item.productId) else ProductDao.getSellPrice(
                                    item.productId)

                            }
                            if (item.serviceId > 0)
                            {
                                lastPrice = ServiceRepo.getPrice(item.serviceId)
                            }

                            if (item.obneTecId > 0)
                            {

                                lastPrice = ObneTecRepo.getPrice(item.obneTecId)

                            }



                            // Writes to the shared editor, not to this row's data in `listMaker`.
                            buySellInstance!!.lastTotal = lastPrice


                            // Locks the name after a pick and shows the field's button area.
                            nameInput.setEditable1(false)
                            nameInput.lytBtn.visibility = View.VISIBLE
                            priceInput.setText(PriceFormatter.format2(lastPrice))
                            countInput.requestFocus()
                            // Sets the default count of 1, then selects that one character so
                            // typing replaces it.
                            countInput.setText("1")

                            countInput.editText.setSelection(0,1)

                        }
                    }
                AppUtils.applyFontToViews(container)
            }




            // Adds the chosen suggestion to the invoice being edited
            private fun handleSuggestion(result: ProductItem) {


                // An SKU returns early, so the editor's name field and this row's inputs are not
                // cleared. A product does not return, so it continues on to the service and
                // obneTec checks and to the reset below. The popup key is the kind prefix plus the
                // id, for example `skuId` 12 gives "sku12".
                if(result.skuId>0)
                {
                    buySellInstance!!.showProductPopup(this@ActivityInvoiceMaker, null, null, "sku"+result.skuId)
                    return
                }
                if(result.productId>0)
                {
                    buySellInstance!!.showProductPopup(this@ActivityInvoiceMaker, null, null, "product"+result.productId)
                }

                if(result.serviceId>0)
                {
                    buySellInstance!!.showServicePopup(this@ActivityInvoiceMaker,null,null, result.serviceId)

                }

                if(result.obneTecId>0)
                {
                    buySellInstance!!.showObneTecPopup(this@ActivityInvoiceMaker,null, null, result.obneTecId)
                }


                // Resets the editor's own name field, not this row's `nameInput`, and then clears
                // this row's count and price.
                buySellInstance!!.edtName.setEditable1(true)
                buySellInstance!!.edtName.setText("")

                buySellInstance!!.edtName.requestFocus()
                countInput.setText("")
                priceInput.setText("")



            }
        }
    }
}
