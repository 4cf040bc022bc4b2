/*
 * Lists the catalogs stored in the local database, lets the user narrow them with a search box,
 * and opens a catalog or its menu on tap. loadCatalogs rebuilds allCatalogs from a raw query,
 * filtered by the user's order-view permission level, then copies it into visibleCatalogs.
 * filterCatalogs rebuilds visibleCatalogs from allCatalogs on every search edit. CatalogAdapter
 * reads only visibleCatalogs, so each change to that list is followed by notifyDataSetChanged. The
 * list is reloaded in onResume and again after a swipe-triggered sync.
 */
package ir.zallemex.supermarket.order.catalog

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
import app.account.AccountManager
import app.catalog.CatalogRepository
import app.marketer.PermissionManager
import app.sync.SyncController
import com.makeramen.roundedimageview.RoundedImageView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import premium.PremiumManager
import tools.AppUtils
import tools.Extensions
import tools.activity.SecureBaseActivity
import tools.custom_views.MyRecyclerView
import java.util.Locale
import widgets.FormViews

class ActivityCatalogList : SecureBaseActivity() {
    /**
     * Display values for one catalog row; imageUrl is filled from the repository's info column,
     * and onlineStatus is compared against 1 and 0 in bindItem.
     */
    class Catalog {
        var id: Long = 0
        var title: String = ""
        var imageUrl: String = ""
        var itemCountText: String = ""
        var onlineStatus: Int = 0
        var timestamp: Long = 0
    }

    lateinit var recyclerView: MyRecyclerView
    lateinit var edtSearch: EditText
    /**
     * Set once in onCreate from PremiumManager; when false, bindItem shows an empty status line
     * for every catalog.
     */
    var showOnlineStatus: Boolean = false
        private set
    /**
     * allCatalogs is the full result of the last load and the source for every filter pass;
     * visibleCatalogs is the subset the adapter shows, by position.
     */
    val allCatalogs = ArrayList<Catalog>()
    val visibleCatalogs = ArrayList<Catalog>()
    lateinit var mAdapter: CatalogAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalog_list)

        if (!PermissionManager.isAdmin()) {
            showErrorAndExit()
        }
        showOnlineStatus = PremiumManager.instance.isCatalog

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        mAdapter = CatalogAdapter()
        recyclerView.setAdapter(mAdapter)

        edtSearch = findViewById(R.id.edit_search)
        edtSearch.setHint(getString(R.string.search_card_hint))
        // Every edit re-filters from allCatalogs, so deleting characters widens the result again.
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                filterCatalogs()
            }
        })

        FormViews.instance.createEndText(
            this,
            "کاتالوگ، لیستی از کالاها میباشد که میتوانید در بخش سفارش\u200cگیری استفاده کنید.\n" +
                "در این قسمت میتوایند چندین کاتالالوگ کالایی ثبت کنید "
        )
        findViewById<View>(R.id.button_add).visibility = View.VISIBLE

        findViewById<View>(R.id.button_add).setOnClickListener { v ->
            startActivity(Intent(this@ActivityCatalogList, ActivityAddOrEditCatalog::class.java))
        }

        loadCatalogs()
        // The sync callback reloads whatever its changed flag is; both exits of loadCatalogs set
        // isRefreshing to false, which stops the refresh indicator.
        swipeRefreshLayout.setOnRefreshListener {
            SupermarketApp.syncController.start(
                this
            ) { changed -> loadCatalogs() }
        }
    }

    override fun onResume() {
        super.onResume()
        loadCatalogs()
    }

    fun loadCatalogs() {
        // The level for the order-view permission decides which catalogs are listed: none at
        // _VIEW_LEVEL, only the user's own at _GRANTED_LEVEL, and all non-removed ones at any
        // other level.
        val permissionLevel = PermissionManager.getPermissionLevel(PermissionManager._VIEW_ORDER_PERMISSION)
        // No catalog list at this level
        if (permissionLevel == PermissionManager._VIEW_LEVEL) {
            // This early return leaves allCatalogs and visibleCatalogs as they were, so anything
            // loaded earlier stays on screen.
            swipeRefreshLayout.isRefreshing = false
            return
        }
        val currentUsername = AccountManager.getUserName()
        // Cleared before refilling so repeated loads from onCreate, onResume and sync do not
        // duplicate rows.
        allCatalogs.clear()
        // Only rows whose remove column is 0 are read, ordered by the id column descending, so the
        // highest ids come first.
        val cursor = SupermarketApp.instance.database.rawQuery(
            "SELECT * FROM catalog WHERE  ${CatalogRepository.removeColumn} = 0 order by id desc",
            null
        )
        while (cursor.moveToNext()) {
            // At this level only the current user's own catalogs are listed
            if (permissionLevel == PermissionManager._GRANTED_LEVEL) {
                val owner = Extensions.getCursorString(cursor, CatalogRepository.insertByUserColumn)
                // Rows inserted by another username are skipped, so at this level a user sees only
                // catalogs they created.
                if (owner != currentUsername) {
                    continue
                }
            }

            val catalog = Catalog()
            catalog.id = Extensions.getCursorLong(cursor, "catalog_id")
            catalog.onlineStatus = Extensions.getCursorInt(cursor, "is_online")
            catalog.title = Extensions.getCursorString(cursor, "title")
            catalog.imageUrl = Extensions.getCursorString(cursor, CatalogRepository.infoColumn)
            catalog.timestamp = Extensions.getCursorLong(cursor, CatalogRepository.insertTimeColumn)
            // The item count is the number of non-empty pieces of content split on '#'; for
            // example "#12#45#" splits into "", "12", "45", "" and gives 2, while an empty content
            // gives 0.
            val contentParts = Extensions.getCursorString(cursor, "content").split("#")
            val filteredParts = ArrayList<String>()
            for (part in contentParts) {
                if (part.length > 0) {
                    filteredParts.add(part)
                }
            }
            catalog.itemCountText = filteredParts.size.toString() + " " + getString(R.string.product)
            allCatalogs.add(catalog)
        }
        cursor.close()

        if (allCatalogs.size == 0) {
            recyclerView.showMessage(R.drawable.ic_no_catalog_white, R.string.no_catalog)
        }

        // The visible list is reset to the full list even if the search box still holds text, so
        // an active search is not reapplied after a reload.
        visibleCatalogs.clear()
        visibleCatalogs.addAll(allCatalogs)
        mAdapter.notifyDataSetChanged()
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * An empty query restores the full list. Otherwise a catalog matches when its id, as a decimal
     * string, contains the digit-normalized query, or when its title or imageUrl contains the
     * query ignoring case in the default locale. For example, id 105 matches the query "05". Any
     * exception is swallowed, which can leave visibleCatalogs partly filled.
     */
    fun filterCatalogs() {
        try {
            val query = edtSearch.text.toString()
            if (query.length == 0) {
                visibleCatalogs.clear()
                visibleCatalogs.addAll(allCatalogs)
                mAdapter.notifyDataSetChanged()
                return
            }

            visibleCatalogs.clear()
            // The adapter is notified right after clearing, so it never holds positions beyond the
            // emptied list while the loop refills it.
            mAdapter.notifyDataSetChanged()

            for (i in allCatalogs.indices) {
                val catalog = allCatalogs[i]
                if (catalog.id.toString().contains(AppUtils.normalizeDigits(query))) {
                    visibleCatalogs.add(catalog)
                } else if (catalog.title.lowercase(Locale.getDefault())
                        .contains(query.lowercase(Locale.getDefault()))
                    || catalog.imageUrl.lowercase(Locale.getDefault())
                        .contains(query.lowercase(Locale.getDefault()))
                ) {
                    visibleCatalogs.add(catalog)
                }
            }
            mAdapter.notifyDataSetChanged()
        } catch (ignored: Exception) {
        }
    }

    inner class CatalogAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            // There is one view type, so every row is inflated from the same layout and cast back
            // to CatalogViewHolder in onBindViewHolder.
            val view = LayoutInflater.from(this@ActivityCatalogList)
                .inflate(R.layout.group_card_products_list, parent, false)
            return CatalogViewHolder(view)
        }

        fun bindItem(holder: CatalogViewHolder, position: Int) {
            val catalog = visibleCatalogs[position]
            // Three cases: online status 1 or 0 show a matching label only when showOnlineStatus
            // is true; any other value, or the flag being off, clears the text.
            if (showOnlineStatus && catalog.onlineStatus == 1) {
                holder.statusText.setText(Html.fromHtml(Extensions.toSafeText("کاتالوگ آنلاین فعال")))
            } else if (showOnlineStatus && catalog.onlineStatus == 0) {
                holder.statusText.setText(Html.fromHtml("کاتالوگ آنلاین غیرفعال"))
            } else {
                holder.statusText.setText(Html.fromHtml(""))
            }
            // The title is followed by the item count text, for example "Drinks" and "(3
            // product)", with the count passed through toCompactText before HTML parsing.
            holder.titleText.setText(Html.fromHtml(catalog.title + Extensions.toCompactText("  (" + catalog.itemCountText + ")")))
            holder.layout.setOnClickListener { v ->
                CatalogRepository.openCatalog(this@ActivityCatalogList, catalog.id)
            }
            // The position passed to the menu is looked up again with indexOf when clicked, not
            // the bound position; since Catalog does not override equals, this is the object's
            // current index in visibleCatalogs.
            holder.viewButton.setOnClickListener { v ->
                ActivityViewCatalog.showCatalogMenu(
                    this@ActivityCatalogList,
                    catalog.id,
                    visibleCatalogs.indexOf(
                        catalog
                    )
                )
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindItem(holder as CatalogViewHolder, position)
        }

        override fun getItemCount(): Int {
            return visibleCatalogs.size
        }

        inner class CatalogViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val layout: LinearLayout = view.findViewById(R.id.root_layout)
            val titleText: TextView = view.findViewById(R.id.text_title)
            val statusText: TextView = view.findViewById(R.id.text_status)
            val detailText: TextView
            val imageView: RoundedImageView
            val viewButton: TextView = view.findViewById(R.id.text_calculate_balance)

            /**
             * Forces the status line and view button visible and hides the per-row menu button,
             * since the shared layout is reused here, then applies the app font to the whole row.
             */
            init {
                detailText = view.findViewById(R.id.text_describe)
                viewButton.visibility = View.VISIBLE
                statusText.visibility = View.VISIBLE
                imageView = view.findViewById(R.id.image_view)
                titleText.tag = "m"
                view.findViewById<View>(R.id.button_menu).visibility = View.GONE
                AppUtils.applyFontToViews(layout)
            }
        }
    }
}
