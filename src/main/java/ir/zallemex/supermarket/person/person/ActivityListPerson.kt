/*
 * Shows every person not marked removed, sorted by name, each with their balance, and lets the
 * user search the list, add a new person or open one. loadPersons reads the database into
 * allPersons and then calls filterPersons. filterPersons copies the matching entries into
 * visiblePersons, which is the only list the adapter reads. Resume, pull-to-refresh and the search
 * box all end in that same filter step.
 */
package ir.zallemex.supermarket.person.person

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chart.BaseDrawerActivity
import app.person.balance.PersonDao
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.Extensions
import tools.PriceFormatter
import tools.custom_views.MyRecyclerView
import tools.custom_views.SearchBar
import widgets.createDotButton

/**
 * The persons list, one of the drawer's main screens. A row opens the person's view; the search
 * matches name and phone.
 */
class ActivityListPerson : BaseDrawerActivity() {

    /**
     * One list entry. id, name and phone come from the query; balance is looked up separately per
     * person.
     */
    class PersonItem {
        var id = 0L
        var name = ""
        var phone = ""
        var balance = 0.0
    }

    lateinit var searchBar: SearchBar
    lateinit var recyclerView: MyRecyclerView
    lateinit var adapter: PersonAdapter
    /**
     * Both lists are only cleared and refilled in place, so the adapter always reads the same two
     * objects.
     */
    val allPersons = ArrayList<PersonItem>()
    val visiblePersons = ArrayList<PersonItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitleResId(R.string.person_list)
        searchBar = findViewById(R.id.searchBar)
        searchBar.setHint(getString(R.string.search_person))
        searchBar.createDotButton(R.string.text_add_new_item) {
            startActivity(Intent(this, ActivityAddOrEditPerson::class.java))
        }
        recyclerView = findViewById(R.id.recyclerView)
        adapter = PersonAdapter()
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        recyclerView.setAdapter(adapter)
        // Each edit refilters the in-memory list without querying the database again.
        searchBar.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                filterPersons()
            }
        })
        // loadPersons turns the spinner off when it finishes.
        swipeRefreshLayout.setOnRefreshListener { loadPersons() }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume makes people added or edited on other screens show up on
        // return.
        loadPersons()
    }

    fun loadPersons() {
        // Cleared first, so repeated loads replace the list instead of appending duplicates.
        allPersons.clear()
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT person_id, name, phone FROM person WHERE remove = 0 ORDER BY name", null
        )
        while (cursor.moveToNext()) {
            val item = PersonItem()
            item.id = Extensions.getCursorLong(cursor, "person_id")
            item.name = Extensions.getCursorString(cursor, "name")
            item.phone = Extensions.getCursorString(cursor, "phone")
            // This is one balance lookup per person, made while the cursor is still open.
            item.balance = PersonDao.getBalance(item.id)
            allPersons.add(item)
        }
        cursor.close()
        recyclerView.showMessage(R.drawable.ic_person, R.string.no_person)
        // Reapplies the current search text to the fresh list, so a reload keeps the user's
        // filter.
        filterPersons()
        swipeRefreshLayout.isRefreshing = false
    }

    fun filterPersons() {
        // Blank or empty text keeps everyone. Otherwise a case-sensitive substring match on name
        // or phone is used; for example, "12" keeps a person whose phone contains "12" anywhere.
        val text = searchBar.text.trim()
        visiblePersons.clear()
        for (item in allPersons) {
            if (text.isEmpty() || item.name.contains(text) || item.phone.contains(text)) visiblePersons.add(item)
        }
        adapter.notifyDataSetChanged()
    }

    inner class PersonAdapter : RecyclerView.Adapter<PersonAdapter.Holder>() {
        inner class Holder(val txt: TextView) : RecyclerView.ViewHolder(txt)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val txt = TextView(this@ActivityListPerson)
            /**
             * The padding values are in pixels, not dp.
             */
            txt.setPadding(24, 16, 24, 16)
            txt.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return Holder(txt)
        }

        override fun getItemCount() = visiblePersons.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = visiblePersons[position]
            holder.txt.text = item.name + "\n" + item.phone + "\n" + getString(R.string.balance) + " : " +
                    PriceFormatter.format2(item.balance) + " " + SupermarketApp.currency
            // The listener is set again on each bind, so a recycled view opens the id of the row
            // now bound to it.
            holder.txt.setOnClickListener { PersonDao.openPersonView(this@ActivityListPerson, item.id) }
        }
    }
}
