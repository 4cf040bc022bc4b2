/*
 * Shows one deposit read from the deposit table and offers edit and delete, both from this screen
 * and, through the companion functions, from ActivityReport's list. onCreate checks the view
 * permission and wires the bottom bar and pull-to-refresh. onResume calls loadDeposit, which
 * rebuilds every field view from the row and stores the linked record ids that openLinkedRecord
 * reads later. Deletion runs showOptions, then confirmDelete, then runDeleteDeposit, which deletes
 * through DepositRepository and then either drops the report row or closes this screen.
 */
package ir.zallemex.supermarket.fund_acc.deposit

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import app.cheque.ChequeRepository
import database.LedgerQueries
import de.hdodenhof.circleimageview.CircleImageView
import deposit.DepositRepository
import dialog.DialogBuilder
import fundacc.FundAccFieldNames
import app.media.BackgroundThenUi
import app.media.ImageLoader
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import payment.PayReceiveTable
import app.marketer.PermissionManager
import app.sync.SyncController
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions as CursorUtils
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyImageView
import widgets.EditFieldView
import app.withdrawal.WithdrawalTable

class ActivityViewDeposit : SecureBaseActivity() {

	companion object {

		/**
		 * Shared delete entry for both screens. position is the row index in an ActivityReport
		 * list; this screen passes 0, which onDepositDeleted never reads for it. The edit
		 * permission is checked against this deposit id before any dialog opens, and a denied
		 * check ends the activity instead.
		 */
		fun confirmDelete(activity: SecureBaseActivity, depositId: Long, position: Int) {
			if (PermissionManager.isDenied(PermissionManager._EDIT_DEPOSIT_PERMISSION, depositId)) {
				activity.showErrorAndExit()
				return
			}

			AppDialogs.showConfirmDialog(
				activity,
				AppUtils.wrapRedFont(activity.getString(R.string.sure_delete_deposit)),
				activity.getString(R.string.cancel),
				onGreen = { runDeleteDeposit(activity, depositId, activity, position) },
			)
		}

		/**
		 * confirmDelete passes the same activity as both activity and caller. BackgroundThenUi
		 * gets two lambdas: first the delete with its success message, then the list or screen
		 * update.
		 */
		private fun runDeleteDeposit(activity: SecureBaseActivity, depositId: Long, caller: SecureBaseActivity, position: Int) {
			BackgroundThenUi(
				activity,
				{ deleteDepositRecord(depositId, activity) },
				{ onDepositDeleted(caller, activity, position) },
			)
		}

		private fun deleteDepositRecord(depositId: Long, activity: SecureBaseActivity) {
			DepositRepository.delete(depositId, true)
			AppUtils.showMessage(activity, R.string.succefully_delete)
		}

		/**
		 * The type of activity picks the branch; host is the one finished when the deleted deposit
		 * was open in this viewer.
		 */
		private fun onDepositDeleted(activity: SecureBaseActivity, host: SecureBaseActivity, position: Int) {
			if (activity is ActivityReport) {
				// The row is looked up through selectedRows[position] before removeAt, since
				// removing first would shift the indexes and take a different row out of rows.
				// With selectedRows [a, b, c] and position 1, b leaves rows, then index 1 leaves
				// selectedRows.
				activity.rows.remove(activity.selectedRows[position])
				activity.adapter.notifyItemRemoved(position)
				activity.selectedRows.removeAt(position)
			} else if (activity is ActivityViewDeposit) {
				// Nothing is left to show once its deposit is deleted, so the viewer closes.
				host.finish()
			}
		}

		private fun openEditDeposit(activity: SecureBaseActivity, depositId: Long) =
			activity.startActivity(
				Intent(activity.self, ActivityAddOrEditDeposit::class.java)
					.putExtra("deposit_id", depositId)
			)

		private fun deleteFromOptions(activity: SecureBaseActivity, depositId: Long, position: Int, dialog: DialogBuilder) {
			confirmDelete(activity, depositId, position)
			dialog.dismiss()
		}

		/**
		 * Builds a bottom sheet with the deposit's image and two rows, edit and delete. The
		 * deposit's updateTime goes to the image loader with the key "deposit_<id>", the same key
		 * loadDeposit uses.
		 */
		fun showOptions(activity: SecureBaseActivity, depositId: Long, position: Int) {
			val imageId = LedgerQueries.loadDeposit(depositId).updateTime
			val dialog = DialogBuilder(activity)
			val view = activity.layoutInflater.inflate(R.layout.dialog_details_view, null)

			val imageView = view.findViewById<CircleImageView>(R.id.imageViewIcon)
			view.findViewById<TextView>(R.id.txtDialogTitle).text = activity.getString(R.string.options)
			ImageLoader().loadImage(activity, "deposit_$depositId", imageView, imageId)

			val fields = view.findViewById<LinearLayout>(R.id.lytField)
			val appUtils = AppUtils
			val act = activity.self

			appUtils.addTitledRow(act, fields, activity.getString(R.string.title_edit), activity.getString(R.string.change_info)) {
				openEditDeposit(activity, depositId)
			}

			// Delete goes through confirmDelete, so the permission check and confirmation still
			// apply, and the options sheet is dismissed right after.
			appUtils.addTitledRow(activity.self, fields, activity.getString(R.string.title_delete), activity.getString(R.string.delete_)) {
				deleteFromOptions(activity, depositId, position, dialog)
			}

			appUtils.showBottomSheet(activity.self, dialog, view)
		}
	}

	lateinit var lytAll: LinearLayout
	/**
	 * Filled by loadDeposit from the deposit row. openLinkedRecord reads the three source ids,
	 * where 0 means no link of that kind.
	 */
	private var depositId: Long = 0L
	private var payReceiveId: Long = 0
	private var chequeId: Long = 0
	private var personId: Long = 0L
	private var withdrawalId: Long = 0L
	private var fundAccId: Long = 0
	private var price: Double = 0.0
	private var imageId: Long = 0L

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_edit_buy)

		depositId = intent.getLongExtra("deposit_id", 0L)

		if (PermissionManager.isDenied(PermissionManager._VIEW_DEPOSIT_PERMISSION, depositId)) {
			showErrorAndExit()
			return
		}

		setHeaderTitle(getString(R.string.view_deposit_title))
		lytAll = findViewById(R.id.lytField)

		val activity = this

		// Opens the same options sheet the report list uses. Position 0 is passed because
		// onDepositDeleted does not use it for this screen.
		bottomView.txtRight.setOnClickListener {
			showOptions(activity.self, depositId, 0)
		}

		bottomView.cardView.setOnClickListener {
			activity.self.startActivity(
				Intent(activity.self, ActivityAddOrEditDeposit::class.java)
					.putExtra("deposit_id", depositId)
			)
		}

		// The spinner is cleared at once. The screen reloads now from local data and once more
		// only if the sync reports success.
		swipeRefreshLayout.setOnRefreshListener {
			swipeRefreshLayout.isRefreshing = false

			SupermarketApp.syncController.start(activity) { success ->
				if (success) {
					loadDeposit()
				}
			}

			loadDeposit()
		}
	}

	/**
	 * Reloading on every resume picks up changes saved in ActivityAddOrEditDeposit after the user
	 * returns.
	 */
	override fun onResume() {
		loadDeposit()
		super.onResume()
	}

	/**
	 * Clears lytAll first because this runs on every resume and refresh, and without that each
	 * call would append a second copy of every field.
	 */
	fun loadDeposit() {
		lytAll.removeAllViews()
		val db = SupermarketApp.database
		var moreInfo = ""
		var date = ""
		val cursor = db.rawQuery(
			"SELECT * FROM deposit where deposit_id = '$depositId'",
			null
		)

		if (cursor.moveToFirst()) {
			fundAccId = CursorUtils.getCursorLong(cursor, "fund_acc_id")
			payReceiveId = CursorUtils.getCursorLong(cursor, "pay_recive_id")
			chequeId = CursorUtils.getCursorLong(cursor, "cheque_id")
			personId = CursorUtils.getCursorLong(cursor, "person_id")
			withdrawalId = CursorUtils.getCursorLong(cursor, "withdrawal_id")
			date = CursorUtils.getCursorString(cursor, DepositRepository.dateTimeColumn)
			moreInfo = CursorUtils.getCursorString(cursor, DepositRepository.infoColumn)
			price = CursorUtils.getCursorDouble(cursor, "price")
			imageId = CursorUtils.getCursorLong(cursor, DepositRepository.getImageColumn())
		}

		// A missing row shows a message and closes the screen before any view is built.
		if (cursor.count == 0) {
			AppUtils.showMessage(this, R.string.no_deposit_found)
			cursor.close()
			finish()
			return
		}

		cursor.close()

		img = MyImageView(self, lytAll).imageView
		ImageLoader().loadImage(
			self, "deposit_$depositId",
			img,
			imageId
		)
		// The title depends on the fund account's type: receiveType shows pay_from_fund, any other
		// type shows receive_to_account. Tapping the field opens that account.
		EditFieldView(
			self, lytAll,
			FundAccFieldNames.getFundAccName(fundAccId),
			title = if (FundAccFieldNames.getType(fundAccId) == FundAccFieldNames.receiveType)
				getString(R.string.pay_from_fund) else getString(R.string.receive_to_account),
			onClick = { FundAccFieldNames.openFundAccount(this, fundAccId) }
		)
		EditFieldView(self, lytAll, PriceFormatter.format2(price), title = "${getString(R.string.title_rial)} (${SupermarketApp.currency})")
		EditFieldView(self, lytAll, date, title = getString(R.string.date))
		// Tapping this field opens the source record through openLinkedRecord.
		EditFieldView(self, lytAll, DepositRepository.getDepositTitle(depositId), title = getString(R.string.deposit_receipt), onClick = { openLinkedRecord(this) })
		EditFieldView(self, lytAll, moreInfo, false, title = getString(R.string.more_info))

		// Rows stored under the "deposit" key for this id are appended after the fixed fields.
		// Fonts are applied last so that they cover all of these views.
		ProductDao.showRecord(this, lytAll, "deposit", depositId)
		AppUtils.applyFontToViews(lytAll)
	}

	// Opens the record this deposit came from: a pay/receive, a cheque or a withdrawal.
	private fun openLinkedRecord(deposit: ActivityViewDeposit) {
		// The checks run in this order, so a deposit holding both a pay/receive id and a cheque id
		// opens only the pay/receive. When all three ids are 0, the tap does nothing.
		if (deposit.payReceiveId > 0) {
			PayReceiveTable.openViewer(deposit.self, deposit.payReceiveId)
		} else if (deposit.chequeId > 0) {
			ChequeRepository.openCheque(deposit, deposit.chequeId)
		} else if (deposit.withdrawalId > 0) {
			WithdrawalTable.openDetails(deposit, deposit.withdrawalId)
		}
	}
}
