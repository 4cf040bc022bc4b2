/*
 * Shows one pay/receive ledger record as read-only rows and offers edit, delete and SMS actions on
 * it. onCreate only checks the "pay_recive_id" extra and wires listeners. onResume calls
 * loadDetails, which clears the container and rebuilds every row from
 * LedgerQueries.loadPayReceive, so the screen is fresh after returning from the edit screen.
 * loadDetails decides whether the record is a receipt, checks the matching view permission, and
 * stores personId, buySellId and isReceived for the click handlers. The companion functions are
 * shared with list screens: showOptionsDialog leads through a permission check and a confirmation
 * to deleteAndRemove, which either closes this screen or drops the row from the calling list.
 */
package ir.zallemex.supermarket.person.pay_recive

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.media.Constants
import app.media.ImageLoader
import database.LedgerQueries
import de.hdodenhof.circleimageview.CircleImageView
import deposit.DepositRepository
import dialog.DialogBuilder
import fundacc.FundAccFieldNames
import ir.zallemex.supermarket.ActivityLists
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.buy_sell.ActivityViewBuySell
import ir.zallemex.supermarket.product.product.ProductDao
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import app.marketer.MarketerApi
import app.marketer.PermissionManager
import payment.PayReceiveTable
import app.person.balance.PersonDao
import premium.PremiumManager
import sms.SmsSender
import tools.AppDialogs
import tools.AppUtils
import tools.InfoDialogs
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyImageView
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive
import widgets.EditFieldView
import app.withdrawal.WithdrawalTable

class ActivityViewPayResive : SecureBaseActivity() {

    /**
     * The record key read from the intent; zero makes onCreate close the screen at once.
     */
    private var payReciveId: Long = 0L
    private var personId: Long = 0L
    /**
     * Copied from the loaded record in loadDetails; a value above zero adds a row linking to the
     * buy/sell document, and it is the extra passed to ActivityViewBuySell.
     */
    private var buySellId: Long = 0L
    /**
     * The container emptied and refilled by loadDetails; it is assigned in onCreate before any
     * onResume, which the !! in loadDetails relies on.
     */
    private var container: LinearLayout? = null
    /**
     * True when the record counts as a receipt: the store is the receiver, or it is a marketer
     * record. It picks the title, the permission checked and the wording of several rows.
     */
    private var isReceived: Boolean = false



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_edit)
        payReciveId = intent.getLongExtra("pay_recive_id", 0L)

        // Returning here also skips wiring the listeners, so a screen without an id never reaches
        // loadDetails with a zero key.
        if (payReciveId == 0L) {
            AppUtils.showMessage(this, R.string.id_not_found)
            finish()
            return
        }

        container = findViewById(R.id.the_scroll_view)
        bottomView.cardView.setOnClickListener { onCardClick() }
        findViewById<View>(R.id.imgSetting).setOnClickListener { onOptionsClick() }
        swipeRefreshLayout.setOnRefreshListener { onRefresh() }
    }

    override fun onResume() {
        super.onResume()
        // Loading on every resume rather than once in onCreate means edits made in
        // ActivityAddOrEditPayRecive show up when the user comes back.
        loadDetails()
    }

    fun loadDetails() {
        // Both the container and fields are cleared first, so repeated calls from resume and
        // refresh do not stack duplicate rows.
        container!!.removeAllViews()
        fields.clear()

        val payReceive = LedgerQueries.loadPayReceive(payReciveId)

        // Inside apply, bare names such as personId, amount and fundAccId refer to the loaded
        // record, which is why the activity's own fields are written through the labelled this.
        payReceive.apply {
            this@ActivityViewPayResive.personId = personId
            this@ActivityViewPayResive.buySellId = buySellId

            // چک اینکه پرداخت وجود داره یا نه
            if (payerId == Constants.SELF_PERSON_ID && receiverId == Constants.SELF_PERSON_ID) {
                // A record whose payer and receiver are both the store is shown as invalid and the
                // screen closes before any row is built.
                AppUtils.showMessage(this@ActivityViewPayResive, R.string.invalid)
                finish()
                return
            }

            // تعیین نوع (دریافت یا پرداخت)
            isReceived = receiverId == Constants.SELF_PERSON_ID

            // This overrides the receiver test: a record with isMarketer = 1 is shown as a receive
            // even when the store is the payer.
            if (isMarketer == 1)
                isReceived = true

            // عنوان صفحه
            setHeaderTitle(if (isReceived)
                getString(R.string.recive)
            else
                getString(R.string.pay))

            // Each direction has its own view permission, checked against this record's id; on
            // denial the method returns before any row is added.
            if (isReceived) {
                if (PermissionManager.isDenied(PermissionManager._VIEW_RECIVE_PERMISSION, payReciveId)){
                    showErrorAndExit()
                    return
                }
            } else {
                if (PermissionManager.isDenied(PermissionManager._VIEW_PAY_PERMISSION, payReciveId)){
                    showErrorAndExit()
                    return
                }
            }

            // نمایش تصویر
            img = MyImageView(self, container, textResId = R.string.doc_img).imageView
            // The image is stored under a key such as "pay_recive_42" for id 42; showOptionsDialog
            // uses the same key, so both show the same document image.
            ImageLoader().loadImage(
                this@ActivityViewPayResive,
                "pay_recive_$payReciveId",
                img,
                personId
            )

// فرستنده
            EditFieldView(
                mContext = self,
                wraper = container,
                mString = "${PersonDao.getName(payerId)}",
                descText = getString(R.string.title_first_sender)
            ) { onFirstAmountClick(payReceive) }

// گیرنده
            val secondReceiverEditFiledView = EditFieldView(
                mContext = self,
                wraper = container,
                mString = "${PersonDao.getName(receiverId)}",
                descText = getString(R.string.title_second_sender)
            ) { onSecondAmountClick(payReceive) }

// مبلغ
            EditFieldView(
                mContext = self,
                wraper = container,
                mString = PriceFormatter.formatPlain(amount),
                descText = getString(R.string.amount) + " (${SupermarketApp.currency})"
            )

// حساب بانکی / صندوق
            if (isReceived) {
                // The fund or bank row appears only when a deposit is linked to this payment; its
                // label depends on the account type, with receiveType showing the fund wording and
                // any other type the bank account wording.
                if (DepositRepository.findByPayRecive(payReciveId) > 0)
                    EditFieldView(
                        mContext = self,
                        wraper = container,
                        mString = FundAccFieldNames.getFundAccName(fundAccId),
                        descText = getString(if (FundAccFieldNames.getType(fundAccId) == FundAccFieldNames.receiveType) R.string.fund else R.string.bank_acc),
                        onClick = { onFirstDetailClick(payReceive) }
                    )
                // The bottom text joins the receive message, the amount from format2 and the
                // currency, separated by a single space before the currency.
                bottomView.txtTitleBottom.text = getString(R.string.msg_receive) + PriceFormatter.format2(amount) + " " + SupermarketApp.currency
            } else {
                // For payments, the same kind of row depends on a withdrawal linked to this
                // payment instead of a deposit.
                if (WithdrawalTable.findIdByPayReciveId(payReciveId) > 0)
                    EditFieldView(
                        mContext = self,
                        wraper = container,
                        mString = FundAccFieldNames.getFundAccName(fundAccId),
                        descText = getString(if (FundAccFieldNames.getType(fundAccId) == FundAccFieldNames.receiveType) R.string.fund_pay else R.string.bank_acc_pay),
                        onClick = { onFirstDetailClick(payReceive) }
                    )

                bottomView.txtTitleBottom.text = getString(R.string.msg_pay) + PriceFormatter.format2(amount) + " " + SupermarketApp.currency
            }

// نام حساب
            val titleDoc = getString(if (isReceived) R.string.msg_bank_account_from else R.string.msg_bank_account)
            // This account-name row is added in both directions, with only its caption depending
            // on isReceived.
            EditFieldView(
                mContext = self,
                wraper = container,
                mString = FundAccFieldNames.getFundAccName(fundAccId),
                descText = titleDoc
            )

            // شماره مدرک
            val titleNumDoc = getString(if (isReceived) R.string.doc_num_recive else R.string.doc_num_pay)
            // The record's method field is what appears under the document-number caption.
            EditFieldView(
                mContext = self,
                wraper = container,
                mString = method,
                descText = titleNumDoc
            )

            //تاریخ
            val titleJDoc = getString(R.string.doc_j)
            EditFieldView(
                mContext = self,
                wraper = container,
                mString = dateTime,
                false,
                descText = titleJDoc
            )

            // توضیحات
            val titleRDoc = getString(if (isReceived) R.string.doc_upto_me else R.string.doc_upto_person)
            EditFieldView(
                mContext = self,
                wraper = container,
                mString = info,
                descText = titleRDoc
            )

            // اگر مربوط به خرید/فروش باشه
                if (this@ActivityViewPayResive.buySellId > 0) {
                    // Both branches open the same buy/sell screen with the same id; only the
                    // wording differs.
                    if (isReceived) {
                        EditFieldView(
                            mContext = self,
                            wraper = container,
                            mString = getString(R.string.title_buy_sell_rec),
                            descText = getString(R.string.pay_pay_rece_detail),
                            maxLine = 2
                        ) {
                            openBuySellFromReceive()
                        }
                    } else {
                        EditFieldView(
                            mContext = self,
                            wraper = container,
                            mString = getString(R.string.help_pay_rec_title),
                            descText = getString(R.string.pay_pay_pay_detail),
                            maxLine = 2
                        ) {
                            openBuySellFromPay()
                        }
                    }

                }


// اگر مربوط به بازاریاب باشه
            if (isMarketer == 1) {
                // Marketer records are reserved for admins; for anyone else showErrorAndExit is
                // called.
                if (!PermissionManager.isAdmin())
                    showErrorAndExit()

                // بررسی اتصال اینترنت
                if (AppUtils.isNetworkConnected()) {
                    secondReceiverEditFiledView.showWaitBtn()

                    MarketerApi.fetchMarketer(this@ActivityViewPayResive, receiverId) { note ->
                        setupPaymentItem(secondReceiverEditFiledView, note)
                    }

                    // The empty listener replaces onSecondAmountClick, so tapping a marketer
                    // receiver opens no person screen.
                    secondReceiverEditFiledView.setOnClickListener { }
                } else {
                    AppUtils.showMessage(this@ActivityViewPayResive, R.string.no_connection)
                    finish()
                    return
                }
            }

            // The product rows for table "pay_recive" and this id are appended after all ledger
            // rows.
            ProductDao.showRecord(this@ActivityViewPayResive, container!!, "pay_recive", payReciveId)
        }

        // The font pass runs after every row exists, so the newly built views get the font too.
        AppUtils.applyFontToViews(window.decorView as ViewGroup)
    }

    /**
     * Called by fetchMarketer with the fetched note; it puts the name in the receiver row and ends
     * its waiting state.
     */
    private fun setupPaymentItem(editFiledView: EditFieldView, note: LedgerQueries.Note) {
        editFiledView.applyText("${note.name}")
        editFiledView.hideWait()
    }

    private fun onFirstAmountClick(payReceive: LedgerQueries.PayReceive) {
        // When the store itself is the payer there is no person screen to open, so the tap does
        // nothing.
        if (payReceive.payerId != Constants.SELF_PERSON_ID)
            PersonDao.openPersonView(this, payReceive.payerId)
    }

    private fun onSecondAmountClick(payReceive: LedgerQueries.PayReceive) {
        if (payReceive.receiverId != Constants.SELF_PERSON_ID)
            PersonDao.openPersonView(this, payReceive.receiverId)
    }



    /**
     * Opens the fund or bank account referenced by the record's fundAccId.
     */
    private fun onFirstDetailClick(payReceive: LedgerQueries.PayReceive) {
        FundAccFieldNames.openFundAccount(this, payReceive.fundAccId)
    }



    private fun openBuySellFromReceive() {
        startActivity(
            Intent(self, ActivityViewBuySell::class.java)
                .putExtra("buy_sell_id", buySellId)
        )
    }

    private fun openBuySellFromPay() {
        startActivity(
            Intent(self, ActivityViewBuySell::class.java)
                .putExtra("buy_sell_id", buySellId)
        )
    }

    /**
     * The edit screen gets the same id; onResume reloads this screen when the user returns.
     */
    private fun onCardClick() {
        startActivity(
            Intent(this, ActivityAddOrEditPayRecive::class.java)
                .putExtra("pay_recive_id", payReciveId)
        )
    }

    private fun onOptionsClick() {
        showOptionsDialog(self, payReciveId, 0)
    }

    /**
     * The spinner is stopped at once. loadDetails runs right away on local data, and runs again
     * only when the sync callback reports success.
     */
    private fun onRefresh() {
        swipeRefreshLayout.isRefreshing = false
        SupermarketApp.syncController.start(this) { status ->
            if (status) {
                loadDetails()
            }
        }
        loadDetails()
    }

    companion object {

        fun showDeleteDialog(activity: SecureBaseActivity, id: Long, adapterPosition: Int) {
            // Same rule as loadDetails: self as receiver, or a marketer record, means the record
            // is a receipt. This picks the receive or pay wording.
            val payReceive = LedgerQueries.loadPayReceive(id).let {
                it.receiverId == Constants.SELF_PERSON_ID || it.isMarketer == 1
            }
            AppDialogs.showTwoButtonDialogWithDefaults(
                activity,
                activity.getString(if (payReceive) R.string.delete_receive_title else R.string.delete_pay_title),
                activity.getString(if (payReceive) R.string.delete_receive_message else R.string.delete_pay_message),
                onConfirm = {
                    deleteAndRemove(id, activity, activity, adapterPosition)
                }
            )
        }

        /**
         * The transaction is deleted before any list is touched. Cleanup depends on the caller's
         * type: this screen simply closes, while report and list screens drop the row at
         * adapterPosition from both of their lists and notify the adapter. Any other activity type
         * gets no cleanup. showDeleteDialog passes the same activity as view and activity.
         */
        private fun deleteAndRemove(
            id: Long,
            view: SecureBaseActivity,
            activity: SecureBaseActivity,
            adapterPosition: Int
        ) {
            PayReceiveTable.deleteTransaction(id, true)
            AppUtils.showMessage(view, R.string.message_deleted)

            when (activity) {
                is ActivityViewPayResive -> view.finish()
                is ActivityReport -> {
                    // The rows entry is looked up through selectedRows[adapterPosition], so
                    // this must run before removeAt changes the positions.
                    activity.rows.remove(activity.selectedRows[adapterPosition])
                    activity.adapter.notifyItemRemoved(adapterPosition)
                    activity.selectedRows.removeAt(adapterPosition)
                }

                is ActivityLists -> {
                    // This follows the same order as the report branch: the allList entry is found
                    // through filteredList before removeAt shifts the positions.
                    activity.allList.remove(activity.filteredList[adapterPosition])
                    activity.adapter.notifyItemRemoved(adapterPosition)
                    activity.filteredList.removeAt(adapterPosition)
                }
            }
        }

        /**
         * Builds the options bottom sheet for a record. It shows the document image and rows for
         * SMS (only when allowed), edit, delete and confirm. isReceived decides which edit
         * permission the delete path checks.
         */
        fun showOptionsDialog(activity: SecureBaseActivity, id: Long, adapterPosition: Int) {
            val payReceive = LedgerQueries.loadPayReceive(id)
            payReceive.receiverId
            val firstPersonId = payReceive.payerId
            val personId = payReceive.updateTime
            // This uses only the receiver. Unlike loadDetails, marketerFlag is not checked
            // here.
            val isReceived = payReceive.receiverId == Constants.SELF_PERSON_ID
            val dialog = DialogBuilder(activity)
            val root = activity.layoutInflater.inflate(R.layout.dialog_all_edit_text, null)
            val imgAdd = root.findViewById<CircleImageView>(R.id.imgAdd)
            root.findViewById<TextView>(R.id.txtTitle).text = activity.getString(R.string.doc_img)
            ImageLoader().loadImage(
                activity,
                "pay_recive_$id",
                imgAdd,
                personId
            )

            val layout = root.findViewById<LinearLayout>(R.id.the_scroll_view)
            // Sending an SMS is offered only with the SMS panel and only when the store is not
            // the payer.
            if (PremiumManager.isSmsPanel() && firstPersonId != Constants.SELF_PERSON_ID) {
                // Tapping this row closes the options sheet and opens a second confirmation. The
                // SMS is sent only if that confirmation is accepted.
                AppUtils.addTitledRow(
                    activity,
                    layout,
                    label = activity.getString(R.string.send) + " (" + activity.getString(R.string.sms) + ")",
                    value = activity.getString(R.string.send_doc_sms),
                    doWork = {

                        AppDialogs.showTwoButtonDialogWithDefaults(
                            activity,
                            title = "ارسال پیامک دریافت",
                            note = "",
                            message = activity.getString(R.string.cash_receipt_message),
                            sub = "",
                            onConfirm = {
                                sendReceipt(activity , id)
                            })
                        dialog.dismiss()
                    }
                )
            }

            // Edit opens the edit screen for this id but leaves the options sheet open.
            AppUtils.addTitledRow(
                activity,
                layout,
                label = activity.getString(R.string.edit),
                value = activity.getString(R.string.do_edit),
                doWork = {
                    openEdit(activity, id)
                }
            )

            // Delete first checks the edit permission for the record's direction through
            // onStatusOptionSelected, then asks for confirmation in showDeleteDialog.
            AppUtils.addTitledRow(
                activity,
                layout,
                label = activity.getString(R.string.delete),
                value = activity.getString(R.string.promise_delete),
                doWork = {
                    onStatusOptionSelected(isReceived, id, activity, activity, adapterPosition, dialog)
                }
            )

            // The confirm row runs exactly the same permission check and delete flow as the delete
            // row.
            AppUtils.addTitledRow(
                activity,
                layout,
                label = activity.getString(R.string.confirm),
                value = activity.getString(R.string.promise_delete),
                doWork = {
                    onStatusOptionSelected(
                        isReceived,
                        id,
                        activity,
                        activity,
                        adapterPosition,
                        dialog
                    )
                }
            )

            AppUtils.showBottomSheet(activity.self, dialog, root)
        }

        private fun sendReceipt(activity: SecureBaseActivity, id: Long) {
            SmsSender.sendReceiveSms(activity , id)
        }

        /**
         * The edit permission is the one checked here, split by direction. On denial
         * showErrorAndExit runs and the options sheet stays open. Otherwise the delete
         * confirmation is shown and the sheet is dismissed.
         */
        private fun onStatusOptionSelected(
            isReceived: Boolean, id: Long, activity: SecureBaseActivity,
            view: SecureBaseActivity, adapterPosition: Int, dialog: DialogBuilder
        ) {

            if (isReceived) {
                if (PermissionManager.isDenied(PermissionManager._EDIT_RECIVE_PERMISSION, id)){
                    activity.showErrorAndExit()
                    return
                }
            } else {
                if (PermissionManager.isDenied(PermissionManager._EDIT_PAY_PERMISSION, id)){
                    activity.showErrorAndExit()
                    return
                }
            }
            showDeleteDialog(view, id, adapterPosition)
            dialog.dismiss()
        }

        private fun openEdit(activity: SecureBaseActivity, id: Long) {
            activity.startActivity(
                Intent(activity, ActivityAddOrEditPayRecive::class.java)
                    .putExtra("pay_recive_id", id)
            )
        }

        private fun confirmDelete(activity: SecureBaseActivity, id: Long, dialog: DialogBuilder) {
            InfoDialogs.showSimpleDialog(
                activity.self, id
            )
            dialog.dismiss()
        }


    }

}
