/*
 * Backs a product search list. allItems holds the first items; the filter matches the query
 * against the lowercased name and, exactly, against bar code and product code. publishResults
 * refills the adapter from the matches, getView draws each row, and tapping a row's attribute view
 * passes its product to the listener.
 */
package app.media

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import ir.zallemex.supermarket.R
import java.util.Locale

class ProductSearchAdapter(
	private val context: Context,
	private val items: ArrayList<ProductItem>,
	private val listener: ((ProductItem) -> Unit)?,
) : ArrayAdapter<ProductItem>(context, 0, 0, items) {
	/**
	 * Copied in init so filtering still sees every product after publishResults clears items, the
	 * list the ArrayAdapter superclass changes.
	 */
	val allItems: ArrayList<ProductItem> = ArrayList()
	val filteredItems: ArrayList<ProductItem> = ArrayList()

	override fun getFilter(): Filter {
		return object : Filter() {
			override fun convertResultToString(resultValue: Any): CharSequence {
				val item = resultValue as ProductItem
				// The product name becomes the text shown for a chosen result.
				return item.name
			}

			override fun performFiltering(sequence: CharSequence?): FilterResults {
				if (sequence != null) {
					filteredItems.clear()
					for (productItem in allItems) {
						val productName = productItem.name.lowercase(Locale.getDefault())
						val other = sequence.toString().lowercase(Locale.getDefault())
						if (productName.contains(other) ||
							productItem.barCode.contains(sequence.toString()) ||
							productItem.productCode.contains(sequence.toString())
						) {
							filteredItems.add(productItem)
							// The size is checked after adding, so at most 21 matches are kept.
							if (filteredItems.size > 20) {
								break
							}
						}
					}
					val filterResults = FilterResults()
					// performFiltering runs off the UI thread; a copy is published so the next
					// filter's clear() of filteredItems does not alter the shown list.
					filterResults.values = ArrayList(filteredItems)
					filterResults.count = filteredItems.size
					return filterResults
				}
				// A null query gives empty results, which publishResults treats as no change.
				return FilterResults()
			}

			override fun publishResults(sequence: CharSequence?, filterResults: FilterResults?) {
				if (filterResults != null && filterResults.count > 0) {
					val productsList = filterResults.values as ArrayList<ProductItem?>
					clear()
					try {
						for (productItem in productsList) {
							add(productItem)
							this@ProductSearchAdapter.notifyDataSetChanged()
						}
					} catch (e: Exception) {
					}
				} else if (sequence != null) {
					clear()
					this@ProductSearchAdapter.notifyDataSetChanged()
				}
			}
		}
	}

	private fun onItemClick(productItem: ProductItem, view: View) {
		listener?.invoke(productItem)
	}

	init {
		allItems.addAll(items)
	}

	override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
		var itemView = view
		if (itemView == null) {
			itemView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.home_item_product_search, null)
		}
		val productItem = items[i]
		val nameView = itemView!!.findViewById<TextView>(R.id.search_product_name)
		val attrView = itemView.findViewById<TextView>(R.id.small_product_attr)
		// The attribute view shows only when skuId or serviceId is positive; otherwise it is
		// removed from layout.
		if (productItem.skuId > 0 || productItem.serviceId > 0) {
			attrView.visibility = View.VISIBLE
		} else {
			attrView.visibility = View.GONE
		}
		nameView.text = productItem.name
		// The click listener is set on every bind, so a recycled row reports the product it now
		// shows.
		attrView.setOnClickListener { v: View -> this.onItemClick(productItem, v) }
		return itemView
	}
}
