/*
 * Creates a new fund account or edits an existing one, depending on whether a positive fund_acc_id
 * extra arrives. onCreate sets locked (edit) mode, checks the matching permission, builds the
 * image and text inputs and registers name and info in the inherited fields list, which both save
 * paths turn into column values. The bottom button runs saveFund in a BackgroundJob, and saveFund
 * calls onConfirmed. onConfirmed inserts a new fund_acc row plus an opening-balance deposit, or
 * passes to updateFund in edit mode, while loadFund fills the inputs from the stored row.
 */
package ir.zallemex.supermarket.fund_acc.fund

import android.os.Bundle
import android.widget.LinearLayout
import database.KeyValue
import database.TableOps
import deposit.DepositRepository
import fundacc.FundAccFieldNames
import app.media.BackgroundJob
import app.media.ImageLoader
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import app.marketer.PermissionManager
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions as CursorUtils
import tools.activity.SecureBaseActivity
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView

class ActivityAddOrEditFund : SecureBaseActivity() {

    lateinit var lytAll: LinearLayout

    /**
     * 0 means add mode. Any positive value is the fund being edited and also turns on locked mode.
     */
    private var fundAccId = 0L

    lateinit var fundName: MyEditText
    lateinit var fundBalance: MyEditText
    lateinit var moreInfo: MyEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_buy)
        fundAccId = intent.getLongExtra("fund_acc_id", 0L)
        setLocked(fundAccId > 0L)
        lytAll = findViewById(R.id.lytField)
        if (isLocked)
            setHeaderTitle(getString(R.string.sure_edit_group))
        else
            setHeaderTitle(getString(R.string.new_fund))
        bottomView.setClickListener(BackgroundJob({ saveFund(this) }))
        if (isLocked) {
            if (PermissionManager.isDenied(
                    PermissionManager._EDIT_FUND_PERMISSION,
                    fundAccId
                )
            ) {
                showErrorAndExit()
            }
        } else {
            if (PermissionManager.isDenied(
                    PermissionManager._ADD_FUND_PERMISSION,
                    fundAccId
                )
            ) {
                showErrorAndExit()
            }
        }

        img =
            MyImageView(
                self,
                lytAll,
                onClick = { pickFundImage(this) },
            ).imageView

        fundName =
            MyEditText(self, lytAll, hint = getString(R.string.hint_fund_name), capacity = 100)

        // The opening-balance input exists only in add mode. In edit mode onConfirmed returns into
        // updateFund before the add path reads it.
        if (!isLocked) {
            fundBalance =
                MyEditText(
                    self, lytAll,
                    hint = getString(R.string.opening_balance),
                    capacity = 100,
                    inputType = MyEditText.integerType
                )
        }

        moreInfo = MyEditText(
            self, lytAll,
            hint = getString(R.string.more_info),
            capacity = 1000
        )
        // Cleared first so that only name and info are written. The balance is not in this list;
        // the add path stores it separately, and an edit never changes it.
        fields.clear()
        fields.add(FieldEntry(fundName, "name"))
        fields.add(FieldEntry(moreInfo, FundAccFieldNames.infoColumn))
        if (isLocked) {
            loadFund()
        }
    }

    private fun saveFund(activity: ActivityAddOrEditFund) {
        activity.onConfirmed()
    }

    private fun pickFundImage(activity: ActivityAddOrEditFund) {
        AppDialogs.showImagePickerDialog(activity)
    }

    override fun onConfirmed() {
        if (isLocked) {
            updateFund()
            return
        }

        if (fundName.string.length < 1) {
            fundName.showError(getString(R.string.error_empty_fund_name))
            return
        }

        // The id is created before the image is saved because the file name "fund_acc_<id>.jpg"
        // and the new row share it.
        fundAccId = TableOps.generateId("fund_acc")

        if (bitmap != null)
            AppUtils.saveBitmapToFile(
                bitmap!!,
                "fund_acc_" + fundAccId + ".jpg"
            )


        val cv = ArrayList<KeyValue>()
        for (f in fields)
            cv.add(KeyValue(f.columeName, AppUtils.getEditValue(f.edt)))

        // The stored deposit column adds the opening balance to what getFundBalance reports for
        // the new id. For example, a reported 0.0 plus an entry of 500 is stored as "500.0".
        val fundVal = FundAccFieldNames.getFundBalance(fundAccId)
        cv.add(KeyValue("deposit", "${fundVal + fundBalance.double}"))
        // Every fund created here gets receiveType, which the deposit viewer labels with
        // pay_from_fund.
        cv.add(KeyValue("type", "${FundAccFieldNames.receiveType}"))
        cv.add(KeyValue("fund_acc_id", "$fundAccId"))
        TableOps.insertRow("fund_acc", cv, true)
        // A deposit row is added only for a positive opening balance. It carries the fund id, the
        // amount, the current Persian date-time and the opening_balance text as its info.
        if (fundBalance.double > 0.0) {
            val depositValues = ArrayList<KeyValue>()
            depositValues.add(KeyValue("fund_acc_id", "$fundAccId"))
            depositValues.add(KeyValue("price", "${fundBalance.double}"))
            depositValues.add(
                KeyValue(
                    DepositRepository.dateTimeColumn,
                    "${AppUtils.getPersianDateTime()}"
                )
            )
            depositValues.add(KeyValue(DepositRepository.infoColumn, getString(R.string.opening_balance)))
            TableOps.insertRow("deposit", depositValues, true)
        }
        AppUtils.showMessage(this, R.string.fund_saved_successfully)
        finish()
    }

    fun loadFund() {
        val db = SupermarketApp.database
        val cursor = db.rawQuery(
            "SELECT * FROM fund_acc where fund_acc_id = '$fundAccId'",
            null
        )
        // Stays 0 when no row matches, and the image is loaded with 0 in that case.
        var fundImageId = 0L

        if (cursor.moveToFirst()) {
            fundName.setText(
                CursorUtils.getCursorString(
                    cursor,
                    "name"
                )
            )
            moreInfo.setText(
                CursorUtils.getCursorString(
                    cursor,
                    FundAccFieldNames.infoColumn
                )
            )
            fundImageId =
                CursorUtils.getCursorLong(cursor, FundAccFieldNames.getImageColumn())
        }
        cursor.close()
        // The key "fund_acc_<id>" matches the file name the save paths use for the picked bitmap.
        ImageLoader().loadImage(
            self,
            "fund_acc_$fundAccId",
            img,
            fundImageId
        )
    }

    /**
     * Edit mode writes back only name and info for the matching fund_acc_id, leaving deposit and
     * type as stored. A newly picked image is saved under the same file name as before.
     */
    fun updateFund() {
        if (fundName.string.length < 1) {
            fundName.showError(getString(R.string.error_empty_fund_name))
            return
        }

        if (bitmap != null)
            AppUtils.saveBitmapToFile(
                bitmap!!,
                "fund_acc_" + fundAccId + ".jpg"
            )


        val cv = ArrayList<KeyValue>()
        for (f in fields)
            cv.add(KeyValue(f.columeName, "${AppUtils.getEditValue(f.edt)}"))
        TableOps.updateRowsWhere(
            "fund_acc",
            cv,
            KeyValue("fund_acc_id", "$fundAccId"),
            true
        )
        AppUtils.showMessage(this, R.string.fund_edit_successfully)
        finish()
    }
}
