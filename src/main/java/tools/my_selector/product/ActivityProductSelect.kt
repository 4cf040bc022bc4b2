/*
 * Loads rows from the database into items, shows the ones matching the search text through
 * filteredItems, and hands chosen keys to a callback stored in the companion. launch,
 * selectProducts and openSelector all go through startPicker, which resets the shared selectedKeys
 * and sets one of the two callbacks. Whether multiSelectCallback is set decides the mode for the
 * whole screen: whether txt_back shows, whether rows show a checkbox, and what a row tap does.
 * Keys are toggled in selectedKeys as rows are tapped and are copied out on confirm.
 */
package tools.my_selector.product

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.Extensions
import tools.activity.SecureBaseActivity
import tools.custom_views.SearchBar

/**
 * Picks products and SKUs. Each item is handed back as "product<id>" (a product without SKUs) or
 * "sku<id>"; an advanced product is listed only through its SKUs.
 * Single selection returns one key and closes at once. Multi selection starts from the keys given,
 * toggles rows, and returns the whole selection when txt_back is tapped.
 * With a "person_id" extra in the given intent (the return screen), the rows are instead the stock
 * rows of that person's invoices, sales when "isBackFromSell" is true and purchases otherwise, and
 * each key is the plain in_out id.
 *
 * As in ActivitySelectList, the pending callback is kept in the companion, so one selection can be
 * pending at a time.
 */
class ActivityProductSelect : SecureBaseActivity() {

    companion object {
        private var singleSelectCallback: ((String) -> Unit)? = null
        private var multiSelectCallback: ((ArrayList<String>) -> Unit)? = null
        /**
         * The keys live in the companion so the activity can read the keys set before it started.
         * A row is checked when its key is in this list.
         */
        private val selectedKeys: ArrayList<String> = ArrayList()

        private fun startPicker(
            activity: Activity,
            selected: List<String>?,
            intent: Intent?,
            single: ((String) -> Unit)?,
            multi: ((ArrayList<String>) -> Unit)?
        ) {
            // Clearing first drops the keys of any earlier selection, so each picker opens with
            // only the keys it was given.
            selectedKeys.clear()
            if (selected != null) selectedKeys.addAll(selected)
            singleSelectCallback = single
            multiSelectCallback = multi
            // The caller's intent travels nested under this extra name, and onCreate reads it back
            // from there. With no intent, the normal product and SKU list is shown.
            activity.startActivity(
                Intent(activity, ActivityProductSelect::class.java)
                    .putExtra("android.intent.extra.INTENT", intent)
            )
        }

        /** Picks one product or SKU. */
        fun launch(activity: Activity, work: (String) -> Unit) {
            startPicker(activity, null, null, work, null)
        }

        fun selectProducts(activity: Activity, selectedIds: ArrayList<Any>, work: (ArrayList<Any>) -> Unit) {
            // Each id becomes its string form, so it preselects a row only when that string equals
            // the row's key, such as "product5". The keys that come back are strings, copied into
            // an ArrayList<Any>.
            startPicker(activity, selectedIds.map { "" + it }, null, null) { keys -> work(ArrayList<Any>(keys)) }
        }

        fun openSelector(
            activity: Activity,
            hideItem: Long = 0L,
            selected: ArrayList<String>? = null,
            intent: Intent? = null,
            work: (ArrayList<String>) -> Unit
        ) {
            startPicker(activity, selected, intent, null, work)
        }
    }

    /**
     * key identifies the row for selection; name and desc are what the row shows and what the
     * search checks.
     */
    class Item(val key: String, val name: String, val desc: String)

    private val items = ArrayList<Item>()
    private val filteredItems = ArrayList<Item>()
    lateinit var recyclerView: RecyclerView
    lateinit var edtSearch: SearchBar
    lateinit var txtBack: TextView
    lateinit var mAdapter: ItemAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_select)
        recyclerView = findViewById(R.id.recycler_view)
        edtSearch = findViewById(R.id.edt_search)
        txtBack = findViewById(R.id.txt_back)

        val extra: Intent? = intent.getParcelableExtra("android.intent.extra.INTENT")
        val personId = extra?.getLongExtra("person_id", 0L) ?: 0L
        // personId is above 0 only when extra is non-null, so extra!! holds here.
        if (personId > 0) loadPersonRows(personId, extra!!.getBooleanExtra("isBackFromSell", false))
        else loadItems()
        // The list starts unfiltered.
        filteredItems.addAll(items)

        recyclerView.layoutManager = LinearLayoutManager(this)
        mAdapter = ItemAdapter()
        recyclerView.adapter = mAdapter

        // Only multi selection needs a confirm; a single pick returns on its row.
        if (multiSelectCallback == null) txtBack.visibility = View.GONE
        txtBack.setOnClickListener { confirmSelection() }

        edtSearch.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // The filter reads the search bar's text rather than s. A row matches when the
                // query is empty or when its name or desc contains the query, ignoring case.
                val query = edtSearch.text
                filteredItems.clear()
                for (item in items)
                    if (query.isEmpty() || item.name.contains(query, true) || item.desc.contains(query, true))
                        filteredItems.add(item)
                mAdapter.notifyDataSetChanged()
            }
        })
    }

    private fun loadItems() {
        val db = SupermarketApp.database
        // Removed and advanced products are left out here; SKU rows are added after them.
        val cursor = db.rawQuery(
            "SELECT product_id, name, product_code FROM product WHERE remove = 0 AND is_advanced_product = 0", null
        )
        while (cursor.moveToNext())
            items.add(
                Item(
                    "product" + Extensions.getCursorLong(cursor, "product_id"),
                    Extensions.getCursorString(cursor, "name"),
                    Extensions.getCursorString(cursor, "product_code")
                )
            )
        cursor.close()
        // This query does not check is_advanced_product, so the SKUs of any product that is not
        // removed are listed. Each is named "product - sku" with an empty desc, so search finds
        // SKUs by name only.
        val skuCursor = db.rawQuery(
            "SELECT sku.sku_id, sku.name, product.name AS product_name FROM sku " +
                    "INNER JOIN product ON product.product_id = sku.product_id WHERE sku.remove = 0 AND product.remove = 0", null
        )
        while (skuCursor.moveToNext())
            items.add(
                Item(
                    "sku" + Extensions.getCursorLong(skuCursor, "sku_id"),
                    Extensions.getCursorString(skuCursor, "product_name") + " - " + Extensions.getCursorString(skuCursor, "name"),
                    ""
                )
            )
        skuCursor.close()
    }

    private fun loadPersonRows(personId: Long, isBackFromSell: Boolean) {
        // A sale leaves stock as output, a purchase brings it in as input.
        val side = if (isBackFromSell) "output" else "input"
        // side is one of two fixed column names, so it can sit in the SQL text, while the person
        // id is bound as a parameter. buy_sell_id > 0 keeps only rows tied to an invoice, and the
        // LEFT JOINs keep rows that have no matching product or SKU row.
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT in_out.in_out_id, in_out.$side AS count, product.name AS product_name, sku.name AS sku_name " +
                    "FROM in_out LEFT JOIN product ON product.product_id = in_out.product_id " +
                    "LEFT JOIN sku ON sku.sku_id = in_out.sku_id " +
                    "WHERE in_out.person_id = ? AND in_out.$side > 0 AND in_out.buy_sell_id > 0 AND in_out.remove = 0",
            arrayOf(personId.toString())
        )
        while (cursor.moveToNext()) {
            val skuName = Extensions.getCursorString(cursor, "sku_name")
            // The key is the bare in_out id, and desc shows the count from the chosen column. The
            // SKU name is appended only when there is one.
            items.add(
                Item(
                    "" + Extensions.getCursorLong(cursor, "in_out_id"),
                    Extensions.getCursorString(cursor, "product_name") + (if (skuName.isEmpty()) "" else " - $skuName"),
                    Extensions.getCursorString(cursor, "count")
                )
            )
        }
        cursor.close()
    }

    private fun onItemClick(item: Item) {
        if (multiSelectCallback == null) {
            // The callback is read before finish. finish only schedules the close, so the callback
            // then runs with the tapped key.
            val work = singleSelectCallback
            finish()
            work?.invoke(item.key)
            return
        }
        // A tapped key leaves the selection if it is present and joins it otherwise. The full
        // refresh updates every visible checkbox.
        if (selectedKeys.contains(item.key)) selectedKeys.remove(item.key) else selectedKeys.add(item.key)
        mAdapter.notifyDataSetChanged()
    }

    private fun confirmSelection() {
        val work = multiSelectCallback
        finish()
        // A copy is handed over, so the next startPicker clearing selectedKeys does not empty the
        // caller's list.
        work?.invoke(ArrayList(selectedKeys))
    }

    inner class ItemAdapter : RecyclerView.Adapter<ItemAdapter.ItemHolder>() {

        inner class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
            val txtName: TextView = view.findViewById(R.id.txt_name)
            val txtDesc: TextView = view.findViewById(R.id.txt_desc)
            val chkSelected: CheckBox = view.findViewById(R.id.chk_selected)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder =
            ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_product_select, parent, false))

        override fun getItemCount() = filteredItems.size

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            val item = filteredItems[position]
            holder.txtName.text = item.name
            holder.txtDesc.text = item.desc
            // Checkboxes show only in multi selection.
            holder.chkSelected.visibility = if (multiSelectCallback == null) View.GONE else View.VISIBLE
            holder.chkSelected.isChecked = selectedKeys.contains(item.key)
            // The checkbox is not clickable, so taps reach the row and go through onItemClick.
            // Checked state is always read from selectedKeys by key, so it stays right after
            // filtering.
            holder.chkSelected.isClickable = false
            holder.itemView.setOnClickListener { onItemClick(item) }
        }
    }
}
