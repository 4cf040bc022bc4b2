/*
 * Shows one searchable list whose rows come from a database table or from the PDF files of the
 * export folder, chosen by the "table_name" extra. onCreate reads the extras and wires the list
 * and the search box. Each onResume rebuilds allList through loadItems and query, then filter
 * copies the matching rows into filteredList, which the adapter shows. A tap goes to open and a
 * long press to showOptions, and both dispatch on the same table name as loadItems, so a new table
 * has to be added to titleOf, loadItems and open alike.
 */
package ir.zallemex.supermarket

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.PreInvoiceDao
import app.media.Constants
import app.person.balance.PersonDao
import ir.zallemex.supermarket.back_from_buy_sale.ActivityViewBackFromBuySell
import ir.zallemex.supermarket.cheque.ActivityViewCheque
import ir.zallemex.supermarket.person.buy_sell.ActivityViewBuySell
import ir.zallemex.supermarket.person.pay_recive.ActivityViewPayResive
import ir.zallemex.supermarket.product.product.ActivityViewProduct
import tools.AppDialogs
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import java.io.File

/**
 * One list screen for several tables, picked by the "table_name" extra. The payment, cheque and
 * return lists show the rows of the invoice given as "buy_sell_id".
 */
class ActivityLists : SecureBaseActivity() {

    /**
     * A row of the list: database rows set id and leave path empty, PDF rows set title and path
     * and keep id at 0, and an empty subtitle makes a one-line row.
     */
    class ListItem {
        var id = 0L
        var title = ""
        var subtitle = ""
        var path = ""
    }

    /**
     * Stays empty when the extra is missing, and every when below then sends it to its else
     * branch, the PDF file list.
     */
    private var tableName = ""
    /**
     * Only the payment, cheque and return queries read it; it is 0 when the extra is missing.
     */
    private var buySellId = 0L
    lateinit var adapter: ListAdapter
    /**
     * allList holds every loaded row; filteredList is the subset the adapter shows, rebuilt from
     * allList by filter.
     */
    val allList = ArrayList<ListItem>()
    val filteredList = ArrayList<ListItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lists)
        tableName = intent.getStringExtra("table_name") ?: ""
        buySellId = intent.getLongExtra("buy_sell_id", 0L)
        setHeaderTitle(getString(titleOf(tableName)))

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = ListAdapter()
        recyclerView.adapter = adapter
        findViewById<EditText>(R.id.edtSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                filter(s.toString())
            }
        })
    }

    /**
     * Reloading on each resume picks up rows changed on the screens opened from this list, and the
     * current search text is applied again so the filter survives the reload.
     */
    override fun onResume() {
        super.onResume()
        loadItems()
        filter(findViewById<EditText>(R.id.edtSearch).text.toString())
    }

    /**
     * Branches are tested in order, so the literal names and the companion's codes have to stay
     * distinct; any other name, the companion's "pdf" included, gets the PDF files title.
     */
    private fun titleOf(table: String): Int = when (table) {
        getClientPayCode(), getSupplierRecieveCode() -> R.string.pay_recive_list
        "cheque" -> R.string.cheques
        "back_buy_sell" -> R.string.products_return_title
        getSalesTableName() -> R.string.sales_list
        getPurchaseTableName() -> R.string.purchases_list
        getCustomersTableName() -> R.string.person_list
        getProductsTableName() -> R.string.product_list
        "pre_invoice" -> R.string.pre_invoice
        else -> R.string.pdf_files
    }

    /**
     * Appends one ListItem per cursor row to allList without clearing it, since loadItems clears
     * first; the two lambdas build the texts from the current cursor row, and the id comes from
     * the named column.
     */
    private fun query(sql: String, args: Array<String>, idColumn: String, title: (android.database.Cursor) -> String, subtitle: (android.database.Cursor) -> String) {
        val cursor = SupermarketApp.database.rawQuery(sql, args)
        while (cursor.moveToNext()) {
            val item = ListItem()
            item.id = Extensions.getCursorLong(cursor, idColumn)
            item.title = title(cursor)
            item.subtitle = subtitle(cursor)
            allList.add(item)
        }
        cursor.close()
    }

    fun loadItems() {
        allList.clear()
        // Bound as a string argument, e.g. 42 becomes "42".
        val id = "" + buySellId
        val amount = { c: android.database.Cursor -> PriceFormatter.format2(Extensions.getCursorDouble(c, "amount")) + " " + SupermarketApp.currency }
        val date = { c: android.database.Cursor -> Extensions.getCursorString(c, "date_time") }
        val parties = { c: android.database.Cursor ->
            PersonDao.getName(Extensions.getCursorLong(c, "payer_id")) + " > " + PersonDao.getName(Extensions.getCursorLong(c, "receiver_id"))
        }
        // Takes the larger of the two ids, so an invoice with buyer_id 0 and seller_id 12 shows
        // person 12.
        val buyerSeller = { c: android.database.Cursor ->
            PersonDao.getName(Math.max(Extensions.getCursorLong(c, "buyer_id"), Extensions.getCursorLong(c, "seller_id"))) ?: ""
        }
        // Each branch pairs a query with the id column that open later relies on. The return
        // branch goes from the in_out rows of this invoice to the in_out rows whose back_attach_id
        // points at them, then to their back_buy_sell rows.
        when (tableName) {
            getClientPayCode(), getSupplierRecieveCode() -> query(
                "SELECT * FROM pay_recive WHERE remove = 0 AND buy_sell_id = ? ORDER BY date_time DESC", arrayOf(id),
                "pay_recive_id", { c -> amount(c) + " : " + parties(c) }, date)
            "cheque" -> query(
                "SELECT * FROM cheque WHERE remove = 0 AND buy_sell_id = ?", arrayOf(id),
                "cheque_id", { c -> amount(c) + " : " + parties(c) }, date)
            "back_buy_sell" -> query(
                "SELECT * FROM back_buy_sell WHERE remove = 0 AND back_buy_sell_id IN (SELECT back_buy_sell_id FROM in_out " +
                        "WHERE remove = 0 AND back_attach_id IN (SELECT in_out_id FROM in_out WHERE buy_sell_id = ?))", arrayOf(id),
                "back_buy_sell_id", { c -> amount(c) + " : " + buyerSeller(c) }, date)
            // A sale is an invoice whose seller is Constants.SELF_PERSON_ID and a purchase one
            // whose buyer is; buySellId plays no part here.
            getSalesTableName(), getPurchaseTableName() -> query(
                "SELECT * FROM buy_sell WHERE remove = 0 AND " + (if (tableName == getSalesTableName()) "seller_id" else "buyer_id") +
                        " = ? ORDER BY buy_sell_id DESC", arrayOf("" + Constants.SELF_PERSON_ID),
                "buy_sell_id", { c -> amount(c) + " : " + buyerSeller(c) }, date)
            getCustomersTableName() -> query(
                "SELECT * FROM person WHERE remove = 0 ORDER BY name", arrayOf(),
                "person_id", { c -> Extensions.getCursorString(c, "name") }, { c -> Extensions.getCursorString(c, "phone") })
            getProductsTableName() -> query(
                "SELECT * FROM product WHERE remove = 0 ORDER BY name", arrayOf(),
                "product_id", { c -> Extensions.getCursorString(c, "name") }, { c -> Extensions.getCursorString(c, "bar_code") })
            "pre_invoice" -> query(
                "SELECT * FROM pre_invoice WHERE remove = 0 ORDER BY pre_invoice_id DESC", arrayOf(),
                "pre_invoice_id", { c -> PriceFormatter.format2(Extensions.getCursorDouble(c, "sum")) + " " + SupermarketApp.currency + " : " +
                        PersonDao.getName(Extensions.getCursorLong(c, "person_id")) }, date)
            else -> {
                // A missing folder makes listFiles return null, which gives an empty list; files
                // are shown newest first by modification time.
                val files = File(SupermarketApp.getExportDirectory()).listFiles { f -> f.name.endsWith(".pdf") } ?: arrayOf()
                for (f in files.sortedByDescending { it.lastModified() }) {
                    val item = ListItem()
                    item.title = f.name
                    item.path = f.absolutePath
                    allList.add(item)
                }
            }
        }
    }

    /**
     * Matching is a case-sensitive substring test on title or subtitle, and an empty text keeps
     * every row. The adapter must already exist, which onCreate sets up before any call.
     */
    fun filter(text: String) {
        filteredList.clear()
        for (item in allList) {
            if (text.isEmpty() || item.title.contains(text) || item.subtitle.contains(text)) filteredList.add(item)
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Uses the same table name as loadItems, so item.id is the id column that branch read; PDF
     * rows carry only a path.
     */
    private fun open(item: ListItem) {
        when (tableName) {
            getClientPayCode(), getSupplierRecieveCode() ->
                startActivity(Intent(this, ActivityViewPayResive::class.java).putExtra("pay_recive_id", item.id))
            "cheque" -> startActivity(Intent(this, ActivityViewCheque::class.java).putExtra("cheque_id", item.id))
            "back_buy_sell" -> startActivity(Intent(this, ActivityViewBackFromBuySell::class.java).putExtra("back_buy_sell_id", item.id))
            getSalesTableName(), getPurchaseTableName() ->
                startActivity(Intent(this, ActivityViewBuySell::class.java).putExtra("buy_sell_id", item.id))
            getCustomersTableName() -> PersonDao.openPersonView(this, item.id)
            getProductsTableName() -> startActivity(Intent(this, ActivityViewProduct::class.java).putExtra("product_id", item.id))
            "pre_invoice" -> PreInvoiceDao.openEditor(this, item.id)
            else -> AppDialogs.showPdfShareDialog(this, item.path)
        }
    }

    /**
     * Long press offers the record's options; the pay/receive and buy/sell menus remove the row
     * from these lists after a delete.
     */
    private fun showOptions(item: ListItem, position: Int) {
        // Any other table treats a long press like a tap; position is the row's place in
        // filteredList.
        when (tableName) {
            getClientPayCode(), getSupplierRecieveCode() -> ActivityViewPayResive.showOptionsDialog(this, item.id, position)
            getSalesTableName(), getPurchaseTableName() -> ActivityViewBuySell.showActionMenu(this, item.id, position)
            else -> open(item)
        }
    }

    inner class ListAdapter : RecyclerView.Adapter<ListAdapter.Holder>() {
        inner class Holder(val txt: TextView) : RecyclerView.ViewHolder(txt)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            /**
             * Rows are plain TextViews built in code; setPadding takes pixels.
             */
            val txt = TextView(this@ActivityLists)
            txt.setPadding(24, 16, 24, 16)
            txt.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return Holder(txt)
        }

        override fun getItemCount() = filteredList.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = filteredList[position]
            holder.txt.text = if (item.subtitle.isEmpty()) item.title else item.title + "\n" + item.subtitle
            // Listeners are set again on each bind so they act on the item now shown in this
            // recycled holder.
            holder.txt.setOnClickListener { open(item) }
            holder.txt.setOnLongClickListener {
                showOptions(item, holder.adapterPosition)
                true
            }
        }
    }

    companion object {
        /**
         * Matches no branch above, so a list opened with it reaches the else branches: the PDF
         * files.
         */
        const val tablePdf = "pdf"

        fun getClientPayCode() = "client_pay"
        fun getSupplierRecieveCode() = "supplier_recive"
        fun getSalesTableName() = "sell"
        fun getPurchaseTableName() = "buy"
        fun getCustomersTableName() = "person"
        fun getProductsTableName() = "product"
    }
}
