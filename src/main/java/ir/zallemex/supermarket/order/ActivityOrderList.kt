/*
 * Shows a searchable list of orders read from the local database, limited by the user's order-view
 * permission. onCreate sets up the RecyclerView, the search box, the catalog button and
 * pull-to-refresh. loadOrders rebuilds `orders` from the database and copies it into
 * `filteredOrders`; filterOrders narrows that copy whenever the search text changes. The adapter
 * reads only `filteredOrders`, so each change to that list is followed by notifyDataSetChanged.
 * loadOrders runs on create, on every resume and after each sync, and both of its return paths
 * stop the refresh spinner.
 */
package ir.zallemex.supermarket.order

import app.account.AccountManager
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import java.util.Locale
import ui.order.OrderTableView
import app.marketer.PermissionManager
import app.person.balance.PersonDao
import app.sync.SyncController
import tools.AppUtils
import tools.Extensions
import tools.activity.SecureBaseActivity
import tools.custom_views.MyRecyclerView

class ActivityOrderList : SecureBaseActivity() {

    lateinit var recyclerView: MyRecyclerView
    /**
     * Backing list of the adapter: a subset of `orders` in the same newest-first order, rebuilt by
     * loadOrders and filterOrders.
     */
    val filteredOrders: ArrayList<OrderItem> = ArrayList()
    lateinit var mAdapter: OrderAdapter
    lateinit var edtSearch: EditText
    /**
     * Full result of the last loadOrders; filterOrders reads it but never changes it.
     */
    val orders: ArrayList<OrderItem> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.order_list)

        val activity: ActivityOrderList = this

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(activity))
        mAdapter = OrderAdapter()
        recyclerView.setAdapter(mAdapter)

        edtSearch = findViewById(R.id.searchEditText)
        edtSearch.hint = (getString(R.string.searchOrder))
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                filterOrders()
            }
        })


        val rightButton: View? = findViewById(R.id.rightButton)
        rightButton!!.visibility = View.VISIBLE
        rightButton.setOnClickListener { view ->
            startActivity(Intent(activity, ActivityStartCatalog::class.java))
        }
        // onResume also calls loadOrders, so on first start the list is loaded twice.
        loadOrders()

        swipeRefreshLayout.setOnRefreshListener {
            // The list is reloaded only in the sync callback, so any new rows appear after the
            // sync reports its result.
            SupermarketApp.syncController.start(activity) { result ->
                loadOrders()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        loadOrders()
    }


    fun loadOrders() {
        val viewPermission: String = PermissionManager._VIEW_ORDER_PERMISSION
        val viewLevel: Int = PermissionManager.getPermissionLevel(viewPermission)
        // Returns before clearing anything, so the lists keep whatever a previous load put in
        // them.
        if (viewLevel == PermissionManager._VIEW_LEVEL) {
            swipeRefreshLayout.isRefreshing = false
            return
        }
        val accountName: String = AccountManager.getUserName()

        orders.clear()
        val db = SupermarketApp.database
        // Rows whose remove column is non-zero are left out, and the highest id comes first.
        val cursor = db.rawQuery("SELECT * FROM orderr WHERE  " + OrderTableView.removeColumn + " = 0 order by id desc", null)
        while (cursor.moveToNext()) {
            // with own-only access, skip orders registered by other users
            if (viewLevel == PermissionManager._GRANTED_LEVEL && Extensions.getCursorString(cursor, ProductDao.insertByUserColumn) != accountName)
                continue
            val order = OrderItem()
            order.orderId = Extensions.getCursorLong(cursor, "orderr_id")
            order.title = Extensions.getCursorString(cursor, "title")
            order.personId = Extensions.getCursorLong(cursor, "person_id")
            order.subtitle = Extensions.getCursorString(cursor, OrderTableView.dateTimeColumn)
            order.timestamp= Extensions.getCursorLong(cursor, OrderTableView.insertTimeColumn)
            // A personId of 0 or less leaves note empty, so the card then shows no bracketed name.
            if (order.personId > 0)
                order.note = PersonDao.getName(order.personId)
            orders.add(order)
        }
        cursor.close()
        if(orders.size == 0)
            recyclerView.showMessage(R.drawable.img_empty_cart, R.string.emptyFactor)

        // The full list is shown even when the search box holds text; the filter applies again
        // only on the next edit.
        filteredOrders.clear()
        filteredOrders.addAll(orders)
        mAdapter.notifyDataSetChanged()
        swipeRefreshLayout.isRefreshing = false
    }

    fun filterOrders() {
        // Any exception is swallowed, leaving `filteredOrders` as it stood at that moment,
        // possibly just cleared.
        try {
            val searchTerm: String = edtSearch.text.toString()
            // An empty search restores every loaded order.
            if (searchTerm.length == 0) {
                filteredOrders.clear()
                filteredOrders.addAll(orders)
                mAdapter.notifyDataSetChanged()
                return
            }

            filteredOrders.clear()
            // Notifying here keeps the adapter's count in step with the cleared list before it is
            // refilled.
            mAdapter.notifyDataSetChanged()
            for (doc in orders) {
                // An order matches if any one field matches. The id is matched as digits against
                // the normalized term, so "12" matches id 3120. Title, subtitle and note are
                // matched case-insensitively as substrings.
                if (doc.orderId.toString().contains(AppUtils.normalizeDigits(searchTerm))
                    || doc.title.lowercase(Locale.getDefault()).contains(searchTerm.lowercase(Locale.getDefault()))
                    || doc.subtitle.lowercase(Locale.getDefault()).contains(searchTerm.lowercase(Locale.getDefault()))
                    || doc.note.lowercase(Locale.getDefault()).contains(searchTerm.lowercase(Locale.getDefault()))
                )
                    filteredOrders.add(doc)
            }
            mAdapter.notifyDataSetChanged()
        } catch (ignore: Exception) {
        }
    }

    /**
     * Binds rows of `filteredOrders` into product-card layouts and routes their two clicks to
     * different actions.
     */
    inner class OrderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
            val view = LayoutInflater.from(this@ActivityOrderList).inflate(R.layout.cardview_product, parent, false)
            return OrderViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as OrderViewHolder
            bindOrder(viewHolder, position)
        }

        override fun getItemCount(): Int {
            return filteredOrders.size
        }


        fun bindOrder(viewHolder: OrderViewHolder, position: Int) {
            // Position indexes `filteredOrders`, not `orders`.
            val order: OrderItem = filteredOrders[position]


            val orderTime = " (" + AppUtils.formatTimeAgo(order.timestamp) + ")"
            // For title "A", note "Ali", subtitle "D" this builds "A" + compact(" (Ali)") + "<br>"
            // + "D" + compact(" (time ago)"). Html.fromHtml then turns the "<br>" into a second
            // line.
            val info: String = (order.title
                    + (if (order.note.isNotEmpty()) Extensions.toCompactText(" (" + order.note + ")") else "")
                    + "<br>"
                    + order.subtitle
                    + Extensions.toCompactText(orderTime))
            viewHolder.infoText.text = (Html.fromHtml(info))

            // Tapping the card opens the order, while the view button shows its options.
            viewHolder.container.setOnClickListener { view -> onContainerClick(this@ActivityOrderList, order, view) }
            viewHolder.viewButton.setOnClickListener { view -> openOrder(this@ActivityOrderList, order, view) }
        }

        private fun onContainerClick(activity: ActivityOrderList, order: OrderItem, view: View) {
            OrderTableView.openOrder(activity, order.orderId)
        }

        private fun openOrder(activity: ActivityOrderList, order: OrderItem, view: View) {
            // OrderItem has no equals override, so indexOf finds this exact instance. It gives -1
            // if the list has been rebuilt since the row was bound.
            ActivityViewOrder.showOptions(activity, order.orderId, activity.filteredOrders.indexOf(order))
        }

        inner class OrderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val container: LinearLayout = view.findViewById(R.id.container)
            val infoText: TextView = view.findViewById(R.id.infoText)
            private val subtitleText: TextView = view.findViewById(R.id.subtitleText)
            private val personText: TextView = view.findViewById(R.id.personText)
            val viewButton: TextView = view.findViewById(R.id.viewButton)
            private val imageView: RoundedImageView = view.findViewById(R.id.imageView)

            /**
             * The product card is reused for orders: the view button is shown, the extraInfo block
             * is hidden and fonts are applied to the container.
             */
            init {
                viewButton.visibility = View.VISIBLE
                infoText.tag = "m"
                view.findViewById<View>(R.id.extraInfo).visibility = View.GONE
                AppUtils.applyFontToViews(container)
            }

        }
    }


    /**
     * Mutable holder filled once per database row in loadOrders. Subtitle holds the date-time
     * column, timestamp holds the insert time and note holds the person's name. Fields default to
     * 0 or an empty string.
     */
    class OrderItem {

        var orderId: Long = 0
        var personId: Long = 0
        var note: String = ""
        var title: String = ""
        var subtitle: String = ""
        var timestamp: Long = 0
    }

}
