/*
 * Shows bank accounts, funds, cheques and costs on one screen with four tabs, reading each list
 * from the database with raw SQL queries. Selecting a tab or resuming calls refreshList, which
 * runs the matching loader off the UI thread. Each loader fills allItems, applies the sort saved
 * by the sort dialog, copies the result (or a group-filtered subset) into filteredItems and
 * notifies FinancialAdapter, which draws a snapshot of filteredItems. Back on the UI thread,
 * updateTotal shows the tab's total and filterItems applies the search text. Permission levels
 * read in onCreate decide whether a tab lists anything and whether it lists only rows the current
 * user inserted.
 */
package ir.zallemex.supermarket.financial

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.AccountManager
import app.chart.BaseDrawerActivity
import app.cheque.ChequeRepository
import app.marketer.PermissionManager as Permissions
import app.media.BackgroundThenUi
import app.media.Constants
import app.media.ImageLoader
import app.person.balance.PersonDao
import cost.CostDateField
import costgroup.CostTypes
import database.TableSchema
import fundacc.FundAccFieldNames
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.cheque.ActivityAddOrEditCheque
import ir.zallemex.supermarket.cheque.ActivityViewCheque
import ir.zallemex.supermarket.cost.ActivityAddOrEditCost
import ir.zallemex.supermarket.cost.ActivityViewCost
import ir.zallemex.supermarket.fund_acc.account.ActivityAddOrEditAccount
import ir.zallemex.supermarket.fund_acc.account.ActivityViewBankAccount
import ir.zallemex.supermarket.fund_acc.fund.ActivityAddOrEditFund
import ir.zallemex.supermarket.fund_acc.fund.ActivityViewFund
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.SettingTable
import tools.custom_views.MyImageView
import tools.custom_views.MyRecyclerView
import tools.custom_views.SearchBar
import tools.custom_views.my_selector.MySelector
import tools.my_selector.other.ActivitySelectList
import widgets.FormViews
import widgets.MessageBar
import widgets.createBtn
import java.text.Collator
import java.util.Collections
import java.util.Locale
import kotlin.math.abs

class ActivityFinancial : BaseDrawerActivity() {

    /**
     * All lateinit views and lists are assigned in onCreate before any tab can be selected. The
     * loaders, the filter and the adapter read them without checks, so none of them may run before
     * onCreate.
     */
    lateinit var recyclerView: MyRecyclerView
    lateinit var mySelector: MySelector
    lateinit var edtSearch: EditText
    lateinit var txtInfo: TextView

    lateinit var searchBar: SearchBar
    lateinit var btnFilter: View
    lateinit var mAdapter: FinancialAdapter

    lateinit var textWatcher: TextWatcher
    /**
     * Cost group ids picked in the filter list. While this holds any id, loadCosts lists only rows
     * in those groups, and filterItems returns at once, so text search is off.
     */
    lateinit var selectedCostGroups: ArrayList<Long>
    /**
     * Cheque status codes picked in the filter list. loadCheques matches them as digits against
     * each item's note, and while any is set, filterItems returns at once.
     */
    lateinit var selectedChequeGroups: ArrayList<Long>
    /**
     * Guards refreshList so that a second request is dropped while a load is still running; it is
     * cleared only in the UI-thread step that follows the load.
     */
    private var isRefreshing = false
    /**
     * Written by loadCosts, loadBankAccounts and updateTotal. updateTotal zeroes it and re-adds
     * filteredItems, so the shown total always comes from the listed rows.
     */
    private var totalAmount = 0.0
    /**
     * The full result of the last load for the current tab, sorted by the saved order. filterItems
     * rebuilds filteredItems from it on every search change.
     */
    val allItems = ArrayList<FinancialItem>()
    /**
     * The rows the adapter shows. Loaders refill it off the UI thread, while sorting and
     * filterItems change it on the UI thread; the adapter only sees it through the snapshot taken
     * on each full notify.
     */
    val filteredItems = ArrayList<FinancialItem>()
    private var selectedGroupFilter = ""

    /**
     * These four levels are overwritten in onCreate. At _VIEW_LEVEL a loader shows the
     * permission-denied message and lists nothing; at _GRANTED_LEVEL it skips rows not inserted by
     * selectedGroupFilter. chequeSortType is read from the cost permission and gates loadCosts,
     * chequeFilterType gates loadCheques, fundFilterType gates loadFunds and accountFilterType
     * gates loadBankAccounts.
     */
    private var chequeSortType = Permissions._VIEW_LEVEL
    private var chequeFilterType = Permissions._VIEW_LEVEL
    private var fundFilterType = Permissions._VIEW_LEVEL
    private var accountFilterType = Permissions._VIEW_LEVEL
    /**
     * Appended after every formatted amount in the row lines and totals. It is read once in
     * onCreate, so a currency change shows only after the screen is recreated.
     */
    private var currencyUnit = ""

    /**
     * These are string resource ids, not colors. Loaders store one in FinancialItem.line5Color as
     * the cheque status, the adapter prints its text, and showSummary compares against them to
     * split totals by status.
     */
    private val colorPending = R.string.text_pending
    private val colorPassed = R.string.text_passed
    private val colorBounced = R.string.text_bounced


    /**
     * One list row for any tab. Loaders fill it from a cursor row, the adapter draws it, and
     * filterItems searches its text lines and subtitle.
     */
    class FinancialItem {
        /**
         * title through line4 hold HTML snippets built with AppUtils.wrapBold and wrapSmallFont.
         * The adapter renders them with Html.fromHtml, and filterItems searches their normalized
         * text.
         */
        var title = ""
        var line2 = ""
        var line3 = ""
        var line4 = ""

        /**
         * Only cheques set this: the status digit, then 4 when the payer is the self person and 5
         * when the receiver is. The cheque group filter looks for digits in this string.
         */
        var note = ""
        /**
         * Simple class name of the view screen for the row. The card click handler compares it to
         * pick which activity to open and which id extra to pass.
         */
        var type: String? = null
        /**
         * The adapter does not draw this text. It gathers extra searchable text (info column,
         * numbers, bank or owner names), so filterItems can match rows on values not shown in the
         * card.
         */
        var subtitle: String? = null
        /**
         * Numeric amount used by the amount sorts, updateTotal and showSummary. For funds and bank
         * accounts it is deposit minus withdrawal, so it can be negative.
         */
        var amountValue = 0.0

        /**
         * Sort key for the date sorts. Cheques take it from the due date, and costs from from_date
         * or, when that is empty, from the date-time column.
         */
        var date = 0L
        var itemId = 0L
        var groupId = 0L
        /**
         * Holds the row's update-time column value, not a person id. The adapter passes it as the
         * last argument to ImageLoader.loadImage.
         */
        var receiverId = 0L
        /**
         * A status string resource id (colorPending, colorPassed or colorBounced) or 0. The
         * adapter shows status text only when it is above 0.
         */
        var line5Color = 0
        /**
         * True only for cheques whose receiver is Constants.SELF_PERSON_ID. It picks the green or
         * danger strip color and the received side in showSummary.
         */
        var passed = false
        /**
         * Set on the fund or account whose id equals FundAccFieldNames.getDefaultFundId(), so the
         * adapter appends the default-fund label to its title.
         */
        var selected = false
    }

    /**
     * Tab indices follow the order in which mySelector.addItem registers the tabs below: 0 bank
     * accounts, 1 funds, 2 cheques, 3 costs. Every when on getCurrentSelectedItem in this class
     * relies on that order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Hidden until updateTotal finds something to show, so no stale total shows while the
        // first load runs.
        findViewById<View>(R.id.linearTotal).isVisible = false
        currencyUnit = SupermarketApp.currency


        searchBar = findViewById(R.id.searchBar)
        // Despite its label, this button opens showAddDialog, which lists sort orders for the
        // current tab.
        searchBar.createBtn(
            R.string.text_add_new_item
        ) { showAddDialog() }

        // The filter button is hidden on tabs 0 and 1 by their tab listeners, so only the cheque
        // and cost branches below do anything. The picked ids replace the old selection, and the
        // lists take effect on the next refreshList, which for these tabs comes from onResume
        // after the picker closes.
        btnFilter = searchBar.createBtn(R.string.text_filter) {

            when (mySelector.getCurrentSelectedItem()) {

                1 -> {

                }

                // Multi-select over cheque status types. The chosen ids must be the digits
                // loadCheques writes into FinancialItem.note.
                2 -> ActivitySelectList.startForMultiSelect(
                    this@ActivityFinancial,
                    ActivitySelectList.chequeTypesType, selected = selectedChequeGroups
                ) { result ->
                    selectedChequeGroups.clear()
                    selectedChequeGroups.addAll(result)
                }

                // Multi-select over cost groups. loadCosts keeps a cost row when its cost_group_id
                // equals any selected id.
                3 -> {
                    ActivitySelectList.startForMultiSelect(
                        this@ActivityFinancial,
                        "cost_group", selected = selectedCostGroups
                    ) { result ->
                        selectedCostGroups.clear()
                        selectedCostGroups.addAll(result)
                    }
                }


                else -> {

                }
            }
        }



        // The user name is compared with each row's insert-by-user column. At the
        // Permissions.grantedLevel level, only rows this user inserted are listed.
        selectedGroupFilter = AccountManager.getUserName()
        chequeSortType = Permissions.getPermissionLevel(Permissions._VIEW_COST_PERMISSION)
        chequeFilterType = Permissions.getPermissionLevel(Permissions._VIEW_CHEQUE_PERMISSION)
        fundFilterType = Permissions.getPermissionLevel(Permissions._VIEW_FUND_PERMISSION)
        accountFilterType = Permissions.getPermissionLevel(Permissions._VIEW_ACC_PERMISSION)
        selectedCostGroups = ArrayList()
        selectedChequeGroups = ArrayList()
        edtSearch = findViewById(R.id.edtSearch)
        recyclerView = findViewById(R.id.recyclerView)
        // The list is filled only through notifyDataSetChanged, which the adapter uses to take its
        // row snapshot.
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        mAdapter = FinancialAdapter()
        recyclerView.setAdapter(mAdapter)

        txtInfo = findViewById(R.id.txtInfo)


        // Only afterTextChanged does work. Each edit reruns filterItems over allItems; code that
        // sets the text itself (resetSearch and the group filters) detaches this watcher first so
        // that no filter pass runs.
        textWatcher = object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable) {
                filterItems()
            }
        }


        mySelector = findViewById(R.id.my_selector)


        // Called once before the tabs are registered and before any loader can call
        // FundAccFieldNames.getFundAccName.
        FundAccFieldNames.refresh()

        // Tabs are registered in the order 0 to 3 that every when on getCurrentSelectedItem
        // expects. Each listener first clears filteredItems and notifies, so the previous tab's
        // rows vanish before the new load, then drops search and group filters and loads.
        mySelector.addItem(getString(R.string.bank_accounts)) {
            filteredItems.clear()
            mAdapter.notifyDataSetChanged()
            resetSearch()
            // The filter button has no action on bank accounts or funds, so it is hidden for tabs
            // 0 and 1 and shown for tabs 2 and 3.
            btnFilter.isGone = true
            refreshList()
        }


        mySelector.addItem(getString(R.string.text_funds)) {
            filteredItems.clear()
            mAdapter.notifyDataSetChanged()
            resetSearch()
            btnFilter.isGone = true
            refreshList()
        }




        mySelector.addItem(getString(R.string.cheques)) {
            filteredItems.clear()
            mAdapter.notifyDataSetChanged()
            resetSearch()
            btnFilter.isVisible = true

            refreshList()
        }



        mySelector.addItem(getString(R.string.costs)) {
            filteredItems.clear()
            mAdapter.notifyDataSetChanged()
            resetSearch()
            btnFilter.isVisible = true

            refreshList()
        }



        // Opens the add screen for the current tab. The new row appears when onResume reloads the
        // list after that screen closes.
        findViewById<View>(R.id.fabAdd).setOnClickListener {

            when(mySelector.getCurrentSelectedItem()){

                0 -> {

                    startActivity(
                        Intent(
                            this@ActivityFinancial,
                            ActivityAddOrEditAccount::class.java
                        )
                    )

                }

                1 -> {

                    startActivity(
                        Intent(
                            this@ActivityFinancial,
                            ActivityAddOrEditFund::class.java
                        )
                    )
                }

                2 -> {

                    startActivity(
                        Intent(
                            this@ActivityFinancial,
                            ActivityAddOrEditCheque::class.java
                        )
                    )
                }

                3 -> {

                    startActivity(
                        Intent(
                            this@ActivityFinancial,
                            ActivityAddOrEditCost::class.java
                        )
                    )

                }

            }

        }


        // A pull clears all group filters and the search box, then starts a sync whose completion
        // callback reloads the list.
        swipeRefreshLayout.setOnRefreshListener {
            selectedCostGroups.clear()
            selectedChequeGroups.clear()
            resetSearch()

            SupermarketApp.syncController.start(
                this@ActivityFinancial
            ) { refreshList() }

            // The spinner is stopped at once and not when the sync ends; the loading dialog from
            // refreshList shows progress instead.
            swipeRefreshLayout.isRefreshing = false
        }



        // Reselects the last tab without running its listener; the first load then comes from
        // onResume.
        mySelector.setSelectionLastNoAction()

        // Attached only after the tabs are set up, so text set during setup does not trigger
        // filterItems.
        edtSearch.addTextChangedListener(textWatcher)

        AppUtils.applyFontToViews(window.decorView as ViewGroup)
    }

    /**
     * Runs after onCreate and after returning from any add, edit or view screen, so edits made
     * there show up here. Flagged rows are recalculated first, before any query runs.
     */
    override fun onResume() {
        super.onResume()

        TableSchema.applyUpdates()
        refreshList()
    }


    /**
     * Builds the sort dialog for the current tab. Each row sorts filteredItems in place, notifies
     * the adapter, saves the choice under the tab's key (lastSortAccount, lastSortFund,
     * lastSortCheque or lastSortCost) and closes the dialog. Only filteredItems is reordered; the
     * saved key makes the matching loader sort allItems the same way on the next load, while
     * clearing the search before then shows allItems' old order.
     */
    private fun showAddDialog() {

        val dialogView = layoutInflater.inflate(R.layout.dialog_template_1, null)

        val dialog = AppDialogs.createStyledDialog(this, dialogView)

        // Showing a dialog on a finishing activity would fail, so it is shown only while the
        // activity is alive. The rows are added to the dialog view afterwards.
        if (!isFinishing)
            dialog.show()


        val txtTitle = dialogView.findViewById<TextView>(R.id.txtTitle)
        txtTitle.text = getText(R.string.sort_operations)


        val linearLayout1 = dialogView.findViewById<LinearLayout>(R.id.linearLayout1)

        when (mySelector.getCurrentSelectedItem()) {



            // Bank account sorts: by amount, largest or smallest first, or by title. The saved
            // values most_to_least, least_to_most and alphabet are the cases loadBankAccounts
            // handles.
            0 -> {

                AppUtils.addTitledRow(
                    self,
                    linearLayout1,
                    getString(R.string.text_financial_sort),
                    getString(R.string.most_to_least)
                ) {

                    if (mAdapter != null) {
                        Collections.sort(
                            filteredItems
                        ) { o1, o2 -> o2.amountValue.compareTo(o1.amountValue) }

                        mAdapter.notifyDataSetChanged()
                        SettingTable.putStringSetting(
                            "lastSortAccount",
                            "most_to_least"
                        )
                        dialog.dismiss()

                    }
                }

                AppUtils.addTitledRow(
                    self,
                    linearLayout1,
                    getString(R.string.text_financial_sort_ascending),
                    getString(R.string.text_add_new_item)
                ) {
                    Collections.sort(
                        filteredItems
                    ) { o1, o2 -> o1.amountValue.compareTo(o2.amountValue) }

                    mAdapter.notifyDataSetChanged()
                    SettingTable.putStringSetting(
                        "lastSortAccount",
                        "least_to_most"
                    )
                    dialog.dismiss()
                }

                AppUtils.addTitledRow(
                    self,
                    linearLayout1,
                    getString(R.string.sort_alphabetically),
                    getString(R.string.sort_operations)
                ) {
                    // Titles hold HTML tags from wrapBold, so the collator compares the marked-up
                    // strings. Items with the same markup still sort by their names.
                    Collections.sort(
                        filteredItems
                    ) { o1, o2 ->
                        Collator.getInstance(Locale("ir")).compare("" + o1.title, "" + o2.title)
                    }

                    mAdapter.notifyDataSetChanged()
                    SettingTable.putStringSetting(
                        "lastSortAccount",
                        "alphabet"
                    )
                    dialog.dismiss()
                }
            }



            // Fund sorts mirror the bank account ones and are stored under lastSortFund, which
            // loadFunds reads.
            1 -> {

                AppUtils.addTitledRow(
                    self,
                    linearLayout1,
                    getString(R.string.sort_by_amount),
                    getString(R.string.most_to_least)
                ) {
                    Collections.sort(
                        filteredItems
                    ) { o1, o2 -> o2.amountValue.compareTo(o1.amountValue) }

                    mAdapter.notifyDataSetChanged()

                    dialog.dismiss()
                    SettingTable.putStringSetting(
                        "lastSortFund",
                        "most_to_least"
                    )
                }

                AppUtils.addTitledRow(
                    self,
                    linearLayout1,
                    getString(R.string.sort_by_amount_ascending),
                    getString(R.string.text_add_new_item)
                ) {
                    Collections.sort(
                        filteredItems
                    ) { o1, o2 -> o1.amountValue.compareTo(o2.amountValue) }

                    mAdapter.notifyDataSetChanged()

                    dialog.dismiss()
                    SettingTable.putStringSetting(
                        "lastSortFund",
                        "least_to_most"
                    )
                }

                AppUtils.addTitledRow(
                    self,
                    linearLayout1,
                    getString(R.string.sort_alphabetically),
                    getString(R.string.sort_operations)
                ) {
                    Collections.sort(
                        filteredItems
                    ) { o1, o2 ->
                        Collator.getInstance(Locale("ir")).compare("" + o1.title, "" + o2.title)
                    }

                    mAdapter.notifyDataSetChanged()
                    SettingTable.putStringSetting(
                        "lastSortFund",
                        "alphabet"
                    )
                    dialog.dismiss()
                }
            }


            // Cheque sorts by due date or amount. The saved values new_to_old, old_to_new,
            // most_to_least and least_to_most all have a case in loadCheques.
            2 -> {


                AppUtils.addTitledRow(
                    self,
                    linearLayout1,
                    getString(R.string.sort_by_date),
                    getString(R.string.text_new_to_old_sort)
                ) {
                    Collections.sort(
                        filteredItems
                    ) { o1, o2 -> o2.date.compareTo(o1.date) }

                    mAdapter.notifyDataSetChanged()
                    dialog.dismiss()
                    SettingTable.putStringSetting(
                        "lastSortCheque",
                        "new_to_old"
                    )
                }

                AppUtils.addTitledRow(
                    self,
                    linearLayout1,
                    getString(R.string.sort_by_date_old),
                    getString(R.string.text_old_to_new_sort)
                ) {
                    Collections.sort(
                        filteredItems
                    ) { o1, o2 -> o1.date.compareTo(o2.date) }

                    mAdapter.notifyDataSetChanged()
                    dialog.dismiss()
                    SettingTable.putStringSetting(
                        "lastSortCheque",
                        "old_to_new"
                    )
                }

                AppUtils.addTitledRow(
                    self,
                    linearLayout1,
                    getString(R.string.sort_cheques_by_amount),
                    getString(R.string.most_to_least)
                ) {
                    Collections.sort(
                        filteredItems
                    ) { o1, o2 -> o2.amountValue.compareTo(o1.amountValue) }

                    mAdapter.notifyDataSetChanged()
                    dialog.dismiss()
                    SettingTable.putStringSetting(
                        "lastSortCheque",
                        "most_to_least"
                    )
                }

                AppUtils.addTitledRow(
                    self,
                    linearLayout1,
                    getString(R.string.sort_cheques_by_amount_ascending),
                    getString(R.string.text_add_new_item)
                ) {
                    Collections.sort(
                        filteredItems
                    ) { o1, o2 -> o1.amountValue.compareTo(o2.amountValue) }

                    mAdapter.notifyDataSetChanged()
                    dialog.dismiss()
                    SettingTable.putStringSetting(
                        "lastSortCheque",
                        "least_to_most"
                    )
                }
            }



            // Cost sorts by the date key set in loadCosts or by price, stored under lastSortCost.
            3 -> {

                AppUtils.addTitledRow(
                    self,
                    linearLayout1,
                    getString(R.string.sort_by_cost_type),
                    getString(R.string.text_new_to_old_sort)
                ) {
                    Collections.sort(
                        filteredItems
                    ) { o1, o2 -> o2.date.compareTo(o1.date) }

                    mAdapter.notifyDataSetChanged()

                    dialog.dismiss()
                    SettingTable.putStringSetting(
                        "lastSortCost",
                        "new_to_old"
                    )
                }

                AppUtils.addTitledRow(
                    self,
                    linearLayout1,
                    getString(R.string.sort_by_cost_type_old),
                    getString(R.string.text_old_to_new_sort)
                ) {
                    Collections.sort(
                        filteredItems
                    ) { o1, o2 -> o1.date.compareTo(o2.date) }

                    mAdapter.notifyDataSetChanged()

                    dialog.dismiss()
                    SettingTable.putStringSetting(
                        "lastSortCost",
                        "old_to_new"
                    )
                }

                AppUtils.addTitledRow(
                    self,
                    linearLayout1,
                    getString(R.string.sort_costs_by_amount),
                    getString(R.string.most_to_least)
                ) {
                    Collections.sort(
                        filteredItems
                    ) { o1, o2 -> o2.amountValue.compareTo(o1.amountValue) }

                    mAdapter.notifyDataSetChanged()

                    dialog.dismiss()
                    SettingTable.putStringSetting(
                        "lastSortCost",
                        "most_to_least"
                    )
                }

                AppUtils.addTitledRow(
                    self,
                    linearLayout1,
                    getString(R.string.sort_costs_by_amount_ascending),
                    getString(R.string.text_add_new_item)
                ) {
                    Collections.sort(
                        filteredItems
                    ) { o1, o2 -> o1.amountValue.compareTo(o2.amountValue) }

                    mAdapter.notifyDataSetChanged()

                    dialog.dismiss()
                    SettingTable.putStringSetting(
                        "lastSortCost",
                        "least_to_most"
                    )
                }
            }
        }

        AppUtils.applyFontToViews(dialogView as ViewGroup)
    }

    /**
     * Loads non-removed cheques, skipping rows hidden by the permission level or tied to a missing
     * person, builds one row each and applies the saved cheque sort. It then copies either every
     * row or only the rows matching all selected status codes into filteredItems. Runs on the
     * background thread of refreshList, so every view change is posted with runOnUiThread.
     */
    fun loadCheques(){

        // Cleared before the permission check, so a denied tab loads no rows.
        allItems.clear()

        runOnUiThread {

            edtSearch.setHint(R.string.text_search_in_cheques)

        }

        if(chequeFilterType == Permissions._VIEW_LEVEL){

            recyclerView.showMessage(R.drawable.ic_info_outline, R.string.message_permission_denied)

            runOnUiThread { mAdapter.notifyDataSetChanged() }

            return
        }

        // Rows come newest first by ChequeRepository.idColumn. The stored sort below then
        // reorders allItems.
        val statement = "SELECT * FROM cheque WHERE remove = 0 " + SupermarketApp.sqlFilter + " order by ${ChequeRepository.idColumn} desc;"
        val query =
            SupermarketApp.database.rawQuery(statement, null)


        // The SQL does not filter by user. At the granted level the loop compares each row's
        // insert-by-user column with the user name instead.
        while (query.moveToNext()) {


            if(chequeFilterType == Permissions._GRANTED_LEVEL && Extensions.getCursorString(query, ChequeRepository.insertByUserColumn) != selectedGroupFilter)
                continue


            val id = Extensions.getCursorLong(query, "cheque_id")
            val payerId = Extensions.getCursorLong(query, "payer_id")

            // A payer or receiver id above 0 that PersonDao no longer finds drops the whole
            // cheque; an id of 0 or less is kept.
            if(payerId > 0L && !PersonDao.existsPerson(payerId))
                continue

            val receiverId = Extensions.getCursorLong(query, "receiver_id")

            if(receiverId > 0L && !PersonDao.existsPerson(receiverId))
                continue

            val transferId = Extensions.getCursorLong(query, "transfer_to_id")

            val passed = Extensions.getCursorInt(query, "is_passed")



            val item = FinancialItem()


            // The payer name is read again from the cursor here rather than reusing payerId; both
            // give the same value.
            item.title = "${getString(R.string.payer)} : ${AppUtils.wrapBold(PersonDao.getName(Extensions.getCursorLong(query, "payer_id")))}"

            // A transfer target id above 0 appends the transfer name in small font to the title,
            // so it is both shown and searchable.
            if(transferId > 0){

                item.title += AppUtils.wrapSmallFont(" (${getString(R.string.transfer_to)} : ${PersonDao.getName(transferId)})")

            }

            item.line2 = "${getString(R.string.receiver)} : ${AppUtils.wrapBold(PersonDao.getName(Extensions.getCursorLong(query, "receiver_id")))}"
            item.line3 = "${getString(R.string.amount)} : ${
                AppUtils.wrapBold(
                    PriceFormatter.format2(
                        Extensions.getCursorDouble(
                            query,
                            "amount"
                        )
                    )
                )
            } $currencyUnit"
            item.line4 = "${getString(R.string.text_due_date)} : ${AppUtils.wrapBold(Extensions.getCursorString(query, "due_date"))}"

            // The raw amount is kept apart from the formatted line3 so sorts and totals use the
            // number, not the text.
            item.amountValue = Extensions.getCursorDouble(query, "amount")

            // An unparseable due date leaves the sort key as whatever parseNumericDate returns,
            // and that row then sorts by that value.
            item.date = AppUtils.parseNumericDate(Extensions.getCursorString(query, "due_date"))

            item.type = ActivityViewCheque::class.java.simpleName

            item.itemId = id

            // Marks cheques this business receives. For example, a cheque with receiver
            // SELF_PERSON_ID gets passed = true, a green strip and counts in the received section
            // of showSummary.
            item.passed = receiverId == Constants.SELF_PERSON_ID


            // cheque_number appears twice in this string; it only feeds the search, and the status
            // text is appended below.
            item.subtitle = "${Extensions.getCursorString(query, ChequeRepository.infoColumn)} ${Extensions.getCursorString(query, "cheque_number")} ${Extensions.getCursorString(query, "bank_name")} ${Extensions.getCursorString(
                query,
                "cheque_number"
            )}"

            // status digits matched by the cheque group filter
            item.note = "$passed"

            // Worked case: status 2 with the payer as the self person gives note "24". Selected
            // codes [2, 4] keep it, while [5] drops it because the note has no 5.
            if(payerId == Constants.SELF_PERSON_ID)
                item.note += "4"

            if(receiverId == Constants.SELF_PERSON_ID)
                item.note += "5"


            // Status 1 is pending, 2 is passed and 3 is bounced. Any other value leaves line5Color
            // at 0, so the status strip shows no text.
            if(passed.toLong() == 1L) {
                item.line5Color = colorPending

                item.subtitle += getString(R.string.accountance_status_pending)

            }

            else
            if(passed.toLong() == 2L) {
                item.line5Color = colorPassed

                item.subtitle += getString(R.string.operation_status_passed)

            }

            else
            if(passed.toLong() == 3L) {
                item.line5Color = colorBounced

                item.subtitle += getString(R.string.operation_status_bounced)

            }



            // The update time is stored so the adapter can pass it to ImageLoader with the cheque
            // image key.
            item.receiverId = Extensions.getCursorLong(query, CostDateField.updateTimeColumn)


            allItems.add(item)
        }


        query.close()

        // Missing or unknown values fall back to newest due date first, the same as new_to_old.
        val sort = SettingTable.getStringSetting("lastSortCheque", "new_to_old")

        when (sort) {
            "most_to_least" -> Collections.sort(
                allItems
            ) { o1, o2 ->
                o2.amountValue.compareTo(
                    o1.amountValue
                )
            }

            "new_to_old" -> Collections.sort(
                allItems
            ) { o1, o2 -> o2.date.compareTo(o1.date) }

            "least_to_most" -> Collections.sort(
                allItems
            ) { o1, o2 ->
                o1.amountValue.compareTo(
                    o2.amountValue
                )
            }

            "old_to_new" -> Collections.sort(
                allItems
            ) { o1, o2 -> o1.date.compareTo(o2.date) }

            else -> Collections.sort(
                allItems
            ) { o1, o2 -> o2.date.compareTo(o1.date) }
        }




        filteredItems.clear()

        // With no codes selected the list is a straight copy of allItems.
        if(selectedChequeGroups.size > 0) {



            for (item in allItems) {


                // A cheque is kept only if its note contains every selected code, so adding codes
                // narrows the list. For example, [2, 5] keeps passed cheques received by the self
                // person.
                var allFound = true

                for (filter in selectedChequeGroups) {


                    if (!item.note.contains("$filter") && allFound) {

                        allFound = false
                    }
                }

                if (allFound)
                    filteredItems.add(item)

            }

            // Shows the chosen group names in the search box instead of a query. The watcher is
            // detached around setText so these names are not run through filterItems.
            runOnUiThread {

                edtSearch.removeTextChangedListener(
                    textWatcher
                )



                // The names come from the list ActivitySelectList builds for the picker. Each
                // selected id is looked up by id, and the first match supplies its name.
                val personKinds = ActivitySelectList().buildBuyerKinds()


                var groupName = ""

                for (filter in selectedChequeGroups) {

                    val result = personKinds.filter { it.id == filter }

                    groupName += result[0].name + " - "
                }

                // The text is the names joined by " - ", ending with " - ", for example "A - B -
                // ".
                edtSearch.setText(groupName)

                edtSearch.addTextChangedListener(
                    textWatcher
                )


                // Clearing the search bar drops the group selection, so the next search change
                // runs filterItems again.
                searchBar.setOnClear {
                    selectedChequeGroups.clear()
                }

            }
        }
        else
            filteredItems.addAll(allItems)


        // Posted so the adapter takes its snapshot on the UI thread after filteredItems is
        // complete.
        runOnUiThread { mAdapter.notifyDataSetChanged() }
    }


    /**
     * Loads non-removed costs under the cost permission level, builds one row each with price and
     * dates, applies the saved cost sort, and copies all rows or only those in a selected cost
     * group into filteredItems. Like loadCheques, it runs off the UI thread and posts view
     * changes.
     */
    fun loadCosts(){

        allItems.clear()

        runOnUiThread {

            edtSearch.setHint(R.string.text_search_in_costs)

        }

        // chequeSortType holds the cost view permission level read in onCreate, so this check
        // gates the cost tab.
        if(chequeSortType == Permissions._VIEW_LEVEL){

            recyclerView.showMessage(R.drawable.ic_info_outline, R.string.message_permission_denied)

            runOnUiThread { mAdapter.notifyDataSetChanged() }
            return
        }

        // No ORDER BY is used here; row order comes only from the saved sort below.
        val statement = "SELECT * FROM cost WHERE remove = 0 " + SupermarketApp.sqlFilter
        val query =
            SupermarketApp.database.rawQuery(statement, null)


        while (query.moveToNext()) {

            if(chequeSortType == Permissions._GRANTED_LEVEL && Extensions.getCursorString(query, CostDateField.insertByUserColumn) != selectedGroupFilter)
                continue


            val item = FinancialItem()

            val id = Extensions.getCursorLong(query, "cost_id")
            val priceAmount = Extensions.getCursorDouble(query, "price")
            // Adds into the shared total, but updateTotal zeroes it and re-adds filteredItems
            // before anything is shown.
            totalAmount = AppUtils.sumPrecise(totalAmount, priceAmount)

            item.title = "${getString(R.string.cost_title)} : ${AppUtils.wrapBold(Extensions.getCursorString(query, "name"))}"



            item.line2 = "${getString(R.string.text_cost_price)} : ${AppUtils.wrapBold(PriceFormatter.format2(priceAmount))} $currencyUnit"


            // Empty from_date or to_date leaves line3 or line4 empty. The adapter then moves line4
            // up into line3 on the cost tab.
            item.line3 = if(Extensions.getCursorString(query, "from_date").isNotEmpty()) "${getString(R.string.from_date)} : ${AppUtils.wrapBold(Extensions.getCursorString(query, "from_date"))}" else ""
            item.line4 = if(Extensions.getCursorString(query, "to_date").isNotEmpty())"${getString(R.string.to_date)} : ${AppUtils.wrapBold(Extensions.getCursorString(query, "to_date"))}" else ""


            // The date sort key prefers from_date, parsed with parseTimeToMillis. Without it the
            // key comes from the date-time column through parseNumericDate.
            if(Extensions.getCursorString(query, "from_date").isNotEmpty()){

                item.date = AppUtils.parseTimeToMillis(Extensions.getCursorString(query, "from_date"))
            }

            else {

                item.date = AppUtils.parseNumericDate(Extensions.getCursorString(query, CostDateField.dateTimeColumn))

                // When the date-time value has a dash, line4 shows its part before the first dash
                // as the registration date, so a value like "A-B" shows "A". This replaces an
                // empty to_date line.
                if(Extensions.getCursorString(query, CostDateField.dateTimeColumn).contains("-"))
                    item.line4 = "${getString(R.string.text_cost_registration_date2)} : " + Extensions.toCleanText(Extensions.getCursorString(query, CostDateField.dateTimeColumn).split("-").first())
            }


            item.amountValue = priceAmount

            item.type = ActivityViewCost::class.java.simpleName

            item.itemId = id

            // The cost group filter below compares this id with the selected groups.
            item.groupId = Extensions.getCursorLong(query, "cost_group_id")

            // Subtitle carries the info column, the payer fund or account name and the raw price,
            // so the search matches unformatted prices too.
            item.subtitle = "${Extensions.getCursorString(query, CostDateField.infoColumn)} ${FundAccFieldNames.getFundAccName(Extensions.getCursorLong(query,
                "pay_from_id"))} $priceAmount"


            item.receiverId = Extensions.getCursorLong(query, CostDateField.updateTimeColumn)



            allItems.add(item)
        }


        query.close()

        // Unknown or missing values fall back to newest date first.
        val sort = SettingTable.getStringSetting("lastSortCost", "new_to_old")

        when (sort) {
            "most_to_least" -> Collections.sort(
                allItems
            ) { o1, o2 ->
                o2.amountValue.compareTo(
                    o1.amountValue
                )
            }

            "new_to_old" -> Collections.sort(
                allItems
            ) { o1, o2 -> o2.date.compareTo(o1.date) }

            "least_to_most" -> Collections.sort(
                allItems
            ) { o1, o2 ->
                o1.amountValue.compareTo(
                    o2.amountValue
                )
            }

            "old_to_new" -> Collections.sort(
                allItems
            ) { o1, o2 -> o1.date.compareTo(o2.date) }

            else -> Collections.sort(
                allItems
            ) { o1, o2 -> o2.date.compareTo(o1.date) }
        }


        filteredItems.clear()

        // Unlike cheques, a cost row is kept when its group matches any selected id. For example,
        // groups [3, 7] keep a cost in group 7.
        if(selectedCostGroups.size > 0) {


            totalAmount = 0.0

            for (item in allItems) {


                for (filter in selectedCostGroups) {

                    if (item.groupId == filter) {
                        filteredItems.add(item)
                    }
                }

            }

            // Shows the selected group names in the search box with the watcher detached, the same
            // way loadCheques does.
            runOnUiThread {

                edtSearch.removeTextChangedListener(
                    textWatcher
                )


                var groupName = ""

                for (filter in selectedCostGroups)
                    // CostTypes.getCostGroupName gives each name, and the names are joined by " -
                    // ".
                    groupName += CostTypes.getCostGroupName(filter) + " - "

                edtSearch.setText(groupName)

                edtSearch.addTextChangedListener(
                    textWatcher
                )

                // Clearing the search bar drops the cost group selection so text search works
                // again.
                searchBar.setOnClear {
                    selectedCostGroups.clear()
                }
            }
        }
        else
            filteredItems.addAll(allItems)


        runOnUiThread { mAdapter.notifyDataSetChanged() }
    }


    /**
     * Rebuilds filteredItems from allItems using the search box text. It runs on the UI thread,
     * from the watcher and after each load in refreshList.
     */
    fun filterItems() {

        // While any group filter is set the box holds group names, not a query, so searching them
        // would empty the list.
        if (selectedChequeGroups.size > 0) return

        if (selectedCostGroups.size > 0) return


        // The query is lowercased and has its digits normalized, so a query typed with other digit
        // characters still matches the stored text.
        val value = AppUtils.normalizeDigits(
            edtSearch.text.toString()
                .lowercase(Locale.getDefault())
        )


        // An empty query restores every loaded row in the saved sort order, then recomputes the
        // total.
        if (value.isEmpty()) {
            filteredItems.clear()
            filteredItems.addAll(allItems)
            mAdapter.notifyDataSetChanged()

            updateTotal()

            return
        }

        var newTotal = 0.0

        // Cleared and notified first, so the adapter's snapshot is empty while the loop refills
        // the list.
        filteredItems.clear()
        mAdapter.notifyDataSetChanged()

        for (item in allItems) {
            if ((AppUtils.normalizeDigits(item.title)
                    .lowercase(Locale.getDefault()))
                    .contains(value)

                || AppUtils.normalizeDigits(item.line2).replace(",", "").contains(value)

                || AppUtils.normalizeDigits(item.line3).replace(",", "").contains(value)

                || AppUtils.normalizeDigits(item.line4).replace(",", "").contains(value)
                || AppUtils.normalizeDigits(item.subtitle).contains(value)) {
                filteredItems.add(item)

                newTotal = AppUtils.sumPrecise(newTotal, item.amountValue)
            }
        }


        // Notified once after the loop, so the adapter snapshots the finished result.
        mAdapter.notifyDataSetChanged()

        updateTotal()
    }

    /**
     * Recomputes and shows the footer for the current tab on the UI thread, reading filteredItems.
     * Costs, funds and bank accounts show their summed amounts, while cheques show a link to
     * showSummary.
     */
    fun updateTotal() {

        runOnUiThread {

            // Starting from 0 means totals left by the loaders never add to the shown value.
            totalAmount = 0.0

            var text = ""


            when(mySelector.getCurrentSelectedItem()){


                // Worked case: two listed costs of 1200 and 800 give totalAmount 2000, shown with
                // the total price label and currencyUnit.
                3 -> {

                    for (item in filteredItems) {
                        totalAmount = AppUtils.sumPrecise(totalAmount, item.amountValue)
                    }

                    text = "${getString(R.string.total_price)} : ${PriceFormatter.format2(totalAmount)} $currencyUnit"
                }

                // No sum for cheques; the block after the when replaces the footer with the
                // summary link.
                2 -> {

                }


                // Fund amounts are deposit minus withdrawal, so funds with deficits lower the sum.
                1 -> {

                    try {

                        for (item in filteredItems)
                            totalAmount = AppUtils.sumPrecise(totalAmount, item.amountValue)
                    }
                    catch (e: Exception){}

                    text = "${getString(R.string.total_funds)} : ${PriceFormatter.format2(totalAmount)} $currencyUnit"
                }


                0 -> {

                    try {

                        for (item in filteredItems)
                            totalAmount = AppUtils.sumPrecise(totalAmount, item.amountValue)
                    }
                    catch (e: Exception){}

                    text = "${getString(R.string.total_bank_accounts_plain)} : ${PriceFormatter.format2(totalAmount)} $currencyUnit"
                }


            }


            // linearInfo is hidden each time, so only linearTotal can show.
            val linearTotal = findViewById<LinearLayout>(R.id.linearTotal)
            findViewById<LinearLayout>(R.id.linearInfo).isVisible = false


            // Only a positive sum is shown. For example, accounts netting to -500 or an empty list
            // hide the footer.
            if (totalAmount > 0) {


                txtInfo.text = Html.fromHtml(text)

                txtInfo.isVisible = true
                linearTotal.isVisible = true

            } else {

                txtInfo.setText("")

                txtInfo.isVisible = false
                linearTotal.isVisible = false
            }


            // Reset on every pass, so the summary click set for cheques does not stay after
            // switching to another tab.
            linearTotal.setOnClickListener { }


            // Cheques always show the footer, even with no rows, as a link that opens showSummary.
            if(mySelector.getCurrentSelectedItem() == 2){

                txtInfo.isVisible = true
                linearTotal.isVisible = true

                txtInfo.text = getString(R.string.view_summary_of_cheques)


                linearTotal.setOnClickListener { showSummary() }
            }
        }
    }


    /**
     * Loads the current tab with a loading dialog: the first lambda calls the matching loader, and
     * the second updates the total, reapplies the search and closes the dialog.
     */
    fun refreshList() {

        // A call made while a load runs is dropped rather than queued. A tab changed mid-load is
        // therefore not reloaded until the next refresh.
        if (isRefreshing) return

        isRefreshing = true

        val dialog = AppUtils.createLoadingDialog(this)
        BackgroundThenUi(
            this,
            {

                // The tab is read when the background step runs. Tabs 0 to 3 map to the loaders in
                // the order the tabs are registered.
                when (mySelector.getCurrentSelectedItem()) {


                    2 -> {

                        loadCheques()

                    }

                    3 -> {

                        loadCosts()
                    }


                    1 -> {


                        loadFunds()
                    }

                    0 -> {


                        loadBankAccounts()
                    }
                }
            },
            {
                // updateTotal is posted to the UI thread, and filterItems then rebuilds
                // filteredItems. With an empty query, filterItems calls updateTotal again on the
                // final list.
                updateTotal()

                filterItems()

                AppUtils.dismissSafely(dialog)
                // Cleared only after the load and the UI step, so the next refreshList can run.
                isRefreshing = false
            }
        )

        AppUtils.applyFontToViews(window.decorView as ViewGroup)
    }


    /**
     * The watcher is detached so clearing the text does not trigger filterItems. The box may hold
     * a group filter's names, so the groups are dropped with it, as the search bar's clear does;
     * else text search would stay off on every tab.
     */
    fun resetSearch() {
        selectedCostGroups.clear()
        selectedChequeGroups.clear()
        edtSearch.removeTextChangedListener(textWatcher)
        edtSearch.setText("")
        edtSearch.addTextChangedListener(textWatcher)
    }

    /**
     * Opens a dialog with cheque totals over the listed rows, split into cheques received by the
     * self person and the rest, each broken down by status.
     */
    fun showSummary() {

        val dialogView = layoutInflater.inflate(R.layout.dialog_template_1, null)

        val dialog = AppDialogs.createStyledDialog(this, dialogView)

        if (!isFinishing)
            dialog.show()

        val txtTitle = dialogView.findViewById<TextView>(R.id.txtTitle)
        txtTitle.text = getText(R.string.summary2)


        val linearLayout = dialogView.findViewById<LinearLayout>(R.id.linearLayout1)

        var totalReceived = 0.0
        var totalPending = 0.0
        var totalBounced = 0.0
        var totalTotalReceived = 0.0

        var totalToBePaid = 0.0

        var totalPendingR = 0.0
        var totalBouncedR = 0.0


        var totalToBePaidR = 0.0


        // Worked case: received cheques of 100 passed and 50 pending give received-passed 100,
        // received-pending 50 and received total 150.
        for (item in filteredItems)
            if (item.passed) {


                val status = item.line5Color

                if (status == colorPending)
                    totalPending += item.amountValue


                if (status == colorBounced)
                    totalBounced += item.amountValue

                if (status == colorPassed)
                    totalReceived += item.amountValue


                // The section totals add every row, including rows with an unknown status
                // (line5Color 0), so a total can exceed the sum of its three status lines.
                totalTotalReceived += item.amountValue

            } else {


                val status = item.line5Color

                if (status == colorPending)
                    totalPendingR += item.amountValue


                if (status == colorBounced)
                    totalBouncedR += item.amountValue

                if (status == colorPassed)
                    totalToBePaidR += item.amountValue


                // Rows whose receiver is not the self person fall here and are shown under the
                // cheques-to-pay heading.
                totalToBePaid += item.amountValue


            }


        // The headings go through toNormalText and toCleanText before the status lines are
        // appended as plain text.
        var text = Extensions.toCleanText(Extensions.toNormalText(getString(R.string.text_cheques_you_received) + " : ")) + "\n"
        text += "${getString(R.string.operation_status_passed)} : ${PriceFormatter.formatPlain(totalReceived)} ${SupermarketApp.currency}\n"
        text += "${getString(R.string.accountance_status_pending)} : ${
            PriceFormatter.formatPlain(
                totalPending
            )
        } ${SupermarketApp.currency}\n"
        text += "${getString(R.string.status_returned)} : ${PriceFormatter.formatPlain(totalBounced)} ${SupermarketApp.currency}\n"
        text += "${getString(R.string.text_total)} : ${PriceFormatter.formatPlain(totalTotalReceived)} ${SupermarketApp.currency}\n"


        FormViews.createTextView(
            this,
            linearLayout,
            text,
            R.color.successColor
        )

        FormViews.createTextView(
            this,
            linearLayout,
            ""
        )


        // Sits between the received section and the pay section, with empty text views as spacing
        // on both sides.
        MessageBar(
            this, linearLayout,
            color = getColorOf(R.color.successColor)
        )


        FormViews.createTextView(
            this,
            linearLayout,
            ""
        )

        text = Extensions.toCleanText(Extensions.toNormalText(getString(R.string.text_cheques_you_should_pay) + " : ")) + "\n"
        text += "${getString(R.string.operation_status_passed)} : ${PriceFormatter.formatPlain(totalToBePaidR)} ${SupermarketApp.currency}\n"
        text += "${getString(R.string.accountance_status_pending)} : ${PriceFormatter.formatPlain(totalPendingR)} ${SupermarketApp.currency}\n"
        text += "${getString(R.string.status_returned)} : ${PriceFormatter.formatPlain(totalBouncedR)} ${SupermarketApp.currency}\n"
        text += "${getString(R.string.text_total)} : ${PriceFormatter.formatPlain(totalToBePaid)} ${SupermarketApp.currency}\n"


        FormViews.createTextView(
            this,
            linearLayout,
            text,
            R.color.successColor
        )


        AppUtils.applyFontToViews(dialogView as ViewGroup)
    }


    /**
     * Lists fund_acc rows of type FundAccFieldNames.fundType. The amount is deposit minus
     * withdrawal.
     */
    fun loadFunds(){

        allItems.clear()

        runOnUiThread {

            edtSearch.setHint(R.string.text_search_in_funds)

        }

        if(fundFilterType == Permissions._VIEW_LEVEL){

            recyclerView.showMessage(R.drawable.ic_info_outline, R.string.message_permission_denied)

            runOnUiThread { mAdapter.notifyDataSetChanged() }
            return
        }

        // Used below to mark the default fund row.
        val defaultFundAccount = FundAccFieldNames.getDefaultFundId()

        // The query selects fund_acc rows whose type equals FundAccFieldNames.receiveType, newest
        // id first, before the saved sort reorders them.
        val statement = "SELECT * FROM fund_acc WHERE remove = 0 AND type = ${FundAccFieldNames.receiveType} order by ${FundAccFieldNames.idColumn} desc;"
        val query =
            SupermarketApp.database.rawQuery(statement, null)


        while (query.moveToNext()) {


            if(fundFilterType == Permissions._GRANTED_LEVEL && Extensions.getCursorString(query, FundAccFieldNames.insertByUserColumn) != selectedGroupFilter)
                continue

            val id = Extensions.getCursorLong(query, "fund_acc_id")

            val depositPrice = Extensions.getCursorDouble(query, "deposit")
            val withdrawalPrice = Extensions.getCursorDouble(query, "withdrawal")


            val item = FinancialItem()


            item.title = AppUtils.wrapBold(Extensions.getCursorString(query, "name"))
            item.line2 = "${getString(R.string.text_deposit)} : ${PriceFormatter.formatPlain(depositPrice)} $currencyUnit"
            item.line3 = "${getString(R.string.withdraw)} : ${PriceFormatter.formatPlain(withdrawalPrice)} $currencyUnit"

            // Worked case: deposit 500 and withdrawal 800 give balance -300, so line4 takes the
            // current-balance branch with formatWithoutSign; deposit 800 and withdrawal 500 give
            // 300 under the increase or decrease label.
            val costPrice = -withdrawalPrice

            val balance = AppUtils.sumPrecise(depositPrice, costPrice)

            item.line4 = if(balance >= 0)
                "${getString(R.string.funds_increase_decrease)} : ${PriceFormatter.formatPlain(balance)} $currencyUnit"
            else
                "${getString(R.string.current_balance)} : ${PriceFormatter.formatWithoutSign(balance)} $currencyUnit"


            item.amountValue = AppUtils.sumPrecise(depositPrice, costPrice)

            item.type = ActivityViewFund::class.java.simpleName

            item.itemId = id



            item.subtitle = "${Extensions.getCursorString(query, FundAccFieldNames.infoColumn)} ${FundAccFieldNames.getFundAccName(Extensions.getCursorLong(query,
                "owner_name"))} ${Extensions.getCursorString(query, "account_number")} ${Extensions.getCursorString(query,
                "card_number")} ${Extensions.getCursorString(query, "shaba_number")} ${Extensions.getCursorString(query, "bank_branch")}"


            // Only an exact id match is marked, so at most one row gets the default-fund label.
            if(id == defaultFundAccount)
                item.selected = true


            item.receiverId = Extensions.getCursorLong(query, FundAccFieldNames.updateTimeColumn)


            allItems.add(item)
        }


        query.close()

        // The fallback value new_to_old has no case here, so a fund list with no saved sort orders
        // by amount, largest first.
        val sort = SettingTable.getStringSetting("lastSortFund", "new_to_old")

        when (sort) {
            "most_to_least" -> Collections.sort(
                allItems
            ) { o1, o2 ->
                o2.amountValue.compareTo(
                    o1.amountValue
                )
            }

            "alphabet" -> Collections.sort(
                allItems
            ) { o1, o2 ->
                val collator = Collator.getInstance(Locale("ir"))
                collator.compare("" + o1.title, "" + o2.title)
            }

            "least_to_most" -> Collections.sort(
                allItems
            ) { o1, o2 ->
                o1.amountValue.compareTo(
                    o2.amountValue
                )
            }
            else -> Collections.sort(
                allItems
            ) { o1, o2 ->
                o2.amountValue.compareTo(
                    o1.amountValue
                )
            }
        }

        // Funds have no group filter, so every loaded row is listed.
        filteredItems.clear()

        filteredItems.addAll(allItems)


        runOnUiThread {
            mAdapter.notifyDataSetChanged()

            AppUtils.applyFontToViews(window.decorView as ViewGroup)
        }
    }


    /**
     * Lists fund_acc rows of type FundAccFieldNames.bankType. Row id 0 is skipped.
     */
    fun loadBankAccounts(){

        allItems.clear()

        runOnUiThread {

            edtSearch.setHint(R.string.text_search_in_bank_accounts)

        }

        if(accountFilterType == Permissions._VIEW_LEVEL){

            recyclerView.showMessage(R.drawable.ic_info_outline, R.string.message_permission_denied)

            runOnUiThread { mAdapter.notifyDataSetChanged() }
            return
        }


        // Zeroed and summed over the loaded accounts, but updateTotal recomputes it from
        // filteredItems before it is shown.
        totalAmount = 0.0


        val defaultFundAccount = FundAccFieldNames.getDefaultFundId()

        // The query selects fund_acc rows whose type equals FundAccFieldNames.payType; funds and
        // bank accounts share the table and differ only in this value.
        val statement = "SELECT * FROM fund_acc WHERE remove = 0  AND type = ${FundAccFieldNames.payType} order by ${FundAccFieldNames.idColumn} desc;"
        val query =
            SupermarketApp.database.rawQuery(statement, null)


        while (query.moveToNext()) {

            if(accountFilterType == Permissions._GRANTED_LEVEL && Extensions.getCursorString(query, FundAccFieldNames.insertByUserColumn) != selectedGroupFilter)
                continue

            val id = Extensions.getCursorLong(query, "fund_acc_id")

            if(id == 0L)
                continue

            val depositPrice = Extensions.getCursorDouble(query, "deposit")
            val withdrawalPrice = Extensions.getCursorDouble(query, "withdrawal")


            val item = FinancialItem()


            item.title = AppUtils.wrapBold(Extensions.getCursorString(query, "name"))
            item.line2 = "${getString(R.string.text_deposit)} : ${AppUtils.wrapBold(PriceFormatter.format2(depositPrice))} $currencyUnit"
            item.line3 = "${getString(R.string.withdraw)} : ${AppUtils.wrapBold(PriceFormatter.format2(withdrawalPrice))} $currencyUnit"

            val costPrice = -withdrawalPrice

            val balance = AppUtils.sumPrecise(depositPrice, costPrice)

            // A negative balance shows as a positive deficit through abs. For example, deposit 200
            // and withdrawal 450 show a deficit of 250.
            item.line4 = if(balance >= 0)
                "${getString(R.string.balance)} : ${PriceFormatter.formatPlain(balance)} $currencyUnit"
            else
                "${getString(R.string.deficit)} : ${PriceFormatter.formatCompact(abs(balance))} $currencyUnit"


            item.amountValue = AppUtils.sumPrecise(depositPrice, costPrice)

            totalAmount = AppUtils.sumPrecise(totalAmount, item.amountValue)

            item.type = ActivityViewBankAccount::class.java.simpleName

            item.itemId = id



            item.subtitle = "${Extensions.getCursorString(query, FundAccFieldNames.infoColumn)} ${FundAccFieldNames.getFundAccName(Extensions.getCursorLong(query,
                "owner_name"))} ${Extensions.getCursorString(query, "account_number")} ${Extensions.getCursorString(query,
                "card_number")} ${Extensions.getCursorString(query, "shaba_number")} ${Extensions.getCursorString(query, "bank_branch")}"


            if(id == defaultFundAccount)
                item.selected = true


            item.receiverId = Extensions.getCursorLong(query, FundAccFieldNames.updateTimeColumn)


            allItems.add(item)
        }


        query.close()

        // As with funds, the fallback new_to_old has no case, so an unset sort lists the largest
        // balance first.
        val sort = SettingTable.getStringSetting("lastSortAccount", "new_to_old")

        when (sort) {
            "most_to_least" -> Collections.sort(
                allItems
            ) { o1, o2 ->
                o2.amountValue.compareTo(
                    o1.amountValue
                )
            }

            "alphabet" -> Collections.sort(
                allItems
            ) { o1, o2 ->
                val collator = Collator.getInstance(Locale("ir"))
                collator.compare("" + o1.title, "" + o2.title)
            }

            "least_to_most" -> Collections.sort(
                allItems
            ) { o1, o2 ->
                o1.amountValue.compareTo(
                    o2.amountValue
                )
            }
            else -> Collections.sort(
                allItems
            ) { o1, o2 ->
                o2.amountValue.compareTo(
                    o1.amountValue
                )
            }
        }


        filteredItems.clear()

        filteredItems.addAll(allItems)


        runOnUiThread { mAdapter.notifyDataSetChanged() }
    }

    /**
     * Draws FinancialItem rows into cost_item cards and routes clicks to the view screen or action
     * menu for the current tab.
     */
    inner class FinancialAdapter :
        RecyclerView.Adapter<FinancialAdapter.ItemViewHolder>() {
        // The loaders refill filteredItems off the UI thread, so the rows drawn are the copy taken
        // at each notify, which runs on the UI thread.
        var rows = ArrayList<FinancialItem>()

        init {
            // Only onChanged, fired by notifyDataSetChanged, refreshes the snapshot. Range
            // notifications such as notifyItemChanged go to other observer methods and would leave
            // rows stale.
            registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() { rows = ArrayList(filteredItems) }
            })
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {


            val view = layoutInflater.inflate(
                R.layout.cost_item,
                parent, false
            )

            return ItemViewHolder(view)
        }

        /**
         * Reads from the snapshot, not from filteredItems, so a background loader filling
         * filteredItems cannot shift positions under the RecyclerView.
         */
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val item = rows[position]

            holder.title.text = Html.fromHtml(item.title)

            // The default-fund label is appended after the HTML title is set, so it appears in
            // plain text.
            if(item.selected)
                holder.title.append(" ${getString(R.string.default_fund)}")


            // The image key is the table name plus the row id. Funds and bank accounts share the
            // fund_acc prefix because both come from that table; the update time in receiverId is
            // passed with it.
            val imageLoader = ImageLoader()

            if (mySelector.getCurrentSelectedItem() == 3)
                imageLoader.loadImage(
                    self,
                    "cost_${item.itemId}",
                    holder.image.imageView,
                    item.receiverId
                )
            else
            if (mySelector.getCurrentSelectedItem() == 2)
                imageLoader.loadImage(
                    self,
                    "cheque_${item.itemId}",
                    holder.image.imageView,
                    item.receiverId
                )
            else
            if (mySelector.getCurrentSelectedItem() == 1)
                imageLoader.loadImage(
                    self,
                    "fund_acc_${item.itemId}",
                    holder.image.imageView,
                    item.receiverId
                )

            else
            if (mySelector.getCurrentSelectedItem() == 0)
                imageLoader.loadImage(
                    self,
                    "fund_acc_${item.itemId}",
                    holder.image.imageView,
                    item.receiverId
                )



            holder.line2.text = Html.fromHtml(item.line2)
            holder.line3.text = Html.fromHtml(item.line3)
            holder.line4.text = Html.fromHtml(item.line4)
            // line5Color is a string resource id, so the strip prints its text; 0 leaves the strip
            // empty.
            holder.line5.text = if (item.line5Color > 0) getString(item.line5Color) else ""


            // Costs without from_date have an empty line3, so line4 (to_date or the registration
            // date) moves up into its slot and line4 is blanked.
            if (mySelector.getCurrentSelectedItem() == 3 && item.line3.isEmpty()) {
                holder.line3.text = Html.fromHtml(item.line4)
                holder.line4.text = ""
            }



            // Every row gets a strip color. Non-cheque rows have passed false and get the danger
            // color with empty text.
            if (item.passed)
                holder.line5.setBackgroundColor(
                    ContextCompat.getColor(
                        this@ActivityFinancial, R.color.green
                    )
                )
            else
                holder.line5.setBackgroundColor(
                    ContextCompat.getColor(
                        this@ActivityFinancial, R.color.dangerColor
                    )
                )

            // The type string picks the view activity and its id extra: cheque_id for cheques,
            // cost_id for costs and fund_acc_id for funds and bank accounts.
            holder.card.setOnClickListener {


                if (item.type == ActivityViewCheque::class.java.simpleName)
                    startActivity(
                        Intent(
                            self,
                            ActivityViewCheque::class.java
                        ).putExtra("cheque_id", item.itemId)
                    )
                else
                if (item.type == ActivityViewCost::class.java.simpleName)
                    startActivity(
                        Intent(
                            self,
                            ActivityViewCost::class.java
                        ).putExtra("cost_id", item.itemId)
                    )
                else
                if (item.type == ActivityViewFund::class.java.simpleName)
                    startActivity(
                        Intent(
                            self,
                            ActivityViewFund::class.java
                        ).putExtra("fund_acc_id", item.itemId)
                    )
                else
                if (item.type == ActivityViewBankAccount::class.java.simpleName)
                    startActivity(
                        Intent(
                            self,
                            ActivityViewBankAccount::class.java
                        ).putExtra("fund_acc_id", item.itemId)
                    )
            }

            // Tapping the subtitle area opens the action menu of the current tab's view screen
            // instead of the full view.
            holder.subtitle.setOnClickListener {


                when (mySelector.getCurrentSelectedItem()) {

                    2 -> {

                        // FinancialItem does not override equals, so indexOf finds this exact
                        // instance in filteredItems, or returns -1 if a later load replaced the
                        // list.
                        ActivityViewCheque.showChequeOptions(
                            self, item.itemId,
                            filteredItems.indexOf(item)
                        )
                    }

                    0 -> {
                        ActivityViewBankAccount.showActionMenu(
                            self,
                            item.itemId,
                            filteredItems.indexOf(item)
                        )
                    }


                    1 -> {
                        ActivityViewFund.showActionDialog(
                            self,
                            item.itemId,
                            filteredItems.indexOf(item)
                        )
                    }

                    3 -> {

                        ActivityViewCost.showCostOptions(
                            self, item.itemId,
                            filteredItems.indexOf(item)
                        )
                    }

                    else -> {}
                }
            }
        }

        /**
         * Counts the snapshot so it matches what onBindViewHolder reads.
         */
        override fun getItemCount() = rows.size

        /**
         * Caches the card's views once per holder. line4 binds to txtLabel and line5 to txtStatus.
         */
        inner class ItemViewHolder(view: View) :
            RecyclerView.ViewHolder(view) {
            val card = view.findViewById<CardView>(R.id.card)
            val title = view.findViewById<TextView>(R.id.txtTitle)
            val line2 = view.findViewById<TextView>(R.id.txtLine2)
            val line3 = view.findViewById<TextView>(R.id.txtLine3)
            val line4 = view.findViewById<TextView>(R.id.txtLabel)
            val line5 = view.findViewById<TextView>(R.id.txtStatus)
            val subtitle = view.findViewById<TextView>(R.id.txtSubtitle)
            val image = view.findViewById<MyImageView>(R.id.image)


            /**
             * Image and subtitle are shown for every row, and the app font is applied once when
             * the holder is created, not on each bind.
             */
            init {
                image.isVisible = true
                subtitle.isVisible = true

                AppUtils.applyFontToViews(card)
            }

        }

    }
}
