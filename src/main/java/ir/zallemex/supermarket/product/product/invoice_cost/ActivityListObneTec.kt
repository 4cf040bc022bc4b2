/*
 * Shows a searchable list of the rows in the invoice_cost table. Each row opens a detail screen.
 * loadInvoiceCosts fills allItems on every onResume and after a successful sync, and
 * refreshItemsOnUiThread then copies those rows into filteredItems, which ObneTecAdapter binds.
 * Each edit of the search bar runs filterItemsByQuery through the stored TextWatcher; it rebuilds
 * filteredItems as a score-sorted subset and stores the trimmed text in query, which bindItem
 * reads to highlight names. clearSearchText detaches that watcher while it blanks the field, so
 * clearing does not start a filter pass.
 */
package ir.zallemex.supermarket.product.product.invoice_cost

import app.account.AccountManager
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import obnetec.ObneTecRepo
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import java.util.Collections
import java.util.Locale
import app.media.ImageLoader
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyImageView
import tools.custom_views.MyRecyclerView
import tools.custom_views.SearchBar
import widgets.FormViews

class ActivityListObneTec : SecureBaseActivity() {

    /**
     * allItems holds every loaded row. filteredItems is the subset on screen, and the adapter's
     * item count and binding read only this list.
     */
    val allItems = ArrayList<ObneTecItem>()
    val filteredItems = ArrayList<ObneTecItem>()

    private var textWatcher: TextWatcher? = null
    lateinit var searchBar: SearchBar
    /**
     * This is the last trimmed search text. filterItemsByQuery sets it, clearSearchText empties
     * it, and bindItem uses it to choose which part of a name to highlight.
     */
    var query: String = ""
        private set
    private var savedValue: String = ""
    lateinit var adapter: ObneTecAdapter
    lateinit var recyclerView: MyRecyclerView

    /**
     * score is only meaningful inside filterItemsByQuery, which resets it to zero for every item
     * at the start of each pass.
     */
    class ObneTecItem {
        var id: Long = 0
        var name: String = ""
        var unit: String = ""
        var price: Double = 0.0
        var score = 0
        var imageId: Long = 0
    }

    /**
     * The adapter is inner so that it can read the activity's filteredItems and query directly.
     */
    inner class ObneTecAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = filteredItems.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ObneTecViewHolder).bindItem(position)
        }

        /**
         * This only ever creates ObneTecViewHolder, which is why the cast in onBindViewHolder
         * holds.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ObneTecViewHolder(layoutInflater.inflate(R.layout.row_invoice_cost, parent, false))
        }

        /**
         * Opens the detail screen and passes the row id under the extra key "invoice_cost_id".
         */
        private fun openInvoiceDetails(item: ObneTecItem, view: View) {
            startActivity(
                Intent(self, ActivityViewObneTec::class.java)
                    .putExtra("invoice_cost_id", item.id)
            )
        }

        private fun showInvoiceDialog(item: ObneTecItem, view: View) {
            ActivityViewObneTec.showOptions(self, item, item.id, item.imageId)
        }

        inner class ObneTecViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val contentLayout = view.findViewById<LinearLayout>(R.id.rowInvoiceCostlayoutContent)
            val nameText = view.findViewById<TextView>(R.id.rowInvoiceNameTextView)
            private val placeholderText = view.findViewById<TextView>(R.id.rowInvoiceRemark)
            private val unitText = view.findViewById<TextView>(R.id.rowInventoryTextViewUnit)
            val priceText = view.findViewById<TextView>(R.id.rowCalculatedCostPriceTextView)
            val detailsText = view.findViewById<TextView>(R.id.rowObneTecTextViewDetails)
            val image = view.findViewById<MyImageView>(R.id.rowObneTecMyImageAttached)
            private val actionLayout = view.findViewById<LinearLayout>(R.id.rowObneTecLayoutAction)

            /**
             * This runs once per created holder, not once per bind, so the hidden controls and
             * image styling persist when the holder is recycled.
             */
            init {
                placeholderText.setText(getString(R.string.Remark))
                view.findViewById<View>(R.id.rowInventoryTextViewDetails).setVisibility(View.GONE)
                view.findViewById<View>(R.id.rowInventoryTextViewEdit).setVisibility(View.GONE)
                view.findViewById<View>(R.id.rowInventoryTextViewDelete).setVisibility(View.GONE)
                image.setTitle(R.string.Invoice)
                image.setCornerRadios(AppUtils.getDimension2(R.dimen.corner_radios_rectangle))
                AppUtils.applyFontToViews(contentLayout)
            }

            fun bindItem(position: Int) {
                val item = filteredItems[position]
                if (query.isEmpty()) {
                    nameText.setText(Html.fromHtml(AppUtils.wrapBold(item.name)))
                } else {
                    var name = item.name
                    // The check ignores case, but String.replace matches case exactly. Only
                    // occurrences written in the query's own case get wrapped in red; for example,
                    // query "milk" on the name "Milk bar" passes the check and nothing is wrapped.
                    if (item.name.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))) {
                        name = name.replace(query, AppUtils.wrapRedFont(query))
                    } else if (item.name.contains(query)) {
                        name = name.replace(query, AppUtils.wrapRedFont(query))
                    }
                    nameText.setText(Html.fromHtml(AppUtils.wrapBold(name)))
                }

                // The image key is built from the row id, and imageId is passed along as loaded in
                // loadInvoiceCosts.
                ImageLoader().loadImage(self,"invoice_cost_" + item.id, image.imageView, item.imageId)
                priceText.setText(Html.fromHtml(getString(R.string.Amount) + " : " + PriceFormatter.formatPlain(item.price) + " " + SupermarketApp.currency))

                // Listeners are set again on every bind, so a recycled holder acts on its current
                // item rather than an earlier one.
                contentLayout.setOnClickListener { openInvoiceDetails(item, it) }
                detailsText.setOnClickListener { showInvoiceDialog(item, it) }
            }
        }
    }

    private fun refreshItemsOnUiThread() {
        // An active search is applied again to the reloaded rows; otherwise every loaded row is shown.
        filteredItems.clear()
        filteredItems.addAll(allItems)
        adapter.notifyDataSetChanged()
        // Reads the search bar text directly, so a search typed before a reload is applied again
        // to the fresh rows.
        if (searchBar.text.trim().isNotEmpty()) {
            filterItemsByQuery()
        }
        // Stops the pull-to-refresh spinner in case this reload came from a refresh.
        swipeRefreshLayout.isRefreshing = false
    }

    // Adds two points for every occurrence of a query word that does not start at the first character.
    fun countWordMatches(fullText: String?, subString: String): Int {
        var result = 0

        for (word in subString.split(" ".toRegex()).toTypedArray()) {
            // Index 0 is never compared. For fullText "abab" and word "ab": i=1 gives "ba", i=2
            // gives "ab" (+2), and i=3 is skipped because 3+2 exceeds 4, so the result is 2.
            for (i in 1 until fullText!!.length) {
                if (fullText.length >= i + word.length) {
                    if (fullText.substring(i, i + word.length) == word) {
                        result += 2
                    }
                }
            }
        }

        return result
    }

    fun filterItemsByQuery() {
        query = searchBar.text.trim()
        // An empty query goes through onResume, which reloads rows from the database and shows all
        // of them.
        if (query.length == 0) {
            onResume()
            return
        }
        filteredItems.clear()
        adapter.notifyDataSetChanged()
        for (item in allItems) {
            item.score = 0
            // A row is kept if any single query word matches. Matching words add to its score, but
            // the contains check adds it to filteredItems only once.
            for (word in query.split(" ").filter { it.isNotEmpty() }) {
                // The tests are a plain substring match, a match after normalizeDigits on both
                // sides, a match with آ folded to ا, and a match that ignores case.
                if (item.name.contains(word)
                    || AppUtils.normalizeDigits(item.name).contains(AppUtils.normalizeDigits(word))
                    || item.name.replace("آ", "ا").contains(word.replace("آ", "ا"))
                    || item.name.replace("آ", "ا").contains(word.replace("آ", "ا"))
                    || item.name.lowercase(Locale.getDefault()).contains(word.lowercase(Locale.getDefault()))
                ) {
                    // A case-insensitive hit adds 10. Otherwise the score gets countWordMatches of
                    // the whole query, not of this word. For query "ab cd" on the name "xab", "ab"
                    // adds 10 and "cd" adds nothing.
                    if (item.name.lowercase(Locale.getDefault()).contains(word.lowercase(Locale.getDefault()))) {
                        item.score += 10
                    } else {
                        item.score += countWordMatches(item.name,query)
                    }
                    if (!filteredItems.contains(item)) {
                        filteredItems.add(item)
                    }
                }
            }
        }

        // Highest score comes first. Collections.sort is stable, so rows with equal scores keep
        // the database order, newest update first.
        Collections.sort(filteredItems) { o1, o2 -> o2.score - o1.score }
        adapter.notifyDataSetChanged()
    }

    /**
     * The watcher is kept in a field so that clearSearchText can remove and re-add the same
     * instance.
     */
    fun setupSearchWatcher() {
        textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                filterItemsByQuery()
            }
        }
        searchBar.editText.addTextChangedListener(textWatcher)
    }

    override fun onBackPressed() {
        // The first back press only clears the search. The watcher then sees empty text and
        // reloads the full list; the next press leaves the screen.
        if (searchBar.editText.getText().length > 0) {
            searchBar.editText.setText("")
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_list_invoice_cost)
        searchBar = findViewById(R.id.activity_list_invoice_cost_search_bar)
        titleResId = R.string.ObneTec
        searchBar.setHint(getString(R.string.InvoiceNumber))
        savedValue = AccountManager.getUserName()
        recyclerView = findViewById(R.id.activity_list_invoice_cost_recycler_view)
        findViewById<View>(R.id.addbutton).setVisibility(View.VISIBLE)
        findViewById<View>(R.id.addbutton).setOnClickListener { view -> onAddButtonClick(view) }
        val addedLabel = FormViews.createTextView(self, mString = getString(R.string.ListOfObneTec), gravity = Gravity.CENTER)
        findViewById<LinearLayout>(R.id.activity_list_product_main_linear_layout).addView(addedLabel, 0)

        // The adapter and search bar are set before onResume runs loadInvoiceCosts, which needs
        // both when it refreshes.
        adapter = ObneTecAdapter()
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        recyclerView.setAdapter(adapter)
        recyclerView.showMessage(R.drawable.ic_no_verified, 0)
        swipeRefreshLayout.setOnRefreshListener { onRefreshRequested() }
        setupSearchWatcher()
    }

    override fun onResume() {
        super.onResume()
        loadInvoiceCosts()
    }

    private fun onAddButtonClick(view: View) {
        startActivity(Intent(self,ActivityAddOrEditObneTec::class.java))
    }

    private fun onRefreshRequested() {
        // The search is cleared before syncing so that the reloaded list is shown unfiltered.
        clearSearchText()
        SupermarketApp.syncController.start(self) { success ->
            onRefreshResult(success)
        }
    }

    /**
     * The list is reloaded only after a successful sync, but the spinner is stopped either way.
     */
    private fun onRefreshResult(success: Boolean) {
        if (success) {
            loadInvoiceCosts()
        }
        swipeRefreshLayout.setRefreshing(false)
    }

    fun clearSearchText() {
        searchBar.editText.removeTextChangedListener(textWatcher)
        searchBar.editText.setText("")
        searchBar.editText.addTextChangedListener(textWatcher)
        query = ""
        filteredItems.clear()
        filteredItems.addAll(allItems)
        adapter.notifyDataSetChanged()
    }

    /**
     * Loads rows not marked removed, newest first by the repository's update-time column,
     * replacing the previous contents of allItems.
     */
    fun loadInvoiceCosts() {
        allItems.clear()

        val cursor: Cursor = SupermarketApp.database.rawQuery("SELECT * FROM invoice_cost where remove = 0 ORDER BY " + ObneTecRepo.updateTimeColumn + " desc;", null)

        while (cursor.moveToNext()) {
            val item = ObneTecItem()
            item.id = AppUtils.getLongFromCursor(cursor, "invoice_cost_id")
            // Rows whose id reads as 0 are skipped and never shown.
            if (item.id == 0L) continue
            item.name = Extensions.getCursorString(cursor, "name")
            item.unit = Extensions.getCursorString(cursor, "unit")
            item.price = Extensions.getCursorDouble(cursor, "price")

            // imageId takes the update-time column's value, not an image column. It goes to
            // loadImage and showOptions.
            item.imageId = AppUtils.getLongFromCursor(cursor, ObneTecRepo.updateTimeColumn)
            allItems.add(item)
        }

        cursor.close()

        // The list views are touched only on the UI thread. Called from onResume, runOnUiThread
        // runs the refresh at once.
        runOnUiThread { refreshItemsOnUiThread() }
    }

}
