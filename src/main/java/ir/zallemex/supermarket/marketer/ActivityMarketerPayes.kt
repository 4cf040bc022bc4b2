/*
 * Lists payments stored in the local pay_recive table whose receiver is the marketer passed in the
 * intent. onCreate reads marketer_id and name, sets the header and adapter. onResume calls
 * loadPayments every time, which rebuilds items from the database, sorts them newest first and
 * refreshes the adapter. Tapping a row opens that payment's detail screen by its pay_recive_id.
 */
package ir.zallemex.supermarket.marketer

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
import ir.zallemex.supermarket.person.pay_recive.ActivityViewPayResive
import app.media.ImageLoader
import payment.PayReceiveTable
import app.marketer.PermissionManager
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyImageView
import tools.custom_views.MyRecyclerView

class ActivityMarketerPayes : SecureBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_person_payes)
        recyclerView = findViewById(R.id.recyclerView)
        // Defaults to 0 when the extra is missing, and the query then matches receiver_id = 0.
        marketerId = intent.getLongExtra("marketer_id", 0)
        // If the extra is missing, concatenating null gives the text "null" in the header.
        name = "" + intent.getStringExtra("name")
        setHeaderTitle(getString(R.string.listOfMarketersReceivedPayments) + " \"" + name + "\"")
        if (!PermissionManager.isAdmin())
            showErrorAndExit()
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        adapter = PayesAdapter()
        recyclerView.setAdapter(adapter)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so changes made on the detail screen show when the user comes
        // back.
        loadPayments()
    }

    fun loadPayments() {
        items.clear()
        // Selects rows not marked removed whose receiver_id equals marketerId, a Long placed
        // directly in the SQL.
        val cursor = SupermarketApp.database.rawQuery("SELECT * FROM pay_recive WHERE " +
                "remove = 0 " +
                "AND receiver_id = $marketerId " +
                "", null)
        while (cursor.moveToNext()) {
            val item = PayItem()
            item.id = Extensions.getCursorLong(cursor, "pay_recive_id")
            // Rows whose id reads as 0 are skipped and never shown.
            if (item.id == 0L)
                continue
            item.amount = Extensions.getCursorDouble(cursor, "amount")
            // description holds the date-time column. It is shown as the row text and parsed into
            // date for sorting.
            item.description = Extensions.getCursorString(cursor, PayReceiveTable.instance.dateTimeColumn)
            // imageUrl holds the update-time column value. It is passed to ImageLoader as its last
            // argument, not as an address.
            item.imageUrl = Extensions.getCursorLong(cursor, PayReceiveTable.instance.updateTimeColumn)
            item.date = AppUtils.parseNumericDate(item.description)
            items.add(item)
        }
        cursor.close()
        // Sorts newest first by the parsed date; the sort is stable, so rows with equal dates keep
        // their query order.
        items.sortByDescending { item -> item.date }
        adapter.notifyDataSetChanged()
    }

    lateinit var recyclerView: MyRecyclerView
    private lateinit var adapter: PayesAdapter
    val items = ArrayList<PayItem>()
    private var marketerId : Long = 0
    private var name = ""

    inner class PayesAdapter : RecyclerView.Adapter<PayesAdapter.PayesViewHolder>() {

        inner class PayesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val listLayout: LinearLayout = view.findViewById(R.id.listLayout)
            private val hiddenView: TextView = view.findViewById(R.id.txtTitle)
            val amountView: TextView = view.findViewById(R.id.txtSubTitle)
            val descriptionView: TextView = view.findViewById(R.id.textView)
            val imageView: MyImageView = view.findViewById(R.id.imageView)

            init {
                hiddenView.visibility = View.GONE
                // The image view shows the hesabfa string as its title.
                imageView.setTitle(R.string.hesabfa)
                imageView.setCornerRadios(AppUtils.getDimension2(R.dimen.corner_radios))
                widgets.FormViews.alternateRowBackgrounds(this@ActivityMarketerPayes, listLayout)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PayesViewHolder {
            return PayesViewHolder(
                LayoutInflater.from(self).inflate(
                    R.layout.person_list_row,
                    parent,
                    false
                )
            )
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: PayesViewHolder, position: Int) {
            val item = items[position]
            // The amount is formatted plain and followed by the app currency, for example
            // "<totalIncome>: 1,500 <currency>".
            holder.amountView.text = Html.fromHtml(getString(R.string.totalIncome) + ": " + PriceFormatter.formatPlain(item.amount) + " " + SupermarketApp.currency)
            holder.descriptionView.text = Html.fromHtml(AppUtils.wrapSmallFont(item.description))
            // The image key is built from the id, for example id 42 gives "pay_recive_42".
            ImageLoader().loadImage(self, "pay_recive_${item.id}", holder.imageView.imageView, item.imageUrl)
            holder.listLayout.setOnClickListener { view -> openPayment(this@ActivityMarketerPayes, item, view) }
        }

        private fun openPayment(payes: ActivityMarketerPayes, item: PayItem, view: View?) {
            payes.startActivity(Intent(payes.self, ActivityViewPayResive::class.java).putExtra("pay_recive_id", item.id))
        }
    }

    class PayItem {
        var id : Long = 0
        var amount : Double = 0.0
        var description : String = ""
        var imageUrl : Long = 0
        var date : Long = 0
    }
}
