/*
 * Shows one fund account's details and hosts the fund action sheet and delete confirmation that
 * other screens reuse. onCreate reads the fund id from the intent, and loadFund rebuilds the whole
 * screen from the fund_acc row on every resume and refresh. The companion functions take any
 * Activity and, depending on whether it is this screen or ActivityFinancial, either finish it or
 * update that screen's lists and adapter. The companion field ownerId is shared by all instances
 * and holds the value read by the last loadFund call.
 */
package ir.zallemex.supermarket.fund_acc.fund

import app.marketer.PermissionManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import fundacc.FundAccFieldNames
import de.hdodenhof.circleimageview.CircleImageView
import dialog.DialogBuilder
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.fund_acc.deposit.ActivityAddOrEditDeposit
import ir.zallemex.supermarket.fund_acc.withdrawal.ActivityAddOrEditWithdrawal
import ir.zallemex.supermarket.product.product.ProductDao
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import kotlin.math.abs
import app.media.ImageLoader
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.SettingTable
import tools.activity.SecureBaseActivity
import tools.custom_views.MyImageView
import widgets.EditFieldView
import widgets.ExpandableSection
import widgets.FormViews
import widgets.MessageBar

class ActivityViewFund : SecureBaseActivity() {

    /**
     * Read from the "fund_acc_id" extra in onCreate; it stays 0 when the extra is missing, and it
     * keys every query, image and intent on this screen.
     */
    private var fundAccId: Long = 0

    /**
     * The running totals are overwritten on each loadFund, and only when the row is found.
     */
    private var totalDeposit: Double = 0.0
    private var totalWithdrawal: Double = 0.0
    private var balance: Double = 0.0
    lateinit var lytAll: LinearLayout

    companion object {
        /**
         * Lives in the companion, so it is shared by all instances and any caller of
         * getCurrentOwnerId; it is 0 until some loadFund reads a row, then keeps the last loaded
         * value.
         */
        private var ownerId: Long = 0L
        fun getCurrentOwnerId(): Long = ownerId
        fun confirmDelete(activity: Activity, fundAccId: Long, position: Int) {
            // A blocked fund returns here without any message, before the permission check runs.
            if (FundAccFieldNames.isBlocked(activity, fundAccId)) return


            if (PermissionManager.isDenied(
                    PermissionManager._EDIT_FUND_PERMISSION,
                    fundAccId
                )
            ) {
                AppUtils.showMessage(
                    activity,
                    R.string.permission_cannot_edit_fund
                )
                return
            }
            AppDialogs.showTwoButtonDialogWithDefaults(
                activity,
                activity.getString(R.string.are_you_sure),
                activity.getString(R.string.want_to_delete_fund),
                activity.getString(R.string.ok),
                activity.getString(R.string.cancel),
                onApproveClick = {
                    FundAccFieldNames.setDeleted(fundAccId, true)
                    // a deleted default fund hands the default role back to fund 1
                    if (fundAccId == SettingTable.getLongSettingOr("fund_def", 1L)) {
                        // Fund 1 is the fallback default, because "fund_def" defaults to 1 when
                        // unset; deleting fund 1 itself is stopped earlier in showActionDialog.
                        FundAccFieldNames.setDefault(1L)
                    }
                    AppUtils.showMessage(activity, R.string.fund_deleted)
                    if (activity is ActivityViewFund) {
                        activity.finish()
                    } else if (activity is ActivityFinancial) {
                        activity.mAdapter.notifyItemRemoved(position)
                        // This reads filteredItems[position] before that entry is removed from
                        // filteredItems on the next line, so the same object is removed from both
                        // lists; swapping the two lines would remove a different item from
                        // allItems.
                        activity.allItems.remove(activity.filteredItems[position])
                        activity.filteredItems.remove(activity.filteredItems[position])
                        // Recomputes the total shown on ActivityFinancial after the item is gone
                        // from both lists.
                        activity.updateTotal()
                    }
                }
            )
        }

        fun showActionDialog(activity: Activity, fundAccId: Long, position: Int) {
            val dlg = DialogBuilder(activity)
            val card = activity.layoutInflater.inflate(R.layout.dialog_action_list, null)
            val img = card.findViewById<CircleImageView>(R.id.img)
            val txtTitle = card.findViewById<TextView>(R.id.txtTitle)
            txtTitle.text = activity.getText(R.string.fund_action_title)
            var fundOwnerId = 0L
            // The query is parameterised with the id as a string and reads at most the first row.
            val cursor = SupermarketApp.database.rawQuery("SELECT * FROM fund_acc where fund_acc_id = ?", arrayOf("" + fundAccId))
            if (cursor.moveToFirst()) {
                // Reads the long in the column named by FundAccFieldNames.updateTimeColumn; it
                // stays 0 when no row matches, and it is passed as the last argument of loadImage.
                fundOwnerId = Extensions.Companion.getCursorLong(cursor, FundAccFieldNames.updateTimeColumn)
            }
            cursor.close()
            // The image key is "fund_acc_" plus the id, for example "fund_acc_7", the same key
            // loadFund uses.
            ImageLoader().loadImage(
                activity,
                "fund_acc_" + fundAccId,
                img,
                fundOwnerId
            )
            val lytAll = card.findViewById<LinearLayout>(R.id.lytAll)
            AppUtils.addTitledRow(
                activity,
                lytAll,
                activity.getString(R.string.button_add_deposit),
                activity.getString(R.string.text_add_deposit_to_fund)
            ) {
                // The deposit, withdrawal, report and edit rows all hand the same "fund_acc_id"
                // extra to the next screen and leave the sheet open.
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditDeposit::class.java)
                        .putExtra("fund_acc_id", fundAccId)
                )
            }
            AppUtils.addTitledRow(
                activity,
                lytAll,
                activity.getString(R.string.button_add_withdrawal),
                activity.getString(R.string.text_add_withdrawal_to_fund)
            ) {
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditWithdrawal::class.java)
                        .putExtra("fund_acc_id", fundAccId)
                )
            }
            AppUtils.addTitledRow(
                activity,
                lytAll,
                activity.getString(R.string.title_report),
                activity.getString(R.string.text_report_of_fund)
            ) {
                activity.startActivity(
                    Intent(activity, ActivityReport::class.java)
                        .putExtra("fund_acc_id", fundAccId)
                )
            }
            AppUtils.addTitledRow(
                activity,
                lytAll,
                activity.getString(R.string.set_as_default_fund),
                activity.getString(R.string.fund_action_title)
            ) {
                // This runs before the list is touched, so the setting changes even when the
                // caller is not ActivityFinancial.
                FundAccFieldNames.setDefault(fundAccId)
                AppUtils.showToast(activity, activity.getString(R.string.set_as_def_fund_success))
                dlg.dismiss()
                if (activity is ActivityFinancial) {
                    // This assumes position indexes filteredItems; on ActivityViewFund the
                    // position passed is 0, but this branch never runs there.
                    val currentItem = activity.filteredItems[position] as ActivityFinancial.FinancialItem
                    // Clears the flag on every item and then sets it on the chosen one, so exactly
                    // one item in allItems is marked.
                    for (listItem in activity.allItems) {
                        listItem.selected = false
                    }
                    currentItem.selected = true
                    activity.getString(R.string.fund_def)
                    activity.filteredItems.clear()
                    // Rebuilding filteredItems from allItems replaces whatever subset was shown
                    // before with the full list.
                    activity.filteredItems.addAll(activity.allItems)
                    activity.mAdapter.notifyDataSetChanged()
                }
            }
            AppUtils.addTitledRow(
                activity,
                lytAll,
                activity.getString(R.string.edit),
                activity.getString(R.string.text_edit_fund)
            ) {
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditFund::class.java)
                        .putExtra("fund_acc_id", fundAccId)
                )
            }
            AppUtils.addTitledRow(
                activity,
                lytAll,
                activity.getString(R.string.delete),
                activity.getString(R.string.text_delete_fund)
            ) {
                // Fund 1 can never be deleted; the dialog explains this and the lambda returns
                // early, so the action sheet stays open.
                if (fundAccId == 1L) {
                    AppDialogs.showTwoButtonDialogWithDefaults(
                        activity,
                        activity.getString(R.string.can_not_delete_fund),
                        activity.getString(R.string.can_not_delete_def_fund)
                    )
                    return@addTitledRow Unit
                }
                // The sheet is dismissed before the confirmation dialog opens, so the two never
                // show at the same time.
                dlg.dismiss()
                confirmDelete(activity, fundAccId, position)
            }
            // The rows must all be added to lytAll before this call, which shows the inflated card
            // inside dlg.
            AppUtils.showBottomSheet(activity, dlg, card)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_financial_item)
        fundAccId = intent.getLongExtra("fund_acc_id", 0)
        // showErrorAndExit is called without a return, so the rest of onCreate still runs after
        // it.
        if (PermissionManager.isDenied(PermissionManager._VIEW_FUND_PERMISSION, fundAccId)) {
            showErrorAndExit()
        }
        setHeaderTitle(getString(R.string.financial_info))
        lytAll = findViewById(R.id.lytAll)
        // Position 0 is passed because the list branches in the companion functions only apply to
        // ActivityFinancial.
        bottomView.txtRight.setOnClickListener { showActionDialog(self, fundAccId, 0) }
        bottomView.cardView.setOnClickListener {
            startActivity(
                Intent(
                    self,
                    ActivityAddOrEditFund::class.java
                ).putExtra("fund_acc_id", fundAccId)
            )
        }
        swipeRefreshLayout.
            setOnRefreshListener {
            // The spinner is stopped at once instead of waiting for the sync to finish.
            swipeRefreshLayout.setRefreshing(false)
            // The callback reloads only when the sync reports changes, while the loadFund after
            // start reloads straight away either way.
            SupermarketApp.syncController.start(this) { changed: Boolean
                ->
                if (changed) {
                    loadFund()
                }
            }
                loadFund()
            }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume shows edits, deposits and withdrawals made on the screens
        // opened from here.
        loadFund()
    }

    fun loadFund() {
        val fundFields = FundAccFieldNames
        // Called before the query, so the deposit and withdrawal columns read below reflect
        // whatever this call writes.
        fundFields.updateBalance(fundAccId)
        // Each call builds the screen from scratch; without this, refreshes and resumes would
        // stack duplicate views.
        lytAll.removeAllViews()
        var name = ""
        var description = ""
        val appInstance = SupermarketApp
        val db = appInstance.database
        val cursor = db.rawQuery("SELECT * FROM fund_acc where fund_acc_id = '" + fundAccId + "'", null)
        // A missing or deleted row ends the screen with a toast instead of showing empty fields.
        if (cursor.count == 0) {
            AppUtils.showToast(this, getString(R.string.fund_not_found))
            cursor.close()
            finish()
            return
        }
        if (cursor.moveToFirst()) {
            name = Extensions.Companion.getCursorString(cursor, "name")
            description =
                Extensions.Companion.getCursorString(cursor, fundFields.infoColumn)
            totalDeposit =
                Extensions.Companion.getCursorDouble(cursor, "deposit")
            totalWithdrawal =
                Extensions.Companion.getCursorDouble(cursor, "withdrawal")
            ownerId = Extensions.Companion.getCursorLong(
                cursor,
                fundFields.updateTimeColumn
            )
            // Balance is deposits minus withdrawals, for example 500 − 720 = −220, which takes the
            // debt branch below.
            balance = AppUtils.sumPrecise(totalDeposit, -totalWithdrawal)
        }
        cursor.close()
        img = MyImageView(self, lytAll).imageView
        ImageLoader().loadImage(
            self,
            "fund_acc_" + fundAccId,
            img,
            ownerId
        )
        EditFieldView(
            self,
            lytAll,
            "" + name,
            title = getString(R.string.name)
        )
        EditFieldView(
            self,
            lytAll,
            "" + description,
            singleLine = false,
            title = getString(R.string.description)
        )
        val exSection = ExpandableSection(
            self,
            lytAll,
            title = getString(R.string.total_summery)
        )
        val tableLayout = TableLayout(this)
        exSection.lytBody.addView(tableLayout)
        FormViews.createTableRow(
            self,
            tableLayout,
            getString(R.string.total_deposit),
            PriceFormatter.formatPlain(totalDeposit) + " " + appInstance.currency
        )
        FormViews.createTableRow(
            self,
            tableLayout,
            getString(R.string.total_withdrawal),
            PriceFormatter.formatPlain(totalWithdrawal) + " " + appInstance.currency
        )
        // A zero balance counts as a balance, not a debt.
        if (balance >= 0) {
            bottomView.txtTitleBottom.text =
                getString(R.string.balance_of_fund) + " : " + PriceFormatter.format2(balance) + " " + appInstance.currency
            FormViews.createTableRow(
                self,
                tableLayout,
                getString(R.string.current_balance),
                PriceFormatter.formatWithoutSign(balance) + " " + appInstance.currency
            )
        } else {
            // The debt text shows the absolute value, 220 in the example, decorated and parsed as
            // HTML, while the table row below is given the signed balance and formats it without a
            // sign.
            bottomView.txtTitleBottom.text =
                Html.fromHtml(getString(R.string.debt_of_fund) + " : " + AppUtils.decorateText(
                    PriceFormatter.format2(
                        abs(balance)
                    ), true, true
                ) + " " + appInstance.currency)
            FormViews.createTableRow(
                self,
                tableLayout,
                getString(R.string.debt_balance),
                PriceFormatter.formatWithoutSign(balance) + " " + appInstance.currency
            )
        }
        // Tapping the summary body opens the same fund report as the action sheet.
        exSection.lytBody.setOnClickListener {
            startActivity(
                Intent(
                    self,
                    ActivityReport::class.java
                ).putExtra("fund_acc_id", fundAccId)
            )
        }
        FormViews.createTextView(
            self,
            tableLayout,
            "\n" + getString(R.string.report_history),
            gravity = Gravity.CENTER
        )
        MessageBar(self, tableLayout)
        // Adds the history record for this fund below the summary, keyed by "fund_acc" and the id.
        ProductDao.showRecord(this, lytAll, "fund_acc", fundAccId)
        // Runs last so that the font reaches every view added above, including the bottom bar
        // text.
        AppUtils.applyFontToViews(window.decorView as ViewGroup)
    }

}
