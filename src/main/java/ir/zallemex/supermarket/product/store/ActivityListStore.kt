/*
 * Lists the stores not marked removed in a RecyclerView and lets the user open, inspect or add
 * one. onCreate exits early for one permission level, then wires the adapter, pull-to-refresh and
 * the add button. onResume calls loadStores each time, so the list is rebuilt after returning from
 * the add or view screens. loadStores refills allStores from the database, copies it into
 * storeList and notifies StoreAdapter, which binds storeList rows and hands taps to
 * ActivityViewStore. A banner with the premium store limit sits first in the layout and is
 * replaced on each load.
 */
package ir.zallemex.supermarket.product.store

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
import app.account.AccountManager
import app.marketer.PermissionManager
import app.media.ImageLoader
import com.makeramen.roundedimageview.RoundedImageView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import premium.PremiumManager
import store.StoreTable
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.activity.SecureBaseActivity
import tools.activity.buy.ActivityActivationNew
import tools.custom_views.MyRecyclerView
import widgets.FormViews

class ActivityListStore : SecureBaseActivity() {
    lateinit var recyclerView: MyRecyclerView
    lateinit var mAdapter: StoreAdapter
    /**
     * Refilled from the database on each load; storeList gets a copy of it.
     */
    private val allStores = ArrayList<StoreItem>()
    /**
     * The adapter reads positions and size from this list, so loadStores changes it only together
     * with notifyDataSetChanged.
     */
    val storeList = ArrayList<StoreItem>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_store)

        // A permission level equal to _VIEW_LEVEL closes the screen before any view is set up.
        if (PermissionManager.getPermissionLevel(PermissionManager._VIEW_STORE_PERMISSION) == PermissionManager._VIEW_LEVEL) {
            AppUtils.showMessage(this, R.string.accessForbidden)
            finish()
            return
        }
        recyclerView = findViewById(R.id.all_recycler)
        setHeaderTitle(getString(R.string.manager_store))
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        mAdapter = StoreAdapter()
        recyclerView.setAdapter(mAdapter)
        swipeRefreshLayout.setOnRefreshListener { loadStores() }
        findViewById<View>(R.id.all_add).setOnClickListener {
            // At the store limit the add button opens a dialog leading to the activation screen
            // instead of the add form.
            if (PremiumManager.getMaxStore() <= StoreTable.countStores) {
                AppDialogs.showTwoButtonDialogWithDefaults(self, getString(R.string.reachMaxStore),
                    getString(R.string.maxStoreError), getString(R.string.getMore), "") {
                    startActivity(Intent(self, ActivityActivationNew::class.java).putExtra("onlyMaduals",true))
                }
                return@setOnClickListener
            }
            startActivity(Intent(self, ActivityAddOrEditStore::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        loadStores()
    }

    fun loadStores() {
        val all_layout = findViewById<LinearLayout>(R.id.all_layout)
        // Removes the banner from an earlier load so repeated refreshes do not stack banners; only
        // a TextView in first place is treated as that banner.
        if (all_layout.getChildAt(0) is TextView) {
            all_layout.removeViewAt(0)
        }
        // The placeholder character in the banner text is replaced with the bold max store count,
        // e.g. a limit of 3 shows a bold 3.
        val baner: TextView = FormViews.createTextView(
            self,
            mString = getString(R.string.expireBannerText).replace(
                "\u066a",
                AppUtils.wrapBold("" + PremiumManager.getMaxStore())
            ), gravity = Gravity.CENTER
        )
        baner.setPadding(30, 30, 30, 30)
        all_layout.addView(baner, 0)
        baner.setOnClickListener { view: View? -> startActivity(Intent(self, ActivityActivationNew::class.java).putExtra("onlyMaduals",true)) }
        // At _GRANTED_LEVEL, rows inserted by any other user are skipped below.
        val ownStoresOnly =
            PermissionManager.getPermissionLevel(PermissionManager._VIEW_STORE_PERMISSION) == PermissionManager._GRANTED_LEVEL
        val currentUserName = AccountManager.getUserName()
        // Compared with each row's id to mark the default store.
        val currentStoreId = StoreTable.getDefaultStoreId()
        allStores.clear()
        storeList.clear()
        // Stores whose remove column is not 0 are left out.
        val storeCursor = SupermarketApp.instance.database.rawQuery(
            "SELECT * FROM store WHERE remove = 0", null
        )
        while (storeCursor.moveToNext()) {
            if (ownStoresOnly && Extensions.getCursorString(storeCursor, StoreTable.insertByUserColumn) != currentUserName) continue
            val item = StoreItem()
            item.id = Extensions.getCursorLong(storeCursor, "store_id")
            item.name = Extensions.getCursorString(storeCursor, "name")
            item.imageTimestamp = Extensions.getCursorLong(storeCursor, StoreTable.updateTimeColumn)
            item.current = currentStoreId == item.id
            allStores.add(item)
        }
        storeCursor.close()
        storeList.addAll(allStores)
        mAdapter.notifyDataSetChanged()
    }

    inner class StoreAdapter : RecyclerView.Adapter<StoreAdapter.StoreViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreViewHolder {
            val listItem = LayoutInflater.from(this@ActivityListStore).inflate(R.layout.drawer_store, parent, false)
            return StoreViewHolder(listItem)
        }

        override fun onBindViewHolder(holder: StoreViewHolder, position: Int) {
            val item = storeList[position]
            // The row's update time goes to ImageLoader along with the store_<id> image name.
            ImageLoader().loadImage(self, "store_" + item.id, holder.image, item.imageTimestamp)
            holder.nameView.text = Html.fromHtml(AppUtils.wrapBold(item.name))
            holder.statusView.text = getText(R.string.imageQuality)
            // The default store's name is rebuilt with a small red selected tag after the bold
            // name, replacing the text set just above.
            if (item.current) {
                holder.nameView.text = Html
                    .fromHtml(AppUtils.wrapBold(item.name) + AppUtils.wrapRedFont(AppUtils.wrapSmallFont(" (${getString(R.string.selected)}) ")))
            }
            // The details view shows a summary through ActivityViewStore.showOptions. Tapping
            // anywhere else on the row opens ActivityViewStore for that store.
            holder.detailsView.setOnClickListener {
                ActivityViewStore.showOptions(
                    self, item, item.id,
                    item.imageTimestamp
                )
            }
            holder.itemLayout.setOnClickListener {
                val intent = Intent(self, ActivityViewStore::class.java)
                intent.putExtra("store_id", item.id)
                startActivity(intent)
            }
        }

        /**
         * Counts storeList, not allStores, matching what onBindViewHolder reads.
         */
        override fun getItemCount() = storeList.size

        inner class StoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val itemLayout: LinearLayout = view.findViewById(R.id.item_layout)
            val nameView: TextView = view.findViewById(R.id.item_title)
            val image: RoundedImageView = view.findViewById(R.id.item_image)
            val statusView: TextView = view.findViewById(R.id.item_body)
            val detailsView: TextView = view.findViewById(R.id.item_info)

            /**
             * Hides the invoice and price views of the shared row layout, which this list does not
             * fill, and applies the app font once per holder.
             */
            init {
                view.findViewById<View>(R.id.item_invoice).visibility = View.GONE
                view.findViewById<View>(R.id.item_price).visibility = View.GONE
                AppUtils.applyFontToViews(itemLayout)
            }
        }
    }

    /**
     * One list row: imageTimestamp holds the update-time column used for image loading, and
     * current marks the default store.
     */
    class StoreItem {
        var id: Long = 0
        var name = ""
        var imageTimestamp: Long = 0
        var current = false
    }
}
