/*
 * Lists a person's pre-invoices that are not marked removed, newest first. The list reloads on
 * every resume into the shared invoices list, which the inner adapter reads. Tapping a row opens
 * ActivityPreInvoiceMaker. A long press or the menu button opens that screen's options dialog,
 * which receives the item's current index.
 */
package ir.zallemex.supermarket.invoice

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.invoice.preInvoice.ActivityPreInvoiceMaker
import app.person.balance.PersonDao
import app.data.PreInvoiceDao
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyRecyclerView

class ActivityInvoiceList : SecureBaseActivity() {
    /**
     * Created in onCreate, which runs before the onResume call to loadInvoices that dereferences
     * it with !!.
     */
    var adapter: InvoiceAdapter? = null
        private set
    private var recyclerView: MyRecyclerView? = null
    val invoices = ArrayList<InvoiceItem>()
    /**
     * Read from the "person_id" extra and defaults to 0. It filters the query, appears in the
     * title and is forwarded to the invoice screens.
     */
    var personId: Long = 0
        private set

    fun loadInvoices() {
        // Clearing makes each reload replace the list instead of appending to it.
        invoices.clear()
        // Only rows with remove = 0 are shown, sorted descending by PreInvoiceDao.idColumn.
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM pre_invoice WHERE person_id = " + personId + " and remove = 0 ORDER BY " + PreInvoiceDao.idColumn + " DESC",
            null
        )
        // moveToNext starts before the first row, so an empty result skips the loop and leaves the
        // list empty.
        while (cursor.moveToNext()) {
            val item = InvoiceItem()
            item.id = Extensions.getCursorLong(
                cursor,
                "pre_invoice_id"
            )
            item.sum = Extensions.getCursorDouble(cursor, "sum")
            // The row's subtitle shows the pre-invoice's date-time column value.
            item.description = Extensions.getCursorString(
                cursor,
                PreInvoiceDao.dateTimeColumn
            )
            invoices.add(item)
        }
        cursor.close()
        // A full refresh is used because the whole list was rebuilt.
        adapter!!.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_factor_recycler)
        personId = intent.getLongExtra("person_id", 0)
        setHeaderTitle(getString(R.string.listOfInvoices) + " " + PersonDao.getName(personId))
        recyclerView = findViewById(R.id.lstFactors)
        recyclerView?.setHasFixedSize(true)
        recyclerView?.setLayoutManager(LinearLayoutManager(this))
        adapter = InvoiceAdapter()
        recyclerView?.setAdapter(adapter)
    }

    override fun onResume() {
        super.onResume()
        loadInvoices()
    }

    class InvoiceItem {
        var id: Long = 0
        private var date: String = ""
        var sum: Double = 0.0
        var description: String = ""
    }

    inner class InvoiceAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): InvoiceViewHolder {
            val view =
                LayoutInflater.from(this@ActivityInvoiceList)
                    .inflate(R.layout.list_item_price_and_des, viewGroup, false)
            return InvoiceViewHolder(view)
        }

        override fun getItemCount() = invoices.size

        inner class InvoiceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val container: LinearLayout = view.findViewById<View>(R.id.imgContainer) as LinearLayout
            val priceText: TextView = view.findViewById<View>(R.id.txtPrice) as TextView
            val descriptionText: TextView = view.findViewById<View>(R.id.txtDescription) as TextView
            val menuButton: TextView = view.findViewById<View>(R.id.imgOptions) as TextView

            init {
                // The title text is the same for every row, so it is set once per holder rather
                // than on each bind.
                menuButton.visibility = View.VISIBLE
                val textView: TextView = view.findViewById(R.id.txtTitle)
                textView.text = getString(R.string.invoice)
                AppUtils.applyFontToViews(container)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindItem(holder as InvoiceViewHolder, position)
        }

        fun bindItem(viewHolder: InvoiceViewHolder, position: Int) {
            val item = invoices.get(position)
            // Shows the plain-formatted sum, a space, and the app currency.
            viewHolder.priceText.text =
                Html.fromHtml(PriceFormatter.formatPlain(item.sum) + " " + SupermarketApp.currency)
            viewHolder.descriptionText.text = item.description

            // Listeners are reset on every bind so that recycled holders capture the item now
            // bound to them.
            viewHolder.container.setOnClickListener { view -> openInvoice(this@ActivityInvoiceList, item, view) }
            viewHolder.container.setOnLongClickListener { view -> onItemLongClick(viewHolder, view) }

            viewHolder.menuButton.setOnClickListener { view -> openInvoiceMaker(this@ActivityInvoiceList, item, view) }
        }

        private fun openInvoice(
            list: ActivityInvoiceList,
            item: InvoiceItem,
            view: View
        ) {
            val intent =
                Intent(list, ActivityPreInvoiceMaker::class.java)
            intent.putExtra("pre_invoice_id", item.id)
            intent.putExtra("person_id", list.personId)
            list.startActivity(intent)
        }

        private fun onItemLongClick(viewHolder: InvoiceViewHolder, view: View): Boolean {
            // Delegates to the menu button, and returning true consumes the long press so no click
            // follows.
            viewHolder.menuButton.callOnClick()
            return true
        }

        private fun openInvoiceMaker(
            list: ActivityInvoiceList,
            item: InvoiceItem,
            view: View
        ) {
            // The index is looked up when the button is clicked, not taken from the bind position;
            // indexOf gives -1 if the item has left the list.
            ActivityPreInvoiceMaker.showOptionsDialog(list.self, list.invoices.indexOf(item), list.personId, item.id)
        }
    }
}
