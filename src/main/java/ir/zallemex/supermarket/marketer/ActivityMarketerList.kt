/*
 * Admin-only screen that lists the account's marketers from the server and limits how many can be
 * added. onCreate checks the network and admin rights, sets up the RecyclerView over the shared
 * items list, then calls loadMarketers. loadMarketers empties items and posts a
 * MarketerListRequest. handleMarketers parses the reply, stores the "max" limit, rebuilds the
 * limit banner at the top of lytAll and refills items. The add button compares items against that
 * limit, and reloadOnResume makes the list reload after returning from the add screen.
 */
package ir.zallemex.supermarket.marketer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.VolleyError
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import app.marketer.PermissionManager
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.activity.SecureBaseActivity
import tools.activity.buy.ActivityActivationNew
import tools.custom_views.MyRecyclerView
import widgets.FormViews

class ActivityMarketerList : SecureBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_list)
        // The network check runs first; finish plus return stops the rest of setup, so no views or
        // adapter are wired.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(this, R.string.networkNotFound)
            finish()
            return
        }
        if (!PermissionManager.isAdmin()) {
            showErrorAndExit()
            return
        }
        setHeaderTitle(getString(R.string.marketerNetwork))
        setTitleResId(R.string.marketer)
        lytAll = findViewById(R.id.lytAll)
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        adapter = MarketerAdapter()
        recyclerView.setAdapter(adapter)
        swipeRefreshLayout.setOnRefreshListener { onRefresh(this) }
        bottomView.txtRight.visibility = View.GONE
        bottomView.cardView.setOnClickListener { view -> onAddClick(this, view) }
        loadMarketers()
    }

    private fun onAddClick(list: ActivityMarketerList, view: View?) {
        // maxCount is 0 until the first reply arrives, so any tap before then opens the limit
        // dialog. With max 5 and 5 rows, it opens the dialog as well.
        if (list.items.size >= list.maxCount) {
            list.showLimitDialog(list.self, list.maxCount)
            return
        }
        // Nothing resets this flag, so once set, every later onResume reloads the list.
        list.reloadOnResume = true
        list.startActivity(Intent(list.self, ActivityAddOrEditMarketer::class.java))
    }

    override fun onResume() {
        super.onResume()
        if (reloadOnResume)
            loadMarketers()
    }

    private fun onActivationClick(list: ActivityMarketerList) {
        list.startActivity(Intent(list.self, ActivityActivationNew::class.java).putExtra("onlyMaduals", true))
    }

    /**
     * Puts max in place of "%" in the message. The positive button opens the activation screen
     * with onlyMaduals set, and the second button label is empty.
     */
    fun showLimitDialog(activity: Activity, max : Int) {
        AppDialogs.showTwoButtonDialogWithDefaults(
            activity,
            AppUtils.wrapRedFont(activity.getString(R.string.limitForMarketersIs)),
            activity.getString(R.string.limitForMarketersIsMessage).replace("%", "" + max, false),
            activity.getString(R.string.activation),
            ""
        ) { onActivationClick(this) }
    }

    private fun onRefresh(list: ActivityMarketerList) {
        list.loadMarketers()
    }

    private val url = "https://www.shop-backend.example/app/supermarket/actions.php"
    lateinit var recyclerView: MyRecyclerView
    private lateinit var adapter: MarketerAdapter
    val items = ArrayList<MarketerItem>()
    class MarketerItem {
        var id : Long = 0
        var username : String = ""
        var name : String = ""
        var lastSeen : String = ""
    }
    lateinit var lytAll: LinearLayout
    /**
     * Set only from the "max" field in handleMarketers.
     */
    private var maxCount = 0

    private var reloadOnResume = false

    /**
     * An inner class, so it reads the activity's items directly; items and this adapter must
     * change together, followed by a notify call.
     */
    inner class MarketerAdapter : RecyclerView.Adapter<MarketerAdapter.MarketerViewHolder>() {

        inner class MarketerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val listLayout: LinearLayout = view.findViewById(R.id.listLayout)
            val nameView: TextView = view.findViewById(R.id.txtTitle)
            val usernameView: TextView = view.findViewById(R.id.txtSubTitle)
            val lastSeenView: TextView = view.findViewById(R.id.textView)
            val action: TextView = view.findViewById(R.id.txtAction)
            private val title: TextView = view.findViewById(R.id.txtPageTitle)

            init {
                // Every row sets its txtPageTitle to the customers string when its holder is
                // created.
                title.text = getString(R.string.customers)
                FormViews.alternateRowBackgrounds(this@ActivityMarketerList, listLayout)
            }
        }

        private fun openMarketer(list: ActivityMarketerList, item: MarketerItem, view: View?) {
            list.startActivity(Intent(list.self, ActivityViewMarketer::class.java).putExtra("marketer_id", item.id))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MarketerViewHolder {
            return MarketerViewHolder(
                LayoutInflater.from(this@ActivityMarketerList).inflate(
                    R.layout.person_list_row,
                    parent,
                    false
                )
            )
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: MarketerViewHolder, position: Int) {
            val item = items[position]
            holder.nameView.text = Html.fromHtml(getString(R.string.customerName) + " : " + AppUtils.wrapBold(item.name))
            holder.usernameView.text = Html.fromHtml(getString(R.string.orderPerson) + " : " + AppUtils.wrapBold(item.username))
            holder.lastSeenView.text = Html.fromHtml(AppUtils.wrapSmallFont(item.lastSeen))
            // Listeners are set again on each bind, so a recycled row always opens the item now
            // bound to it.
            holder.listLayout.setOnClickListener { view -> openMarketer(this@ActivityMarketerList, item, view) }
            // The action button opens the marketer action dialog with this row's id, username and
            // name.
            holder.action.setOnClickListener { view -> ActivityViewMarketer.showMarketerActionDialog(self, item.id, item.username, item.name) }
        }
    }

    private fun openMaduals(list: ActivityMarketerList) {
        list.startActivity(Intent(list.self, ActivityActivationNew::class.java).putExtra("onlyMaduals", true))
    }

    /**
     * Rows replace the contents of items, so each response fills the list alone. loadMarketers
     * also clears the list before each request.
     */
    private fun handleMarketers(response: String) {
        val json = AppUtils.parseJsonObject(response)
        val array = AppUtils.getOptJsonArray(json, "array")
        // Read on every reply, so a changed limit on the server shows after a refresh.
        maxCount = Extensions.getJsonInt(json, "max")
        // A TextView at index 0 is taken to be the banner from an earlier reply and removed, so
        // refreshes do not stack banners.
        if (lytAll.getChildAt(0) is TextView)
            lytAll.removeViewAt(0)
        // the Arabic percent sign in the text marks where the limit goes
        val textView = FormViews.createTextView(
            self,
            text = getString(R.string.marketerLimitWarning).replace(
                "\u066a",
                AppUtils.wrapBold("" + maxCount),
                false
            ),
            gravity = Gravity.CENTER
        )
        textView.setPadding(30, 30, 30, 30)
        lytAll.addView(textView, 0)
        // Tapping the banner opens the activation screen limited to onlyMaduals.
        textView.setOnClickListener { openMaduals(this) }
        items.clear()
        for (i in 0 until array.length()) {
            val j = array.getJSONObject(i)
            val marketerItem = MarketerItem()
            marketerItem.id = AppUtils.getOptLong(j, "id")
            marketerItem.name = AppUtils.getOptString(j, "name")
            marketerItem.username = AppUtils.getOptString(j, "marketer_username")
            // Stored already formatted as "last seen" text with a relative time, ready for
            // onBindViewHolder.
            marketerItem.lastSeen =
                getString(R.string.lastSeen) + " : " + AppUtils.formatDateTimeAgo(
                    AppUtils.getOptString(j, "last_seen")
                )
            items.add(marketerItem)
        }
        // Stops the pull-to-refresh spinner only after items are refilled.
        swipeRefreshLayout.isRefreshing = false
        adapter.notifyDataSetChanged()
    }

    fun loadMarketers() {
        if (!AppUtils.isNetworkConnected()) {
            // With no network, the spinner stops and the current rows stay unchanged.
            swipeRefreshLayout.isRefreshing = false
            AppUtils.showToast(this, getString(R.string.networkNotFound))
            return
        }
        // Cleared before the request, so if it fails the list stays empty instead of showing old
        // rows.
        items.clear()
        adapter.notifyDataSetChanged()
        val post = MarketerListRequest(
            url,
            { response -> handleMarketers(response) },
            { error -> onLoadError(this, error) })
        // Volley's DefaultRetryPolicy(timeout ms, retries, backoff multiplier): the first try
        // waits 15000 ms, and the one retry waits 30000 ms, because the multiplier 1 adds the
        // whole timeout again.
        post.setRetryPolicy(DefaultRetryPolicy(15000, 1, 1f))
        SupermarketApp.addToRequestQueue(post, "")
    }

    private fun onLoadError(activity: Activity, error: VolleyError) {
        // On failure the spinner stops and the Volley error is shown.
        swipeRefreshLayout.isRefreshing = false
        AppUtils.showVolleyError(activity, error)
    }
}
