/*
 * An activity that adds a new cost or edits an existing one, storing it in the cost table and
 * keeping a linked withdrawal row against a fund account. onCreate builds the inputs and switches
 * to edit mode when a positive cost_id extra arrives. It also registers the fields list that maps
 * views to cost columns. Every submit goes through onConfirmed: edit mode hands off to saveCost,
 * while add mode validates, may warn once about a low fund balance, then inserts the cost and its
 * withdrawal. The selector callbacks and the warning dialog set fundAccountId, costGroupId and
 * checkBalance, and both save paths read them afterwards.
 */
package ir.zallemex.supermarket.cost

import android.database.Cursor
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import costgroup.CostTypes
import cost.CostDateField
import database.KeyValue
import database.TableOps
import fundacc.FundAccFieldNames
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import app.media.BackgroundJob
import app.media.ImageLoader
import app.marketer.PermissionManager
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.activity.SecureBaseActivity
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.my_selector.other.ActivitySelectList
import widgets.EditFieldView
import app.withdrawal.WithdrawalTable

class ActivityAddOrEditCost : SecureBaseActivity() {

    /**
     * Fund the cost is paid from; 0 means no fund, and in add mode that skips creating a
     * withdrawal.
     */
    private var fundAccountId = 0L
    /**
     * Stays 0 when the intent carries no cost_id extra, which keeps the screen in add mode.
     */
    private var costId = 0L
    /**
     * Set only from loadCost or the group selector, and written separately because it is not part
     * of fields.
     */
    private var costGroupId = 0L
    lateinit var costName    : MyEditText
    lateinit var costGroup   : EditFieldView
    lateinit var costPrice   : MyEditText
    lateinit var moreInfo    : MyEditText
    lateinit var fromDate    : MyDateView
    lateinit var toDate      : MyDateView
    lateinit var addDate     : MyDateView
    lateinit var edtFund     : EditFieldView
    private lateinit var container: LinearLayout
    /**
     * True until the user accepts the low-balance warning; proceedWithoutBalanceCheck clears it so
     * the second pass through onConfirmed skips the warning.
     */
    private var checkBalance = true

    override fun onCreate(bundle: Bundle?) = super.onCreate(bundle).apply {
        setContentView(R.layout.activity_add_cost)
        costId = intent.getLongExtra("cost_id"          , 0) ; setLocked(costId > 0)
        if (isLocked) {
            if (PermissionManager.isDenied(PermissionManager._EDIT_COST_PERMISSION, costId)) showErrorAndExit()
        } else Unit.apply {
            if (PermissionManager.isDenied(PermissionManager._ADD_COST_PERMISSION, 0)) showErrorAndExit()
        }
        container = findViewById(R.id.inputs)
        findViewById<View>(R.id.header).visibility = View.GONE
        setHeaderTitle(if (isLocked) getString(R.string.edit_cost) else getString(R.string.add_cost))
        // Submitting runs through a BackgroundJob that calls submitForm, which leads to
        // onConfirmed.
        bottomView.setClickListener(BackgroundJob({ submitForm() }))
        img = MyImageView(self, container) { pickImage() }.imageView
        costName  = MyEditText(self, container, label = getString(R.string.cost_name), maxLength = 100)
        costGroup = EditFieldView(self, container, label = getString(R.string.cost_group))
        costPrice = MyEditText(self, container, label = getString(R.string.price), inputType = MyEditText.defaultInputType)
        fromDate  = MyDateView(self, container, label = getString(R.string.cost_date), displayMode = MyDateView.modeDate)
        toDate    = MyDateView(self, container, label = getString(R.string.end_date), displayMode = MyDateView.modeDate)
        addDate   = MyDateView(self, container, label = getString(R.string.add_date), text = AppUtils.getPersianDateTime())
        moreInfo  = MyEditText(self, container, label = getString(R.string.more_info), maxLength = 1000)
        edtFund   = EditFieldView(self, container, label = getString(R.string.fund_that_pay_from), onClick = { openFundSelector() })

        // The default fund is preselected here; in edit mode loadCost may replace it with the fund
        // of the linked withdrawal.
        fundAccountId = FundAccFieldNames.getDefaultFundId()
        edtFund.setSpannedText( Html.fromHtml(  FundAccFieldNames.getFundAccountLabel(fundAccountId)))

        // Both save paths turn this list into column/value pairs, so a new input is stored only if
        // it gets an entry here. Group and fund ids are appended separately.
        fields.apply {
            clear()
            add(FieldEntry(costName, "name"))
            add(FieldEntry(costPrice, "price"))
            add(FieldEntry(fromDate, "from_date"))
            add(FieldEntry(toDate, "to_date"))
            add(FieldEntry(addDate, CostDateField.dateTimeColumn))
            add(FieldEntry(moreInfo, CostDateField.infoColumn))
        }
        costGroup.setOnClickListener { openCostGroupSelector(it) }
        // Called after the default fund is set so that a stored fund can override it.
        if (isLocked) loadCost()

        AppUtils.applyFontToViews(window.decorView as ViewGroup)
    }

    fun loadCost() {
        var u =0L
        val database = SupermarketApp.database
        val cursor: Cursor = database.rawQuery("SELECT * FROM cost where cost_id = '$costId'", null)
        if (cursor.moveToFirst()) { with(Extensions) { cursor.apply {
            costGroupId = getCursorLong ("cost_group_id")
            costName.setText(              getCursorString("name"))
            costGroup.applyText(CostTypes.getCostGroupName(costGroupId))
            costPrice.setText((            getCursorDouble("price")))
            fromDate.setText(          getCursorString("from_date"))
            toDate.setText(            getCursorString("to_date"))
            addDate.setText(      getCursorString(CostDateField.dateTimeColumn))
            moreInfo.setText(          getCursorString(CostDateField.infoColumn))
            // The update time is passed with the "cost_<id>" key when the image is loaded below.
            u = getCursorLong(CostDateField.updateTimeColumn)
        }}}
        cursor.close()
        // The fund shown comes from the withdrawal linked to this cost, not from the cost row; if
        // that lookup gives no positive id, the default fund stays.
        val k = WithdrawalTable.findIdByCostId(costId)
        WithdrawalTable.getFundAccId(k).let { if (it > 0) fundAccountId = it }
        if(fundAccountId > 0) edtFund.setSpannedText( Html.fromHtml(  FundAccFieldNames.getFundAccountLabel(fundAccountId)))

        ImageLoader().loadImage(this, "cost_$costId", img, u)
    }

    private fun submitForm() { onConfirmed() }
    private fun pickImage() { AppDialogs.showImagePickerDialog(this) }

    private fun openFundSelector() {
        ActivitySelectList.launch(self, "fund_acc") { id -> fundAccountId = id ;
            edtFund.setSpannedText( Html.fromHtml(  FundAccFieldNames.getFundAccountLabel(fundAccountId)))
        }
    }

    private fun openCostGroupSelector(v: View) {
        ActivitySelectList.launch(self, "cost_group") { id ->
            costGroup.applyText( CostTypes.getCostGroupName(id))
            costGroupId = id
        }
    }

    /**
     * Edit-mode save. Unlike add mode it does not require a name and never shows the balance
     * warning. It rewrites the cost row matched by cost_id, then syncs the withdrawal.
     */
    fun saveCost() {
        val n = AppUtils
        if (costPrice .string.isEmpty()              )                                                 { n.showMessage(this, R.string.please_enter_value) ; return }
        // The end date must not parse to a smaller value than the start date; for example, parsed
        // values of 10 for from and 8 for to give -2, which is rejected.
        if ((n.parseNumericDate(toDate.getString()) - n.parseNumericDate(fromDate.getString())) < 0) { n.showMessage(this, R.string.end_date_can_not_be_ascender_from_date); return ;}
        // Together with the next check, this requires the period dates to be either both filled or
        // both empty.
        if ((toDate.getString().isNotEmpty() && fromDate.getString().isEmpty())) { n.showMessage(this, R.string.mentioning_from_the_period_and_the_end_date_is_required); return }
        if ((fromDate.getString().isNotEmpty() && toDate.getString().isEmpty())) { n.showMessage(this, R.string.mentioning_from_the_period_and_the_end_date_is_required); return }

        // The image file name matches the "cost_$costId" key that loadCost uses when loading the
        // image.
        bitmap?.let { n.saveBitmapToFile(it, "cost_$costId.jpg") }

        var v = arrayListOf<KeyValue>()
        fields.forEach { f -> v.add(KeyValue(f.columeName, "${n.getEditValue(f.edt)}")) }
        v.add(KeyValue("pay_from_id", "$fundAccountId"))
        v.add(KeyValue("cost_group_id", "$costGroupId"))
        TableOps.updateRowsWhere("cost", v, KeyValue("cost_id", "$costId"), true)

        val d = costPrice.double
        // k is the linked withdrawal and l its fund; l > 0 decides below whether the withdrawal is
        // updated or inserted.
        val k = WithdrawalTable.findIdByCostId(costId)
        val l = WithdrawalTable.getFundAccId(k)
        if(d > 0) {
            v = arrayListOf(
                KeyValue("fund_acc_id", "$fundAccountId"),
                KeyValue("price", "$d"),
                KeyValue(WithdrawalTable.dateTimeColumn, "${addDate.getString()}")
            )
            // An existing withdrawal moves to the newly chosen fund. When none exists, a new one
            // is created only if a fund is selected.
            if (l > 0) TableOps.updateRowsWhere("withdrawal", v, KeyValue(
                "withdrawal_id", "$k"), true)
            else if (fundAccountId > 0) TableOps.insertRow("withdrawal", v.apply { add(KeyValue("cost_id", "$costId")) }, true)
            // Both the new fund and the previous fund l are recalculated, so moving a cost between
            // funds corrects both balances.
            FundAccFieldNames.updateBalance(fundAccountId)
            FundAccFieldNames.updateBalance(l)
        }else {
            // A price that is not positive removes the linked withdrawal instead of keeping a
            // zero-amount one.
            WithdrawalTable.delete(k, true)
        }
        n.showMessage(this, R.string.update_cost)
        finish()
    }

    /**
     * Add-mode path. Edit mode returns right after saveCost.
     */
    override fun onConfirmed() {   if(isLocked) {saveCost(); return }
        val n = AppUtils
        if(costName.string.isEmpty()) { costName.showErrorRes(R.string.thisFieldIsRequired) ; return }
        if(costPrice.string.isEmpty()) { costPrice.showErrorRes(R.string.please_enter_value) ; return }
        if ((n.parseNumericDate(toDate.getString()) - n.parseNumericDate(fromDate.getString())) < 0) { n.showMessage(this, R.string.end_date_can_not_be_ascender_from_date); return ;}
        if ((toDate.getString().isNotEmpty() && fromDate.getString().isEmpty())) { n.showMessage(this, R.string.mentioning_from_the_period_and_the_end_date_is_required); return }
        if ((fromDate.getString().isNotEmpty() && toDate.getString().isEmpty())) { n.showMessage(this, R.string.mentioning_from_the_period_and_the_end_date_is_required); return }

        // warn once when the paying fund holds less than the cost
        if(checkBalance) if(fundAccountId > 0) if(FundAccFieldNames.getFundBalance(fundAccountId) < costPrice.double)
            // The return inside let leaves onConfirmed, so nothing is saved until the user picks
            // continue. That reruns this method with checkBalance false, and the empty noButton
            // text is passed as given.
            getString(R.string.continue_action).let { t ->
                 AppDialogs.showTwoButtonDialogWithDefaults(context = self, title = getString(R.string.warninng), message = getString(R.string.fundBalanceIsLessThanInvoiceAmount), yesButton = t, noButton = "", yesListener = {proceedWithoutBalanceCheck()}) ; return}

        var u = arrayListOf<KeyValue>()
        fields.forEach { f -> u.add(KeyValue(f.columeName, "${n.getEditValue(f.edt)}")) }
        u.add(KeyValue("cost_group_id", "$costGroupId"))
        u.add(KeyValue("pay_from_id", "$fundAccountId"))
        TableOps.insertRow("cost", u, true)

        // k is taken after the insert and used as the new cost's id for the image file name and
        // for the withdrawal's cost_id.
        val k = CostDateField.nextCostId()

        bitmap?.let { n.saveBitmapToFile(it, "cost_$k.jpg") }

        val d = costPrice.double
        // A withdrawal is recorded only when a fund is chosen and the price is positive; otherwise
        // the cost is stored without one and no balance is touched.
        if(fundAccountId > 0 && d > 0 ) {
            u = arrayListOf(
            KeyValue("fund_acc_id", "$fundAccountId"),
            KeyValue("price", "$d"),
            KeyValue("cost_id", "$k"),
            KeyValue(WithdrawalTable.dateTimeColumn, "${addDate.getString()}"))
            TableOps.insertRow("withdrawal", u, true)
            FundAccFieldNames.updateBalance(fundAccountId)
        }
        n.showMessage(this, R.string.costAdded)
        finish()
    }

    private fun proceedWithoutBalanceCheck() { checkBalance= false; onConfirmed() }
}
