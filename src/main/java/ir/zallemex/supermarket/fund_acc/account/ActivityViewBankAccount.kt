/*
 * Shows one bank account read from the fund_acc table and offers deposit, withdrawal, report, edit
 * and delete actions for it. onCreate takes the account id from the fund_acc_id intent extra,
 * checks view permission, and wires the bottom bar and swipe refresh. onResume and refresh then
 * call loadAccount, which rebuilds the whole form from the database row each time. The companion
 * object holds the action menu and the delete flows, which work from any Activity and update
 * either this screen or ActivityFinancial, depending on the caller. It also keeps the last-id
 * value from the most recent load, read through getLastId.
 */
package ir.zallemex.supermarket.fund_acc.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import fundacc.FundAccFieldNames
import de.hdodenhof.circleimageview.CircleImageView
import dialog.DialogBuilder
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.fund_acc.deposit.ActivityAddOrEditDeposit
import ir.zallemex.supermarket.fund_acc.withdrawal.ActivityAddOrEditWithdrawal
import ir.zallemex.supermarket.product.product.ProductDao
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import app.media.ImageLoader
import app.media.InputHelper
import app.marketer.PermissionManager
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyImageView
import widgets.EditFieldView
import widgets.ExpandableSection
import widgets.FormViews

class ActivityViewBankAccount : SecureBaseActivity() {

    /**
     * Zero means no account; onCreate treats a missing extra as this value and closes the screen.
     */
    private var fundAccId = 0L
    /**
     * Totals are filled by loadAccount from the account row, and balance is derived from them to
     * choose between the credit and debt labels.
     */
    private var totalDeposit = 0.0
    private var totalWithdrawal = 0.0
    private var balance = 0.0
    lateinit var lytAll: LinearLayout

    companion object {

        /**
         * Shared by every instance; loadAccount overwrites it on each load, so it holds the value
         * from the most recently loaded account.
         */
        private var depositId = 0L

        /**
         * Returns 0 until an instance has loaded an account in this process.
         */
        fun getLastId() = depositId

        /**
         * Only the confirm button's callback deletes anything; position is passed on so
         * ActivityFinancial can drop the matching list row.
         */
        fun showDeleteConfirm(activity: Activity, fundAccId: Long, position: Int) {
            val title = activity.getString(R.string.delete_title)
            val msg = activity.getString(R.string.delete_msg)
            val btnYes = activity.getString(R.string.yes)
            val btnNo = activity.getString(R.string.no)
            AppDialogs.showTwoButtonDialogWithDefaults(activity, title, msg, btnYes, btnNo) {
                deleteAccount(fundAccId, activity, position)
            }
        }

        /**
         * Deletes the account, then updates the caller: this screen closes because its account is
         * gone, while ActivityFinancial drops the row at position and recomputes its total. Any
         * other Activity type only gets the success message.
         */
        private fun deleteAccount(fundAccId: Long, activity: Activity, position: Int) {
            FundAccFieldNames.deleteAccount(fundAccId, true)
            AppUtils.showMessage(activity, R.string.successfully_deleted)
            when (activity) {
                is ActivityViewBankAccount -> activity.finish()
                is ActivityFinancial -> {
                    activity.mAdapter.notifyItemRemoved(position)
                    // This reads filteredItems[position] before the next line removes it, so the
                    // same object is dropped from allItems; swapping the two lines would remove a
                    // different item from allItems.
                    activity.allItems.remove(activity.filteredItems[position])
                    activity.filteredItems.remove(activity.filteredItems[position])
                    activity.updateTotal()
                }
            }
        }

        /**
         * Builds a bottom sheet with six titled rows. The same DialogBuilder d goes to the two
         * delete handlers so they can dismiss the sheet themselves, while the navigation rows
         * leave it open.
         */
        fun showActionMenu(activity: Activity, fundAccId: Long, position: Int) {
            val d = DialogBuilder(activity)
            val view = activity.layoutInflater.inflate(R.layout.view_bottom_sheet_user_and_fund_acc, null)
            val img = view.findViewById<CircleImageView>(R.id.imgUser)
            val txtBalance = view.findViewById<TextView>(R.id.txtBalance)
            txtBalance.text = activity.getText(R.string.total_sum)
            // The image key is built from the account id, the same key loadAccount uses for this
            // account's picture.
            ImageLoader().loadImage(activity, "fund_acc_$fundAccId", img, fundAccId)
            val root = view.findViewById<LinearLayout>(R.id.root)

            AppUtils.addTitledRow(activity, root!!, activity.getString(R.string.add_deposit), activity.getString(R.string.deposit_desc)) {
                openAddDeposit(activity, fundAccId)
            }
            AppUtils.addTitledRow(activity, root, activity.getString(R.string.add_withdrawal), activity.getString(R.string.withdrawal_desc)) {
                openAddWithdrawal(activity, fundAccId)
            }
            AppUtils.addTitledRow(activity, root, activity.getString(R.string.list_of_transaction), activity.getString(R.string.list_of_transaction_desc)) {
                openAccountReport(activity, fundAccId)
            }
            // Transactions are removed without a confirmation dialog, unlike the account delete
            // row below.
            AppUtils.addTitledRow(activity, root, activity.getString(R.string.delete_transaction), activity.getString(R.string.delete_transaction_desc)) {
                deleteRecord(fundAccId, activity, d, position)
            }
            AppUtils.addTitledRow(activity, root, activity.getString(R.string.edit), activity.getString(R.string.edit_desc)) {
                openEditAccount(activity, fundAccId)
            }
            AppUtils.addTitledRow(activity, root, activity.getString(R.string.delete), activity.getString(R.string.delete_desc)) {
                confirmDeleteAccount(fundAccId, activity, d, position)
            }

            AppUtils.showBottomSheet(activity, d, view)
        }

        private fun openAddDeposit(activity: Activity, fundAccId: Long) {
            activity.startActivity(Intent(activity, ActivityAddOrEditDeposit::class.java)
                .putExtra("fund_acc_id", fundAccId))
        }

        private fun openAddWithdrawal(activity: Activity, fundAccId: Long) {
            activity.startActivity(Intent(activity, ActivityAddOrEditWithdrawal::class.java)
                .putExtra("fund_acc_id", fundAccId))
        }

        private fun openAccountReport(activity: Activity, fundAccId: Long) {
            activity.startActivity(Intent(activity, ActivityReport::class.java)
                .putExtra("fund_acc_id", fundAccId))
        }

        /**
         * Deletes the account's transactions but keeps the account. On ActivityFinancial, it
         * clears every item's passed flag, sets it only on the item at position, and replaces
         * filteredItems with all of allItems, so any active filter is dropped.
         */
        private fun deleteRecord(fundAccId: Long, activity: Activity, d: DialogBuilder, position: Int) {
            FundAccFieldNames.deleteTransactions(fundAccId)
            AppUtils.showToast(activity, activity.getString(R.string.transactions_deleted))

            d.dismiss()
            if (activity is ActivityFinancial) {
                // Mark the selected item and show the full list again
                (activity.filteredItems[position] as ActivityFinancial.FinancialItem).apply {
                    activity.allItems.forEach { it.passed = false }
                    passed = true
                    activity.getString(R.string.all)
                    activity.filteredItems.clear()
                    activity.filteredItems.addAll(activity.allItems)
                    activity.mAdapter!!.notifyDataSetChanged()
                }
            }
        }

        private fun openEditAccount(activity: Activity, fundAccId: Long) {
            activity.startActivity(Intent(activity, ActivityAddOrEditAccount::class.java)
                .putExtra("fund_acc_id", fundAccId))
        }

        /**
         * Edit permission is checked first; when it is denied, the menu stays open and only a
         * message is shown.
         */
        private fun confirmDeleteAccount(fundAccId: Long, activity: Activity, d: DialogBuilder, position: Int) {
            if (PermissionManager.isDenied(PermissionManager._EDIT_ACC_PERMISSION, fundAccId)) {
                AppUtils.showMessage(activity, R.string.access_denied_edit_account)
                return
            }
            d.dismiss()
            showDeleteConfirm(activity, fundAccId, position)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        // getLongExtra returns the default 0 when the extra is missing, which the next check
        // treats as no account.
        fundAccId = intent.getLongExtra("fund_acc_id", 0)
        if (fundAccId == 0L) {
            AppUtils.showMessage(this, R.string.fund_acc_not_found)
            // Finishing inside onCreate makes Android skip onResume, so loadAccount never runs
            // with lytAll uninitialised.
            finish()
            return
        }

        // Permission is checked per account id; a denial leaves before any view is wired.
        if (PermissionManager.isDenied(PermissionManager._VIEW_ACC_PERMISSION, fundAccId)) {
            showErrorAndExit()
            return
        }

        setHeaderTitle(getString(R.string.bank_account))
        lytAll = findViewById(R.id.root)

        // Tapping the card opens the edit screen, and the right-hand text opens the companion
        // action menu with position 0.
        bottomView.cardView.setOnClickListener { view -> onEditClicked(view) }
        bottomView.txtRight.setOnClickListener { v: View -> openDeleteDialog(v) }
        swipeRefreshLayout.setOnRefreshListener { this.onRefresh() }
    }

    /**
     * Reloads on every resume, so changes made in the add, edit or report screens started from
     * here appear on return.
     */
    override fun onResume() {
        loadAccount()
        super.onResume()
    }

    private fun openReport(view: View) {
        startActivity(Intent(self, ActivityReport::class.java)
            .putExtra("fund_acc_id", fundAccId))
    }

    private fun onEditClicked(view: View) {
        startActivity(Intent(self, ActivityAddOrEditAccount::class.java)
            .putExtra("fund_acc_id", fundAccId))
    }

    private fun openDeleteDialog(view: View) {
        showActionMenu(self, fundAccId, 0)
    }

    /**
     * Stops the spinner at once and reloads from the local database, then reloads a second time
     * only if the sync callback reports true.
     */
    private fun onRefresh() {
        swipeRefreshLayout.isRefreshing = false
        SupermarketApp.syncController.start(this) { refreshed ->
            handleRefreshResult(refreshed)
        }
        loadAccount()
    }

    private fun handleRefreshResult(refreshed: Boolean) {
        if (refreshed)
            loadAccount()
    }

    fun loadAccount() {
        // Runs before the query on every load, so the row read below is read after updateBalance
        // has run for this account.
        FundAccFieldNames.updateBalance(fundAccId)
        // Clearing first keeps repeated loads from stacking duplicate views.
        lytAll.removeAllViews()

        val app = SupermarketApp
        val sql = "SELECT * FROM fund_acc " +
            "where fund_acc_id = '" + fundAccId + "';"
        val cr = app.database.rawQuery(sql, null)
        // A missing row closes the cursor and the screen, so none of the fields below are built.
        if (cr.count == 0) {
            AppUtils.showToast(this, getString(R.string.fund_acc_not_found))
            cr.close()
            finish()
            return
        }

        var name = ""
        var ownerName = ""
        var number = ""
        var cardNumber = ""
        var shabaNumber = ""
        var bankBranch = ""
        var desc = ""

        // Fields are read only if moveToFirst succeeds; otherwise the empty defaults and the
        // previous totals remain.
        cr.moveToFirst().let {
            if (it) {
                name = Extensions.getCursorString(cr, "name")
                ownerName = Extensions.getCursorString(cr, "owner_name")
                number = Extensions.getCursorString(cr, "account_number")
                cardNumber = Extensions.getCursorString(cr, "card_number")
                shabaNumber = Extensions.getCursorString(cr, "shaba_number")
                bankBranch = Extensions.getCursorString(cr, "bank_branch")
                desc = Extensions.getCursorString(cr, FundAccFieldNames.infoColumn)
                totalDeposit = Extensions.getCursorDouble(cr, "deposit")
                totalWithdrawal = Extensions.getCursorDouble(cr, "withdrawal")
                // This value is also passed as the last argument to loadImage below.
                depositId = Extensions.getCursorLong(cr, FundAccFieldNames.getLastIdColumn())
                // The withdrawal total is passed negated: deposit 500 and withdrawal 800 go in as
                // 500 and -800, and a result below zero selects the debt label in both places
                // below.
                balance = AppUtils.sumPrecise(totalDeposit, -totalWithdrawal)
            }
        }
        cr.close()

        MyImageView(self, lytAll).imageView.let { img = it }
        ImageLoader().loadImage(self, "fund_acc_$fundAccId", img, depositId)

        EditFieldView(self, lytAll,
            "" + name, title = getString(R.string.name))
        EditFieldView(self, lytAll,
            "" + ownerName, title = getString(R.string.owner_name))

        // The account number, card, Sheba and branch fields, plus the totals table, go into this
        // collapsible section; name, owner and description stay outside it.
        val expandableSection = ExpandableSection(self, lytAll, title = getString(R.string.bank_info))
        EditFieldView(self, expandableSection.lytBody,
            "" + number, title = getString(R.string.number))

        val etCard = EditFieldView(self, expandableSection.lytBody, "" + cardNumber, title = getString(R.string.card_number)).getEditText()
        // Card-number formatting is attached to the edit text returned by the card field.
        InputHelper.formatCardNumber(etCard)

        EditFieldView(self, expandableSection.lytBody,
            "" + shabaNumber, title = getString(R.string.shaba_number))
        EditFieldView(self, expandableSection.lytBody,
            "" + bankBranch, title = getString(R.string.bank_branch))
        EditFieldView(self, lytAll,
            "" + desc, false, title = getString(R.string.desc))

        val tableLayout = TableLayout(this)

        // The table is attached to the section body before its rows are created.
        expandableSection.lytBody.addView(tableLayout)
        FormViews.createTableRow(self, tableLayout, getString(R.string.deposit),
            PriceFormatter.formatPlain(totalDeposit) + " " + app.currency)

        FormViews.createTableRow(self, tableLayout, getString(R.string.withdrawal),
            PriceFormatter.formatPlain(totalWithdrawal) + " " + app.currency)


        // Tapping the section body opens the report for this account, the same screen as the
        // menu's transaction list row.
        expandableSection.lytBody.setOnClickListener { view -> openReport(view) }


        // A zero balance counts as credit here and in the table row below.
        if (balance >= 0)
            bottomView.txtTitleBottom.text = Html.fromHtml(
                getString(R.string.credit) + " : " + PriceFormatter.formatWithoutSign(balance) + "  " + app.currency
            )
        else
            bottomView.txtTitleBottom.text = Html.fromHtml(
                getString(R.string.debt) + " : " + PriceFormatter.formatWithoutSign(balance) + "  " + app.currency
            )

        if (balance >= 0)
            FormViews.createTableRow(self, tableLayout, getString(R.string.credit),
                PriceFormatter.formatWithoutSign(balance) + " " + app.currency)

        else
            FormViews.createTableRow(self, tableLayout, getString(R.string.debt),
                PriceFormatter.formatWithoutSign(balance) + " " + app.currency)

        FormViews.createTextView(self, tableLayout,
            "\n" + getString(R.string.invoice), gravity = Gravity.CENTER)
        // Runs after all rows and the invoice text are in the table, so each of them gets a
        // background.
        FormViews.alternateRowBackgrounds(self, tableLayout)

        ProductDao.showRecord(this, lytAll, "fund_acc", fundAccId)
        // Applied last so the font reaches every view added above, since it starts from the
        // window's decor view.
        AppUtils.applyFontToViews(window.decorView as ViewGroup)
    }
}
