/*
 * Builds an admin-only feed of recent insertions, edits and deletions across tables such as
 * person, buy_sell, cheque and catalog, shown newest first, with a colored checkbox for hiding
 * each kind of change. onCreate sets up the list and the three checkboxes, then loadChanges hands
 * queryChanges and onChangesLoaded to BackgroundThenUi. queryChanges turns each table row into a
 * ChangeItem in allItems and sorts them, and onChangesLoaded copies them into shownItems, which
 * the adapter draws. applyCheckFilters keeps shownItems in step with the checkboxes by inserting
 * or removing one item at a time. A pull to refresh runs a sync and then repeats the same load.
 */
package ir.zallemex.supermarket

import android.app.Dialog
import android.content.res.ColorStateList
import android.database.Cursor
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import belvara.BelvaRaRepository
import buysell.BuySellRepository
import app.catalog.CatalogRepository
import app.cheque.ChequeRepository
import com.makeramen.roundedimageview.RoundedImageView
import cost.CostDateField
import deposit.DepositRepository
import fundacc.FundAccFieldNames
import app.inout.InOutTable
import ir.zallemex.supermarket.product.product.ProductDao
import java.util.Collections
import kotlin.math.max
import app.media.BackgroundThenUi
import app.media.Constants
import app.media.ImageLoader
import ui.order.OrderTableView
import payment.PayReceiveTable
import app.marketer.PermissionManager
import app.person.balance.PersonDao
import sku.SkuRepo
import app.sync.SyncController
import tools.AppUtils
import tools.Extensions.Companion.getCursorDouble
import tools.Extensions.Companion.getCursorInt
import tools.Extensions.Companion.getCursorLong
import tools.Extensions.Companion.getCursorString
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyRecyclerView
import app.withdrawal.WithdrawalTable

/**
 * Within this class, allItems changes only in loadChanges and queryChanges, and shownItems only in
 * onChangesLoaded and updateCheckBoxSelection; every row the adapter draws is one ChangeItem from
 * shownItems.
 */
class ActivityLastChanges : SecureBaseActivity() {
    /**
     * These are the three codes queryChanges assigns to ChangeItem.actionType. The ChangeItem
     * default of 0 matches none of them, so an item left at 0 would get no marker color and would
     * be ignored by applyCheckFilters.
     */
    val addType = 1
    val updateType = 2
    val deleteType = 3

    /**
     * The three action colors are read from resources in onCreate and shared by the checkbox text,
     * the checkbox tints and the row markers in bindRow. They are 0 until onCreate sets them, so
     * setupCheckBoxes has to run after that.
     */
    var addColor = 0
        private set

    var updateColor = 0
        private set

    var deleteColor = 0
        private set

    /**
     * Holds every change from the last queryChanges, sorted newest first. applyCheckFilters walks
     * this list to decide what belongs in shownItems.
     */
    private var allItems = ArrayList<ChangeItem>()
    /**
     * Holds the rows the adapter draws. It is a subset of allItems, holds the same object
     * references and keeps the same newest-first order.
     */
    var shownItems = ArrayList<ChangeItem>()
        private set

    lateinit var adapter: ChangeAdapter
    lateinit var checkBoxLayout: LinearLayout
    lateinit var chkAdd: CheckBox
    lateinit var chkUpdate: CheckBox
    lateinit var chkDelete: CheckBox

    /**
     * Comes from the "username" intent extra. When it is null, no query is limited to one user and
     * every rawQuery runs without bound arguments.
     */
    private var username: String? = null
    lateinit var recyclerView: MyRecyclerView
    /**
     * Read once in onCreate and appended after the amount in each cheque title.
     */
    private var currencySymbol = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data)
        // The admin check runs before any view is found or any query starts, so a non-admin only
        // sees the error message while the activity finishes.
        if (!PermissionManager.isAdmin()) {
            AppUtils.showMessage(this, R.string.err_permission)
            finish()
            return
        }
        currencySymbol = SupermarketApp.currency

        // A null extra leaves username null, and the whole feed then covers all users.
        username = intent.getStringExtra("username")
        setHeaderTitle(getString(R.string.last_changes))
        recyclerView = findViewById(R.id.recyclerView)
        // The adapter is attached before any data exists. getItemCount reads shownItems, which
        // stays empty until onChangesLoaded fills it.
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))

        adapter = ChangeAdapter()
        recyclerView.setAdapter(adapter)

        val btnLayout = findViewById<LinearLayout>(R.id.buttonLayout)

        // The colors must be read before setupCheckBoxes, because each checkbox copies its color
        // when it is created.
        deleteColor = getColorOf(R.color.red_3)
        addColor = getColorOf(R.color.green_5)
        updateColor = getColorOf(R.color.yellow)


        // The checkbox row is added at index 0 of buttonLayout, ahead of the views already in that
        // layout.
        checkBoxLayout = LinearLayout(self)
        checkBoxLayout.setOrientation(LinearLayout.HORIZONTAL)
        btnLayout.addView(checkBoxLayout, 0)
        checkBoxLayout.setGravity(Gravity.CENTER)
        setupCheckBoxes()

        // Enables the pull gesture. The same swipeRefreshLayout is also switched on and off by
        // loadChanges and onChangesLoaded as a progress indicator.
        swipeRefreshLayout.setEnabled(true)
        // A pull to refresh syncs first, then reloads the list once the sync callback reports,
        // whatever its result.
        swipeRefreshLayout.setOnRefreshListener {
            SupermarketApp.syncController.start(
                this
            ) { e: Boolean ->
                loadChanges()
            }
        }

        // This is the first load when the screen opens. The refresh listener above calls the same
        // method after every sync.
        loadChanges()
    }

    /**
     * Creates the delete, edit and insert checkboxes and adds them to the horizontal row in that
     * order. Each one gets its action's color for both the label and the box tint, so the
     * checkboxes double as a color legend for the row markers.
     */
    fun setupCheckBoxes() {
        chkDelete = CheckBox(this)
        chkDelete.setText(getString(R.string.deleted_items))
        chkDelete.setTextColor(deleteColor)
        CompoundButtonCompat.setButtonTintList(chkDelete, ColorStateList.valueOf(deleteColor))
        addCheckBox(chkDelete)

        chkUpdate = CheckBox(this)
        chkUpdate.setText(getString(R.string.edited_items))
        chkUpdate.setTextColor(updateColor)
        CompoundButtonCompat.setButtonTintList(chkUpdate, ColorStateList.valueOf(updateColor))
        addCheckBox(chkUpdate)

        chkAdd = CheckBox(this)
        chkAdd.setTextColor(addColor)
        chkAdd.setText(getString(R.string.inserted_items))
        CompoundButtonCompat.setButtonTintList(chkAdd, ColorStateList.valueOf(addColor))
        addCheckBox(chkAdd)
    }

    /**
     * Styles one checkbox and adds it to the row. Orientation, gravity and padding of
     * checkBoxLayout are set again on each call, which changes nothing after the first call.
     */
    fun addCheckBox(checkBox: CheckBox) {
        checkBoxLayout.setOrientation(LinearLayout.HORIZONTAL)
        checkBoxLayout.setGravity(Gravity.CENTER)
        checkBoxLayout.setPadding(0, 20, 0, 0)
        checkBox.setPadding(15, 0, 15, 0)
        checkBoxLayout.addView(checkBox)
        checkBox.setTag("m")
        // The right-to-left direction draws the box on the right of its label, whatever direction
        // the rest of the screen uses.
        checkBox.setLayoutDirection(View.LAYOUT_DIRECTION_RTL)
        // The box is checked before its listener is attached, so this initial check does not
        // trigger applyCheckFilters. Every action type therefore starts visible.
        checkBox.setChecked(true)
        // Any toggle reruns the full pass over allItems, not only over the items of this
        // checkbox's type. Items of the other types are already in step, so they are left
        // unchanged.
        checkBox.setOnCheckedChangeListener { compoundButton: CompoundButton?, b: Boolean -> applyCheckFilters() }
    }

    /**
     * Starts a reload. It marks the activity busy with setReady(true), shows a loading dialog and
     * the refresh spinner, and empties allItems. It then gives queryChanges and onChangesLoaded to
     * BackgroundThenUi as its two steps.
     */
    fun loadChanges() {
        // applyCheckFilters exits as soon as isReady is true. onChangesLoaded calls
        // setReady(false) before it filters, so checkbox toggles during a load leave shownItems
        // untouched.
        setReady(true)
        val loadingDialog = AppUtils.createLoadingDialog(this)
        // allItems is cleared here rather than in queryChanges, which only appends. shownItems
        // keeps the old rows on screen until onChangesLoaded replaces them.
        allItems.clear()
        swipeRefreshLayout.setRefreshing(true)
        BackgroundThenUi(
            this,
            { queryChanges() },
            { onChangesLoaded(loadingDialog) })
    }

    /**
     * Fills allItems from sixteen queries over fourteen tables and then sorts it by sortDate,
     * newest first. The sort is stable, so changes with the same sortDate keep the query order,
     * with person rows ahead of later tables. Each pass applies the same rule: a remove column of
     * 1 makes the row a deletion, equal insert and update time strings make it an insertion, and
     * any other row is an edit. Insertions show their insert time as time ago, and sortDate is
     * read from that table's update time column.
     */
    private fun queryChanges() {
        // These are the column names of the inserting user and the editing user. A row matches the
        // username if either column equals it.
        val userCol = PersonDao.insertByUserColumn
        val updateUserCol = PersonDao.updateByUserColumn
        // values bound to the "?" placeholders of the user condition
        val whereArgs: Array<String>? = username?.let { arrayOf(it, it) }
        // where holds the user condition plus SupermarketApp.sqlFilter and is used for buy_sell,
        // pay_recive, in_out, cost, cheque, deposit, withdrawal and back_buy_sell. where1 holds
        // only the user condition and serves person, product, sku, orderr and catalog, so
        // sqlFilter never narrows those tables.
        var where = " WHERE ( $userCol = ? OR $updateUserCol = ? )  " + SupermarketApp.sqlFilter

        // Without a username, the user condition and its two placeholders are dropped to match the
        // null whereArgs. Every upper-case "AND" in sqlFilter is removed so the filter can follow
        // WHERE directly. For example, a filter of " AND a > 5" becomes " WHERE  a > 5".
        if (username == null) {
            where =
                " WHERE " + SupermarketApp.sqlFilter.replace("AND", "", false)
        }
        // where1 stays empty when there is no username, so the tables that use it are read in
        // full.
        var where1 = ""
        if (username != null) {
            where1 = " WHERE ( $userCol = ? OR $updateUserCol = ? ) "
        }

        // Person pass. Each title is the action label followed by the row's name column.
        var c: Cursor? = SupermarketApp.database.rawQuery("SELECT * FROM person "+where1+" ", whereArgs)
        while (c!!.moveToNext()) {
            val item = ChangeItem()
            item.recordId=getCursorLong(c,"person_id")
            item.tableName="person"
            item.titleResId = R.string.person
            item.key = "person_" + item.recordId
            item.ownerId = getCursorLong(c, PersonDao.updateTimeColumn)
            // The remove flag is tested before the time comparison, so a row that was inserted and
            // later removed is listed once, as a deletion.
            if (getCursorInt(c, PersonDao.removeColumn) == 1) {//remove
                item.title =
                    getString(R.string.deleted_person) + " : " + getCursorString(
                        c,
                        "name"
                    )
                item.detail = AppUtils.formatTimeAgo(
                    getCursorLong(
                        c,
                        PersonDao.updateTimeColumn
                    )
                )
                item.actionType = deleteType
            } else {
                // For example, insert time 5000 with update time 5000 is listed as an insertion,
                // while insert time 5000 with update time 7200 is listed as an edit. The values
                // are compared as strings, so both columns must hold exactly the same text for a
                // row to count as an insertion.
                if (getCursorString(
                        c, PersonDao.insertTimeColumn
                    ) == (getCursorString(c, PersonDao.updateTimeColumn))
                ) { //insert
                    item.title =
                        getString(R.string.inserted_person) + " : " + getCursorString(
                            c,
                            "name"
                        )
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            PersonDao.insertTimeColumn
                        )
                    )
                    item.actionType = addType            } else {//edit
                    item.title =
                        getString(R.string.edited_person) + " : " + getCursorString(
                            c,
                            "name"
                        )
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            PersonDao.updateTimeColumn
                        )
                    )
                    item.actionType = updateType
                }
            }

            // sortDate comes from the update time in every branch. In the insertion branch this is
            // the same value as the insert time shown in the detail.
            item.sortDate = getCursorLong(c, PersonDao.updateTimeColumn)
            allItems.add(item)
        }
        c.close()

        // Invoice pass, filtered by where. Both party names are looked up before the branch, and
        // the seller id decides which of the two the title uses.
        c = SupermarketApp
            .database
            .rawQuery("SELECT * FROM buy_sell " + where + "  " , whereArgs)
        while (c!!.moveToNext()) {
            val item = ChangeItem()
            item.recordId=getCursorLong(c,"buy_sell_id")
            item.titleResId = R.string.buy_sell
            item.tableName = "buy_sell"
            item.key = "buy_sell_" + item.recordId
            item.ownerId = getCursorLong(c, PersonDao.updateTimeColumn)

            // The seller id is compared with Constants.SELF_PERSON_ID in all three branches, so
            // the same row always gets labels from the same family.
            val sellId = getCursorLong(c, "seller_id")
            val buyId = getCursorLong(c, "buyer_id")
            val sellerName = PersonDao.getName(sellId)
            val buyerName = PersonDao.getName(buyId)

            if (getCursorInt(c, BuySellRepository.removeColumn) == 1) {
                // When the seller is the Constants.PURCHASE_INVOICE_FIRST_ACC account (the shop), it
                // is a sale: the sell-invoice labels and the buyer's name are used. Otherwise the
                // purchase-invoice labels and the seller's name are used.
                item.title =
                    if (sellId == Constants.SELF_PERSON_ID) getString(R.string.deleted_sell_buy) + " : " + buyerName
                    else getString(R.string.deleted_buy_sell) + " : " + sellerName
                item.detail = AppUtils.formatTimeAgo(
                    getCursorLong(
                        c,
                        BuySellRepository.updateTimeColumn
                    )
                )
                item.actionType = deleteType            } else {
                // The insertion and edit branches choose between the sell and purchase labels in
                // the same way as the deletion branch.
                if (getCursorString(c, BuySellRepository.insertTimeColumn) == (getCursorString(
                        c,
                        BuySellRepository.updateTimeColumn
                    ))
                ) {
                    item.title =
                        if (sellId == Constants.SELF_PERSON_ID) getString(R.string.inserted_sell_invoice) + " : " + buyerName
                        else getString(R.string.inserted_purchase_invoice) + " : " + sellerName
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            BuySellRepository.insertTimeColumn
                        )
                    )
                    item.actionType = addType            } else {
                    item.title =
                        if (sellId == Constants.SELF_PERSON_ID) getString(R.string.edited_sell_invoice) + " : " + buyerName
                        else getString(R.string.edited_purchase_invoice) + " : " + sellerName
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            BuySellRepository.updateTimeColumn
                        )
                    )
                    item.actionType = updateType
                }
            }

            // The invoice update time orders the row among the changes from every other table.
            item.sortDate = getCursorLong(c, BuySellRepository.updateTimeColumn)
            allItems.add(item)
        }
        c.close()


        // Payment pass. When the receiver is Constants.SELF_PERSON_ID, the receivable labels are
        // used with the payer's name. Otherwise the payment labels are used with the receiver's
        // name.
        c = SupermarketApp
            .database
            .rawQuery("SELECT * FROM pay_recive " + where + " ", whereArgs)
        while (c!!.moveToNext()) {
            val item = ChangeItem()

            item.recordId=getCursorLong(c,"pay_recive_id")
            item.titleResId = R.string.pay_receive
            item.tableName = "pay_recive"
            item.key = "pay_recive_" + item.recordId
            item.ownerId = getCursorLong(c, PersonDao.updateTimeColumn)

            val remove = getCursorInt(c, PayReceiveTable.removeColumn)

            val recvId = getCursorLong(c, "receiver_id")
            val payId = getCursorLong(c, "payer_id")
            val recvName = PersonDao.getName(recvId)
            val payName = PersonDao.getName(payId)
            // Both names are fetched for each row, and only one of them ends up in the title.
            if (remove == 1) {
                item.title = if (recvId == Constants.SELF_PERSON_ID) getString(R.string.deleted_receivable_pay) + " : " + payName
                else getString(R.string.deleted_payment) + " : " + recvName
                item.detail = AppUtils.formatTimeAgo(
                    getCursorLong(
                        c,
                        PersonDao.updateTimeColumn
                    )
                )
                item.actionType = deleteType
            } else {
                // Insertion and edit are told apart from this table's own insert and update time
                // columns.
                if (getCursorString(
                        c,
                        PayReceiveTable.insertTimeColumn
                    ) == (getCursorString(c, PayReceiveTable.updateTimeColumn))
                ) {
                    item.title =
                        if (recvId == Constants.SELF_PERSON_ID) getString(R.string.inserted_receiable_pay) + " : " + payName
                        else getString(R.string.inserted_payment) + " : " + recvName
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            PayReceiveTable.insertTimeColumn
                        )
                    )
                    item.actionType = addType            } else {
                    item.title =
                        if (recvId == Constants.SELF_PERSON_ID) getString(R.string.edited_receable_pay) + " : " + payName
                        else getString(R.string.edited_payment) + " : " + recvName
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            PayReceiveTable.updateTimeColumn
                        )
                    )
                    item.actionType = updateType
                }
            }

            // The payment's update time orders it in the merged list.
            item.sortDate = (getCursorLong(c, PayReceiveTable.updateTimeColumn))
            allItems.add(item)
        }
        c.close()


        // Product pass, narrowed only by where1, so sqlFilter does not apply. Titles use the row's
        // name column.
        c = SupermarketApp.database.rawQuery("SELECT * FROM product "+where1+" ", whereArgs)
        while (c!!.moveToNext()) {
            val item = ChangeItem()

            item.recordId=getCursorLong(c,"product_id")
            item.titleResId = R.string.product
            item.tableName = "product"
            item.key = "product_" + item.recordId
            item.ownerId = getCursorLong(c, PersonDao.updateTimeColumn)
            if (getCursorInt(c, ProductDao.removeColumn) == 1) {
                item.title =
                    getString(R.string.deleted_product) + " : " + getCursorString(
                        c,
                        "name"
                    )
                item.detail = AppUtils.formatTimeAgo(
                    getCursorLong(
                        c,
                        ProductDao.updateTimeColumn
                    )
                )
                item.actionType = deleteType
            } else {
                if (getCursorString(
                        c,
                        ProductDao.insertTimeColumn
                    ) == (getCursorString(c, ProductDao.updateTimeColumn))
                ) {
                    item.title =
                        getString(R.string.inserted_product) + " : " + getCursorString(
                            c,
                            "name"
                        )
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            ProductDao.insertTimeColumn
                        )
                    )
                    item.actionType = addType            } else {
                    item.title =
                        getString(R.string.edited_product) + " : " + getCursorString(
                            c,
                            "name"
                        )
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            ProductDao.updateTimeColumn
                        )
                    )
                    item.actionType = updateType
                }
            }

            item.sortDate = (getCursorLong(c, ProductDao.updateTimeColumn))
            allItems.add(item)
        }
        c.close()

        // SKU rows reuse the product labels and R.string.product, so they read as product changes
        // in the list. Their tableName "sku" still sends a tap to SkuRepo.openDetail instead of
        // the product screen.
        c = SupermarketApp.database.rawQuery("SELECT * FROM sku " + where1, whereArgs)
        while (c!!.moveToNext()) {
            val item = ChangeItem()

            item.recordId=getCursorLong(c,"sku_id")
            item.titleResId = R.string.product
            item.tableName="sku"
            item.key = "sku_" + item.recordId
            item.ownerId = getCursorLong(c, PersonDao.updateTimeColumn)
            if (getCursorInt(c, SkuRepo.removeColumn) == 1) {
                item.title =
                    getString(R.string.deleted_product) + " : " + getCursorString(c, "name")
                item.detail = AppUtils.formatTimeAgo(
                    getCursorLong(
                        c,
                        SkuRepo.updateTimeColumn
                    )
                )
                item.actionType = deleteType
            } else {
                if (getCursorString(
                        c,
                        SkuRepo.insertTimeColumn
                    ) == (getCursorString(c, SkuRepo.updateTimeColumn))
                ) {
                    item.title =
                        getString(R.string.inserted_product) + " : " + getCursorString(
                            c,
                            "name"
                        )
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            SkuRepo.insertTimeColumn
                        )
                    )
                    item.actionType = addType            } else {
                    item.title =
                        getString(R.string.edited_product) + " : " + getCursorString(
                            c,
                            "name"
                        )
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            SkuRepo.updateTimeColumn
                        )
                    )
                    item.actionType = updateType
                }
            }

            item.sortDate = (getCursorLong(c, SkuRepo.updateTimeColumn))
            allItems.add(item)
        }
        c.close()

        // First in_out pass. Only rows with a non-zero input column become items, and they are
        // labelled with the in_out strings.
        c = SupermarketApp
            .database
            .rawQuery("SELECT * FROM in_out " + where + " ", whereArgs)
        while (c!!.moveToNext()) {
            val item = ChangeItem()
            val input = getCursorDouble(c, "input")
            // The comparison is exact, so any value other than 0.0 is listed, negative values
            // included. The ChangeItem built just above is simply dropped when the row is skipped.
            if (input == 0.0) continue

            item.recordId=getCursorLong(c,"in_out_id")
            item.titleResId = R.string.in_out
            item.tableName = "in_out"
            // The key is shared with the output item from the same row in the next pass, so both
            // rows load the same image.
            item.key = "in_out_" + item.recordId
            item.ownerId = getCursorLong(c, PersonDao.updateTimeColumn)
            if (getCursorInt(c, InOutTable.removeColumn) == 1) {
                item.title =
                    getString(R.string.deleted_in_out) + " : " + getCursorString(
                        c,
                        "name"
                    )
                item.detail = AppUtils.formatTimeAgo(getCursorLong(c, InOutTable.updateTimeColumn))
                item.actionType = deleteType
            } else {
                if (getCursorString(
                        c,
                        InOutTable.insertTimeColumn
                    ) == (getCursorString(c, InOutTable.updateTimeColumn))
                ) {
                    item.title =
                        getString(R.string.inserted_in_out) + " : " + getCursorString(
                            c,
                            "name"
                        )
                    item.detail = AppUtils.formatTimeAgo(getCursorLong(c, InOutTable.insertTimeColumn))
                    item.actionType = addType            } else {
                    item.title =
                        getString(R.string.edited_in_out) + " : " + getCursorString(
                            c,
                            "name"
                        )
                    item.detail = AppUtils.formatTimeAgo(getCursorLong(c, InOutTable.updateTimeColumn))
                    item.actionType = updateType
                }
            }

            item.sortDate = (getCursorLong(c, InOutTable.updateTimeColumn))
            allItems.add(item)
        }
        c.close()

        // Second pass over the same in_out rows, for the output side. A row with both input and
        // output non-zero yields two items that share recordId, tableName and key. A row with both
        // at zero yields no item.
        c = SupermarketApp
            .database
            .rawQuery("SELECT * FROM in_out " + where + " ", whereArgs)
        while (c!!.moveToNext()) {
            val item = ChangeItem()
            val output = getCursorDouble(c, "output")
            if (output == 0.0) continue

            item.recordId=getCursorLong(c,"in_out_id")
            // R.string.output sets these items apart from the input items in the type label. Their
            // tableName is still "in_out", so a tap opens the same screen.
            item.titleResId = R.string.output
            item.tableName = "in_out"
            item.key = "in_out_" + item.recordId
            item.ownerId = getCursorLong(c, PersonDao.updateTimeColumn)
            if (getCursorInt(c, InOutTable.removeColumn) == 1) {
                item.title =
                    getString(R.string.deleted_output) + " : " + getCursorString(c, "name")
                item.detail = AppUtils.formatTimeAgo(getCursorLong(c, InOutTable.updateTimeColumn))
                item.actionType = deleteType
            } else {
                if (getCursorString(
                        c,
                        InOutTable.insertTimeColumn
                    ) == (getCursorString(c, InOutTable.updateTimeColumn))
                ) {
                    item.title =
                        getString(R.string.inserted_output) + " : " + getCursorString(
                            c,
                            "name"
                        )
                    item.detail = AppUtils.formatTimeAgo(getCursorLong(c, InOutTable.insertTimeColumn))
                    item.actionType = addType            } else {
                    item.title =
                        getString(R.string.edited_output) + " : " + getCursorString(
                            c,
                            "name"
                        )
                    item.detail = AppUtils.formatTimeAgo(getCursorLong(c, InOutTable.updateTimeColumn))
                    item.actionType = updateType
                }
            }

            item.sortDate = (getCursorLong(c, InOutTable.updateTimeColumn))
            allItems.add(item)
        }
        c.close()


        // Cost pass, filtered by where, titled with the row's name column.
        c = SupermarketApp.database.rawQuery("SELECT * FROM cost " + where + " ", whereArgs)
        while (c!!.moveToNext()) {
            val item = ChangeItem()

            item.recordId=getCursorLong(c,"cost_id")
            item.titleResId = R.string.cost
            item.tableName = "cost"
            item.key = "cost_" + item.recordId
            item.ownerId = getCursorLong(c, PersonDao.updateTimeColumn)
            if (getCursorInt(c, CostDateField.removeColumn) == 1) {
                item.title =
                    getString(R.string.deleted_cost) + " : " + getCursorString(
                        c,
                        "name"
                    )
                item.detail = AppUtils.formatTimeAgo(
                    getCursorLong(
                        c,
                        CostDateField.updateTimeColumn
                    )
                )
                item.actionType = deleteType
            } else {
                if (getCursorString(
                        c,
                        CostDateField.insertTimeColumn
                    ) == (getCursorString(c, CostDateField.updateTimeColumn))
                ) {
                    item.title =
                        getString(R.string.inserted_cost) + " : " + getCursorString(
                            c,
                            "name"
                        )
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            CostDateField.insertTimeColumn
                        )
                    )
                    item.actionType = addType            } else {
                    item.title =
                        getString(R.string.edited_cost) + " : " + getCursorString(
                            c,
                            "name"
                        )
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            CostDateField.updateTimeColumn
                        )
                    )
                    item.actionType = updateType
                }
            }

            item.sortDate = (getCursorLong(c, CostDateField.updateTimeColumn))
            allItems.add(item)
        }
        c.close()



        // Cheque pass. The titles carry no name: they are built from the cheque amount instead.
        c = SupermarketApp.database.rawQuery("SELECT * FROM cheque " + where + " ", whereArgs)
        while (c!!.moveToNext()) {
            val item = ChangeItem()

            item.recordId=getCursorLong(c,"cheque_id")
            item.titleResId = R.string.cheque
            item.tableName = "cheque"
            item.key = "cheque_" + item.recordId
            item.ownerId = getCursorLong(c, PersonDao.updateTimeColumn)
            val rem = getCursorInt(c, ChequeRepository.removeColumn)
            val amount = getCursorDouble(c, "amount")
            val payId = getCursorLong(c, "payer_id")
            // The issued label is used when the payer is Constants.SELF_PERSON_ID, otherwise the
            // received label. The amount is formatted by PriceFormatter.format2 and followed by
            // currencySymbol, for example the issued label, " : ", the formatted 1500 and the
            // symbol.
            val accName = if (payId == Constants.SELF_PERSON_ID) {
                getString(R.string.issued_cheque) + " : " + PriceFormatter.format2(amount) + " " + currencySymbol
            } else {
                getString(R.string.received_cheque) + " : " + PriceFormatter.format2(amount) + " " + currencySymbol
            }

            // accName is built once before the branch and used in all three titles.
            if (rem == 1) {
                item.title = getString(R.string.deleted_cheque) + " : " + accName
                item.detail = AppUtils.formatTimeAgo(
                    getCursorLong(
                        c,
                        ChequeRepository.updateTimeColumn
                    )
                )
                item.actionType = deleteType
            } else {
                if (getCursorString(
                        c,
                        ChequeRepository.insertTimeColumn
                    ) == (getCursorString(c, ChequeRepository.updateTimeColumn))
                ) {
                    item.title = getString(R.string.inserted_cheque) + " : " + accName
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            ChequeRepository.insertTimeColumn
                        )
                    )
                    item.actionType = addType
                } else {
                    item.title = getString(R.string.edited_cheque) + " : " + accName
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            ChequeRepository.updateTimeColumn
                        )
                    )
                    item.actionType = updateType
                }
            }

            item.sortDate = (getCursorLong(c, ChequeRepository.updateTimeColumn))
            allItems.add(item)
        }
        c.close()



        // noLastWhere turns the user condition into a clause that can follow the type test. For
        // example, " WHERE ( u = ? OR e = ? ) " becomes "AND ( u = ? OR e = ? ) ". It is appended
        // only when a username is set, so the two bound values meet exactly two placeholders, and
        // with no username neither side has any.
        val noLastWhere = "AND" + where1.replace("WHERE", "", false)
        var fundAccType1Where = ""
        if (username != null) {
            fundAccType1Where = noLastWhere
        }

        // fund_acc is read twice, once per type and without sqlFilter. Rows of receiveType get the
        // bank-account labels and titleResId fund_acc.
        c = SupermarketApp.database.rawQuery("SELECT * FROM fund_acc WHERE type = " + FundAccFieldNames.receiveType + " " + fundAccType1Where, whereArgs)
        while (c!!.moveToNext()) {
            val item = ChangeItem()

            item.recordId=getCursorLong(c,"fund_acc_id")
            item.titleResId = R.string.fund_acc
            item.tableName = "fund_acc"
            item.key = "fund_acc_" + item.recordId
            item.ownerId = getCursorLong(c, PersonDao.updateTimeColumn)
            // The same remove, insert and edit rule applies here, using the FundAccFieldNames
            // columns.
            if (getCursorInt(c, FundAccFieldNames.removeColumn) == 1) {
                item.title =
                    getString(R.string.deleted_bank_acc) + " : " + getCursorString(
                        c,
                        "name"
                    )
                item.detail = AppUtils.formatTimeAgo(
                    getCursorLong(
                        c,
                        FundAccFieldNames.updateTimeColumn
                    )
                )
                item.actionType = deleteType
            } else {
                if (getCursorString(
                        c,
                        FundAccFieldNames.insertTimeColumn
                    ) == (getCursorString(c, FundAccFieldNames.updateTimeColumn))
                ) {
                    item.title =
                        getString(R.string.inserted_bank_acc) + " : " + getCursorString(
                            c,
                            "name"
                        )
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            FundAccFieldNames.insertTimeColumn
                        )
                    )
                    item.actionType = addType            } else {
                    item.title =
                        getString(R.string.edited_bank_acc) + " : " + getCursorString(
                            c,
                            "name"
                        )
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            FundAccFieldNames.updateTimeColumn
                        )
                    )
                    item.actionType = updateType
                }
            }

            item.sortDate = (getCursorLong(c, FundAccFieldNames.updateTimeColumn))
            allItems.add(item)
        }
        c.close()

        var fundAccType2Where = ""
        if (username != null) {
            fundAccType2Where = noLastWhere
        }
        // Rows of payType get the person-account labels and titleResId person_acc. Both fund_acc
        // passes set tableName "fund_acc" and a key of "fund_acc_" plus the id, so a tap opens
        // FundAccFieldNames.openFundAccount for either type.
        c = SupermarketApp.database.rawQuery("SELECT * FROM fund_acc WHERE type = " + FundAccFieldNames.payType + " " + fundAccType2Where, whereArgs)
        while (c!!.moveToNext()) {
            val item = ChangeItem()

            item.recordId=getCursorLong(c,"fund_acc_id")
            item.titleResId = R.string.person_acc
            item.tableName = "fund_acc"
            item.key = "fund_acc_" + item.recordId
            item.ownerId = getCursorLong(c, PersonDao.updateTimeColumn)
            if (getCursorInt(c, FundAccFieldNames.removeColumn) == 1) {
                item.title =
                    getString(R.string.deleted_person_acc) + " : " + getCursorString(
                        c,
                        "name"
                    )
                item.detail = AppUtils.formatTimeAgo(
                    getCursorLong(
                        c,
                        FundAccFieldNames.updateTimeColumn
                    )
                )
                item.actionType = deleteType
            } else {
                if (getCursorString(
                        c,
                        FundAccFieldNames.insertTimeColumn
                    ) == (getCursorString(c, FundAccFieldNames.updateTimeColumn))
                ) {
                    item.title =
                        getString(R.string.inserted_person_acc) + " : " + getCursorString(
                            c,
                            "name"
                        )
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            FundAccFieldNames.insertTimeColumn
                        )
                    )
                    item.actionType = addType            } else {
                    item.title =
                        getString(R.string.edited_person_acc) + " : " + getCursorString(
                            c,
                            "name"
                        )
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            FundAccFieldNames.updateTimeColumn
                        )
                    )
                    item.actionType = updateType
                }
            }

            item.sortDate = (getCursorLong(c, FundAccFieldNames.updateTimeColumn))
            allItems.add(item)
        }
        c.close()

        // Deposit pass. The title names the account found by FundAccFieldNames.getFundAccName for
        // the row's fund_acc_id, looked up once before the branch.
        c = SupermarketApp.database.rawQuery("SELECT * FROM deposit " + where + " ", whereArgs)
        while (c!!.moveToNext()) {
            val item = ChangeItem()

            item.recordId=getCursorLong(c,"deposit_id")
            item.titleResId = R.string.deposit
            item.tableName = "deposit"
            item.key = "deposit_" + item.recordId
            item.ownerId = getCursorLong(c, PersonDao.updateTimeColumn)
            val rem = getCursorInt(c, DepositRepository.removeColumn)
            val accId = getCursorLong(c, "fund_acc_id")
            val accName = FundAccFieldNames.getFundAccName(accId)

            if (rem == 1) {
                item.title = getString(R.string.deleted_deposit) + " : " + accName
                item.detail = AppUtils.formatTimeAgo(
                    getCursorLong(
                        c,
                        DepositRepository.updateTimeColumn
                    )
                )
                item.actionType = deleteType
            } else {
                if (getCursorString(
                        c,
                        DepositRepository.insertTimeColumn
                    ) == (getCursorString(c, DepositRepository.updateTimeColumn))
                ) {
                    item.title = getString(R.string.inserted_deposit) + " : " + accName
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            DepositRepository.insertTimeColumn
                        )
                    )
                    item.actionType = addType            } else {
                    item.title =
                        getString(R.string.edited_deposit) + " : " + accName
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            DepositRepository.updateTimeColumn
                        )
                    )
                    item.actionType = updateType
                }
            }

            item.sortDate = (getCursorLong(c, DepositRepository.updateTimeColumn))
            allItems.add(item)
        }
        c.close()

        // Withdrawal pass. Unlike the deposit pass, the account name is looked up inside whichever
        // branch runs, once per row all the same.
        c = SupermarketApp
            .database
            .rawQuery("SELECT * FROM withdrawal " + where + " ", whereArgs)
        while (c!!.moveToNext()) {
            val item = ChangeItem()

            item.recordId=getCursorLong(c,"withdrawal_id")
            item.titleResId = R.string.withdrawal
            item.tableName = "withdrawal"
            item.key = "withdrawal_" + item.recordId
            item.ownerId = getCursorLong(c, PersonDao.updateTimeColumn)
            val rem = getCursorInt(c, WithdrawalTable.removeColumn)
            val accId = getCursorLong(c, "fund_acc_id")

            if (rem == 1) {
                item.title =
                    getString(R.string.deleted_withdrawal) + " : " + FundAccFieldNames.getFundAccName(
                        accId
                    )
                item.detail = AppUtils.formatTimeAgo(
                    getCursorLong(
                        c,
                        WithdrawalTable.updateTimeColumn
                    )
                )
                item.actionType = deleteType
            } else {
                if (getCursorString(
                        c,
                        WithdrawalTable.insertTimeColumn
                    ) == (getCursorString(c, WithdrawalTable.updateTimeColumn))
                ) {
                    item.title =
                        getString(R.string.inserted_withdrawal) + " : " + FundAccFieldNames.getFundAccName(
                            accId
                        )
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            WithdrawalTable.insertTimeColumn
                        )
                    )
                    item.actionType = addType            } else {
                    item.title =
                        getString(R.string.edited_withdrawal) + " : " + FundAccFieldNames.getFundAccName(
                            accId
                        )
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            WithdrawalTable.updateTimeColumn
                        )
                    )
                    item.actionType = updateType
                }
            }

            item.sortDate = (getCursorLong(c, WithdrawalTable.updateTimeColumn))
            allItems.add(item)
        }
        c.close()

        // Pass over back_buy_sell. Its ownerId and time columns come from BelvaRaRepository, and a
        // tap opens BelvaRaRepository.openBelvaRa.
        c = SupermarketApp.database.rawQuery("SELECT * FROM back_buy_sell " + where + " ", whereArgs)
        while (c!!.moveToNext()) {
            val item = ChangeItem()

            item.recordId=getCursorLong(c,"back_buy_sell_id")
            item.titleResId = R.string.back_buy_sell
            item.tableName = "back_buy_sell"
            item.key = "back_buy_sell_" + item.recordId
            item.ownerId = getCursorLong(
                c,
                BelvaRaRepository.updateTimeColumn
            )
            val rem = getCursorInt(c, BelvaRaRepository.removeColumn)
            val sellId = getCursorLong(c, "seller_id")
            val buyId = getCursorLong(c, "buyer_id")

            // The title names whichever party id is larger. With seller 3 and buyer 12, person 12
            // is looked up, whichever side it is on.
            val id = max(sellId, buyId)

            if (rem == 1) {
                item.title =
                    getString(R.string.deleted_back_buy_sell) + " : " + PersonDao.getName(
                        id
                    )
                item.detail = AppUtils.formatTimeAgo(
                    getCursorLong(
                        c,
                        BelvaRaRepository.updateTimeColumn
                    )
                )
                item.actionType = deleteType
            } else {
                if (getCursorString(
                        c,
                        BelvaRaRepository.insertTimeColumn
                    ) == (getCursorString(
                        c,
                        BelvaRaRepository.updateTimeColumn
                    ))
                ) {
                    item.title =
                        getString(R.string.inserted_back_buy_sell) + " : " + PersonDao.getName(
                            id
                        )
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            BelvaRaRepository.insertTimeColumn
                        )
                    )
                    item.actionType = addType            } else {
                    item.title =
                        getString(R.string.edited_back_buy_sell) + " : " + PersonDao.getName(
                            id
                        )
                    item.detail = AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            BelvaRaRepository.updateTimeColumn
                        )
                    )
                    item.actionType = updateType
                }
            }

            item.sortDate = (getCursorLong(c, BelvaRaRepository.updateTimeColumn))
            allItems.add(item)
        }
        c.close()

        // Order pass, using where1 only. Titles use the general deletion, insertion and editing
        // labels with the row's title column.
        c = SupermarketApp.database.rawQuery("SELECT * FROM orderr "+where1+" ", whereArgs)
        while (c!!.moveToNext()) {
            val item = ChangeItem()
            item.recordId=getCursorLong(c,"orderr_id")
            item.titleResId = R.string.order
            item.tableName = "orderr"
            item.key = "orderr_" + item.recordId
            item.ownerId = getCursorLong(
                c,
                OrderTableView.updateTimeColumn
            )

            // ownerId here comes from OrderTableView.updateTimeColumn, and so do the detail and
            // sortDate for deletions and edits.
            if (getCursorInt(c, OrderTableView.removeColumn) == 1) {
                item.title = getString(R.string.deletion) + " : " + getCursorString(
                    c,
                    "title"
                )
                item.detail = (
                    AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            OrderTableView.updateTimeColumn
                        )
                    )
                    )
                item.actionType = deleteType
            } else {
                if (getCursorString(c, OrderTableView.insertTimeColumn) == (getCursorString(
                        c,
                        OrderTableView.updateTimeColumn
                    ))
                ) {
                    item.title = getString(R.string.insertion) + " : " + getCursorString(
                        c,
                        "title"
                    )
                    item.detail = (
                        AppUtils.formatTimeAgo(
                            getCursorLong(
                                c,
                                OrderTableView.insertTimeColumn
                            )
                        )
                        )
                    item.actionType = addType
                } else {
                    item.title = getString(R.string.editing) + " : " + getCursorString(
                        c,
                        "title"
                    )
                    item.detail = (
                        AppUtils.formatTimeAgo(
                            getCursorLong(
                                c,
                                OrderTableView.updateTimeColumn
                            )
                        )
                        )
                    item.actionType = updateType
                }
            }

            item.sortDate = (getCursorLong(c, OrderTableView.updateTimeColumn))
            allItems.add(item)
        }
        c.close()

        // Catalog pass, using where1 only, titled with the row's title column and the catalog
        // labels.
        c = SupermarketApp.database.rawQuery("SELECT * FROM catalog "+where1+" ", whereArgs)
        while (c!!.moveToNext()) {
            val item = ChangeItem()
            item.recordId=getCursorLong(c,"catalog_id")
            item.titleResId = R.string.catalog
            item.tableName = "catalog"
            item.key = "catalog_" + item.recordId
            item.ownerId = getCursorLong(
                c,
                CatalogRepository.updateTimeColumn
            )

            if (getCursorInt(c, CatalogRepository.removeColumn) == 1) {
                item.title = getString(R.string.deleted_catalog) + " : " + getCursorString(
                    c,
                    "title"
                )
                item.detail = (
                    AppUtils.formatTimeAgo(
                        getCursorLong(
                            c,
                            CatalogRepository.updateTimeColumn
                        )
                    )
                    )
                item.actionType = deleteType
            } else {
                if (getCursorString(c, CatalogRepository.insertTimeColumn) == (getCursorString(
                        c,
                        CatalogRepository.updateTimeColumn
                    ))
                ) {
                    item.title = getString(R.string.inserted_catalog) + " : " + getCursorString(
                        c,
                        "title"
                    )
                    item.detail = (
                        AppUtils.formatTimeAgo(
                            getCursorLong(
                                c,
                                CatalogRepository.insertTimeColumn
                            )
                        )
                        )
                    item.actionType = addType
                } else {
                    item.title = getString(R.string.edited_catalog) + " : " + getCursorString(
                        c,
                        "title"
                    )
                    item.detail = (
                        AppUtils.formatTimeAgo(
                            getCursorLong(
                                c,
                                CatalogRepository.updateTimeColumn
                            )
                        )
                        )
                    item.actionType = updateType
                }
            }

            item.sortDate = (getCursorLong(c, CatalogRepository.updateTimeColumn))
            allItems.add(item)
        }
        c.close()

        // sort desc by time
        Collections.sort(allItems) { o1, o2 -> o2.sortDate.compareTo(o1.sortDate) }

    }

    /**
     * Runs after queryChanges. It shows every loaded change, then applyCheckFilters removes the
     * items of any unchecked type one by one, and finally the loading dialog is dismissed.
     */
    private fun onChangesLoaded(dlg: Dialog) {
        shownItems.clear()
        // shownItems receives the same ChangeItem objects that allItems holds. The later filter
        // passes look these objects up in shownItems directly.
        shownItems.addAll(allItems)
        adapter.notifyDataSetChanged()
        swipeRefreshLayout.setRefreshing(false)
        // This must come before applyCheckFilters, which does nothing while isReady is true.
        setReady(false)
        applyCheckFilters()
        AppUtils.dismissSafely(dlg)
    }


    /**
     * Represents one row of the feed. key is the table name, an underscore and recordId, for
     * example "cost_42", and it goes to the image loader together with ownerId. tableName picks
     * the screen a tap opens, titleResId is the type label and sortDate orders the list.
     */
    class ChangeItem {
        var recordId = 0L
        var titleResId = 0
        var title = ""
        var tableName=""
        var key = ""
        var detail = ""
        var sortDate: Long = 0
        var ownerId: Long = 0
        var actionType = 0
    }

    /**
     * Draws shownItems using the layout_person_view row. As an inner class, it reads the
     * activity's list, colors and type codes directly.
     */
    inner class ChangeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        inner class ChangeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val container: LinearLayout = itemView.findViewById(R.id.container)
            val titleView: TextView = itemView.findViewById(R.id.title)
            val detailView: TextView = itemView.findViewById(R.id.date)
            /**
             * bindRow never sets text on amountView. It is made visible so that its background can
             * show the action color.
             */
            val amountView: TextView = itemView.findViewById(R.id.amount)
            val imageView: RoundedImageView = itemView.findViewById(R.id.imageView)
            val dateView: TextView = itemView.findViewById(R.id.type_name)
            /**
             * Each holder has its own ImageLoader, which loads the image for whatever item the
             * holder is currently bound to.
             */
            val imageLoader: ImageLoader = ImageLoader()

            init {
                AppUtils.applyFontToViews(container)
                amountView.visibility = View.VISIBLE
            }
        }

        /**
         * A single view type is used, so every row inflates the same layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = layoutInflater.inflate(R.layout.layout_person_view, parent, false)
            return ChangeViewHolder(itemView)
        }

        /**
         * The count follows shownItems. The per-item notify calls in updateCheckBoxSelection have
         * to match each add and remove.
         */
        override fun getItemCount(): Int = shownItems.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindRow(holder as ChangeViewHolder, position)
        }

        /**
         * Opens the screen for the row's table with its recordId. Rows from orderr and catalog
         * match no branch, so tapping them opens nothing.
         */
        private fun onItemClick(item: ChangeItem, self: ActivityLastChanges, v: View?) {
            when (item.tableName) {
                "pay_recive" -> PayReceiveTable.openViewer(self.self, item.recordId)
                "withdrawal" -> WithdrawalTable.openDetails(self.self, item.recordId)
                "cheque" -> ChequeRepository.openCheque(self.self, item.recordId)
                "back_buy_sell" -> BelvaRaRepository.openBelvaRa(self.self, item.recordId)
                "in_out" -> InOutTable.openInOutActivity(self.self, item.recordId)
                "person" -> PersonDao.openPersonView(self.self, item.recordId)
                "buy_sell" -> BuySellRepository.openBuySellView(self.self, item.recordId)
                "product" -> ProductDao.openProductView(self.self, item.recordId)
                "sku" -> SkuRepo.openDetail(self.self, item.recordId)
                "cost" -> CostDateField.openCost(self.self, item.recordId)
                "fund_acc" -> FundAccFieldNames.openFundAccount(self.self, item.recordId)
                "deposit" -> DepositRepository.openDeposit(self.self, item.recordId)
            }
        }

        /**
         * Fills one row. dateView, which has the id type_name, shows the titleResId label, and
         * detailView, which has the id date, shows the time-ago text.
         */
        fun bindRow(holder: ChangeViewHolder, position: Int) {
            val item = shownItems[position]

            holder.titleView.setText(item.title)
            holder.detailView.setText(item.detail)
            holder.dateView.setText(item.titleResId)

            // Each item built by queryChanges matches exactly one of these checks, so every row's
            // marker gets its action color.
            if (item.actionType == addType) {
                holder.amountView.setBackgroundColor(addColor)
            }
            if (item.actionType == updateType) {
                holder.amountView.setBackgroundColor(updateColor)
            }
            if (item.actionType == deleteType) {
                holder.amountView.setBackgroundColor(deleteColor)
            }

            // key and ownerId are passed to the image loader, which fills the rounded image for
            // this row.
            holder.imageLoader.loadImage(self, item.key, holder.imageView, item.ownerId)


            // The listener is set again on each bind, so a recycled view opens the item it
            // currently shows.
            holder.container.setOnClickListener { v: View? ->  onItemClick(item, this@ActivityLastChanges, v)}
        }
    }

    /**
     * Adds the item to shownItems or removes it, so that shownItems follows the checkbox state.
     * The adapter is notified for each single item rather than redrawing the whole list.
     */
    private fun updateCheckBoxSelection(cb: CheckBox, item: ChangeItem) {
        if (cb.isChecked()) {
            if (!shownItems.contains(item)) {
                // ChangeItem does not override equals, so contains and indexOf here match by
                // identity. The two in_out items built from one row therefore stay distinct. The
                // item goes before the first shown item that is older, or at the end when none
                // is, so shownItems stays newest first.
                var index = shownItems.indexOfFirst { it.sortDate < item.sortDate }
                // For example, if the shown dates are 900, 500 and 100 and the item's date is 500,
                // the first older item is at index 2. The item lands after the existing 500.
                if (index < 0) index = shownItems.size
                shownItems.add(index, item)
                // The index is found again after the insert, which gives the position the item was
                // just placed at.
                adapter.notifyItemInserted(shownItems.indexOf(item))
            }
        } else {
            // The position is read before the item is removed, because indexOf returns -1 once the
            // item is gone.
            if (shownItems.contains(item)) {
                adapter.notifyItemRemoved(shownItems.indexOf(item))
                shownItems.remove(item)
            }
        }
    }


    /**
     * Walks allItems newest first and syncs each item with the checkbox for its action type.
     * Because updateCheckBoxSelection inserts by date, items brought back by checking a box return
     * to their sorted places.
     */
    fun applyCheckFilters() {
        for (item in allItems) {
            if (isReady) break
            // Each item is routed by its actionType to the checkbox of the same color. Items whose
            // type matches none of the three are skipped.
            if (item.actionType == addType) {
                updateCheckBoxSelection(chkAdd, item)
            } else if (item.actionType == updateType) {
                updateCheckBoxSelection(chkUpdate, item)
            } else if (item.actionType == deleteType) {
                updateCheckBoxSelection(chkDelete, item)
            }
        }
    }
}
