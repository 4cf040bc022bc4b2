/*
 * Lets a user create a deposit into a fund account or edit an existing one, optionally paired with
 * a withdrawal row on a second fund account. onCreate reads deposit_id and fund_acc_id from the
 * intent, uses setLocked to choose edit mode when deposit_id is positive, builds the input views
 * and, when editing, fills them through loadDeposit. The confirm button runs onConfirmed. For a
 * new deposit it inserts the deposit and any linked withdrawal; for an edit it hands off to
 * saveEditedDeposit, which updates, adds or removes that withdrawal. The withdrawalId field is
 * shared by the picker, the clear button, loadDeposit and both save paths, and it holds the target
 * fund account id, not a withdrawal row id.
 */
package ir.zallemex.supermarket.fund_acc.deposit

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.LinearLayout
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import app.media.BackgroundJob
import app.media.ImageLoader
import database.KeyValue
import database.TableOps
import database.TableSchema
import fundacc.FundAccFieldNames
import deposit.DepositRepository
import app.withdrawal.WithdrawalTable
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.activity.SecureBaseActivity.FieldEntry
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.my_selector.other.ActivitySelectList
import app.marketer.PermissionManager
import widgets.EditFieldView
import widgets.createBtn

class ActivityAddOrEditDeposit : SecureBaseActivity() {
    /**
     * Fund account that receives the deposit. It comes from the intent when adding; when editing
     * it is replaced by the fund_acc_id stored on the deposit row.
     */
    private var fundAccId: Long = 0
    private var container: LinearLayout? = null
    /**
     * Zero means a new deposit; onConfirmed assigns a freshly generated id before inserting.
     */
    private var depositId: Long = 0
    private var price = 0.0
    private var storedFundAccId: Long = 0

    lateinit var infoView:              MyEditText
    lateinit var dateTimeView:          MyDateView
    lateinit var depositView:           MyEditText
    lateinit var nameView:              EditFieldView
    lateinit var toFundAccView:EditFieldView
    /**
     * Fund account id of the optional counterpart withdrawal, where 0 means none. The picker sets
     * it, the clear button resets it, and loadDeposit converts it from the stored withdrawal row.
     */
    private var withdrawalId: Long = 0


    override fun onConfirmed() {
            if(isLocked)
                saveEditedDeposit()
            else
            {
                // The add path rejects only empty text, whereas saveEditedDeposit rejects a value
                // of 0.0.
                if (depositView.string.length < 1) {
                    depositView.showErrorRes(R.string.error_price)
                    return
                }
                // The id is generated before the image is saved, so the file name deposit_<id>.jpg
                // matches the row that loadDeposit later reads.
                depositId = TableOps.generateId("deposit")
                val dstImg = getBitmap()
                if (dstImg != null)
                    AppUtils.saveBitmapToFile(dstImg,"deposit_$depositId.jpg")

                // The withdrawal id is created up front so the deposit's withdrawal_id and the
                // inserted withdrawal row share one value; 0 marks a deposit with no counterpart.
                val newWId = if (withdrawalId>0) TableOps.generateId("withdrawal") else 0L
                val kv = ArrayList<KeyValue>()
                // fields supplies price, the date-time column and info, in the order onCreate
                // registered them.
                for (i in fields)
                    kv.add(KeyValue("" + i.columeName, "" + AppUtils.getEditValue(i.edt)))

                kv.add(KeyValue("fund_acc_id", "" + fundAccId))
                kv.add(KeyValue(DepositRepository.dateTimeColumn, "" + dateTimeView.getString()))
                kv.add(KeyValue("deposit_id", "" + depositId))
                kv.add(KeyValue("withdrawal_id", "" + newWId))

                TableOps.insertRow("deposit", kv, true)

                TableSchema.setMustUpdateFlag("fund_acc", fundAccId)

                // The counterpart withdrawal points back through deposit_id and stores the target
                // account in fund_acc_id, and that account is flagged for update as well.
                if (withdrawalId>0) {
                    val kv = ArrayList<KeyValue>()
                    kv.add(KeyValue("withdrawal_id", "" + newWId))
                    kv.add(KeyValue("deposit_id", "" + depositId))
                    kv.add(KeyValue("price", "" + depositView.double))
                    kv.add(KeyValue("fund_acc_id", "" + withdrawalId))
                    kv.add(KeyValue(WithdrawalTable.dateTimeColumn, "" + dateTimeView.getString()))
                    TableOps.insertRow("withdrawal", kv, true)
                    TableSchema.setMustUpdateFlag("fund_acc", withdrawalId)
                }
                AppUtils.showMessage(this, R.string.success)
                finish()
            }
    }

    fun saveEditedDeposit() {
        if (depositView.double == 0.0) {
            depositView.showErrorRes(R.string.error_price)
            return
        }

        val dstImg = getBitmap()
        if (dstImg != null)
            AppUtils.saveBitmapToFile(dstImg,"deposit_$depositId.jpg")

        // The withdrawal id currently stored on the deposit is read before the update, because the
        // branches below compare it with the selection to decide whether to update, insert or
        // delete.
        val oldWithdrawalId = DepositRepository.getWithdrawalId(depositId)
        val newWId = TableOps.generateId("withdrawal")

        // Lets update deposit
        var kv = ArrayList<KeyValue>()
        for (i in fields)
            kv.add(KeyValue(i.columeName, "" + AppUtils.getEditValue(i.edt)))
        // withdrawal_id is rewritten only when the link is removed or newly added. Old 12 with
        // selection 0 writes 0, and old 0 with selection 5 writes newWId. When an existing link is
        // kept the column is left alone and the withdrawal row is updated in place.
        if (withdrawalId == 0L)
            kv.add(KeyValue("withdrawal_id", "0"))
        else if(withdrawalId>0L && oldWithdrawalId == 0L)
            kv.add(KeyValue("withdrawal_id", "" + newWId))

        kv.add(KeyValue(DepositRepository.dateTimeColumn, "" + dateTimeView.getString()))

        TableOps.updateRowsWhere("deposit", kv, KeyValue("deposit_id","$depositId"), true)
        TableSchema.setMustUpdateFlag("fund_acc", fundAccId)

                    // if withdrawal (toAccount) is changed or removed or added
        if(oldWithdrawalId>0 && withdrawalId>0)
        {
            // Both the old and the new state have a counterpart. The old target account is looked
            // up before the row is overwritten, so the old and the new target accounts can both be
            // marked changed.
            val oldWithdrydrawalAccFundId = WithdrawalTable.getFundAccId(oldWithdrawalId)
            // just require to updated withdrawal
            kv = ArrayList<KeyValue>()
            kv.add(KeyValue("price", "" + depositView.double))
            kv.add(KeyValue("fund_acc_id", "" + withdrawalId))
            kv.add(KeyValue(WithdrawalTable.dateTimeColumn, "" + dateTimeView.getString()))

            TableOps.updateRowsWhere("withdrawal", kv,KeyValue("withdrawal_id", "" + oldWithdrawalId), true)
            FundAccFieldNames.markChanged(oldWithdrydrawalAccFundId)
            FundAccFieldNames.markChanged(withdrawalId)
        }
        else if(oldWithdrawalId==0L && withdrawalId>0)
        {
            // just required to add new withdrawal
            kv = ArrayList<KeyValue>()
            // A link was added: the new withdrawal row reuses newWId, matching the withdrawal_id
            // just written to the deposit.
            kv.add(KeyValue("withdrawal_id", "" + newWId))
            kv.add(KeyValue("price", "" + depositView.double))
            kv.add(KeyValue("deposit_id", "" + depositId))
            kv.add(KeyValue("fund_acc_id", "" + withdrawalId))
            kv.add(KeyValue(WithdrawalTable.dateTimeColumn, "" + dateTimeView.getString()))
            TableOps.insertRow("withdrawal", kv, true)
            FundAccFieldNames.markChanged(withdrawalId)
        }
        if (oldWithdrawalId>0L && withdrawalId==0L)
        {
            // A link was removed: the old withdrawal row is marked deleted by its id, and since
            // its target account is not looked up, all fund accounts are marked changed.
            val whereKey = KeyValue("withdrawal_id","" + oldWithdrawalId)
            TableOps.markDeletedOne("withdrawal", whereKey, true)
            FundAccFieldNames.markAllChanged()
        }
        AppUtils.showMessage(this, R.string.changeSaved)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.c_add_or_edit_deposit)

        // A missing deposit_id extra yields 0, which selects add mode.
        depositId = intent.getLongExtra("deposit_id", 0)
        fundAccId = intent.getLongExtra("fund_acc_id", 0)
        setLocked(depositId>0)

        if(isLocked)
        {
            setHeaderTitle(getString(R.string.edit_deposit))
            if(depositId==0L)
            {
                finish()
                AppUtils.showMessage(this, R.string.error)
                return
            }
            // In edit mode the owner account comes from the stored deposit rather than the intent;
            // a result of 0 shows a message and closes the screen.
            fundAccId = DepositRepository.getFundAccId(depositId)
            if (fundAccId==0L) {
                AppUtils.showMessage(this, R.string.fundAccountAssignedMsg)
                finish()
                return
            }
        }
        else
            setHeaderTitle(getString(R.string.new_deposit))

        // Check user's permission
        if (isLocked) {
            // Editing checks permission against this deposit id, while adding checks with id 0.
            if (PermissionManager.isDenied(PermissionManager._EDIT_DEPOSIT_PERMISSION, depositId)) {
                showErrorAndExit()
            }
        } else {
            if (PermissionManager.isDenied(PermissionManager._ADD_DEPOSIT_PERMISSION, 0)) {
                showErrorAndExit()
            }
        }

        val btn = bottomView
        // The confirm button runs onConfirmed wrapped in a BackgroundJob.
        btn.setClickListener(BackgroundJob({ onConfirmed() }))
        container = findViewById(R.id.container)

        val imgView = MyImageView(self,container, action = {
            AppDialogs.showImagePickerDialog(this)
        })
        // img is a base-class field; pointing it at this view lets loadDeposit load the stored
        // photo into it.
        img = imgView.imageView

        val fundAccName = Html.fromHtml(FundAccFieldNames.getFundAccountLabel(fundAccId)).toString()
        nameView = EditFieldView(self,
            container,
            text           = fundAccName,
            maxLength      = 100)

        // The description line under the account name depends on whether the account's type equals
        // receiveType.
        if (FundAccFieldNames.getType(fundAccId) == FundAccFieldNames.receiveType)
            nameView.setDescText1(getString(R.string.fundAccountIsEmployees))
        else
            nameView.setDescText1(getString(R.string.fundAccountIsCompany))

        depositView = MyEditText(self,
            container, hint = getString(R.string.price_),
            inputType = MyEditText.integerType)

        // Registering the view in fields makes both save paths write its value into the price
        // column.
        fields.add(FieldEntry(depositView,"price"))
        val hint = getString(R.string.toFundacc_) + Extensions.toCompactText(" (" + getString(R.string.optional)+")")

        toFundAccView = EditFieldView(self, container, hint = hint)

        toFundAccView.createBtn(
            R.string.clear,
            listener = View.OnClickListener {
                // Clearing sets the selection to 0, so the next save creates no withdrawal, or
                // deletes the existing one when editing.
                withdrawalId = 0
                toFundAccView.applyText("")
            })
        // The list picker returns a fund account id, which becomes the counterpart target and its
        // displayed name.
        toFundAccView.setOnClickListener { view -> ActivitySelectList.launch(self ,
                                                            "fund_acc",
                                                            fundAccId) {

                resultKeyValue ->
            withdrawalId = resultKeyValue
            toFundAccView.applyText(FundAccFieldNames.getFundAccName(withdrawalId))
        }}

        dateTimeView = MyDateView(
            this,
            container,
            hint = getString(R.string.dateAndTime_),
            text = AppUtils.getPersianDateTime(),
            displayMode = MyDateView.getModeDateTime(),
            work = { date, time, _ ->
                dateTimeView.setText("$date - $time")
            })
        // The date-time view is saved under DepositRepository.dateTimeColumn through fields.
        fields.add(FieldEntry(dateTimeView,DepositRepository.dateTimeColumn))

        infoView = MyEditText(
            self,
            container,
            hint = getString(R.string.info_),
            maxLength = 1000)

        fields.add(FieldEntry(infoView, DepositRepository.infoColumn))

        if (isLocked)
            // loadDeposit runs last because it fills views created above.
            loadDeposit()
    }

    fun loadDeposit() {
        // The loop keeps the values of the last matching row, so a single deposit_id is expected
        // to match one row.
        val cursor = SupermarketApp.database.rawQuery("SELECT * FROM deposit WHERE deposit_id = '" + depositId + "'", null)
        var info     = ""
        var dateTime = ""
        var withdrawalId = 0L
        while (cursor.moveToNext()) {
            price        =      Extensions.getCursorDouble(cursor, "price")
            withdrawalId =      Extensions.getCursorLong(cursor, "withdrawal_id")
            info         =      Extensions.getCursorString(cursor, DepositRepository.infoColumn)
            dateTime     =      Extensions.getCursorString(cursor, DepositRepository.dateTimeColumn)
            // storedFundAccId is filled from the update-time column and passed as the last
            // argument to loadImage.
            storedFundAccId =   Extensions.getCursorLong(cursor, DepositRepository.updateTimeColumn)
        }
        cursor.close()

        ImageLoader().loadImage(this, "deposit_$depositId", img, storedFundAccId)
        nameView.applyText(""+FundAccFieldNames.getFundAccName(fundAccId))
        // The stored price is shown through PriceFormatter.format2 rather than as the raw double.
        depositView.setText("${PriceFormatter.format2(price)}")
        infoView.setText("$info")
        dateTimeView.setText("$dateTime")
        // The local withdrawalId is the withdrawal row id stored on the deposit. It is turned into
        // that withdrawal's fund account id and stored in the field, which is the form both save
        // paths expect.
        this.withdrawalId = WithdrawalTable.getFundAccId(withdrawalId)
        toFundAccView.applyText(FundAccFieldNames.getFundAccName(this.withdrawalId))
    }
}
