/*
 * Shows one cheque, loaded by the id in the "cheque_id" extra, as a stack of read-only fields
 * built into lytAll. It also lets the user change the cheque's status, settle it, and open the
 * linked people, fund accounts, deposit or withdrawal. populateCheque rebuilds the whole view from
 * the database on every resume and after a pull-to-refresh, so status writes made through the
 * action selector show up on the next rebuild. Settling goes through a confirmation dialog. For
 * the self person it books a withdrawal row against the cheque's own fund account; for anyone else
 * it asks for a fund account and books a deposit row. Either way it then sets status 2. The
 * companion object also holds the options bottom sheet and the delete flow, which list screens
 * call with a row position so they can drop the deleted row.
 */
package ir.zallemex.supermarket.cheque

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.cheque.ChequeRepository
import database.KeyValue
import database.LedgerQueries
import database.TableOps
import de.hdodenhof.circleimageview.CircleImageView
import deposit.DepositRepository
import dialog.DialogBuilder
import fundacc.FundAccFieldNames
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.product.product.ProductDao
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import app.media.Constants
import app.media.ImageLoader
import app.marketer.PermissionManager
import app.person.balance.PersonDao
import tools.AppDialogs
import tools.AppUtils
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyImageView
import tools.custom_views.my_selector.MySelector
import tools.my_selector.other.ActivitySelectList
import widgets.EditFieldView
import widgets.ExpandableSection
import app.withdrawal.WithdrawalTable

class ActivityViewCheque : SecureBaseActivity() {

    /**
     * Set from the "cheque_id" extra. A missing extra yields 0, and onCreate then shows a message
     * and closes the screen.
     */
    private var chequeId: Long = 0
    /**
     * Filled from cheque.payerId in populateCheque. Compared with Constants.SELF_PERSON_ID, it
     * chooses between the withdrawal and deposit paths, the status shown, one hint label and
     * whether the optional section is hidden.
     */
    private var personId: Long = 0
    /**
     * Filled from cheque.receiverId, not from the cheque's payerId. It is the person opened by the
     * second person field and the person_id written on a withdrawal row.
     */
    private var payerId: Long = 0
    private var linkedId = 0L
    /**
     * Both selectors are recreated on each populateCheque. The companion's settle actions reach
     * actionSelector through the activity and assert it non-null, so they rely on populateCheque
     * having run first.
     */
    private var statusSelector: MySelector? = null
    private var actionSelector: MySelector? = null
    /**
     * Root container that populateCheque clears and refills. It is assigned in onCreate before
     * onResume first uses it.
     */
    lateinit var lytAll: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_view_cheque)
        chequeId = intent.getLongExtra("cheque_id", 0)

        setHeaderTitle(getString(R.string.view_cheque))
        if (chequeId == 0L) {
            AppUtils.showMessage(this, R.string.cannot_find_cheque)
            finish()
            return
        }
        if (PermissionManager.isDenied(PermissionManager._VIEW_CHEQUE_PERMISSION, chequeId)) {
            showErrorAndExit()
        }
        lytAll = findViewById(R.id.lytAll)
        // In the bottom bar, the right text opens the edit/delete bottom sheet and the card opens
        // the edit screen directly.
        bottomView.txtRight.setOnClickListener {
            showOptionsDialog(this@ActivityViewCheque, it)
        }
        bottomView.cardView.setOnClickListener {
            openEditCheque(this@ActivityViewCheque, it)

        }
        swipeRefreshLayout.setOnRefreshListener{
            refreshCheque(this@ActivityViewCheque)
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume means that coming back from the edit screen, a person, a
        // deposit or a withdrawal shows fresh data.
        populateCheque()
    }

    fun populateCheque() {
        // Clearing first keeps repeated calls from stacking a second copy of every field.
        lytAll.removeAllViews()
        val cheque = LedgerQueries.loadCheque(chequeId)
        personId = cheque.payerId
        payerId = cheque.receiverId
        // linkedId keeps the cheque's transferToId so selectFundAccount can later decide whether to
        // settle without asking for a fund account.
        linkedId = cheque.transferToId


        img = MyImageView(self, lytAll).imageView
        ImageLoader().loadImage(this@ActivityViewCheque, "cheque_$chequeId", img, defaultImageId)
        // This selector only displays state and is disabled. The self person sees item 0 and
        // anyone else sees the last item, whatever isPassed holds.
        statusSelector = MySelector(self, lytAll, title = getString(R.string.state))
        statusSelector!!.addItem(getString(R.string.not_proccess), null)
        statusSelector!!.addItem(getString(R.string.default_value), null)
        statusSelector!!.setEnaible(false)
        if (personId == Constants.SELF_PERSON_ID) {
            statusSelector!!.selectItem(0, true)
        }
        else
            statusSelector!!.setSelectionLastNoAction()

        // The item order matters: index 0 sets status 3, index 1 sets status 1 and index 2 starts
        // settling. The isPassed mapping below selects by these indexes.
        actionSelector = MySelector(self, lytAll, title = getString(R.string.actions))
        actionSelector!!.addItem(getString(R.string.deactive), { setStatusCanceled(this@ActivityViewCheque) })

        actionSelector!!.addItem(getString(R.string.active), { setStatusActive(this@ActivityViewCheque) })
        actionSelector!!.addItem(getString(R.string.enter_deposit), { onPrimaryAction(this@ActivityViewCheque) })
        if (PermissionManager.isDenied(PermissionManager._EDIT_CHEQUE_PERMISSION, chequeId))
            actionSelector!!.setEnaible(false)
        // Status 1 = active, 2 = settled, 3 = inactive
        if (cheque.isPassed == 1)
            actionSelector!!.selectItemAt(1, true, false)
        else if (cheque.isPassed == 2) {
            // For example, a cheque stored with isPassed 2 shows the settle item and locks the
            // selector, so a settled cheque can't be changed from this screen. Any isPassed
            // outside 1 to 3 leaves no action selected.
            actionSelector!!.selectItemAt(2, true, false)
            actionSelector!!.setEnaible(false)
        } else if (cheque.isPassed == 3) {
            actionSelector!!.selectItemAt(0, true, false)
        }

        // The withdrawal is checked first, so if a cheque has both a withdrawal and a deposit,
        // only the withdrawal's fund account is shown. With neither, no field is added.
        val withdrawalId = WithdrawalTable.findIdByChequeId(chequeId)
        val depositId = DepositRepository.getDepositIdByCheque(chequeId)

        if (withdrawalId > 0) {
            val fundAccId = WithdrawalTable.getFundAccId(withdrawalId)
            EditFieldView(
                self, lytAll,
                FundAccFieldNames.getFundAccName(fundAccId),
                hint = getString(R.string.withdrawal_fund_account),
                onClick = { openWithdrawal(this@ActivityViewCheque, withdrawalId) }
            )
        } else if (depositId > 0) {
            val fundAccId = DepositRepository.getFundAccId(depositId)
            EditFieldView(
                self, lytAll,
                FundAccFieldNames.getFundAccName(fundAccId),
                hint = getString(R.string.deposit_fund_account),
                onClick = { openDeposit(this@ActivityViewCheque, depositId) }
            )
        }

        // A personId of 0 means the person is stored only as free text on the cheque, so
        // cheque.name is shown instead of a lookup.
        EditFieldView(
            self,
            lytAll,
            if (personId == 0L) cheque.name
            else PersonDao.getName(personId),
            hint = getString(R.string.person),
            onClick = { openPerson(this@ActivityViewCheque) }
        )
        EditFieldView(
            self,
            lytAll,
            PersonDao.getName(payerId),
            hint = getString(R.string.pay_recive),
            onClick = { openPayer(this@ActivityViewCheque) }
        )

        // The amount is formatted plainly and wrapped in bold, and the hint carries the app
        // currency.
        EditFieldView(
            self,
            lytAll,
            AppUtils.wrapBold(PriceFormatter.formatPlain(cheque.amount)),
            hint = getString(R.string.price) + " (${SupermarketApp.currency})"
        )
        EditFieldView(self, lytAll, cheque.dateTime, hint = getString(R.string.delivery_date))
        EditFieldView(self, lytAll, cheque.info, hint = getString(R.string.description))
        EditFieldView(
            self,
            lytAll,
            FundAccFieldNames.getFundAccName(cheque.fundAccId),
            hint = getString(R.string.fund_account),
            onClick = { openFundAccount(this@ActivityViewCheque, cheque) }
        )
        EditFieldView(self, lytAll, cheque.chequeNumber, hint = getString(R.string.pay_date))
        // The hint label flips on the same self-person test that drives the selectors.
        EditFieldView(
            self,
            lytAll,
            cheque.chequeNumberText,
            hint = getString(if (personId == Constants.SELF_PERSON_ID) R.string.diciment_begin else R.string.diciment_end)
        )
        EditFieldView(
            self,
            lytAll,
            cheque.bankName,
            hint = getString(R.string.branch_name),
            maxLength = 1000,
            maxLine = 20
        )

        val expandableSection = ExpandableSection(
            self,
            lytAll,
            title = getString(R.string.optional_info)
        )
        EditFieldView(
            self,
            expandableSection.lytBody,
            PersonDao.getName(cheque.transferToId),
            hint = getString(R.string.bank),
            onClick = { openLinkedPerson(cheque, this@ActivityViewCheque) }
        )
        EditFieldView(
            self,
            expandableSection.lytBody,
            cheque.transferDateTime,
            hint = getString(R.string.account_num)
        )
        if(personId == Constants.SELF_PERSON_ID)
            expandableSection.setVisibility(View.GONE)

        // Product rows tied to this cheque are appended last. The font pass then runs over the
        // full layout after every field has been built.
        ProductDao.showRecord(this@ActivityViewCheque, lytAll, "cheque", chequeId)
        AppUtils.applyFontToViews(lytAll)

    }

    /**
     * Confirmation for the non-self path. The left button goes on to pick a fund account and
     * settle. The right button writes status 1 and reselects the active item.
     */
    fun confirmDeposit() {
        AppDialogs.showTwoButtonDialogWithDefaults(
            self, getString(R.string.confirmation),
            getString(R.string.confirm_cheque_setting),
            onRightAction = { resetSelectorAfterCancel(this@ActivityViewCheque) },
            onLeftAction = { selectFundAccount(this@ActivityViewCheque) })
    }

    /**
     * Withdrawal counterpart used for the self person. Its left button books the withdrawal
     * against the cheque's own fund account, with no picker.
     */
    fun confirmWithdrawal() {
        AppDialogs.showTwoButtonDialogWithDefaults(
            self, getString(R.string.withdrawal_title), getString(R.string.confirm_withdrawal_message),
            onRightAction = { resetSelector(this@ActivityViewCheque) },
            onLeftAction = { finishWithdrawal(this@ActivityViewCheque) })
    }

    companion object {

        /**
         * Shared by every instance. It is passed as the fallback image to both image loads, the
         * one in populateCheque and the one in showChequeOptions.
         */
        private var defaultImageId: Long = 0

        fun getDefaultImageId(): Long = defaultImageId

        @JvmStatic
        private fun setStatusActive(activity: ActivityViewCheque) {
            ChequeRepository.updateStatus(activity.chequeId, 1)
        }

        @JvmStatic
        private fun setStatusCanceled(activity: ActivityViewCheque) {
            ChequeRepository.updateStatus(activity.chequeId, 3)
        }

        /**
         * Runs when the settle item is picked. For example, a cheque whose payerId equals
         * SELF_PERSON_ID opens the withdrawal dialog, and any other payer opens the deposit
         * dialog.
         */
        @JvmStatic
        private fun onPrimaryAction(activity: ActivityViewCheque) {
            if (activity.personId == Constants.SELF_PERSON_ID)
                activity.confirmWithdrawal()
            else
                activity.confirmDeposit()
        }

        @JvmStatic
        private fun openDeposit(activity: ActivityViewCheque, depositId: Long) {
            DepositRepository.openDeposit(activity, depositId)
        }

        @JvmStatic
        private fun openWithdrawal(activity: ActivityViewCheque, withdrawalId: Long) {
            WithdrawalTable.openDetails(activity, withdrawalId)
        }

        @JvmStatic
        private fun openPerson(activity: ActivityViewCheque) {
            PersonDao.openPersonView(activity.self, activity.personId)
        }

        @JvmStatic
        private fun openPayer(activity: ActivityViewCheque) {
            PersonDao.openPersonView(activity.self, activity.payerId)
        }

        @JvmStatic
        private fun openFundAccount(
            activity: ActivityViewCheque,
            cheque: LedgerQueries.Cheque
        ) {
            FundAccFieldNames.openFundAccount(activity, cheque.fundAccId)
        }

        @JvmStatic
        private fun openLinkedPerson(cheque: LedgerQueries.Cheque, activity: ActivityViewCheque) {
            // A transferToId of 0 means no linked person, so the tap is ignored.
            if (cheque.transferToId > 0) {
                PersonDao.openPersonView(activity.self, cheque.transferToId)
            }
        }

        @JvmStatic
        private fun showOptionsDialog(activity: ActivityViewCheque, view: View) {
            // The trailing 0 reaches deleteCheque as the list position. From this screen it goes
            // unused, because onChequeDeleted just finishes the activity.
            showChequeOptions(activity.self, activity.chequeId, 0)
        }

        @JvmStatic
        private fun openEditCheque(activity: ActivityViewCheque, view: View) {
            activity.startActivity(
                Intent(
                    activity.self,
                    ActivityAddOrEditCheque::class.java
                ).putExtra("cheque_id", activity.chequeId)
            )
        }

        @JvmStatic
        private fun refreshCheque(activity: ActivityViewCheque) {
            // The spinner stops at once and the view is redrawn from local data right after the
            // sync starts. It is redrawn again only when the sync reports success, so a failed
            // sync leaves the first redraw in place.
            activity.swipeRefreshLayout.isRefreshing = false
            SupermarketApp.syncController.start(activity) { success ->
                refreshIfSuccess(activity, success)
            }
            activity.populateCheque()
        }

        @JvmStatic
        private fun refreshIfSuccess(activity: ActivityViewCheque, success: Boolean) {
            if (success) {
                activity.populateCheque()

            }
        }

        @JvmStatic
        private fun selectFundAccount(activity: ActivityViewCheque) {
            // A positive transfer id, kept in linkedId, marks the cheque settled at once, with no
            // fund account choice and no deposit row. Otherwise the picker opens and the callback
            // books the deposit.
            if (activity.linkedId > 0) {
                ChequeRepository.updateStatus(activity.chequeId, 2)
                activity.actionSelector!!.setEnaible(false)
                AppUtils.showMessage(activity, R.string.finished)
                return
            }

            ActivitySelectList.launch(activity.self, "fund_acc") { fundAccId ->
                if (DepositRepository.getDepositIdByCheque(activity.chequeId) > 0)
                    return@launch

                // The cheque is reloaded rather than reused, so the amount is current when the
                // user returns from the picker.
                val cheque = LedgerQueries.loadCheque(activity.chequeId)

                // A zero or negative amount skips the deposit row and the balance update, but the
                // cheque is still settled below.
                if (cheque.amount > 0) {
                    val values = arrayListOf(
                        KeyValue("deposit_id", "${activity.chequeId}"),
                        KeyValue("fund_acc_id", "$fundAccId"),
                        KeyValue("price", "${cheque.amount}"),
                        KeyValue("person_id", "${activity.personId}"),
                        KeyValue("cheque_id", "${activity.chequeId}"),
                        KeyValue(DepositRepository.removeColumn, "0"),
                        KeyValue(DepositRepository.dateTimeColumn, AppUtils.getPersianDateTime())
                    )
                    TableOps.insertRow("deposit", values, true)

                    // The chosen account's balance is recomputed only after its new row is
                    // inserted.
                    FundAccFieldNames.updateBalance(fundAccId)
                }

                activity.actionSelector!!.setEnaible(false)
                ChequeRepository.updateStatus(activity.chequeId, 2)
                AppUtils.showMessage(activity, R.string.finished)
            }
        }

        @JvmStatic
        private fun resetSelector(activity: ActivityViewCheque) {
            // This has the same effect as resetSelectorAfterCancel: status goes back to 1 and the
            // active item is reselected. The ?. call skips the reselect if no selector has been
            // built.
            ChequeRepository.updateStatus(activity.chequeId, 1)
            activity.actionSelector?.let {
                it.selectItemAt(1, true)
            }
        }

        @JvmStatic
        private fun finishWithdrawal(activity: ActivityViewCheque) {
            // If a withdrawal already exists for the cheque, only the status is set to 2. The
            // selector stays enabled and no message is shown until the next rebuild disables it.
            if (WithdrawalTable.findIdByChequeId(activity.chequeId) > 0) {
                ChequeRepository.updateStatus(activity.chequeId, 2)
                return
            }

            val cheque = LedgerQueries.loadCheque(activity.chequeId)

            // Both a positive amount and a set fund account are needed. For example, amount 500
            // with fundAccId 0 books nothing, yet the cheque is still marked settled.
            if (cheque.amount > 0 && cheque.fundAccId > 0) {
                val values = arrayListOf(
                    KeyValue("withdrawal_id", "${activity.chequeId}"),
                    KeyValue(
                        "fund_acc_id",
                        "${cheque.fundAccId}"
                    ),
                    KeyValue("price", "${cheque.amount}"),
                    KeyValue("person_id", "${activity.payerId}"),
                    KeyValue("cheque_id", "${activity.chequeId}"),
                    KeyValue(WithdrawalTable.removeColumn, "0"),
                    KeyValue(WithdrawalTable.dateTimeColumn, AppUtils.getPersianDateTime())
                )
                TableOps.insertRow("withdrawal", values, true)
                FundAccFieldNames.updateBalance(cheque.fundAccId)
            }

            activity.actionSelector!!.setEnaible(false)
            ChequeRepository.updateStatus(activity.chequeId, 2)
            AppUtils.showMessage(activity, R.string.finished)
        }

        @JvmStatic
        private fun resetSelectorAfterCancel(activity: ActivityViewCheque) {
            ChequeRepository.updateStatus(activity.chequeId, 1)
            activity.actionSelector?.let {
                it.selectItemAt(1, true)
            }
        }

        /**
         * Callable from any screen. The edit permission is checked before the confirmation
         * appears, and position is passed through untouched for the caller's own list.
         */
        fun deleteCheque(activity: SecureBaseActivity, chequeId: Long, position: Int) {
            if (PermissionManager.isDenied(PermissionManager._EDIT_CHEQUE_PERMISSION, chequeId)) {
                AppUtils.showMessage(activity, R.string.not_allowed)
                return
            }
            AppDialogs.showTwoButtonDialogWithDefaults(
                activity,
                activity.getString(R.string.delete),
                activity.getString(R.string.are_you_sure_deleting),
                activity.getString(R.string.confirm_delete),
                activity.getString(R.string.cancel),
                onLeftAction = { onChequeDeleted(chequeId, activity, position) }
            )
        }

        private fun onChequeDeleted(
            chequeId: Long,
            activity: SecureBaseActivity,
            position: Int
        ) {
            ChequeRepository.deleteCheque(chequeId, true)
            AppUtils.showMessage(activity, R.string.deleted_cheque_successfully)
            // Each caller updates itself differently: this screen closes, while the two list
            // screens drop the row at position.
            when (activity) {
                is ActivityViewCheque -> {
                    activity.finish()
                }
                is ActivityFinancial -> {
                    activity.mAdapter.notifyItemRemoved(position)
                    // allItems is trimmed before filteredItems because both removals find the item
                    // through filteredItems[position]. In the other order, allItems would lose
                    // whatever item had shifted into that index.
                    activity.allItems.remove(activity.filteredItems[position])
                    activity.filteredItems.remove(activity.filteredItems[position])
                    activity.updateTotal()
                }
                is ActivityReport -> {
                    activity.adapter.notifyItemRemoved(position)
                    // The same ordering holds here: rows loses the item before selectedRows does,
                    // while selectedRows[position] still points to it.
                    activity.rows.remove(activity.selectedRows[position])
                    activity.selectedRows.remove(activity.selectedRows[position])
                }
            }
        }

        /**
         * Builds a bottom sheet from the person layout, relabels it as a cheque, and adds edit and
         * delete rows. The flag argument reaches deleteCheque as the list position.
         */
        fun showChequeOptions(activity: SecureBaseActivity, chequeId: Long, flag: Int) {
            val dialog = DialogBuilder(activity)
            val view = activity.layoutInflater.inflate(R.layout.bottom_view_open_person, null)
            val imgPersonImage = view.findViewById<CircleImageView>(R.id.imgPersonImage)
            view.findViewById<TextView>(R.id.txtProfileName).text =
                activity.getText(R.string.cheque)
            ImageLoader().loadImage(
                activity,
                "cheque_$chequeId",
                imgPersonImage,
                getDefaultImageId()
            )
            val linearLayout = view.findViewById<LinearLayout>(R.id.lytAll)
            AppUtils.addTitledRow(
                activity,
                linearLayout,
                activity.getString(R.string.edit_details),
                activity.getString(R.string.change_cheque_info)
            ) { openEditFromDialog(activity, chequeId, dialog) }

            AppUtils.addTitledRow(
                activity, linearLayout,
                activity.getString(R.string.delete_cheque), activity.getString(R.string.delete_cheque_permanent)
            ) { deleteFromDialog(activity, chequeId, flag, dialog) }
            AppUtils.showBottomSheet(activity, dialog, view)
        }

        private fun deleteFromDialog(
            activity: SecureBaseActivity,
            chequeId: Long,
            flag: Int,
            dialog: DialogBuilder
        ) {
            deleteCheque(activity, chequeId, flag)
            // The sheet closes as soon as the delete confirmation (or the not-allowed message) is
            // shown, whether or not the user then confirms.
            dialog.dismiss()
        }

        private fun openEditFromDialog(
            activity: SecureBaseActivity,
            chequeId: Long,
            dialog: DialogBuilder
        ) {
            activity.startActivity(
                Intent(
                    activity,
                    ActivityAddOrEditCheque::class.java
                ).putExtra("cheque_id", chequeId)
            )
            // The sheet is dismissed after the edit screen starts, so returning lands on the
            // caller without the sheet.
            dialog.dismiss()
        }
    }
}
