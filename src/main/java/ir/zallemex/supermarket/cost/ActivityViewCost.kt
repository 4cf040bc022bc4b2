/*
 * Shows a read-only detail screen for one cost record and offers edit and delete actions for it.
 * onCreate reads the cost id from the intent and wires the bottom bar and pull-to-refresh.
 * onResume rebuilds every row through loadCostDetails, so the screen shows fresh data after
 * returning from the edit screen. The companion object holds the edit/delete bottom sheet and the
 * delete flow, which the financial list also calls with its own activity and list position. A
 * companion field keeps a value read by loadCostDetails and is passed to the image loader by both
 * the detail screen and the options sheet.
 */
package ir.zallemex.supermarket.cost

import app.marketer.PermissionManager
import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import costgroup.CostTypes
import cost.CostDateField
import de.hdodenhof.circleimageview.CircleImageView
import dialog.DialogBuilder
import fundacc.FundAccFieldNames
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.product.product.ProductDao
import app.media.ImageLoader
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions as CursorHelper
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyImageView
import widgets.EditFieldView
import app.withdrawal.WithdrawalTable

class ActivityViewCost : SecureBaseActivity() {
    /**
     * Id of the cost being shown, taken from the "cost_id" extra; 0 means the extra was absent.
     */
    private var costId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_layout)

        costId = intent.getLongExtra("cost_id", 0)

        if (PermissionManager.isDenied(PermissionManager._VIEW_COST_PERMISSION, costId)) {
            showErrorAndExit()
        }

        // getLongExtra returns 0 when the extra is missing, so that case ends the activity here,
        // before any row is built.
        if (costId == 0L) {
            AppUtils.showMessage(this, R.string.cost_not_found)
            finish()
            return
        }

        setHeaderTitle(getString(R.string.more_details))
        lytAll = findViewById(R.id.dataList)

        // The right button opens the options sheet with position 0, while the card opens the edit
        // screen directly.
        bottomView.txtRight.setOnClickListener { onEditButtonClick(it) }
        bottomView.cardView.setOnClickListener { onCardClick(it) }
        swipeRefreshLayout.setOnRefreshListener { onRefresh() }
    }

    /**
     * Holds all detail rows; it is assigned in onCreate before onResume first calls
     * loadCostDetails, which needs it initialised.
     */
    lateinit var lytAll: LinearLayout

    /**
     * Reloads on every resume, so edits saved in ActivityAddOrEditCost appear when the user comes
     * back.
     */
    override fun onResume() {
        super.onResume()
        loadCostDetails()
    }

    /**
     * Rebuilds the whole screen in a fixed order: image, the cost fields, the fund account row
     * when one is linked, the adding date, then the ProductDao records, and last the layout
     * direction.
     */
    fun loadCostDetails() {
        // Clearing first keeps repeated calls from resume, refresh and the sync result from
        // stacking duplicate rows.
        lytAll.removeAllViews()
        val db = SupermarketApp.instance.database

        // These defaults are shown when no row matches, for example when the cost is flagged
        // removed: blank strings and an amount of 0.0.
        var costName = ""
        var costGroupName = ""
        var startDate = ""
        var endDate = ""
        var addingDate = ""
        var moreInfo = ""
        var amount = 0.0

        // Only a row with remove = 0 is read, so a cost flagged removed is not loaded.
        val cursor: Cursor = db.rawQuery(
            "SELECT * FROM cost where cost_id = '" + costId + "'  AND  remove = 0 ;", null
        )
        if (cursor.moveToFirst()) {
            costName = CursorHelper.getCursorString(cursor, "name")
            costGroupName = CostTypes.getCostGroupName(CursorHelper.getCursorLong(cursor, "cost_group_id"))
            startDate = CursorHelper.getCursorString(cursor, "from_date")
            endDate = CursorHelper.getCursorString(cursor, "to_date")
            addingDate = CursorHelper.getCursorString(cursor, CostDateField.dateTimeColumn)
            moreInfo = CursorHelper.getCursorString(cursor, CostDateField.infoColumn)
            amount = CursorHelper.getCursorDouble(cursor, "price")
            // Kept in the companion field so showCostOptions can pass the same value to the image
            // loader.
            costGroupId = CursorHelper.getCursorLong(cursor, CostDateField.updateTimeColumn)
        }
        cursor.close()

        // The image key is "cost_" plus the id, e.g. "cost_42" for id 42; showCostOptions builds
        // the same key.
        img = MyImageView(self, lytAll).imageView
        ImageLoader().loadImage(this, "cost_$costId", img, costGroupId)
        EditFieldView(self, lytAll, costName, title = getString(R.string.cost_name))
        EditFieldView(self, lytAll, costGroupName, title = getString(R.string.cost_group))
        // The amount goes through PriceFormatter.format2, and the title gets the app currency
        // appended in parentheses.
        EditFieldView(
            self,
            lytAll,
            PriceFormatter.format2(amount),
            title = getString(R.string.cost_amount) + " (" + SupermarketApp.instance.currency + ")"
        )
        EditFieldView(self, lytAll, startDate, title = getString(R.string.start_date))
        EditFieldView(self, lytAll, endDate, title = getString(R.string.end_date))
        EditFieldView(
            self,
            lytAll,
            moreInfo,
            false,
            title = getString(R.string.more_info),
            maxLength = 1000
        )

        // Finds the withdrawal row tied to this cost and its fund account id; the fund row is
        // added only when that id is above 0.
        val row = WithdrawalTable.findIdByCostId(costId)
        val fundId = WithdrawalTable.getFundAccId(row)
        val kind = FundAccFieldNames.getType(fundId)
        if (fundId > 0) {
            // A fund of the receive type is labelled as an account, and any other type as a check;
            // tapping the row opens that fund account.
            val fundType = if (kind == FundAccFieldNames.receiveType) {
                getString(R.string.account)
            } else {
                getString(R.string.check)
            }
            EditFieldView(
                self,
                lytAll,
                FundAccFieldNames.getFundAccName(fundId),
                title = fundType,
            ) { onGroupClick(fundId) }
        }

        EditFieldView(self, lytAll, addingDate, title = getString(R.string.adding_date))


        // Appends the records ProductDao keeps for this cost under the "cost" key.
        ProductDao.showRecord(
            this, lytAll,
            "cost", costId
        )
        // Runs after every row is added, so the direction applies to all of them.
        AppUtils.applyDirection(lytAll)
    }

    private fun onGroupClick(fundId: Long) {
        FundAccFieldNames.openFundAccount(this, fundId)
    }

    private fun onEditButtonClick(view: View) {
        showCostOptions(this, costId, 0)
    }

    private fun onCardClick(view: View) {
        startActivity(
            Intent(this, ActivityAddOrEditCost::class.java).putExtra(
                "cost_id", costId
            )
        )
    }

    /**
     * The spinner is hidden at once; the screen reloads from local data now and again only if the
     * sync reports success.
     */
    private fun onRefresh() {
        swipeRefreshLayout.isRefreshing = false
        SupermarketApp.instance.syncController.start(this) { reloadOnResult(it) }
        loadCostDetails()
    }

    private fun reloadOnResult(isSuccess: Boolean) {
        if (isSuccess) {
            loadCostDetails()
        }
    }

    companion object {
        /**
         * Shared by all instances and set by whichever screen loaded last; it stays 0 until a load
         * reads a row.
         */
        private var costGroupId: Long = 0

        /**
         * Returns the value last read from the update time column of the viewed cost.
         */
        fun getCurrentCostGroupId(): Long = costGroupId

        /**
         * Shows a confirmation dialog to delete the cost.
         */
        fun confirmDelete(activity: Activity, costId: Long, allPos: Int) {
            // The edit permission is checked here, so both the options sheet and direct callers
            // are covered.
            if (PermissionManager.isDenied(PermissionManager._EDIT_COST_PERMISSION, costId)) {
                AppUtils.showMessage(activity, R.string.dont_have_permission_to_edit_cost)
                return
            }
            val title = activity.getString(R.string.ask_to_delete_checkable_item)
            val message = activity.getString(R.string.ask_to_delete_data)
            val okBtnTxt = activity.getString(R.string.delete)
            val cancelBtnTxt = activity.getString(R.string.cancel)
            // The delete runs only from the confirm callback; cancelling leaves the cost
            // untouched.
            AppDialogs.showTwoButtonDialogWithDefaults(
                activity, title, message, okBtnTxt, cancelBtnTxt
            ) {
                deleteCost(costId, activity, allPos)
            }
        }

        /**
         * Deletes the cost and refreshes the UI.
         */
        private fun deleteCost(costId: Long, activity: Activity, allPos: Int) {
            // Marks the cost removed and deletes its linked withdrawal row before telling the
            // user.
            CostDateField.setRemoved(costId, true)
            val row = WithdrawalTable.findIdByCostId(costId)
            WithdrawalTable.delete(row, true)
            AppUtils.showMessage(activity, R.string.cost_deleted)

            // The detail screen closes itself; in the financial list the item at allPos is dropped
            // from both the filtered and full lists and the total is recomputed. Any other
            // activity only sees the message.
            if (activity is ActivityViewCost) {
                activity.finish()
            } else if (activity is ActivityFinancial) {
                activity.mAdapter.notifyItemRemoved(allPos)
                (activity as ActivityFinancial).allItems.remove(activity.filteredItems[allPos])
                activity.filteredItems.remove(activity.filteredItems[allPos])
                activity.updateTotal()
            }
        }

        /**
         * Shows the options (edit or delete) for a cost.
         */
        fun showCostOptions(activity: Activity, costId: Long, allPos: Int) {
            // Bottom sheet whose rows are added to the inflated view's dataList before it is
            // shown.
            val dialog = DialogBuilder(activity)
            val view = activity.layoutInflater.inflate(R.layout.select_checkable, null)
            val image: CircleImageView = view.findViewById(R.id.image)

            val txtTitle: TextView = view.findViewById(R.id.txtTitle)
            txtTitle.text = activity.getText(R.string.select_thing) // set the dialog title

            ImageLoader().loadImage(activity, "cost_$costId", image, getCurrentCostGroupId())

            val lytAll: LinearLayout = view.findViewById(R.id.dataList)

            // set edit button
            AppUtils.addTitledRow(
                activity,
                lytAll,
                activity.getString(R.string.edit),
                activity.getString(R.string.edit_information)
            ) {
                // Each row action dismisses the sheet after doing its work.
                openEditCost(activity, costId, dialog)
            }

            // delete button
            AppUtils.addTitledRow(
                activity,
                lytAll,
                activity.getString(R.string.remove),
                activity.getString(R.string.delete_data)
            ) {
                deleteAndDismiss(activity, costId, allPos, dialog)
            }

            AppUtils.showBottomSheet(activity, dialog, view)
        }

        /**
         * Opens the edit cost screen.
         */
        private fun openEditCost(activity: Activity, costId: Long, dialog: DialogBuilder) {
            activity.startActivity(
                Intent(activity, ActivityAddOrEditCost::class.java)
                    .putExtra("cost_id", costId)
            )
            dialog.dismiss()
        }

        /**
         * Asks for deletion and dismisses the dialog.
         */
        private fun deleteAndDismiss(
            activity: Activity,
            costId: Long,
            allPos: Int,
            dialog: DialogBuilder
        ) {
            // The sheet closes right after the confirmation dialog is shown; the deletion itself
            // waits for the user to confirm.
            confirmDelete(activity, costId, allPos)
            dialog.dismiss()
        }
    }
}
