/*
 * Lists the non-removed rows of the local service table, limited by the user's view permission,
 * and lets the user search them by name. onCreate wires the views and reads the permission level
 * and user name, and onResume calls reload, which runs loadServices to fill services and then
 * updateList to copy it into displayedServices for the adapter. Each change to the search text
 * runs filterServices, which rebuilds displayedServices from services, scored and sorted, while an
 * empty search falls back to a full reload. Swipe-to-refresh clears the search, runs a sync and
 * reloads only when the sync reports success.
 */
package ir.zallemex.supermarket.product.product.service

import app.account.AccountManager
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import app.media.ImageLoader
import app.marketer.PermissionManager
import premium.PremiumManager
import service.ServiceRepo
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions as CursorReader
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyImageView
import tools.custom_views.MyRecyclerView
import tools.custom_views.SearchBar
import java.util.Locale

class ActivityListService : SecureBaseActivity() {

    lateinit var searchBar: SearchBar
    lateinit var adapter: ServiceAdapter
    val displayedServices = ArrayList<ServiceItem>()
    lateinit var recyclerView: MyRecyclerView
    val services = ArrayList<ServiceItem>()
    var searchText = ""
        private set
    private var searchWatcher: TextWatcher? = null
    /**
     * Until onCreate reads the real level this holds the value that loadServices treats as no
     * access; _GRANTED_LEVEL limits the list to the current user's rows, and any other level shows
     * every row.
     */
    private var sortMode = PermissionManager._VIEW_LEVEL
    private var filterValue = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_list2)
        searchBar = findViewById(R.id.searchBar)
        setTitleResId(R.string.services)


        // Both values are read once per activity instance, so a permission or account change shows
        // only after the activity is recreated.
        sortMode = PermissionManager.getPermissionLevel(PermissionManager._VIEW_SERVICE_PERMISSION)
        filterValue = AccountManager.getUserName()

        recyclerView = findViewById(R.id.recyclerView)
        findViewById<View>(R.id.addProduct).apply {
            visibility = View.VISIBLE
            setOnClickListener { openAddService(it) }
        }

        adapter = ServiceAdapter()
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        recyclerView.setAdapter(adapter)
        recyclerView.showMessage(R.drawable.ic_loading, 0)

        swipeRefreshLayout.setOnRefreshListener { onRefresh() }
        addSearchWatcher()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume brings in services added or edited in other screens when the
        // user returns.
        reload()
    }

    /**
     * The watcher is detached while the text is emptied so that filterServices, and through it a
     * second reload, does not run; it is attached again afterwards.
     */
    fun clearSearch() {
        searchBar.editText.removeTextChangedListener(searchWatcher)
        searchBar.editText.setText("")
        searchBar.editText.addTextChangedListener(searchWatcher)
    }

    fun reload() {
        swipeRefreshLayout.isRefreshing = true
        searchBar.setHint(getString(R.string.search_in_all_services))
        loadServices()
    }

    fun loadServices() {
        // Without view access the list is emptied, a message is shown and no query runs.
        services.clear()
        if (sortMode == PermissionManager._VIEW_LEVEL) {
            recyclerView.showMessage(R.drawable.ic_person_box, R.string.you_can_not_view_services)
            services.clear()
            displayedServices.clear()
            if (adapter != null) {
                adapter!!.notifyDataSetChanged()
            }
            swipeRefreshLayout.isRefreshing = false
            return
        }

        // The query runs on the calling thread; rows come newest update first, and that order is
        // kept in the list until a search re-sorts it.
        val cp = SupermarketApp.instance.database
                .rawQuery("SELECT * FROM service where remove = 0 ORDER BY ${ServiceRepo.updateTimeColumn} desc;", null)

        while (cp.moveToNext()) {
            // At the granted level, rows whose insert-by-user column differs from the stored user
            // name are skipped.
            if (sortMode == PermissionManager._GRANTED_LEVEL && CursorReader.getCursorString(cp, ServiceRepo.insertByUserColumn) != this.filterValue) {
                continue
            }
            val service = ServiceItem()
            service.id = AppUtils.getLongFromCursor(cp, "service_id")
            // Rows with a zero service_id are left out of the list.
            if (service.id != 0L) {
                service.name = CursorReader.getCursorString(cp, "name")
                service.unit = CursorReader.getCursorString(cp, "unit")
                service.fixPrice = CursorReader.getCursorDouble(cp, "fix_price")
                service.price = CursorReader.getCursorDouble(cp, "price")
                // The update time is kept as extraId and passed to the image loader and to the
                // options dialog along with the id.
                service.extraId = AppUtils.getLongFromCursor(cp, ServiceRepo.updateTimeColumn)
                services.add(service)
            }
        }

        cp.close()

        runOnUiThread { updateList() }
    }

    /**
     * Shows the loaded list in full; when it is empty the loading message is replaced by a prompt
     * to add a service.
     */
    private fun updateList() {
        displayedServices.clear()
        displayedServices.addAll(services)
        adapter!!.notifyDataSetChanged()
        swipeRefreshLayout.isRefreshing = false
        recyclerView.showMessage(R.drawable.ic_loading, 0)
        if (services.size == 0) {
            recyclerView.showMessage(R.drawable.ic_no_service, R.string.click_add_new_service)
        }
    }

    fun openAddService(v: View) {
        val pm = PremiumManager.instance
        // Users with neither premium flag may hold at most five services: with five stored ids,
        // the subscription dialog opens instead of the add screen.
        if (!pm.isPremiumLocal && !pm.isPremiumServer && ServiceRepo.getAllIds().size >= 5) {
            AppDialogs.instance.showSubscriptionDialog(this)
            return
        }
        startActivity(Intent(self, ActivityAddOrEditService::class.java))
    }

    private fun onRefresh() {
        clearSearch()
        // The callback reloads the list only when the sync reports success, but the refresh
        // indicator is cleared in both cases.
        SupermarketApp.syncController.start(this) { loadFinished -> onLoadFinished(loadFinished) }
    }

    private fun onLoadFinished(everyThingIsOk: Boolean) {
        if (everyThingIsOk)
            loadServices()
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Each space-separated word of the trimmed query is tested against the name as is, after digit
     * normalization, with U+0622 replaced by U+0627, and ignoring case. A case-insensitive hit
     * adds 10; a hit found only another way adds countMatches over the whole query. For example,
     * "oil change" against "Oil Change" scores 20. A service is added once however many words
     * match.
     */
    fun filterServices() {
        searchText = searchBar.text.trim()
        if (searchText.isEmpty()) {
            // An empty query calls onResume, which reloads the full list from the database.
            onResume()
            return
        }

        displayedServices.clear()

        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }

        for (service in services) {
            service.score = 0
            for (word in searchText.split(" ").filter { it.isNotEmpty() }) {
                if (service.name.contains(word)
                        || AppUtils.normalizeDigits(service.name).contains(AppUtils.normalizeDigits(word))
                        || service.name.replace("\u0622", "\u0627").contains(word.replace("\u0622", "\u0627"))
                        || service.name.replace("\u0622", "\u0627").contains(word.replace("\u0622", "\u0627"))
                        || service.name.lowercase(Locale.getDefault()).contains(word.lowercase(Locale.getDefault()))) {

                    if (service.name
                                    .lowercase(Locale.getDefault())
                                    .contains(word.lowercase(Locale.getDefault()))
                    ) {
                        service.score += 10
                    } else {
                        service.score += countMatches(service.name, searchText)
                    }
                    if (!displayedServices.contains(service)) {
                        displayedServices.add(service)
                    }
                }
            }
        }

        // Highest score first; the sort is stable, so ties keep their update-time order.
        displayedServices.sortWith { o1, o2 -> o2.score - o1.score }

        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }

    }

    /**
     * Adds 2 for every place each space-separated word of subString occurs in string, trying start
     * positions from 1 onward, so an occurrence at position 0 is not counted. For "abab" and "ab",
     * only position 2 matches, giving 2. A null string throws a NullPointerException.
     */
    fun countMatches(string: String?, subString: String): Int {
        var count = 0
        for (word in subString.split(" ")) {
            for (i in 1 until string!!.length) {
                if (string.length >= i + word.length) {
                    if (string.substring(i, i + word.length) == word) {
                        count += 2
                    }
                }
            }
        }
        return count
    }

    fun addSearchWatcher() {
        searchWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                filterServices()
            }
        }
        searchBar.editText.addTextChangedListener(searchWatcher)

    }

    /**
     * The first back press clears the search, which through the watcher restores the full list; a
     * second press leaves the screen.
     */
    override fun onBackPressed() {
        if (searchBar.editText.text.isNotEmpty()) {
            searchBar.editText.setText("")
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Reads the activity's displayedServices and searchText directly, so callers must call
     * notifyDataSetChanged after changing that list.
     */
    inner class ServiceAdapter : RecyclerView.Adapter<ServiceAdapter.ServiceViewHolder>() {

        override fun getItemCount(): Int {
            return displayedServices.size
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ServiceViewHolder {
            val view = layoutInflater.inflate(R.layout.row_product, viewGroup, false)
            return ServiceViewHolder(view)
        }

        override fun onBindViewHolder(holder: ServiceViewHolder, i: Int) {

            bind(holder, i)
        }

        /**
         * Highlighting uses a case-sensitive replace. For the name "Oil" and the search "oil", the
         * case-insensitive check passes but nothing is replaced, so the name is shown without red
         * text.
         */
        private fun bind(holder: ServiceViewHolder, i: Int) {
            val service = displayedServices[i]
            if (searchText.isEmpty()) {
                holder.nameText.text = Html.fromHtml(AppUtils.wrapBold(service.name))
            } else {
                var text = service.name
                if (service.name.lowercase(Locale.getDefault()).contains(searchText.lowercase(Locale.getDefault()))) {
                    text = service.name.replace(searchText, AppUtils.wrapRedFont(searchText))
                } else if (service.name.contains(searchText)) {
                    text = service.name.replace(searchText, AppUtils.wrapRedFont(searchText))
                }
                holder.nameText.text = Html.fromHtml(AppUtils.wrapBold(text))
            }

            // Images are keyed by "service_" plus the id.
            holder.imageLoader.loadImage(self, "service_" + service.id, holder.image.imageView,
                    service.extraId)

            holder.priceText.text = Html.fromHtml(getString(R.string.price) + " : "
                    + PriceFormatter.formatPlain(service.price) + " "
                    + SupermarketApp.instance.currency)

            holder.itemLayout.setOnClickListener { view -> onItemClick(service, i, view) }
            holder.detailsButton.setOnClickListener { v -> onDetailsClick(service, v) }

        }

        /**
         * Users with neither premium flag can open only the first ten rows, counted by position in
         * the list as displayed (filtered or not); other rows open the subscription dialog.
         */
        private fun onItemClick(service: ServiceItem, i: Int, v: View) {
            val pm = PremiumManager.instance

            if (pm.isPremiumLocal || pm.isPremiumServer) {
                startActivity(Intent(self, ActivityViewService::class.java)
                        .putExtra("service_id", service.id))
            } else {
                if (i < 10)
                    startActivity(Intent(self, ActivityViewService::class.java)
                            .putExtra("service_id", service.id))
                else
                    AppDialogs.instance.showSubscriptionDialog(self)

            }
        }

        private fun onDetailsClick(service: ServiceItem, v: View) {
            ActivityViewService.showServiceOptions(self, service, service.id, service.extraId)
        }

        /**
         * Reuses the product row layout, labels it as a service and hides the classification,
         * quality and discount price views.
         */
        inner class ServiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val itemLayout: LinearLayout = itemView.findViewById(R.id.itemLayout)
            val nameText: TextView = itemView.findViewById(R.id.textName)
            val priceText: TextView = itemView.findViewById(R.id.textPrice)
            val detailsButton: TextView = itemView.findViewById(R.id.buttonDetails)
            val image: MyImageView = itemView.findViewById(R.id.imageProduct)
            private val unitText: TextView = itemView.findViewById(R.id.textUnit)
            private val actionLayout: LinearLayout = itemView.findViewById(R.id.actionLayout)
            val imageLoader: ImageLoader
            private val labelText: TextView


            init {
                labelText = itemView.findViewById(R.id.label)
                labelText.text = getString(R.string.service)
                itemView.findViewById<View>(R.id.classificationText).visibility = View.GONE
                itemView.findViewById<View>(R.id.qualityText).visibility = View.GONE
                itemView.findViewById<View>(R.id.textDiscountPrice).visibility = View.GONE

                image.setTitle(R.string.service_image)
                image.setCornerRadios(AppUtils.getDimension2(R.dimen.corner_radios))
                imageLoader = ImageLoader()
                AppUtils.applyFontToViews(itemLayout)
            }
        }

    }

    /**
     * score is working state for filterServices and is reset on each search; no equals is defined,
     * so the contains check in filterServices compares by identity.
     */
    class ServiceItem {
        var id: Long = 0
        var extraId: Long = 0
        var name: String = ""
        var price: Double = 0.0
        var unit: String = ""
        var score: Int = 0
        var fixPrice: Double = 0.0
    }
}
