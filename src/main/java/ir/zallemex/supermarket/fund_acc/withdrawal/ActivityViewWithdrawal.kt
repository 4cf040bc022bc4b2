/*
 * Shows one fund withdrawal as read-only rows and lets the user edit it, delete it, or open its
 * fund account or linked document. loadWithdrawal runs on every resume and on refresh. It reads
 * the row into the activity's fields, and the click handlers later read those fields. The
 * companion WithdrawalActions builds the edit/delete bottom sheet and the delete confirmation.
 * Both this screen and ActivityReport use it, and after a delete it either removes the report row
 * or closes this viewer.
 */
package ir.zallemex.supermarket.fund_acc.withdrawal

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.cheque.ChequeRepository
import cost.CostDateField
import database.LedgerQueries
import de.hdodenhof.circleimageview.CircleImageView
import deposit.DepositRepository
import dialog.DialogBuilder
import fundacc.FundAccFieldNames
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import app.media.ImageLoader
import payment.PayReceiveTable
import app.marketer.PermissionManager
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyImageView
import widgets.EditFieldView
import app.withdrawal.WithdrawalTable

class ActivityViewWithdrawal : SecureBaseActivity() {
    /**
     * Comes from the "withdrawal_id" extra; 0 means no record and makes onCreate close the screen.
     */
    private var withdrawalId: Long = 0
    private var personId: Long = 0
    private var paymentDate = ""
    /**
     * Link ids stay 0 when unset, and openLinkedDocument and openFundAccount only act on values
     * above 0.
     */
    private var payReceiveId: Long = 0
    private var fundAccId: Long = 0
    private var costId: Long = 0
    private var chequeId: Long = 0
    private var depositId: Long = 0
    private var price = 0.0
    private var personName = ""
    lateinit var lytAll: LinearLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_list)
        withdrawalId = intent.getLongExtra("withdrawal_id", 0)
        // A missing extra defaults to 0, so the screen shows a message and finishes. The return
        // also skips the rest of setup.
        if (withdrawalId == 0L) {
            AppUtils.showMessage(this, R.string.transactionNotFound)
            finish()
            return
        }
        // Permission is checked against this specific record id before anything is shown.
        if (PermissionManager.isDenied(PermissionManager._VIEW_WITHDRAWAL_PERMISSION, withdrawalId)) {
            showErrorAndExit()
            return
        }
        val titleString = getString(R.string.accountWithdrawalFund)
        setHeaderTitle(titleString)
        lytAll = findViewById(R.id.lytAll)
        findViewById<View>(R.id.btnAdd).setOnClickListener {
            startEdit(
                this,
                it
            )
        }
        // Opens the same options sheet that the report list uses; position 0 is passed because
        // this screen has no list.
        bottomView.txtRight.setOnClickListener { showOptions(this, it) }

        swipeRefreshLayout.setOnRefreshListener {
            refreshData()
        }
    }

    /**
     * Reloading on each resume means changes saved in ActivityAddOrEditWithdrawal appear on
     * return.
     */
    override fun onResume() {
        super.onResume()
        loadWithdrawal()
    }

    fun loadWithdrawal() {
        // Clearing first keeps repeated resumes or refreshes from stacking duplicate rows.
        lytAll.removeAllViews()
        val sqLiteDatabase = SupermarketApp.database
        val query = "SELECT * FROM withdrawal where withdrawal_id = '" + withdrawalId + "';"
        val cursor = sqLiteDatabase.rawQuery(query, null)
        val dateString: String
        val infoString: String
        if (cursor.moveToFirst()) {
            fundAccId = Extensions.getCursorLong(cursor, "fund_acc_id")
            payReceiveId = Extensions.getCursorLong(cursor, "pay_recive_id")
            costId = Extensions.getCursorLong(cursor, "cost_id")
            chequeId = Extensions.getCursorLong(cursor, "cheque_id")
            depositId = Extensions.getCursorLong(cursor, "deposit_id")
            dateString = Extensions.getCursorString(cursor, WithdrawalTable.dateTimeColumn)
            infoString = Extensions.getCursorString(cursor, WithdrawalTable.infoColumn)
            price = Extensions.getCursorDouble(cursor, "price")
            // The displayed name comes from the update-by column, while personId comes from the
            // insert-by column and keys the image lookup.
            personName =
                Extensions.getCursorString(
                    cursor,
                    WithdrawalTable.updateByUserColumn
                )
            personId = Extensions.getCursorLong(
                cursor,
                WithdrawalTable.insertByUserColumn
            )
        } else {
            // Both vals must be assigned on every path to compile, but this branch ends at the
            // zero-count exit below.
            infoString = ""
            dateString = ""
        }
        val count = cursor.count
        // Covers a record deleted elsewhere. The cursor is closed before finish, since the return
        // skips the later close.
        if (count == 0) {
            AppUtils.showMessage(this, R.string.transactionNotFound)
            cursor.close()
            finish()
            return
        }
        cursor.close()
        img = MyImageView(self, lytAll).imageView
        // The image key is "withdrawal_" plus the id, so id 42 gives "withdrawal_42". The options
        // sheet uses the same key.
        ImageLoader().loadImage(
            self,
            "withdrawal_" + withdrawalId,
            img,
            personId
        )

        val accountField = EditFieldView(
            self,
            lytAll,
            FundAccFieldNames.getFundAccName(fundAccId),
            title = getString(R.string.account)
        ) { openFundAccount(this) }
        if (fundAccId > 0L) {
            FundAccFieldNames.getFundAccName(fundAccId)
        }
        // The hint depends on the account type: receiveType gets the current-account text and any
        // other type gets the periodic-account text.
        accountField.setDescText(if (FundAccFieldNames.getType(fundAccId) == FundAccFieldNames.receiveType)
            R.string.openCurrentAccountToResumePaying else R.string.openPeriodicAccountToResumePaying)

        // The title is the price label followed by the app currency in parentheses.
        val priceString = getString(R.string.itemPrice) + " (" + SupermarketApp.currency + ")"
        EditFieldView(
            self,
            lytAll,
            PriceFormatter.format2(price),
            title = priceString
        )

        val dateTitle = getString(R.string.dateTime)
        EditFieldView(self, lytAll, dateString, title = dateTitle)
        // The label describes what the withdrawal settled, and tapping the row opens that linked
        // document.
        val paymentLabel = WithdrawalTable.getPaymentLabel(withdrawalId)
        EditFieldView(
            self,
            lytAll,
            paymentLabel,
            title = getString(R.string.settlementFor)
        ) { openLinkedDocument(this) }
        EditFieldView(self, lytAll, infoString, false, title = getString(R.string.infoTitle))

        ProductDao.showRecord(this, lytAll, "withdrawal", withdrawalId)

        // Runs after every row is added so the font reaches all of the newly built views.
        AppUtils.applyFontToViews(this@ActivityViewWithdrawal.window.decorView as ViewGroup)
    }

    private fun openFundAccount(withdrawal: ActivityViewWithdrawal) {
        if (withdrawal.fundAccId > 0L) {
            FundAccFieldNames.openFundAccount(
                withdrawal.self,
                withdrawal.fundAccId
            )
        }
    }

    // Opens the first linked document: payment, cheque, cost or deposit.
    private fun openLinkedDocument(withdrawal: ActivityViewWithdrawal) {
        // Checks run in this order, so only the first nonzero id opens. If all four are 0, the tap
        // does nothing.
        if (withdrawal.payReceiveId > 0L) {
            PayReceiveTable.openViewer(withdrawal.self, withdrawal.payReceiveId)
        } else if (withdrawal.chequeId > 0L) {
            ChequeRepository.openCheque(withdrawal, withdrawal.chequeId)
        } else if (withdrawal.costId > 0L) {
            CostDateField.openCost(withdrawal, withdrawal.costId)
        } else if (withdrawal.depositId > 0L) {
            DepositRepository.openDeposit(withdrawal, withdrawal.depositId)
        }
    }

    /**
     * Passes only the id; the edited data reaches this screen through onResume.
     */
    private fun startEdit(withdrawal: ActivityViewWithdrawal, view: View) {
        withdrawal.startActivity(
            Intent(
                withdrawal.self,
                ActivityAddOrEditWithdrawal::class.java
            ).putExtra("withdrawal_id", withdrawal.withdrawalId)
        )
    }

    private fun showOptions(withdrawal: ActivityViewWithdrawal, view: View) {
        WithdrawalActions.showOptionsDialog(withdrawal.self, withdrawal.withdrawalId, 0)
    }

    private fun refreshData() {
        // The spinner stops at once. Local data reloads immediately, and it reloads again only if
        // the sync callback reports true.
        swipeRefreshLayout.isRefreshing = false
        SupermarketApp.syncController.start(this) { need ->
            if (!need) return@start
            loadWithdrawal()
        }
        loadWithdrawal()
    }

    /**
     * Shared with list screens, where position is the row's index in their selectedRows.
     */
    companion object WithdrawalActions {
        fun showOptionsDialog(
            activity: SecureBaseActivity,
            id: Long,
            position: Int
        ) {
            // The owner id is read from the ledger rather than passed in, because callers only
            // hold the withdrawal id.
            val personId = LedgerQueries.loadWithdrawal(id).personId
            val dialog = DialogBuilder(activity)
            val root = activity.layoutInflater.inflate(R.layout.layout_bottom_options, null)
            val img: CircleImageView = root.findViewById(R.id.imgUser)
            val nameView = root.findViewById<TextView>(R.id.txtName)
            nameView.setText(activity.getText(R.string.withdrawalFromFund))
            ImageLoader().loadImage(
                activity.self,
                "withdrawal_" + id,
                img,
                personId
            )
            val llOptions = root.findViewById<LinearLayout>(R.id.lytAll)
            AppUtils.addTitledRow(activity.self,
                llOptions, activity.getString(R.string.edit),
                activity.getString(R.string.sl_edit_icon)
            ) {
                openEditFromDialog(
                    activity,
                    id
                )
            }
            AppUtils.addTitledRow(activity.self,
                llOptions, activity.getString(R.string.remove),
                activity.getString(R.string.sl_delete_icon)
            ) {
                confirmDeleteAndDismiss(
                    activity,
                    id,
                    position,
                    dialog
                )
            }
            AppUtils.showBottomSheet(activity.self, dialog, root)
        }

        private fun openEditFromDialog(
            activity: SecureBaseActivity,
            id: Long
        ) {
            activity.startActivity(
                Intent(
                    activity.self,
                    ActivityAddOrEditWithdrawal::class.java
                ).putExtra("withdrawal_id", id)
            )
        }

        /**
         * The sheet is dismissed right after the confirmation dialog opens, so only the
         * confirmation stays on screen.
         */
        private fun confirmDeleteAndDismiss(
            activity: SecureBaseActivity,
            id: Long,
            position: Int,
            dialog: DialogBuilder
        ) {
            confirmDelete(activity, id, position)
            dialog.dismiss()
        }

        fun confirmDelete(
            activity: SecureBaseActivity,
            id: Long,
            position: Int
        ) {
            // Deleting needs the edit permission for this id; a denial calls showErrorAndExit on
            // the calling activity.
            if (PermissionManager.isDenied(PermissionManager._EDIT_WITHDRAWAL_PERMISSION, id)) {
                activity.showErrorAndExit()
                return
            }
            val title = activity.getString(R.string.removeWithdrawal)
            val question = activity.getString(R.string.questionDoYouWantToDeleteWithdrawal)
            AppDialogs.showTwoButtonDialogWithDefaults(
                activity.self,
                title,
                question,
                onUserConfirmed = {
                    onWithdrawalDeleted(id, activity, activity, position)
                }
            )
        }

        /**
         * confirmDelete passes the same activity for both parameters; activity2 is the one matched
         * by type below.
         */
        private fun onWithdrawalDeleted(
            id: Long,
            activity: SecureBaseActivity,
            activity2: SecureBaseActivity,
            position: Int
        ) {
            WithdrawalTable.delete(id, true)
            AppUtils.showMessage(activity, R.string.doneSuccessfully)
            when (activity2) {
                is ActivityReport -> {
                    // The order matters here: the row object is fetched from selectedRows at this
                    // position before removeAt shifts later entries. For position 2, the object at
                    // index 2 leaves rows, item 2 is notified, and then index 2 is removed.
                    activity2.rows.remove(activity2.selectedRows[position])
                    activity2.adapter.notifyItemRemoved(position)
                    activity2.selectedRows.removeAt(position)
                }

                is ActivityViewWithdrawal -> activity.finish()
            }
        }
    }
}
