/*
 * Adds a new withdrawal for a fund account, or edits an existing one, and optionally links it to a
 * deposit row in a second fund account. onCreate reads withdrawal_id and fund_acc_id from the
 * intent. A positive withdrawal_id switches to locked (edit) mode, checks the matching permission,
 * builds the form fields and registers them in fields. In edit mode loadWithdrawal then fills the
 * form. The bottom button calls onConfirmed, which inserts new rows or hands off to
 * updateWithdrawal when locked. withdrawalId, fundAccId and depositFundAccId are shared by all
 * steps, and a depositFundAccId of 0 means no linked deposit.
 */
package ir.zallemex.supermarket.fund_acc.withdrawal

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import database.KeyValue
import database.TableOps
import database.TableSchema
import deposit.DepositRepository
import fundacc.FundAccFieldNames
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import app.media.BackgroundJob
import app.media.ImageLoader
import app.marketer.PermissionManager
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.my_selector.other.ActivitySelectList
import widgets.EditFieldView
import app.withdrawal.WithdrawalTable

class ActivityAddOrEditWithdrawal : SecureBaseActivity() {
    /**
     * Filled by loadWithdrawal from the withdrawal's update-time column and passed to ImageLoader
     * together with the image name.
     */
    private var ownerId: Long = 0
    /**
     * Amount read from the stored row; it is only used to fill the withdrawal field.
     */
    private var price: Double = 0.0
    lateinit var lytAll: LinearLayout
    lateinit var edt_name: EditFieldView
    lateinit var edt_withdrawal: MyEditText
    lateinit var edt_from_fund_acc: EditFieldView
    lateinit var edt_info: MyEditText
    lateinit var edt_date_time: MyDateView
    /**
     * Stays 0 in add mode until onConfirmed generates an id; that id also names the saved image
     * file.
     */
    private var withdrawalId = 0L
    /**
     * Account the money is taken from; in edit mode the stored value replaces the intent value.
     */
    private var fundAccId = 0L
    /**
     * Optional account that receives a matching deposit; 0 means no deposit is created, or an
     * existing one is removed on save.
     */
    private var depositFundAccId = 0L


    /**
     * Resetting to 0 makes the next save skip the deposit in onConfirmed, or mark the existing
     * deposit deleted in updateWithdrawal.
     */
    private fun clearFundAcc(view: View) {
        depositFundAccId = 0L
        edt_from_fund_acc.applyText("")
    }


    /**
     * The picked id is delivered to onFundAccPicked; fundAccId is passed as the selector's current
     * value.
     */
    private fun openFundAccList(view: View) {
        ActivitySelectList.launch(
            self, "fund_acc", fundAccId
        ) { id -> onFundAccPicked(id) }
    }

    private fun onFundAccPicked(id: Long) {
        depositFundAccId = id
        val s = FundAccFieldNames.getFundAccName(id)
        edt_from_fund_acc.applyText(s)
    }

    /**
     * The integer argument is ignored; the field shows "date - time".
     */
    private fun onDateTimePicked(date: String, time: String, i: Int) {
        edt_date_time.setText("$date - $time")
    }

    private fun submitFromBottom() {
        this.onConfirmed()
    }

    private fun pickImage() {
        AppDialogs.showImagePickerDialog(this)
    }


    /**
     * Validates the amount, rewrites the withdrawal row, then keeps the linked deposit in line
     * with depositFundAccId across four cases, the last of which (no deposit, none chosen) changes
     * nothing.
     */
    fun updateWithdrawal() {
        val withdrawalPrice = edt_withdrawal.double
        if (withdrawalPrice <= 0) {
            edt_withdrawal.showErrorRes(R.string.msg_enter_withdrawal)
            return
        }

        if (bitmap != null) {
            AppUtils.saveBitmapToFile(bitmap!!, "withdrawal_${withdrawalId}.jpg")
        }

        // Id of the deposit already linked to this withdrawal; the branches below treat 0 as none.
        val deposit = WithdrawalTable.getDepositId(withdrawalId)

        // Generated on every call but used only when a deposit has to be created.
        val nextDepositId = TableOps.generateId("deposit")

        val vals = java.util.ArrayList<KeyValue>()

        // fields holds the price, date/time and info editors, so each column is written from its
        // own editor.
        for (entry in fields) {
            vals.add(KeyValue(entry.columeName, AppUtils.getEditValue(entry.edt) + ""))
        }
        // Example: with no destination chosen, deposit_id is set to 0. With a destination but no
        // existing deposit, the new id is stored here and the same id is used for the insert
        // below. With both present, deposit_id is left unchanged.
        if (depositFundAccId == 0L) {
            vals.add(KeyValue("deposit_id", "0"))
        } else if (depositFundAccId > 0L && deposit == 0L) {
            vals.add(KeyValue("deposit_id", "$nextDepositId"))
        }


        val str = edt_date_time.getString()
        vals.add(KeyValue(WithdrawalTable.dateTimeColumn, "" + str))


        TableOps.updateRowsWhere(
            "withdrawal",
            vals,
            KeyValue("withdrawal_id", "$withdrawalId"), true
        )

        // The source account is flagged for update on every edit, whatever happens to the deposit.
        TableSchema.setMustUpdateFlag("fund_acc", fundAccId)

        // The linked deposit is updated, created or removed to follow the chosen fund account
        if (deposit > 0L && depositFundAccId > 0L) {
            // The old account is read before the deposit row is rewritten, so moving a deposit
            // from account A to B recomputes both balances.
            val oldFundAccId = DepositRepository.instance.getFundAccId(deposit)

            val valst = ArrayList<KeyValue>()

            valst.add(KeyValue("price", "" + edt_withdrawal.double))
            valst.add(KeyValue("fund_acc_id", "" + depositFundAccId))
            valst.add(KeyValue(DepositRepository.instance.dateTimeColumn, "" + edt_date_time.getString()))
            // Matched by withdrawal_id rather than deposit_id.
            TableOps.updateRowsWhere(
                "deposit",
                valst,
                KeyValue("withdrawal_id", "$withdrawalId"), true
            )


            FundAccFieldNames.updateBalance(oldFundAccId)
            FundAccFieldNames.updateBalance(depositFundAccId)

        }else if (deposit == 0L && depositFundAccId > 0L) {
            val valst = ArrayList<KeyValue>()
            // nextDepositId matches the value written into the withdrawal row above, so the two
            // rows refer to each other.
            valst.add(KeyValue("deposit_id", "$nextDepositId"))

            valst.add(KeyValue("price", "" + edt_withdrawal.double))
            valst.add(KeyValue("withdrawal_id", "" + withdrawalId))
            valst.add(KeyValue("fund_acc_id", "" + depositFundAccId))
            valst.add(KeyValue(DepositRepository.instance.dateTimeColumn, "" + edt_date_time.getString()))
            TableOps.insertRow(
                "deposit",
                valst, true
            )
            FundAccFieldNames.updateBalance(depositFundAccId)


        }

        // Kept separate from the chain above; it runs only when a link existed and the destination
        // was cleared.
        if (deposit > 0L && depositFundAccId == 0L) {
            TableOps.markDeletedOne("deposit", KeyValue("deposit_id", "" + deposit),true)
            FundAccFieldNames.revertFlaggedFundAccounts()
        }




        AppUtils.showMessage(this, R.string.lbl_edit_withdrawal)
        finish()
    }


    /**
     * Locked mode always goes to updateWithdrawal. Otherwise the withdrawal row is inserted, then
     * a deposit row if a destination was picked.
     */
    override fun onConfirmed() {
        if (isLocked) {
            updateWithdrawal()
            return
        }

        val withdrawalPrice = edt_withdrawal.string
        // An empty field and values of zero or less are rejected, as in updateWithdrawal.
        if (withdrawalPrice.length < 1 || edt_withdrawal.double <= 0) {
            edt_withdrawal.showErrorRes(R.string.msg_enter_withdrawal)
            return
        }

        // The id is created only after validation passes.
        withdrawalId = TableOps.generateId("withdrawal")
        if (bitmap != null) {
            AppUtils.saveBitmapToFile(bitmap!!, "withdrawal_${withdrawalId}.jpg")
        }

        // When no destination is picked, 0 is stored in deposit_id and no deposit row is inserted.
        val deposit = if (depositFundAccId > 0L) {
            TableOps.generateId("deposit")
        } else {
            0L
        }

        val vals = java.util.ArrayList<KeyValue>()

        for (entry in fields) {
            vals.add(KeyValue("" + entry.columeName, AppUtils.getEditValue(entry.edt) + ""))
        }

        vals.add(KeyValue("withdrawal_id", "$withdrawalId"))
        vals.add(KeyValue("deposit_id", "$deposit"))
        // fundAccId here is the value from the intent, because add mode never reloads it.
        vals.add(KeyValue("fund_acc_id", "$fundAccId"))

        val str = edt_date_time.getString()
        vals.add(KeyValue(WithdrawalTable.dateTimeColumn, "" + str))

        TableOps.insertRow(
            "withdrawal",
            vals, true
        )

        TableSchema.setMustUpdateFlag("fund_acc", fundAccId)

        if (depositFundAccId > 0L) {
            val valst = ArrayList<KeyValue>()
            valst.add(KeyValue("deposit_id", "$deposit"))

            valst.add(KeyValue("withdrawal_id", "$withdrawalId"))

            valst.add(KeyValue("price", "" + edt_withdrawal.double))
            valst.add(KeyValue("fund_acc_id", "" + depositFundAccId))
            valst.add(KeyValue(DepositRepository.instance.dateTimeColumn, "" + edt_date_time.getString()))
            TableOps.insertRow(
                "deposit",
                valst, true
            )
            // Both the source and destination accounts end up flagged for update.
            TableSchema.setMustUpdateFlag("fund_acc", depositFundAccId)

        }


        AppUtils.showMessage(this, R.string.msg_new_withdrawal)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_or_edit_withdrawal)

        withdrawalId = getIntent().getLongExtra("withdrawal_id", 0L)

        // A positive withdrawal_id means edit mode; isLocked then decides between loading and
        // inserting, and between update and insert on confirm.
        setLocked(withdrawalId > 0L)

        fundAccId = getIntent().getLongExtra("fund_acc_id", 0L)

        if (isLocked) {
            if (PermissionManager.isDenied(PermissionManager._EDIT_WITHDRAWAL_PERMISSION, withdrawalId)) {
                showErrorAndExit()
            }
        } else {
            if (PermissionManager.isDenied(PermissionManager._ADD_WITHDRAWAL_PERMISSION, 0L)) {
                showErrorAndExit()
            }
        }


        val action: () -> Unit = { submitFromBottom() }
        bottomView.setClickListener(BackgroundJob(action))


        if (isLocked) {
            setHeaderTitle(getString(R.string.edit))

            if (withdrawalId == 0L) {
                finish()
                AppUtils.showMessage(this, R.string.msg_no_withdrawal_defined)
                return
            }

            // The account stored on the withdrawal overrides whatever the intent supplied; a
            // missing account closes the screen.
            fundAccId = WithdrawalTable.getFundAccId(withdrawalId)

            if (fundAccId == 0L) {
                AppUtils.showMessage(this, R.string.msg_fund_acc_not_defined)
                finish()
                return
            }
        } else {
            setHeaderTitle(getString(R.string.new_title))
        }


        lytAll = findViewById(R.id.layoutAll)


        // img is reused by loadWithdrawal to show the stored picture.
        img = MyImageView(self, lytAll) { pickImage() }.imageView


        // The label comes from the source account; the description below depends on whether its
        // type is payType.
        var name: String = Html.fromHtml(FundAccFieldNames.getFundAccountLabel(fundAccId)).toString()
        edt_name =
            EditFieldView(self, lytAll, name, maxLength = 100)


        if (FundAccFieldNames.getType(fundAccId) == FundAccFieldNames.payType) {
            edt_name.setDescText1(getString(R.string.lbl_from_bank_account))
        } else {
            edt_name.setDescText1(getString(R.string.lbl_from_money_account))
        }


        edt_withdrawal = MyEditText(
            self,
            lytAll,
            title = getString(R.string.lbl_withdrawal),
            inputType = MyEditText.integerType
        )
        // The column names registered in fields drive the loops in both onConfirmed and
        // updateWithdrawal.
        fields.add(FieldEntry(edt_withdrawal, "price"))


        var depositFundAccName =
            getString(R.string.lbl_deposit_fund_acc) + Extensions.toCompactText(" (" + getString(R.string.optional) + ")")
        edt_from_fund_acc = EditFieldView(
            self, lytAll, label = depositFundAccName
        )

        // The clear button drops the optional destination, and tapping the field opens the account
        // picker.
        edt_from_fund_acc.createBtn(R.string.clear) { view-> clearFundAcc(view)}

        edt_from_fund_acc.setOnClickListener(View.OnClickListener { view: View -> this.openFundAccList(view) })


        // Starts with the current Persian date-time; in edit mode loadWithdrawal overwrites it
        // with the stored value.
        edt_date_time = MyDateView(
            this,
            lytAll,
            title = getString(R.string.date_saleDateTime),
            text = AppUtils.getPersianDateTime(),
            displayMode = MyDateView.getModeDateTime()
        ) { date: String, time: String, i: Int ->
            this.onDateTimePicked(
                date,
                time, i
            )
        }

        fields.add(FieldEntry(edt_date_time, WithdrawalTable.dateTimeColumn))


        edt_info = MyEditText(
            self,
            lytAll,
            title = getString(R.string.lbl_info),
            maxLength = 1000
        )
        fields.add(FieldEntry(edt_info, WithdrawalTable.infoColumn))



        // Runs after every field exists, because loadWithdrawal writes into them.
        if (isLocked) {
            loadWithdrawal()
        }
    }






    /**
     * Reads the withdrawal row into the form. Rows created from a pay/receive, cost or cheque
     * close the screen instead of being shown.
     */
    fun loadWithdrawal() {
        if (withdrawalId == 0L) {
            AppUtils.showMessage(this, R.string.msg_no_withdrawal_defined)
            finish()
            return
        }

        var info = ""

        var dateTime = ""

        var payReceiveId = 0L
        var costId = 0L
        var chequeId = 0L

        var depositId = 0L


        val db = SupermarketApp.database
        // Only rows not marked removed are read. The loop keeps the last row's values, and if no
        // row matches every local stays at its default.
        val c = db.rawQuery(
            "SELECT * FROM withdrawal where remove = 0 AND withdrawal_id = '$withdrawalId' ;",
            null
        )
        while (c.moveToNext()) {
            this.price = Extensions.getCursorDouble(c, "price")
            depositId = Extensions.getCursorLong(c, "deposit_id")
            info = Extensions.getCursorString(c, WithdrawalTable.infoColumn)
            dateTime = Extensions.getCursorString(c, WithdrawalTable.dateTimeColumn)
            payReceiveId = Extensions.getCursorLong(c, "pay_recive_id")
            chequeId = Extensions.getCursorLong(c, "cheque_id")
            costId = Extensions.getCursorLong(c,"cost_id")

            ownerId = Extensions.getCursorLong(c, WithdrawalTable.updateTimeColumn)

        }
        c.close()

        // The image is loaded before the type checks, so it is requested even when the screen
        // closes right after.
        ImageLoader().loadImage(
            self,
            "withdrawal_${withdrawalId}", img, ownerId)

        // Withdrawals created from other documents are not editable here
        if (payReceiveId != 0L) {
            AppUtils.showToastOnUi(this, getString(R.string.error_withdrawal_type), Toast.LENGTH_LONG)
            finish()
            return
        } else if (costId != 0L) {
            AppUtils.showToastOnUi(this, getString(R.string.error_withdrawal_type2), Toast.LENGTH_LONG)
            finish()
            return
        } else if (chequeId != 0L) {
            AppUtils.showToastOnUi(this, getString(R.string.error_withdrawal_type3), Toast.LENGTH_LONG)
            finish()
            return
        }

        edt_name.applyText("" + FundAccFieldNames.getFundAccName(fundAccId))

        edt_withdrawal.setText("" + PriceFormatter.format2(this.price))
        edt_info.setText("" + info)
        edt_date_time.setText("" + dateTime)

        // The destination is restored from the linked deposit, so saving without touching the
        // picker keeps the existing link.
        depositFundAccId = DepositRepository.instance.getFundAccId(depositId)
        edt_from_fund_acc.applyText(FundAccFieldNames.getFundAccName(depositFundAccId))

    }
}
