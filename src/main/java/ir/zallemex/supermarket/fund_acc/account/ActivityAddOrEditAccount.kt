/*
 * Creates a fund account or edits an existing one, depending on the fund_acc_id extra. A positive
 * id switches to locked (edit) mode: the row is loaded into the form and later updated. Zero
 * builds a blank form with an initial-balance field and later inserts a new row. onCreate
 * registers most edit texts in the inherited fields list together with their column names. Both
 * save paths turn that list into KeyValue pairs and add the card number separately in normalized
 * form. Confirmation runs through onConfirmed, which sends edit mode to validateAndSave; otherwise
 * it inserts the account and, for a positive balance, an initial deposit row.
 */
package ir.zallemex.supermarket.fund_acc.account

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp

import app.media.BackgroundJob
import app.media.ImageLoader
import app.media.InputHelper

import app.marketer.PermissionManager

import database.KeyValue
import database.TableOps

import deposit.DepositRepository

import fundacc.FundAccFieldNames

import tools.AppUtils
import tools.Extensions
import tools.AppDialogs
import tools.activity.SecureBaseActivity
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView

class ActivityAddOrEditAccount : SecureBaseActivity() {
    lateinit var lytAll: LinearLayout
    lateinit var txtTitle: TextView
    lateinit var accountName: MyEditText
    lateinit var accountBalance: MyEditText
    lateinit var moreInfo: MyEditText
    lateinit var cardNumber: MyEditText
    lateinit var ownerName: MyEditText
    lateinit var branchName: MyEditText
    lateinit var accountNumber: MyEditText
    lateinit var shaba: MyEditText
    /**
     * Holds the value read from the intent in onCreate. In create mode onConfirmed replaces it
     * with a freshly generated id before the image file and the row are written.
     */
    private var accountId: Long = 0

    override fun onConfirmed() {
        // Edit mode goes to the update path. accountBalance is only created in create mode, so
        // only the code below this branch may read it.
        if (isLocked) {
            validateAndSave()
            return
        }
        // Same checks as validateAndSave: a name is required, and a card number is validated only
        // when one was typed.
        if (accountName.string.length < 1) {
            accountName.showError(getString(R.string.enter_account_name))
            return
        }
        if (cardNumber.string.isNotEmpty() && !AppUtils.isValidCardNumber(cardNumber.string)) {
            cardNumber.showError(getString(R.string.card_number_is_wrong))
            return
        }
        // The id is generated before the image is saved, so the file name fund_acc_<id>.jpg
        // matches the fund_acc_id written into the row.
        accountId = TableOps.generateId("fund_acc")
        if (bitmap != null) {
            AppUtils.saveBitmapToFile(bitmap!!, "fund_acc_$accountId.jpg")
        }
        val properties: ArrayList<KeyValue> = ArrayList()

        for (entry in fields) {
            properties.add(KeyValue(entry.columeName, AppUtils.getEditValue(entry.edt)))
        }

        properties.add(KeyValue("fund_acc_id", "$accountId"))

        // The stored deposit is the withdrawal sum reported for the new id plus the typed balance.
        // For example, a sum of 0 and 500 typed gives a deposit column value of "500.0".
        val deposit: Double =
            FundAccFieldNames.sumByWithdrawal(accountId) + accountBalance.double

        properties.add(KeyValue("deposit", "$deposit"))
        properties.add(KeyValue("type", "${FundAccFieldNames.payType}"))
        properties.add(
            KeyValue(
                "card_number",
                "" + AppUtils.normalizeDigits(cardNumber.string)
            )
        )

        TableOps.insertRow("fund_acc", properties, true)

        // The deposit row below is linked to the id reported by lastId after the insert, not to
        // accountId.
        val fundAccId = FundAccFieldNames.lastId()
        // Deposit
        if (accountBalance.double > 0.0) {
            // Only a balance above zero gets a deposit row; zero leaves the account without one.
            // The row records the amount, the value from getPersianDateTime and the
            // initial-balance label as its info text.
            val properties: ArrayList<KeyValue> = ArrayList()

            properties.add(KeyValue("fund_acc_id", "$fundAccId"))

            properties.add(
                KeyValue(
                    "price",
                    "" + accountBalance.double
                )
            )
            properties.add(
                KeyValue(
                    DepositRepository.dateTimeColumn,
                    "" + AppUtils.getPersianDateTime()
                )
            )
            properties.add(
                KeyValue(
                    DepositRepository.infoColumn,
                    getString(R.string.initial_balance)
                )
            )
            TableOps.insertRow("deposit", properties, true)
        }

        AppUtils.showMessage(this, R.string.operation_were_done)
        finish()
    }

    /**
     * Reads the row whose fund_acc_id equals accountId and copies its columns into the edit texts.
     * If no row matches, the fields stay empty and count stays 0.
     */
    fun loadAccount() {
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM fund_acc where fund_acc_id = '$accountId' ;",
            null
        )
        var count: Long = 0
        if (cursor.moveToFirst()) {

            accountName.setText(Extensions.getCursorString(cursor, "name"))
            moreInfo.setText(Extensions.getCursorString(cursor, FundAccFieldNames.infoColumn))
            ownerName.setText(Extensions.getCursorString(cursor, "owner_name"))
            accountNumber.setText(Extensions.getCursorString(cursor, "account_number"))
            cardNumber.setText(Extensions.getCursorString(cursor, "card_number"))
            shaba.setText(Extensions.getCursorString(cursor, "shaba_number"))
            branchName.setText(Extensions.getCursorString(cursor, "bank_branch"))
            count = Extensions.getCursorLong(cursor, FundAccFieldNames.yearColumn)
        }
        // The cursor is closed before the image load, which receives the yearColumn value read
        // above as its last argument.
        cursor.close()
        ImageLoader().loadImage(self, SupermarketApp.imageDir + "fund_acc_" + accountId, img, count)

    }

    /**
     * Update path for edit mode. After the same checks as onConfirmed, it rewrites the image file
     * for the existing id only when a bitmap is present. It then updates the row matching
     * fund_acc_id with every registered field plus the normalized card number. The deposit and
     * type columns are not touched here.
     */
    fun validateAndSave() {
        if (accountName.string.length < 1) {
            accountName.showError(getString(R.string.enter_account_name))
            return
        }
        if (cardNumber.string.isNotEmpty() && !AppUtils.isValidCardNumber(cardNumber.string)) {
            cardNumber.showError(getString(R.string.card_number_is_wrong))
            return
        }
        if (bitmap != null) {
            AppUtils.saveBitmapToFile(bitmap!!, "fund_acc_$accountId.jpg")
        }

        val properties: ArrayList<KeyValue> = ArrayList()

        for (f in fields) {
            properties.add(KeyValue(f.columeName, "" + AppUtils.getEditValue(f.edt)))
        }
        properties.add(KeyValue("card_number", "" + AppUtils.normalizeDigits(cardNumber.string)))

        TableOps.updateRowsWhere(
            "fund_acc",
            properties,
            KeyValue("fund_acc_id", "$accountId"),
            true
        )

        AppUtils.showMessage(this, R.string.account_edited)
        finish()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_add_or_edit_product)
        // A missing extra yields 0, which selects create mode; any positive id selects edit mode
        // through setLocked.
        accountId = intent.getLongExtra("fund_acc_id", 0)
        setLocked(accountId > 0)
        lytAll = findViewById(R.id.lytAll)
        txtTitle = findViewById(R.id.txtTitle)
        if (isLocked) {
            setHeaderTitle(getString(R.string.edit_account))
        } else {
            setHeaderTitle(getString(R.string.new_account))
        }
        // The permission checked depends on the mode: edit permission for an existing account, add
        // permission for a new one.
        if (isLocked) {
            if (PermissionManager.isDenied(PermissionManager._EDIT_ACC_PERMISSION, accountId)) showErrorAndExit()
        } else {
            if (PermissionManager.isDenied(PermissionManager._ADD_ACC_PERMISSION, accountId)) showErrorAndExit()
        }

        // The confirm click goes through BackgroundJob rather than calling onConfirmed directly.
        bottomView.setClickListener(BackgroundJob({ onConfirmed() }))
        // The image view is kept in the inherited img field, and tapping it opens the image picker
        // dialog.
        img = MyImageView(self, lytAll) { AppDialogs.showImagePickerDialog(this) }.imageView

        accountName = MyEditText(self, lytAll, hint = getString(R.string.account_name_hint))
        // Each FieldEntry pairs an edit text with its column name. Both save paths iterate this
        // list, so a field registered here is saved without further changes.
        fields.add(FieldEntry(accountName, "name"))

        ownerName = MyEditText(self, lytAll, hint = getString(R.string.account_owner))
        fields.add(FieldEntry(ownerName, "owner_name"))

        accountNumber = MyEditText(
            self, lytAll,
            hint = getString(R.string.account_number),
            inputType = MyEditText.integerType
        )
        fields.add(FieldEntry(accountNumber, "account_number"))

        // Card number is saved separately in normalized form
        cardNumber = MyEditText(self, lytAll, hint = getString(R.string.account_card))
        InputHelper.setupCardNumberInput(cardNumber.editText)

        shaba = MyEditText(
            self, lytAll,
            hint = getString(R.string.shaba_number),
            maxLength = 80
        )
        fields.add(FieldEntry(shaba, "shaba_number"))

        branchName = MyEditText(self, lytAll, hint = getString(R.string.account_branch_example))
        fields.add(FieldEntry(branchName, "bank_branch"))
        // The initial-balance field exists only for new accounts. In edit mode accountBalance
        // stays uninitialized, and reading it there would throw.
        if (!isLocked) {
            accountBalance = MyEditText(
                self,
                lytAll,
                hint = getString(R.string.initial_balance),
                inputType = MyEditText.decimalType
            )
        }
        moreInfo = MyEditText(
            self, lytAll,
            hint = getString(R.string.operation_info_hint),
            maxLength = 1000
        )
        fields.add(FieldEntry(moreInfo, FundAccFieldNames.infoColumn))

        // Loading runs last, after every edit text it fills has been created.
        if (isLocked) loadAccount()
        AppUtils.hideKeyboardOnTouch(window.decorView as ViewGroup)
    }
}
