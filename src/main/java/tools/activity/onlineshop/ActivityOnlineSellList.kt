/*
 * Shows the account's online payment records in a searchable list. onCreate wires the search box,
 * pull-to-refresh and the adapter, then calls loadPayments, which posts a SellListRequest and
 * parses the JSON array reply into arrayAll. arrayAll holds every record from the last load, while
 * arrayToShow holds the subset matching the search text. The adapter reads only arrayToShow, so
 * each change to either list is followed by notifyDataSetChanged. Tapping a row opens its detail
 * view, and a long press copies its info text.
 */
package tools.activity.onlineshop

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
import buysell.BuySellRepository
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import org.json.JSONArray
import org.json.JSONException
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyRecyclerView

class ActivityOnlineSellList : SecureBaseActivity() {

    lateinit var recyclerView: MyRecyclerView
    lateinit var edtSearch: EditText
    lateinit var arrayAll: ArrayList<SellItem>
    lateinit var arrayToShow: ArrayList<SellItem>
    lateinit var mAdapter: SellAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_log_list)
        edtSearch = findViewById<EditText>(R.id.template_esteam_search_edt_s)
        // Pulling down reloads everything from the server; loadPayments turns the spinner off on
        // each of its exit paths.
        swipeRefreshLayout.setOnRefreshListener { loadPayments() }
        arrayAll = ArrayList<SellItem>()
        arrayToShow = ArrayList<SellItem>()
        edtSearch.setHint(getString(R.string.search))

        recyclerView = findViewById<MyRecyclerView>(R.id.commercial_log_list_recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        mAdapter = SellAdapter()
        recyclerView.setAdapter(mAdapter)


        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {


            }

            // Matches by substring on the amount's toString form, the date or the payCode. For
            // example, typing "50" keeps an item with amount 1500.0 (text "1500.0") as well as one
            // whose payCode contains "50"; formatted input such as "1,500" never matches an
            // amount. Clearing the text restores the full list.
            override fun afterTextChanged(editable: Editable?) {
                val textSearch = edtSearch.getText().toString()
                if (textSearch.length == 0) {
                    arrayToShow.clear()
                    arrayToShow.addAll(arrayAll)
                    mAdapter.notifyDataSetChanged()
                    return
                }
                arrayToShow.clear()
                mAdapter.notifyDataSetChanged()

                for (item in arrayAll) {
                    if (item.amount.toString().contains(textSearch) || item.date.contains(textSearch) || item.payCode.contains(textSearch)) {
                        if (!arrayToShow.contains(item)) arrayToShow.add(item)
                    }
                }
                mAdapter.notifyDataSetChanged()
            }

        })

        loadPayments()
    }


    /**
     * Both lists are cleared before the request so stale rows vanish while loading. Without a
     * network it only shows a message and leaves the current rows in place.
     */
    fun loadPayments() {
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(this, R.string.connection_failure)
            swipeRefreshLayout.setRefreshing(false)
            return
        }
        swipeRefreshLayout.setRefreshing(true)
        arrayToShow.clear()
        arrayAll.clear()
        mAdapter.notifyDataSetChanged()

        // Every response path below dismisses this dialog, so it cannot stay on screen after the
        // request ends.
        val progressDialog = AppUtils.createLoadingDialog(self)

        // A body of exactly "error" is reported with a dialog instead of being parsed, and the
        // list stays empty.
        val listener: Response.Listener<String> = Response.Listener { response ->
            if (response == "error") {
                val title = getString(R.string.app_name)
                val message = getString(R.string.connection_failed_title)
                AppDialogs.showTwoButtonDialogWithDefaults(this, title, message)
                swipeRefreshLayout.setRefreshing(false)
                AppUtils.dismissSafely(progressDialog)
                return@Listener
            }
            swipeRefreshLayout.setRefreshing(false)
            AppUtils.dismissSafely(progressDialog)

            try {
                // The reply must be a top-level array of objects. Anything else throws
                // JSONException, which is caught below. Because arrayToShow is filled only after
                // the loop, a parse failure leaves the screen empty even if some items were
                // already added to arrayAll.
                val resArray = JSONArray(response)

                var index = 0
                // Walks indices 0 to length-1, so an empty array yields no rows.
                while (index <= resArray.length() - 1) {
                    val item = SellItem()
                    val jObj = resArray.getJSONObject(index)
                    item.id = AppUtils.getOptLong(jObj, "buy_sell_id")
                    item.amount = AppUtils.getOptDouble(jObj, "amount")
                    item.date = AppUtils.getOptString(jObj, "add_date")
                    item.payCode = AppUtils.getOptString(jObj, "pay_code")
                    item.info = AppUtils.getOptString(jObj, "info")
                    arrayAll.add(item)

                    index++
                }
                swipeRefreshLayout.setRefreshing(false)
                // The current search text is reapplied here, so only matching rows show.
                val textSearch = edtSearch.getText().toString()
                for (item in arrayAll) {
                    if (textSearch.length == 0 || item.amount.toString().contains(textSearch) || item.date.contains(textSearch) || item.payCode.contains(textSearch)) arrayToShow.add(item)
                }
                mAdapter.notifyDataSetChanged()
            } catch (e: JSONException) {
                swipeRefreshLayout.setRefreshing(false)
                AppUtils.showMessage(this, R.string.connection_failed_title)
                AppUtils.dismissSafely(progressDialog)
            }
        }

        // Handles Volley failures such as timeouts or HTTP errors, which never reach the listener
        // above.
        val errorListener = Response.ErrorListener { error ->
            AppUtils.showVolleyError(this, error)
            AppUtils.dismissSafely(progressDialog)
            swipeRefreshLayout.setRefreshing(false)
        }

        val jsonRequest = SellListRequest(listener, errorListener)
        // A 25000 ms timeout with one retry and a multiplier of 1.0. The retry's timeout grows by
        // 25000 × 1.0 to 50000 ms, so one load can take about 75 s before errorListener runs.
        jsonRequest.setRetryPolicy(DefaultRetryPolicy(
                25000,
                1,
                1.0f))
        SupermarketApp.addToRequestQueue(
                jsonRequest, "")

    }


    /**
     * One parsed payment record. An id of 0 or below makes the row's tap do nothing.
     */
    inner class SellItem {
        var id: Long = 0
        var amount: Double = 0.toDouble()
        var payCode = ""
        var date = ""
        var info = ""
    }

    inner class SellAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<SellAdapter.SellViewHolder>() {

        inner class SellViewHolder(v: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(v) {

            val rootLayout: LinearLayout = itemView.findViewById<View>(R.id.buy_sell_item_layout_root) as LinearLayout
            val priceView: TextView = itemView.findViewById<View>(R.id.buy_sell_item_text_amount) as TextView
            val codeView: TextView = itemView.findViewById<View>(R.id.buy_sell_item_text_code) as TextView
            val infoView: TextView = itemView.findViewById<View>(R.id.buy_sell_item_text_info) as TextView

            /**
             * The row layout includes seller-name views, and this list keeps them hidden.
             */
            init {
                itemView.findViewById<View>(R.id.buy_sell_item_text_seller_name_title).setVisibility(View.GONE)
                itemView.findViewById<View>(R.id.buy_sell_item_text_seller_name).setVisibility(View.GONE)
            }

        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SellViewHolder {

            val itemView = LayoutInflater.from(self)
                    .inflate(R.layout.buy_sell_item_layout, parent, false)

            return SellViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: SellViewHolder, position: Int) {

            val item = arrayToShow[position]

            // The amount and currency go through Html.fromHtml, so any markup in the currency text
            // is rendered.
            val cash = PriceFormatter.formatPlain(item.amount) + " " + SupermarketApp.currency
            holder.priceView.setText(Html.fromHtml(cash))

            val code: String;
            // A non-empty payCode is passed through toCleanText and then toSafeText before it is
            // placed into HTML; an empty one shows a fixed notice instead.
            if (item.payCode.length > 0) code = Extensions.toSafeText(Extensions.toCleanText(item.payCode)) else code = Extensions.toSimpleText("پرداخت انجام نشده")
            holder.codeView.setText(Html.fromHtml("کد پرداخت: " + code))

            // info is inserted as HTML without change, and the formatted date follows on its own
            // line via <br>.
            val info = item.info + "<br>" + AppUtils.formatDate(item.date)

            holder.infoView.setText(Html.fromHtml(info))

            holder.rootLayout.setOnClickListener {
                if (item.id > 0) BuySellRepository.openBuySellView(this@ActivityOnlineSellList, item.id)
            }

            holder.rootLayout.setOnLongClickListener { view ->
                AppUtils.copyToClipboard(this@ActivityOnlineSellList, item.info.replace("<br>", "\n"))
                true
            }

            // Runs on every bind because row views are recycled.
            AppUtils.applyFontToViews(holder.rootLayout)
        }

        override fun getItemCount(): Int {

            // The count follows the filtered list, not arrayAll.
            return arrayToShow.size
        }
    }
}
