/*
 * Creates or edits a pay/receive record between a person and the store, together with the
 * withdrawal or deposit row that moves money through a fund account. onCreate reads ids from the
 * intent and picks new or locked (edit) mode by whether a pay_recive_id was passed. It then sets
 * the direction, checks permissions and calls initViews, which builds the fields and, when locked,
 * fills them through loadExistingRecord. The submit button reaches onConfirmed, which inserts new
 * rows or hands locked records to saveTransaction. payerId, receiverId, fundAccId and payReciveId
 * are shared state: selection callbacks change them and both save paths read them.
 */
package tools.depricated.customer.pay

import app.marketer.PermissionManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import app.account.AccountManager
import app.media.BackgroundJob
import app.media.Constants
import app.media.ImageLoader
import app.person.balance.PersonDao
import database.KeyValue
import database.LedgerQueries
import database.TableOps
import database.TableSchema
import deposit.DepositRepository
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import fundacc.FundAccFieldNames
import payment.PayReceiveTable
import premium.PremiumManager
import sms.SmsSender
import app.withdrawal.WithdrawalTable
import tools.AppDialogs
import tools.AppUtils
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.my_selector.other.ActivitySelectList
import widgets.EditFieldView
import kotlin.math.abs
import kotlin.math.max

class ActivityAddOrEditPayRecive : SecureBaseActivity() {
    lateinit var edtPay: MyEditText
    lateinit var edtDateTime: MyDateView
    lateinit var edtFund: EditFieldView
    lateinit var edtPayMethod: MyEditText
    lateinit var edtInfo: MyEditText
    lateinit var btnCheckOut: View

    private var edtDiscount: MyEditText? = null

    // true when the payer is the store itself (a payment), false for a receipt
    private var isPerson = false
    /**
     * Set from the intent; a draft save writes is_draft, skips the withdrawal/deposit rows and
     * returns the new id to the caller instead.
     */
    private var isDraft = false
    /**
     * Starts at the default fund in initViews, then is replaced by the picker or by the stored
     * record.
     */
    private var fundAccId = 0L
    /**
     * Update time of the loaded record, handed to ImageLoader together with the image key.
     */
    private var lastDate = 0L
    /**
     * Non-zero when the record belongs to a sale or purchase; it locks the party pickers, adds the
     * "off" column and is passed to every permission check.
     */
    private var buySellId = 0L
    lateinit var lytAll: LinearLayout


    /**
     * Defaults to -1 when the extra is absent, so checks use <= 0 or max(payerId, receiverId) < 1
     * to detect that no party is chosen.
     */
    private var payerId: Long = 0
    private var receiverId: Long = 0
    /**
     * When positive, initViews copies it into receiverId and the saved row gets is_marketer = 1.
     */
    private var marketerId: Long = 0

    /**
     * Generated in onCreate before the views exist, so the image file name and the child
     * withdrawal/deposit rows share the same id as the pay_recive row.
     */
    private var payReciveId: Long = 0

    lateinit var edtPayer: EditFieldView
    lateinit var edtReciver: EditFieldView


    private var payerName: String = ""
    private var receiverName: String = ""

    /**
     * In payment mode the payer is the store and stays fixed, so only the receiver can be picked.
     */
    private fun onReceiverClick(view: View) {

        if (!isPerson) return

        ActivitySelectList.launch(self, "person") { id ->
            receiverId = id
            edtReciver.applyText(PersonDao.getName(receiverId) ?: "")

            // For admins the plain name written just above is replaced by the name plus the signed
            // balance and currency.
            if (PermissionManager.isAdmin())
                edtReciver.applyText(PersonDao.getName(receiverId) +
                        "  (${getString(R.string.balance)}: ${PriceFormatter.formatSigned(PersonDao.getBalance(receiverId))} ${SupermarketApp.currency})")

            // The new person's balance decides whether the fill-amount button is shown.
            updateButtonVisibility()
        }
    }

    /**
     * Mirror of onReceiverClick: in receipt mode only the payer can be picked.
     */
    private fun onPayerClick(view: View) {

        if (isPerson)
            return

        ActivitySelectList.launch(
            self,
            "person"
        ) { id ->
            payerId = id
            edtPayer.applyText(PersonDao.getName(payerId) ?: "")

            if (PermissionManager.isAdmin())
                edtPayer.applyText(
                    PersonDao.getName(payerId) +
                            "  (${getString(R.string.balance)}: ${PriceFormatter.formatSigned(
                                PersonDao.getBalance(payerId))} ${SupermarketApp
                                .currency})"
                )

            updateButtonVisibility()
        }
    }

    // fills the amount with the selected person's outstanding balance
    private fun onAmountClick(view: View) {

        // max picks the larger id, which is the chosen person when the other side is the store or
        // -1; e.g. payer -1 and receiver 25 give 25.
        if (max(payerId, receiverId) < 1) {
            AppUtils.showMessage(this, R.string.dont_choose_person)
            return
        }

        val debt = PersonDao.getBalance(max(payerId, receiverId))

        // Payment mode fills only a negative balance, as its absolute value (-300 gives 300).
        // Receipt mode fills only a positive one. A balance with the other sign leaves the field
        // unchanged.
        if (isPerson) {

            if (debt < 0) {
                edtPay.setText(abs(debt))
            }

        } else {
            if (debt > 0) {
                edtPay.setText(debt)
            }
        }



    }

    /**
     * Stores the chosen fund and shows one of two warning texts depending on the fund's type.
     */
    private fun onFundAccClick() {
        ActivitySelectList.launch(self, "fund_acc") { id ->
            fundAccId = id
            edtFund.applyText(FundAccFieldNames.getFundAccName(id))

            if (FundAccFieldNames.getType(id) == FundAccFieldNames.receiveType)
                edtFund.setDescText1(getString(R.string.cash_warning))
            else
                edtFund.setDescText1(getString(R.string.lock_number_warning))

        }
    }

    private fun onSubmitClick() {

        onConfirmed()
    }

    /**
     * Offered after a receipt is saved; only the positive button does anything, sending an SMS for
     * payReciveId.
     */
    private fun showSuccessAndShare(activity: Activity) {
        AppDialogs.showTwoButtonDialogWithDefaults(
            context = activity,
            title = getString(R.string.success),
            message = "دریافت با موفقیت ثبت شد.",
            positiveText = "ارسال پیامک",
            negativeText = "",
            onPositiveClick = Runnable {
                shareReceipt()
            }
        )
    }

    private fun shareReceipt() {
        SmsSender.sendReceiveSms(this, payReciveId)
    }


    private fun refreshLayout() {
        // Runs when the image view is tapped; the picked image is later read back by getBitmap
        // when saving.
        AppDialogs.showImagePickerDialog(this)
    }

    private fun initViews() {

        // img is inherited state; getBitmap reads it at save time and writes it to
        // pay_recive_<id>.jpg.
        img = MyImageView(self, lytAll) {
            refreshLayout()
        }.imageView

        edtPayer = EditFieldView(
            self, lytAll, PersonDao.getName(payerId) ?: "", false, false,
            getString(R.string.payer)
        )

        edtReciver = EditFieldView(
            self, lytAll,
            PersonDao.getName(receiverId) ?: "", false, false,
            getString(R.string.receiver)
        )

        // Party pickers are attached only for a new standalone record; linked, marketer and edit
        // screens keep both parties read-only.
        if (buySellId == 0L && marketerId == 0L && !isLocked) {
            edtReciver.setOnClickListener(this::onReceiverClick)
            edtPayer.setOnClickListener(this::onPayerClick)
        }
        edtPay = MyEditText(
            self, lytAll,
            hint = if (isPerson)
                getString(R.string.withdrawal_price)
            else
                getString(R.string.deposit_price) + " ( ${SupermarketApp.currency} )",
            inputType = MyEditText.integerType
        )
        // addField registers the view with a column name, and the save paths write every
        // registered field as a column of that name.
        addField(edtPay, "amount")
        // The button runs onAmountClick to fill the amount from the selected person's balance.
        btnCheckOut = edtPay.addButton(getString(R.string.completely), R.string.ic_done

        ) {
            onAmountClick(it)
        }

        // Must come after btnCheckOut is assigned, because updateButtonVisibility writes its
        // visibility.
        updateButtonVisibility()
        // The default fund is chosen before edtFund is built so its name appears;
        // loadExistingRecord overrides it in edit mode.
        fundAccId = FundAccFieldNames.getDefaultFundId()
        edtFund = EditFieldView(
            self, lytAll,
            FundAccFieldNames.getFundAccName(fundAccId), false, false,
            getString(if (isPerson) R.string.from_fund_acc else R.string.to_fund_acc), click = this::onFundAccClick
        )

        edtPayMethod = MyEditText(
            self, lytAll,
            hint = getString(R.string.pay_method)
        )
        addField(edtPayMethod, "method")



        edtInfo = MyEditText(
            self, lytAll,
            hint = getString(R.string.info), lines = 10, maxLength = 1000
        )
        addField(edtInfo, PayReceiveTable.infoColumn)
        edtDateTime = MyDateView(
            self, lytAll,
            hint = getString(if (isPerson) R.string.withdrawal_date_time else R.string.deposit_date_time),
            text = AppUtils.getPersianDateTime()
        )

        addField(edtDateTime, PayReceiveTable.dateTimeColumn)


        // In marketer mode the receiver is forced to the marketer, and its label comes from the
        // intent's "name" extra rather than from the person table.
        if (marketerId > 0) {
            receiverId = marketerId

            edtReciver.applyText("" + intent.getStringExtra("name"))
            edtDiscount?.visibility = (View.GONE)

        }
        // Runs last because it writes into every view created above.
        if (isLocked) {
            loadExistingRecord()
        }

    }


    override fun onConfirmed() {


        // Checks run in this order: self on both sides (allowed only for marketers), no party at
        // all, then edit mode, then the amount.
        if (payerId == Constants.SELF_PERSON_ID && receiverId == Constants.SELF_PERSON_ID && marketerId == 0L) {
            AppUtils.showMessage(this, R.string.cant_select_self)
            return
        }
        // Both ids at the -1 default mean nobody was chosen.
        if (payerId <= 0L && receiverId <= 0L) {
            AppUtils.showMessage(this, R.string.dont_choose_person)
            return
        }


        // Edit mode skips the amount check and the new-row logic entirely.
        if (isLocked) {
            saveTransaction()
            return
        }

        // Only zero is rejected here; a negative amount still saves the pay_recive row, but the
        // positive-amount check below then skips the child row.
        if (edtPay.double == 0.0) {
            edtPay.showErrorRes(R.string.enter_amount)
            return
        }

        getBitmap()?.let {
            AppUtils.saveBitmapToFile(
                it,
                "pay_recive_" + payReciveId + ".jpg"
            )
        }
        // The row is keyed by the id generated in onCreate so the withdrawal/deposit row can
        // reference it.
        val list = ArrayList<KeyValue>()
        list.add(KeyValue("pay_recive_id", "$payReciveId"))
        list.add(
            KeyValue(
                "buy_sell_id", "$buySellId"
            )
        )
        list.add(KeyValue("payer_id", "$payerId"))
        list.add(KeyValue("receiver_id", "$receiverId"))
        list.add(KeyValue("fund_acc_id", "$fundAccId"))

        // Adds amount, method, info and date-time from the fields registered in initViews.
        for (info in fields)
            list.add(KeyValue(info.columeName, AppUtils.getEditValue(info.edt)))



        // Drafts are inserted with byUser = false, and PayReceiveTable.getTableId() is returned to
        // the caller as the pay_recive_id result.
        if (isDraft) {

            list.add(KeyValue("is_draft", "1"))
            TableOps.insertRow("pay_recive", list, byUser = false)

            val intent = Intent()
            intent.putExtra("pay_recive_id", PayReceiveTable.getTableId())
            setResult(RESULT_OK, intent)
            finish()
            return
        }


        // Discount is stored only for records linked to a buy/sell; with no discount view it is
        // written as "0".
        if (buySellId > 0L)
            list.add(
                KeyValue(
                    "off",
                    "" + (edtDiscount?.double ?: "0")
                )
            )
        if (marketerId > 0L) {

            list.add(
                KeyValue(
                    "is_marketer", "1"
                )
            )

        }

        TableOps.insertRow("pay_recive", list, true)


        // The direction picks the table: the store paying writes a withdrawal, the store receiving
        // writes a deposit. The person is max(payerId, receiverId), and the fund balance is
        // recomputed right after each insert.
        if (edtPay.double > 0) {
            if (isPerson) {
                val withdrawalKav = ArrayList<KeyValue>()
                withdrawalKav.add(KeyValue("person_id", "${max(payerId, receiverId)}"))
                withdrawalKav.add(
                    KeyValue(
                        "fund_acc_id", "$fundAccId"
                    )
                )
                withdrawalKav.add(KeyValue("price", "${edtPay.double}"))
                withdrawalKav.add(
                    KeyValue(
                        "pay_recive_id",
                        "$payReciveId"
                    )
                )
                withdrawalKav.add(
                    KeyValue(
                        WithdrawalTable.dateTimeColumn,
                        edtDateTime.getString()
                    )
                )
                TableOps.insertRow("withdrawal", withdrawalKav, true)
                FundAccFieldNames.updateBalance(fundAccId)
            } else {
                val depositKav = ArrayList<KeyValue>()
                depositKav.add(KeyValue("person_id", "${max(payerId, receiverId)}"))
                depositKav.add(
                    KeyValue(
                        "fund_acc_id", "$fundAccId"
                    )
                )
                depositKav.add(KeyValue("price", "${edtPay.double}"))
                depositKav.add(
                    KeyValue(
                        "pay_recive_id",
                        "$payReciveId"
                    )
                )
                depositKav.add(
                    KeyValue(
                        DepositRepository.dateTimeColumn,
                        edtDateTime.getString()
                    )
                )
                TableOps.insertRow("deposit", depositKav, true)
                FundAccFieldNames.updateBalance(fundAccId)
            }
        }



        AppUtils.showMessage(this, R.string.operation_successful)

        // The store's own person row is never flagged; any other party is marked for update.
        if (payerId != Constants.SELF_PERSON_ID) {
            TableSchema.setMustUpdateFlag("person", payerId)
        }

        if (receiverId != Constants.SELF_PERSON_ID) {
            TableSchema.setMustUpdateFlag("person", receiverId)
        }
        // The success dialog is built on the activity passed to the registered callback, not on
        // this one, which has already called finish.
        finish()

        if (!isPerson && PremiumManager.isSmsPanel()) {

            registerCallback { activity ->
                showSuccessAndShare(activity)
            }

        }


    }


    /**
     * Edit path. It updates the withdrawal or deposit linked to payReciveId, or inserts one if
     * none exists, then rewrites the pay_recive fields and flags old and new funds, both parties
     * and the buy/sell.
     */
    private fun saveTransaction() {

        getBitmap()?.let {
            AppUtils.saveBitmapToFile(
                it,
                "pay_recive_" + payReciveId + ".jpg"
            )
        }

        // The branch returns the fund the child row used before this edit, so both the old and the
        // new fund are flagged when the user switched funds.
        val lastFundAccId = if (isPerson) {

            val updateList = ArrayList<KeyValue>()
            updateList.add(KeyValue("fund_acc_id", "$fundAccId"))
            updateList.add(KeyValue("price", "${edtPay.double}"))
            updateList.add(
                KeyValue(
                    WithdrawalTable.dateTimeColumn,
                    edtDateTime.getString()
                )
            )
            val lastWithdrawal = WithdrawalTable.findIdByPayReciveId(
                payReciveId
            )
            val lastFundAccId = WithdrawalTable.getFundAccId(lastWithdrawal)

            // A positive id means a withdrawal already exists and is updated by withdrawal_id;
            // either way person_id is set to receiverId.
            if (lastWithdrawal>0L) {
                updateList.add(KeyValue("person_id", "${receiverId}"))
                updateList.add(
                    KeyValue(
                        "pay_recive_id",
                        "$payReciveId"
                    )
                )
                TableOps.updateRowsWhere(
                    "withdrawal", updateList, KeyValue(
                        "withdrawal_id", lastWithdrawal.toString()
                    ), true
                )
            } else {
                updateList.add(KeyValue("person_id", "${receiverId}"))
                updateList.add(
                    KeyValue(
                        "pay_recive_id",
                        "$payReciveId"
                    )
                )
                TableOps.insertRow(
                    "withdrawal",
                    updateList, true
                )

            }

            lastFundAccId

        } else {

            val updateList = ArrayList<KeyValue>()
            updateList.add(KeyValue("fund_acc_id", "$fundAccId"))
            updateList.add(KeyValue("price", "${edtPay.double}"))
            updateList.add(
                KeyValue(
                    DepositRepository.dateTimeColumn,
                    edtDateTime.getString()
                )
            )
            val lastDepositId = DepositRepository.findByPayRecive(
                payReciveId
            )
            val lastFundAccId = DepositRepository.getFundAccId(lastDepositId)

            // When a deposit exists, its person_id is left as stored; only a newly inserted
            // deposit gets person_id = payerId.
            if (lastDepositId > 0) {
                TableOps.updateRowsWhere(
                    "deposit", updateList, KeyValue(
                        "deposit_id", lastDepositId.toString()
                    ), true
                )

            } else {

                updateList.add(
                    KeyValue(
                        "pay_recive_id",
                        "$payReciveId"
                    )
                )
                updateList.add(KeyValue("person_id", "${payerId}"))
                TableOps.insertRow(
                    "deposit",
                    updateList, true
                )

            }

            lastFundAccId
        }

        // Same registered fields as onConfirmed, plus the possibly changed fund, written onto the
        // existing pay_recive row.
        val list2 = ArrayList<KeyValue>()
        for (info in fields)
            list2.add(KeyValue(info.columeName, AppUtils.getEditValue(info.edt)))

        list2.add(KeyValue("fund_acc_id", "$fundAccId"))

        TableOps.updateRowsWhere(
            "pay_recive", list2, KeyValue(
                "pay_recive_id", payReciveId.toString()
            ), true
        )

        TableSchema.setMustUpdateFlag("fund_acc", fundAccId)
        TableSchema.setMustUpdateFlag("fund_acc", lastFundAccId)
        TableSchema.setMustUpdateFlag("person", payerId)
        TableSchema.setMustUpdateFlag("person", receiverId)
        TableSchema.setMustUpdateFlag(
            "buy_sell",
            buySellId
        )

        AppUtils.showMessage(this, R.string.change_is_ok)

        finish()

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Without a login the screen closes before any layout or state is set up.
        if (!AccountManager.isLoggedIn()) {

            AppUtils.showToast(this, getString(R.string.login))
            finish()
            return
        }

        setContentView(2131558466)


        // Missing party ids default to -1; the marketer, record and buy/sell ids default to 0.
        payerId = intent.getLongExtra("payer_id", -1)
        receiverId = intent.getLongExtra("receiver_id", -1)
        marketerId = intent.getLongExtra("marketer_id", 0)
        payReciveId = intent.getLongExtra("pay_recive_id", 0)
        buySellId = intent.getLongExtra("buy_sell_id", 0)
        isDraft = intent.getBooleanExtra(Constants.IS_DRAFT, false)

        // Passing an existing id locks the screen into edit mode; otherwise a fresh id is
        // generated here.
        setLocked(payReciveId != 0L)
        if (payReciveId == 0L)
            payReciveId = TableOps.generateId("pay_recive")

        payerName = PersonDao.getName(payerId) ?: ""
        receiverName = PersonDao.getName(receiverId) ?: ""

        // In edit mode the direction comes from the stored record; for a new record it depends on
        // whether the payer is the store itself.
        if (isLocked)
            isPerson = PayReceiveTable.isPayerSelf(payReciveId)
        else
            isPerson = payerId == Constants.SELF_PERSON_ID

        if (isLocked) {
            setHeaderTitle(getString(if (isPerson) R.string.enter_number_of_withdrawal else R.string.enter_number_of_deposit))
            titleResId = R.string.edit_pay_recive
        } else {
            setHeaderTitle(getString(if (isPerson) R.string.withdrawal_from_fund_acc else R.string.deposit_to_fund_acc))
            titleResId = R.string.detail_pay_recive
        }

        // One of four permissions is checked, chosen by mode (add or edit) and direction (pay or
        // receive), each scoped by buySellId.
        if (isLocked) {

            if (isPerson) {


                if (PermissionManager.isDenied(
                        PermissionManager._EDIT_PAY_PERMISSION, buySellId
                    )
                )
                    onAccessDenied()

            } else {

                if (PermissionManager.isDenied(
                        PermissionManager._EDIT_RECIVE_PERMISSION, buySellId
                    )
                )
                    onAccessDenied()

            }
        } else {
            if (isPerson) {

                if (PermissionManager.isDenied(
                        PermissionManager._ADD_PAY_PERMISSION, buySellId
                    )
                )
                    onAccessDenied()

            } else {

                if (PermissionManager.isDenied(
                        PermissionManager._ADD_RECIVE_PERMISSION, buySellId
                    )
                )
                    onAccessDenied()
            }

        }


        lytAll = findViewById(R.id.lytMain)
        // The submit action is wrapped in a BackgroundJob before it reaches onConfirmed.
        bottomView.setClickListener(BackgroundJob({
            onSubmitClick()

        }))

        // initViews needs lytAll and the ids read above, so it must run last.
        initViews()
    }


    /**
     * Hides the fill-amount button in edit or draft mode, when no person is chosen, or when the
     * balance has the wrong sign. Example: in payment mode a balance of -300 shows the button,
     * while 0 or 50 hide it.
     */
    private fun updateButtonVisibility() {

        if (isLocked || isDraft) {
            btnCheckOut.visibility = View.GONE
            return
        }

        if (max(payerId, receiverId) < 1) {

            btnCheckOut.visibility = View.GONE
            return

        }
        val debt = PersonDao.getBalance(max(payerId, receiverId))

        btnCheckOut.visibility = View.VISIBLE

        if (isPerson) {

            if (debt >= 0)
                btnCheckOut.visibility = View.GONE

        } else {
            if (debt <= 0)
                btnCheckOut.visibility = View.GONE
        }

    }


    /**
     * Fills the views from the stored record and overwrites the party and fund ids read from the
     * intent.
     */
    private fun loadExistingRecord() {

        val pay = LedgerQueries.loadPayReceive(payReciveId)

        // A record whose info equals the draft marker closes the screen instead of being edited.
        if (pay.info == Constants.IS_DRAFT) {
            finish()
            return
        }

        payerId = pay.payerId
        receiverId = pay.receiverId

        lastDate = pay.updateTime
        fundAccId = pay.fundAccId

        // Uses the same pay_recive_<id> key as the saved image file, with the update time passed
        // along.
        ImageLoader().loadImage(

            self, "pay_recive_${payReciveId}", img,
            lastDate
        )


        edtPayer.applyText(PersonDao.getName(pay.payerId) ?: "")
        edtReciver.applyText(PersonDao.getName(pay.receiverId) ?: "")
        // The amount is shown through PriceFormatter.format2 rather than as the raw stored number.
        edtPay.setText("" + PriceFormatter.format2(pay.amount))
        edtPayMethod.setText(pay.method)
        edtInfo.setText(pay.info)
        edtDateTime.setText(pay.dateTime)

        fundAccId = pay.fundAccId
        edtFund.applyText(FundAccFieldNames.getFundAccName(fundAccId))
    }


}
