/*
 * Provides the screen for creating a cheque or editing an existing one, depending on whether a
 * "cheque_id" extra above zero arrives in the intent. onCreate reads the intent extras, checks the
 * add or edit permission and builds every input view, then calls buildFieldList, which registers
 * the plain text fields and, when editing, fills them through loadCheque. The bottom button runs
 * onConfirmed in the background. A new cheque is validated and inserted, and its id is returned to
 * the caller. An edit goes to saveTransfer, which updates the existing row. payerId, receiverId,
 * fundAccId and transferToId are shared by the views' callbacks and both save paths.
 */
package ir.zallemex.supermarket.cheque

import app.marketer.PermissionManager
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import app.cheque.ChequeRepository
import database.KeyValue
import database.TableOps
import fundacc.FundAccFieldNames
import app.media.AnimationHelper
import app.media.BackgroundJob
import app.media.Constants
import app.media.ImageLoader
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import kotlin.math.max
import app.person.balance.PersonDao
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.activity.SecureBaseActivity.FieldEntry
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.my_selector.MySelector
import tools.my_selector.other.ActivitySelectList
import widgets.EditFieldView
import widgets.ExpandableSection

class ActivityAddOrEditCheque : SecureBaseActivity() {

    /**
     * Selected fund account; 0 means none, which is also the value the clear button sets.
     */
    private var fundAccId: Long = 0
    /**
     * Person the cheque is passed on to; only a value above 0 counts as set, and it must differ
     * from both payer and receiver.
     */
    private var transferToId: Long = 0
    /**
     * Holds the row's update-time column value from loadCheque, which is passed as the last
     * argument of loadImage.
     */
    private var bankAccountId: Long = 0
    /**
     * Starts as the "payer_id" extra, or -1 when that extra is missing; the selector actions set
     * the side that is not being picked to -1.
     */
    private var payerId = 0L
    private var receiverId = 0L
    /**
     * Above 0 only when editing; a new cheque gets its id from TableOps.generateId just before it
     * is inserted.
     */
    private var chequeId = 0L
    /**
     * Nonzero when the cheque comes from a buy/sell record; the counterparties are then fixed from
     * the extras and the type selector is disabled.
     */
    private var buySellId = 0L
    private var isDraft = false

    // Ask once before saving a cheque whose counterparty is still empty
    private var askConfirm = true
    lateinit var account: EditFieldView
    lateinit var lytAll: LinearLayout
    lateinit var transfer_data: MyDateView
    lateinit var recive_date: MyDateView
    lateinit var dueDate: MyDateView
    lateinit var transfer_expand: ExpandableSection
    lateinit var payReciveTypeSelector: MySelector
    lateinit var payerName: EditFieldView
    lateinit var reciverName: EditFieldView
    lateinit var txt_transfer_to: EditFieldView
    lateinit var bankName: MyEditText
    lateinit var chequeNumber: MyEditText
    lateinit var chequePrice: MyEditText
    lateinit var moreInfo: MyEditText

    /**
     * Fills the form from the stored row with this chequeId and switches the form to the cheque's
     * direction. It is called only from buildFieldList while the screen is locked, so every view
     * already exists.
     */
    fun loadCheque() {
        val app = SupermarketApp
        val cursor: Cursor =
            app.database.rawQuery(
                "SELECT * FROM cheque " +
                        "where cheque_id = '"
                        + chequeId
                        + "' ;", null
            )
        if (cursor.moveToFirst()) {
            payerId = Extensions.getCursorLong(cursor, "payer_id")
            receiverId = Extensions.getCursorLong(cursor, "receiver_id")
            payerName.applyText(PersonDao.getName(payerId))
            reciverName.applyText(PersonDao.getName(receiverId))
            bankName.setText(Extensions.getCursorString(cursor, "bank_name"))
            moreInfo.setText(Extensions.getCursorString(cursor, ChequeRepository.chequeTable.infoColumn))
            chequeNumber.setText(Extensions.getCursorString(cursor, "cheque_number"))
            val price = PriceFormatter.format2(Extensions.getCursorDouble(cursor, "amount"))
            chequePrice.setText(price)
            fundAccId = Extensions.getCursorLong(cursor, "fund_acc_id")
            transferToId = Extensions.getCursorLong(cursor, "transfer_to_id")
            transfer_data.setText(Extensions.getCursorString(cursor, "transfer_date_time"))
            // This value is used only as the last argument of loadImage below.
            bankAccountId = Extensions.getCursorLong(cursor, ChequeRepository.chequeTable.updateTimeColumn)
            val ddate = Extensions.getCursorString(cursor, "due_date")
            val rdate = Extensions.getCursorString(
                cursor, ChequeRepository.chequeTable.dateTimeColumn
            )
            val passed = Extensions.getCursorInt(cursor, "is_passed")
            // An is_passed value of 2 blocks editing: the screen shows a message and closes. The
            // cursor is closed first because this early return skips the close below, and the
            // image is never loaded.
            if (passed == 2) {
                AppUtils.showMessage(this,
                    R.string.cheque_passed
                )
                cursor.close()
                this.finish()
                return
            }
            // A cheque paid by self counts as a "paid" cheque, so the fund account is shown and
            // the transfer section is hidden. Any other payer means a received cheque, which may
            // be passed on to someone else.
            if (payerId == Constants.SELF_PERSON_ID) {
                payReciveTypeSelector.selectItem(0, true)
                account.applyText(
                    FundAccFieldNames.getFundAccName(
                        fundAccId
                    ))
                transfer_expand.visibility = View.GONE
            } else {
                payReciveTypeSelector.setSelectionLastNoAction()
                transfer_expand.visibility = View.VISIBLE
            }
            if (transferToId > 0) {
                txt_transfer_to.applyText(PersonDao.getName(transferToId))
            }
            // Empty stored dates are skipped, so the views keep their defaults; the receive date
            // defaults to the current Persian date and time.
            if (ddate.isNotEmpty()) dueDate.setText(
                ddate
            )
            if (rdate.isNotEmpty()) recive_date.setText(
                rdate
            )
        }
        // The image path is built from chequeId even when no row matched, so the loader is handed
        // a file name in either case.
        cursor.close()
        val imageLoader = ImageLoader()
        imageLoader.loadImage(
            self, (app.imageDir
                    + "cheque_" + chequeId), img, bankAccountId
        )
    }

    /**
     * Clearing first also drops the transfer_data entry added in onCreate. transfer_date_time is
     * then written once, as an explicit value, by both save paths instead of twice. The six
     * entries map a view to a column, and both save paths turn each one into a KeyValue.
     */
    fun buildFieldList() {
        super.fields.clear()
        super.fields.add(FieldEntry(dueDate, "due_date"))
        super.fields.add(
            FieldEntry(recive_date, ChequeRepository.chequeTable.dateTimeColumn)
        )
        super.fields.add(FieldEntry(chequePrice, "amount"))
        super.fields.add(FieldEntry(bankName, "bank_name"))
        super.fields.add(FieldEntry(chequeNumber, "cheque_number"))
        super.fields.add(
            FieldEntry(moreInfo, ChequeRepository.chequeTable.infoColumn)
        )
        // Loading comes after the list is built and only when editing.
        if (isLocked) loadCheque()
    }

    /**
     * A locked screen edits an existing row and goes straight to saveTransfer. Otherwise the
     * checks run in order, and each failing check stops the save.
     */
    override fun onConfirmed() {
        if (isLocked) {
            saveTransfer()
            return
        }
        // Missing sides hold -1 or 0, so at least one side must be a real person id above 0.
        if (payerId <= 0 && receiverId <= 0) {
            AppUtils.showMessage(
                this,
                R.string.input_payer_or_reciver
            )
            return
        }
        if (transferToId > 0 && (transferToId == payerId || transferToId == receiverId)) {
            AnimationHelper
                .playResourceAnimation(self, txt_transfer_to)
            AppUtils.showMessage(
                this,
                R.string.reciver_payer_transferto_equal
            )
            return
        }
        // A confirmed dialog clears askConfirm and re-enters onConfirmed. The earlier checks then
        // run again and this block is skipped, so the warning appears at most once per screen.
        if (askConfirm) {
            if (payReciveTypeSelector.getCurrentSelectedItem() == 0) {
                if (receiverId == 0L) {
                    AppDialogs.showTwoButtonDialogWithDefaults(
                        self, getString(R.string.be_carefull),
                        getString(R.string.sure_pay_no_receiver),
                        getString(R.string.continiue),
                        getString(R.string.cancel)
                    ) {
                        askConfirm = false
                        onConfirmed()
                    }
                    return
                }
            } else if (payerId == 0L) {
                AppDialogs.showTwoButtonDialogWithDefaults(
                    self, getString(R.string.be_carefull),
                    getString(R.string.sure_recive_no_payer),
                    getString(R.string.continiue),
                    getString(R.string.cancel)
                ) {
                    askConfirm = false
                    onConfirmed()
                }
                return
            }
        }
        if (chequePrice.string.length < 1) {
            chequePrice.showErrorRes(
                R.string.insert_cheq_price
            )
            return
        }
        // The id is generated only after every check has passed, so a cancelled save does not take
        // an id.
        chequeId = TableOps.generateId("cheque")
        val bmp = bitmap
        if (bmp != null) AppUtils.saveBitmapToFile(bmp,
            "cheque_" + chequeId + ".jpg"
        )
        val keyValues = ArrayList<KeyValue>()
        // Each registered view's value is stored as text under its column; the "" + prefix turns a
        // null value into the text "null".
        for (b in super.fields) keyValues.add(
            KeyValue(b.columeName,
                "" + AppUtils.getEditValue(b.edt)
            )
        )
        keyValues.add(KeyValue("cheque_id", "" + chequeId))
        keyValues.add(KeyValue("buy_sell_id", "" + buySellId))
        keyValues.add(KeyValue("payer_id", "" + payerId))
        keyValues.add(KeyValue("receiver_id", "" + receiverId))
        keyValues.add(KeyValue("fund_acc_id", "" + fundAccId))
        // New cheques always start with is_passed set to 1; loadCheque refuses to edit a row whose
        // value is 2.
        keyValues.add(KeyValue("is_passed", "1"))
        keyValues.add(KeyValue("transfer_date_time", "" + transfer_data.getString()))
        keyValues.add(KeyValue("transfer_to_id", "" + transferToId))
        keyValues.add(
            KeyValue(
                "name",
                "" + PersonDao.getName(max(payerId, receiverId))
            )
        )
        // Drafts get an is_draft flag and are inserted with false as the last argument instead of
        // true. Both paths return the new cheque_id with RESULT_OK.
        if (isDraft) {
            keyValues.add(KeyValue("is_draft", "1"))
            TableOps.insertRow(
                "cheque", keyValues,
                false
            )
            val intent = Intent()
            intent.putExtra(
                "cheque_id",
                chequeId
            )
            setResult(RESULT_OK, intent)
            finish()
            return
        }
        TableOps.insertRow("cheque", keyValues, true)
        val intent = Intent()
        intent.putExtra("cheque_id", chequeId)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_or_edit_cheque)

        // A positive id means edit mode; setLocked drives isLocked, which the rest of the screen
        // checks.
        chequeId = super.getIntent().getLongExtra("cheque_id", 0)
        setLocked((chequeId > 0))
        // -1 marks a missing extra; the selector choice at the end of onCreate depends on it.
        payerId = super.getIntent().getLongExtra("payer_id", -1)
        receiverId = super.getIntent().getLongExtra("receiver_id", -1)

        buySellId = super.getIntent().getLongExtra("buy_sell_id", 0)
        isDraft = super.getIntent().getBooleanExtra(Constants.IS_DRAFT, false)
        val manager = PermissionManager
        if (isLocked) {
            // Edit permission is checked against this cheque's id, while add permission is checked
            // with 0.
            if (manager.isDenied(manager._EDIT_CHEQUE_PERMISSION, chequeId)) showErrorAndExit()
        } else {
            if (manager.isDenied(manager._ADD_CHEQUE_PERMISSION, 0)) showErrorAndExit()
        }
        lytAll = findViewById(R.id.content)
        lytAll.gravity = Gravity.CENTER
        bottomView.setClickListener(
            BackgroundJob(
                { onConfirmed() }
            )
        )
        img =
            MyImageView(
                self,
                lytAll,
                null,
                0,
                getString(R.string.attach_image)
            ) { AppDialogs.showImagePickerDialog(this) }
                .imageView

        payReciveTypeSelector =
            MySelector(self, lytAll, null, getString(R.string.type))
        // This action and the next use views created further down (payerName, reciverName,
        // account, transfer_expand). The selections that trigger them come only at the end of
        // onCreate, after those views exist.
        payReciveTypeSelector.addItem(getString(R.string.paied)) {
            Log.i("ewvfwevwe", "MySelector = payed ")
            if (!isLocked) {
                // Whichever extra is set becomes the receiver. For example, payer -1 and receiver
                // 7 gives 7, and two missing extras give -1, which is stored as 0. The payer side
                // is reset to -1.
                val d = max(
                    super.getIntent().getLongExtra("payer_id", -1), super.getIntent()
                        .getLongExtra("receiver_id", -1)
                )
                receiverId = if (d < 0) 0 else d
                payerId = -1
                payerName.applyText(getString(R.string.choose))
                account.visibility = View.VISIBLE
                transfer_expand.visibility = View.GONE
                reciverName.applyText(if (receiverId == 0L) "" else PersonDao.getName(receiverId))
            }
        }
        payReciveTypeSelector.addItem(getString(R.string.recived)) {
            Log.i("ewvfwevwe", "MySelector = recived ")
            if (!isLocked) {
                val d =
                    max(intent.getLongExtra("payer_id", -1), intent.getLongExtra("receiver_id", -1))
                // This mirrors the "paid" action: the known person becomes the payer, the receiver
                // becomes -1, and the transfer section is shown instead of the fund account.
                payerId = if (d < 0) 0 else d
                receiverId = -1
                reciverName.applyText(getString(R.string.choose))
                account.visibility = View.GONE
                transfer_expand.visibility = View.VISIBLE
                payerName.applyText(if (payerId == 0L) "" else PersonDao.getName(payerId))
            }
        }
        if (isLocked) payReciveTypeSelector.setEnaible(false)

        // Picking a payer is allowed only on a new, non-draft cheque in "received" mode; in "paid"
        // mode the payer stays as the action set it.
        payerName = EditFieldView(
            self,
            lytAll,
            null,
            false,
            false,
            getString(R.string.payer)
        ) {
            if (isLocked) return@EditFieldView Unit
            if (isDraft) return@EditFieldView Unit
            if (payReciveTypeSelector.getCurrentSelectedItem() == 0) return@EditFieldView Unit
            ActivitySelectList.launch(
                self, "person"
            ) { id: Long ->
                payerId = id
                payerName.applyText(PersonDao.getName(id))
            }
        }

        reciverName = EditFieldView(
            self, lytAll, null,
            false, false, getString(R.string.receiver)
        ) {
            if (isLocked) return@EditFieldView Unit
            if (isDraft) return@EditFieldView Unit
            // The receiver can be picked only in "paid" mode, the opposite of the payer rule
            // above.
            if (payReciveTypeSelector.getCurrentSelectedItem() != 0) return@EditFieldView Unit
            ActivitySelectList.launch(
                self, "person"
            ) { id: Long ->
                receiverId = id
                reciverName.applyText(PersonDao.getName(id))
            }
        }

        chequePrice = MyEditText(
            self, lytAll, null,
            getString(R.string.receive_price), false,
            0, MyEditText.defaultInputType
        )
        account = EditFieldView(
            self, lytAll, null, false, true, getString(R.string.fund_account)
        ) {
            ActivitySelectList
                .launch(
                    self,
                    ActivitySelectList.accountType
                ) { id: Long ->
                    fundAccId = id
                    account.setSpannedText(Html.fromHtml(FundAccFieldNames.getFundAccountLabel(id)))
                }
        }
        account.addClearBtn { fundAccId = 0 }
        // This uses the receiver extra as it arrived, before any selector action has run.
        if (receiverId == Constants.SELF_PERSON_ID) {
            account.visibility = View.GONE
        }

        dueDate = MyDateView(
            this,
            lytAll,
            null,
            null,
            getString(R.string.due_date),
            null,
            MyDateView.modeDate
        )
        recive_date = MyDateView(
            this,
            lytAll,
            null,
            null,
            getString(R.string.cheq_date),
            AppUtils.getPersianDateTime()
        )
        bankName = MyEditText(self, lytAll, null, getString(R.string.bank_name))
        chequeNumber = MyEditText(
            self, lytAll, null,
            getString(R.string.cheque_number)
        )
        moreInfo =
            MyEditText(self, lytAll, null, getString(R.string.more_informations), false, 0, 0, 1000)

        transfer_expand = ExpandableSection(
            self, lytAll, 0, 0f, getString(R.string.transfer_details)
        )

        txt_transfer_to = EditFieldView(
            self,
            transfer_expand.lytBody,
            null,
            false,
            false,
            getString(R.string.transfer_to)
        ) {
            ActivitySelectList
                .launch(self, "person", payerId) { id: Long ->
                    transferToId = id
                    txt_transfer_to.applyText(PersonDao.getName(id))
                }
        }
        // Clearing resets the id to 0, which every transfer check treats as no transfer.
        txt_transfer_to.addClearBtn {
            transferToId = 0
            txt_transfer_to.applyText("")
        }

        transfer_data = MyDateView(
            self,
            transfer_expand.lytBody,
            null,
            null,
            getString(R.string.transfer_date),
            null,
            MyDateView.modeDate,
            0,
            false,
            true
        )

        // This entry is removed again by the clear in buildFieldList.
        super.fields.add(FieldEntry(transfer_data, "transfer_date_time"))

        if (isLocked) {
            setHeaderTitle(getString(R.string.edit_cheque))
            payReciveTypeSelector.setEnaible(false)
        } else {
            setHeaderTitle(getString(R.string.add_cheque))
            // Each missing extra selects the side it cannot fill. When both extras are missing,
            // both calls run and item 1 is selected last.
            if (payerId == -1L) payReciveTypeSelector.selectItemAt(
                0
            )
            if (receiverId == -1L) payReciveTypeSelector.selectItemAt(1)
        }
        // For buy/sell cheques the ids are read again with 0 as the default, which overrides any
        // -1 from above. The direction follows whether self is the payer, and the selector is then
        // locked.
        if (buySellId > 0) {
            payerId = super.getIntent().getLongExtra("payer_id", 0)
            receiverId = super.getIntent().getLongExtra("receiver_id", 0)
            payerName.applyText(PersonDao.getName(payerId))
            reciverName.applyText(PersonDao.getName(receiverId))
            if (payerId == Constants.SELF_PERSON_ID) {
                payReciveTypeSelector.selectItemAt(0, false, false)
            } else {
                payReciveTypeSelector.selectItemAt(1, false, false)
            }
            payReciveTypeSelector.setEnaible(false)
        }
        if (isDraft) {
            payReciveTypeSelector.setEnaible(false)
            payerName.applyText(PersonDao.getName(payerId))
            reciverName.applyText(PersonDao.getName(receiverId))
            transfer_expand.visibility = View.GONE
        }
        // This must stay last, because it needs every view and, when editing, loads the stored row
        // into them.
        buildFieldList()
    }

    /**
     * Updates the existing row matched by chequeId. It rewrites the registered fields, fund
     * account, transfer target and date, and the name. Payer, receiver and is_passed are left as
     * stored. A picked image overwrites cheque_<id>.jpg. This path closes the screen without
     * calling setResult.
     */
    fun saveTransfer() {
        if (chequePrice.string.length == 0) {
            AppUtils.showMessage(this, R.string.insert_cheq_price)
            return
        }
        // This is the same rule as for new cheques: a transfer target cannot be the cheque's own
        // payer or receiver.
        if (transferToId > 0 && (transferToId == payerId || transferToId == receiverId)) {
            AnimationHelper
                .playResourceAnimation(self, txt_transfer_to)
            AppUtils.showMessage(
                this, R.string.reciver_payer_transferto_equal
            )
            return
        }

        val bmp = bitmap
        if (bmp != null) AppUtils.saveBitmapToFile(bmp, "cheque_$chequeId.jpg")
        val keyValues = ArrayList<KeyValue>()
        for (b in super.fields) keyValues.add(
            KeyValue(b.columeName, "" + AppUtils.getEditValue(b.edt))
        )
        keyValues.add(KeyValue("fund_acc_id", "" + fundAccId))
        keyValues.add(KeyValue("transfer_to_id", "" + transferToId))
        keyValues.add(KeyValue("transfer_date_time", "" + transfer_data.getString()))
        // The name is derived with the same max rule as on insert, from the ids loaded by
        // loadCheque.
        keyValues.add(
            KeyValue(
                "name",
                "" + PersonDao.getName(max(payerId, receiverId))
            )
        )
        TableOps.updateRowsWhere(
            "cheque",
            keyValues, KeyValue("cheque_id", "" + chequeId),
            true
        )
        AppUtils.showMessage(
            this,
            R.string.edit_success
        )
        finish()
    }
}
