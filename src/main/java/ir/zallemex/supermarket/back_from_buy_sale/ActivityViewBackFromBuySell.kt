/*
 * Shows one back_buy_sell record, identified by the "back_buy_sell_id" extra, and offers invoice,
 * edit and delete actions on it. onCreate picks the buyer-side or seller-side view permission
 * through isSellerSelf, wires the bottom bar and recalculates the amount. onResume and
 * swipe-to-refresh then rebuild the screen through populateViews, which reads the row directly
 * from the database. The companion object holds the action sheet, invoice options and delete flow
 * as static helpers so that other screens such as ActivityReport can call them with their own
 * activity and row index. Deletion runs in the background, and the calling screen is updated
 * afterwards.
 */
package ir.zallemex.supermarket.back_from_buy_sale

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.media.BackgroundThenUi
import app.media.Constants
import app.media.ImageLoader
import app.person.balance.PersonDao
import app.marketer.PermissionManager
import belvara.BelvaRaRepository
import buysell.BuySellRepository
import de.hdodenhof.circleimageview.CircleImageView
import database.TableSchema
import dialog.DialogBuilder
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4
import ir.zallemex.supermarket.invoice.utils.ActivityInvoiceSettings
import ir.zallemex.supermarket.product.product.ProductDao
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyImageView
import widgets.EditFieldView
import widgets.ExpandableSection

class ActivityViewBackFromBuySell : SecureBaseActivity() {
    /**
     * Id of the record on screen, taken from the intent extra; it stays 0 when the extra is
     * absent.
     */
    private var belvaRaId: Long = 0
    private var buyerId: Long = 0
    private var sellerId: Long = 0
    /**
     * True when isSellerSelf reports the seller side. It decides which view permission is checked
     * and which party row opens a person view.
     */
    private var isSeller = false
    /**
     * Filled from the row's updateTimeColumn in populateViews and passed to ImageLoader as its
     * last argument. showItemActionsDialog reads the same column through getLongValue.
     */
    private var ownerId: Long = 0

    lateinit var lytAll: LinearLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_frame_simple)
        belvaRaId = intent.getLongExtra("back_buy_sell_id", 0)

        // Must be computed before the permission checks below, because it selects which of the two
        // view permissions is tested.
        isSeller = BelvaRaRepository.instance.isSellerSelf(belvaRaId)
        setHeaderTitle(getString(R.string.view_back_buy_sale))

        this.lytAll = findViewById(R.id.lytAll)
        if (isSeller) {
            if (PermissionManager.instance.isDenied(
                    PermissionManager.instance._VIEW_BACK_SELL_PERMISSION,
                    belvaRaId
                )
            ) this.showErrorAndExit()
        } else {
            if (PermissionManager.instance.isDenied(
                    PermissionManager.instance._VIEW_BACK_BUY_PERMISSION,
                    belvaRaId
                )
            ) this.showErrorAndExit()
        }

        // The card opens the product edit screen for this record. The right text opens the same
        // action sheet other screens use, here with index 0 because there is no list row to
        // remove.
        bottomView.cardView.setOnClickListener { v: View? -> openEditProduct(v) }
        bottomView.txtRight.setOnClickListener { v: View? -> onItemActionClick(v) }
        val transactionRepository = BelvaRaRepository.instance
        // Recalculated once on create, so the first populateViews call from onResume shows an
        // amount that matches the stored items.
        transactionRepository.recalculateAmount(belvaRaId)

        super.swipeRefreshLayout.setOnRefreshListener {
            // The spinner is cleared at once. populateViews runs immediately with local data, and
            // runs again in the callback only when the sync reports success.
            super.swipeRefreshLayout.isRefreshing = false
            SupermarketApp.instance.syncController.start(
                this
            ) { sucess: Boolean -> if (sucess) this.populateViews() }
            populateViews()
        }
    }

    override fun onResume() {
        super.onResume()
        populateViews()
    }

    /**
     * Rebuilds the whole screen on every call. Clearing lytAll first keeps repeated calls from
     * onResume and refresh from duplicating rows.
     */
    fun populateViews() {
        lytAll!!.removeAllViews()
        // Reset before the query so a missing row does not keep the ids from an earlier pass.
        buyerId = 0
        sellerId = 0
        var amount = 0.0
        var description: String = ""
        var dateTime: String = ""
        val sql =
            "SELECT * FROM back_buy_sell WHERE back_buy_sell_id = '" + belvaRaId + "'"
        val cursor = SupermarketApp.instance.database.rawQuery(sql, null)
        // If no row matches, the defaults above stay in place. If several rows match, the values
        // of the last one are used.
        while (cursor.moveToNext()) {
            buyerId =
                Extensions.getCursorLong(cursor, "buyer_id")
            sellerId =
                Extensions.getCursorLong(cursor, "seller_id")
            amount = Extensions.getCursorDouble(
                cursor,
                "amount"
            )
            description = Extensions.getCursorString(cursor, BelvaRaRepository.instance.infoColumn)
            dateTime = Extensions.getCursorString(cursor, BelvaRaRepository.instance.dateTimeColumn)
            ownerId = Extensions.getCursorLong(cursor, BelvaRaRepository.instance.updateTimeColumn)
        }
        cursor.close()
        // Both parties unset means the record no longer exists
        if (buyerId == Constants.deletedId && sellerId == Constants.deletedId) {
            AppUtils.showMessage(this, R.string.tx_buy_sale_deleted)
            finish()
            return
        }
        // The image is added first, so it sits at the top of lytAll. Its name is "back_buy_sell_"
        // plus the id, so id 42 gives "back_buy_sell_42", the same name the action sheet loads.
        val imageManger = MyImageView(self, lytAll)
        img = imageManger.imageView
        val belvaRaImageName = "back_buy_sell_$belvaRaId"
        ImageLoader().loadImage(self, belvaRaImageName, img, ownerId)

        EditFieldView(
            self, lytAll,
            PersonDao.getName(buyerId),
            title = getString(R.string.buyer)
        ) {
            // The buyer row opens a person view only when isSeller is false. The seller row below
            // opens one only when isSeller is true.
            if (!isSeller) PersonDao.openPersonView(
                self, buyerId
            )
        }
        EditFieldView(
            self, lytAll,
            PersonDao.getName(sellerId),
            title = getString(R.string.seller)
        ) {
            if (isSeller) PersonDao.openPersonView(
                self, sellerId
            )
        }

        val amountText = PriceFormatter.format2(amount)
        // The label is the amount string followed by the app currency in parentheses.
        val caption = getString(R.string.amount) + " (" + SupermarketApp.instance.currency + ")"
        EditFieldView(self, lytAll, amountText, title = caption)

        val body = ExpandableSection(
            this,
            lytAll,
            title = getString(R.string.invoice_of_buy_sell)
        )
        body.lytBody.addView(
            BuySellRepository.instance.createInvoiceView(
                this,
                0,
                belvaRaId
            )
        )
        // A tap on the invoice body goes through showInvoiceOptions, which refuses records that
        // are not on the seller side.
        body.lytBody.setOnClickListener { v: View? -> openInvoiceOptions(v) }

        EditFieldView(
            self, lytAll, dateTime,
            title = getString(R.string.date_time)
        )
        EditFieldView(self, lytAll, description, false, title = getString(R.string.info))

        ProductDao.showRecord(
            this, lytAll,
            "back_buy_sell", belvaRaId
        )

        // Applied last, to the whole decor view, so every row added above gets the font.
        val rootView = window.decorView as ViewGroup
        AppUtils.applyFontToViews(rootView)
    }

    private fun openInvoiceOptions(v: View?) {
        showInvoiceOptions(self, belvaRaId)
    }

    private fun openEditProduct(v: View?) {
        startActivity(
            Intent(
                self,
                ActivityAddOrEditProductBack::class.java
            )
                .putExtra("back_buy_sell_id", belvaRaId)
        )
    }

    private fun onItemActionClick(v: View?) {
        showItemActionsDialog(self, belvaRaId, 0)
    }

    companion object {
        /**
         * Nothing is deleted unless the red-worded confirmation is accepted. index is carried
         * through unchanged to removeFromActivity.
         */
        fun confirmDelete(
            activity: SecureBaseActivity,
            id: Long,
            index: Int
        ) {
            val txt = AppUtils.wrapRedFont(activity.getString(R.string.are_you_sure_you_want_delete_item))
            val text = activity.getString(R.string.yes)
            AppDialogs.instance.showTwoButtonDialog(
                activity,
                txt, text
            ) { confirmDeleteAndRemove(activity, id, activity, index) }
        }

        /**
         * Callers pass the same activity as a and b. markDeleted runs off the UI thread, and
         * removeFromActivity runs after it finishes.
         */
        private fun confirmDeleteAndRemove(
            a: SecureBaseActivity, id: Long,
            b: SecureBaseActivity, index: Int
        ) {
            BackgroundThenUi(a, { markDeleted(id) }) {
                removeFromActivity(
                    b,
                    a,
                    index
                )
            }
        }

        private fun markDeleted(
            id: Long
        ) {
            // The record is deleted first, and TableSchema.applyUpdates runs only after
            // deleteBelvaRa returns.
            BelvaRaRepository.instance.deleteBelvaRa(id, true)
            TableSchema.applyUpdates()
        }

        private fun removeFromActivity(
            b: SecureBaseActivity,
            a: SecureBaseActivity, index: Int
        ) {
            // A report screen drops the row at index from both its lists and notifies the adapter.
            // The viewing screen closes, because its record is gone. Any other activity is left
            // unchanged.
            if (b is ActivityReport) {
                val aReport = b as ActivityReport
                // selectedRows.get(index) must be read here, before removeAt below shifts that
                // list, or the wrong entry would be removed from rows.
                aReport.rows.remove(aReport.selectedRows.get(index))
                aReport.adapter.notifyItemRemoved(index)
                aReport.selectedRows.removeAt(index)
            } else if (b is ActivityViewBackFromBuySell) {
                a.finish()
            }
        }

        /**
         * Only seller-side records get the two-button dialog. One button opens the invoice
         * settings screen and the other opens the A4 invoice.
         */
        fun showInvoiceOptions(activity: SecureBaseActivity, belvaRaId: Long) {
            if (!BelvaRaRepository.instance.isSellerSelf(belvaRaId)) {
                AppUtils.showMessage(activity, R.string.txt_invoice_not_allowed_on_this_type_of_receipt)
                return
            }
            AppDialogs.instance.showTwoButtonDialog(
                activity.self, activity.getString(R.string.txt_factor_options),
                activity.getString(R.string.txt_make_invoice_factor),
                activity.getString(R.string.txt_a4_factor), activity.getString(R.string.txt_factor_options),
                Runnable { openInvoiceSettings(activity, belvaRaId) }
            ) { openInvoiceA4(activity, belvaRaId) }
        }

        /**
         * Both invoice screens receive the id under the same "back_buy_sell_id" key that this
         * activity reads.
         */
        private fun openInvoiceA4(a: SecureBaseActivity, belvaRaId: Long) {
            a.startActivity(
                Intent(a.self, ActivityInvoiceA4::class.java)
                    .putExtra("back_buy_sell_id", belvaRaId)
            )
        }

        private fun openInvoiceSettings(a: SecureBaseActivity, belvaRaId: Long) {
            a.startActivity(
                Intent(
                    a.self,
                    ActivityInvoiceSettings::class.java
                )
                    .putExtra("back_buy_sell_id", belvaRaId)
            )
        }

        /**
         * Builds a bottom sheet with invoice, edit and delete rows. isSeller and ownerId are
         * fetched from the repository because the caller may be a screen without these fields.
         */
        fun showItemActionsDialog(
            activity: SecureBaseActivity,
            belvaRaId: Long, index: Int
        ) {
            val isSeller = BelvaRaRepository.instance.isSellerSelf(belvaRaId)
            val ownerId = BelvaRaRepository.instance.getLongValue(
                "back_buy_sell",
                BelvaRaRepository.instance.updateTimeColumn,
                belvaRaId
            )
            val dialog = DialogBuilder(activity)
            val view = activity.getLayoutInflater().inflate(R.layout.let_dialog_menu, null)
            val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)
            val imgProfile = view.findViewById<CircleImageView>(R.id.imgProfile)
            val txtTitle: TextView = view.findViewById(R.id.txtTitle)
            txtTitle.setText(activity.getText(R.string.tx_buy_sale))
            // Clears any earlier bitmap before ImageLoader sets the one for this record.
            imgProfile.setImageBitmap(null)
            val belvaRaImageName = "back_buy_sell_$belvaRaId"
            ImageLoader().loadImage(activity.self, belvaRaImageName, imgProfile, ownerId)

            AppUtils.addTitledRow(
                activity, lytAll!!, activity.getString(R.string.factor),
                activity.getString(R.string.tx_make_factor_and_view_print)
            ) {
                showInvoiceOptionsAndDismiss(
                    activity,
                    belvaRaId, dialog
                )
            }
            AppUtils.addTitledRow(
                activity, lytAll, activity.getString(R.string.edit_invoice),
                activity.getString(R.string.edit_invoice_info)
            ) {
                editAndDismiss(
                    activity,
                    belvaRaId, dialog
                )
            }
            AppUtils.addTitledRow(
                activity, lytAll, activity.getString(R.string.txt_delete_invoice),
                activity.getString(R.string.txt_delete_invoice_info)
            ) {
                // The delete path checks permissions first and only then asks for confirmation.
                deleteFromDialog(
                    isSeller, belvaRaId, activity, activity, index,
                    dialog
                )
            }
            AppUtils.showBottomSheet(activity.self, dialog, view)
        }

        private fun showInvoiceOptionsAndDismiss(
            a: SecureBaseActivity,
            belvaRaId: Long, dialog: DialogBuilder
        ) {
            showInvoiceOptions(a, belvaRaId)
            // Each row handler dismisses the sheet after starting its action.
            dialog.dismiss()
        }

        private fun editAndDismiss(a: SecureBaseActivity, belvaRaId: Long, dialog: DialogBuilder) {
            a.startActivity(
                Intent(
                    a.self,
                    ActivityAddOrEditProductBack::class.java
                )
                    .putExtra(
                        "back_buy_sell_id",
                        belvaRaId
                    )
            )
            dialog.dismiss()
        }

        private fun deleteFromDialog(
            isSeller: Boolean,
            belvaRaId: Long, a: SecureBaseActivity, b: SecureBaseActivity, index: Int, dialog: DialogBuilder
        ) {
            // An edit permission, chosen by seller or buyer side, guards deletion. When it is
            // denied, showErrorAndExit is called on a, the sheet is closed and no confirmation is
            // shown.
            if (isSeller) {
                if (PermissionManager.instance.isDenied(
                        PermissionManager.instance._EDIT_BACK_SELL_PERMISSION,
                        belvaRaId
                    )
                ) {
                    a.showErrorAndExit()
                    dialog.dismiss()
                    return
                }
            } else if (PermissionManager.instance.isDenied(
                    PermissionManager.instance._EDIT_BACK_BUY_PERMISSION,
                    belvaRaId
                )
            ) {
                a.showErrorAndExit()
                dialog.dismiss()
                return
            }
            // b is passed as the target so removeFromActivity can tell a report screen from the
            // viewing screen.
            confirmDelete(
                b,
                belvaRaId, index
            )
            dialog.dismiss()
        }
    }
}
