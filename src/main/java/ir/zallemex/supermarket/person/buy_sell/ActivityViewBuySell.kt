/*
 * Shows one buy/sell deal as a scrollable list of fields, and offers actions on it through a
 * bottom sheet. Each pass of refreshView first recalculates the deal. It then reads the deal's row
 * and rebuilds the whole layout from it, and onResume calls it every time the screen returns. The
 * companion functions take any SecureBaseActivity and a deal id, so list and report screens can
 * open the same action menu, invoice dialog and delete flow. After a deal is deleted,
 * confirmDelete updates the calling list or closes this screen, based on the activity's type.
 */
package ir.zallemex.supermarket.person.buy_sell

import app.account.AccountManager
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import belvara.BelvaRaRepository
import buysell.BuySellRepository
import app.cheque.ChequeRepository
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.github.alexzhirkevich.customqrgenerator.vector.QrCodeDrawable
import com.github.alexzhirkevich.customqrgenerator.vector.createQrVectorOptions
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorColor
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorBallShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorFrameShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoPadding
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorPixelShape
import database.DatabaseSetup
import database.LedgerQueries
import database.TableSchema
import de.hdodenhof.circleimageview.CircleImageView
import app.inout.InOutTable as InOutRepository
import ir.zallemex.supermarket.ActivityLists
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.cheque.ActivityAddOrEditCheque
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4
import ir.zallemex.supermarket.invoice.utils.ActivityInvoiceSettings
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import ir.zallemex.supermarket.product.product.ProductDao
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import app.media.BackgroundThenUi
import app.media.Constants
import app.media.ImageLoader
import network.JsonPostRequest
import app.marketer.PermissionManager
import app.person.balance.PersonDao
import premium.PremiumManager
import dialog.DialogBuilder
import sms.SmsSender
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.InfoDialogs
import tools.PriceFormatter
import tools.ProfitCalculator
import tools.activity.SecureBaseActivity
import tools.custom_views.MyImageView
import tools.custom_views.my_selector.MySelector
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive
import widgets.EditFieldView
import widgets.ExpandableSection

/**
 * isDefaultBuyer is true when the store itself is the buyer, so the deal is a purchase. When it is
 * false the deal is a sale. Most titles, buttons and permission checks branch on this flag.
 */
class ActivityViewBuySell : SecureBaseActivity() {
    /**
     * Read from the "buy_sell_id" intent extra in onCreate. Zero means the extra was absent, and
     * the screen closes.
     */
    private var buySellId: Long = 0
    private var buyerId: Long = 0
    private var sellerId: Long = 0
    private var isDefaultBuyer = false
    /**
     * Set by refreshView from the deal row. onResume passes it to ImageLoader with the deal's
     * image key, so it must be read before the image is loaded.
     */
    private var updateTime: Long = 0
    lateinit var lytAll: LinearLayout
    /**
     * Rebuilds every field from scratch, so calling it again after an edit, a payment or a sync
     * shows current values. The recalculation runs first so that the amount and pay columns read
     * below are up to date.
     */
    fun refreshView() {
        BuySellRepository.recalculateBuySell(buySellId)
        // Old views and field entries are dropped before new ones are added; without this, each
        // refresh would append a second copy of the screen.
        lytAll.removeAllViews()
        fields.clear()
        // Reset so that a missing or removed row leaves both ids at zero, not the values from the
        // previous refresh.
        buyerId = 0
        sellerId = 0
        var amount = 0.0
        var pay = 0.0
        var off = 0.0
        var offPercent = 0.0
        var info = ""
        var date_time = ""
        var invoiceNumber: Long
        var sendStatus: Int
        val cur = SupermarketApp.database.rawQuery("SELECT * FROM buy_sell where remove = 0 AND buy_sell_id = '" + buySellId + "' ;", null)
        sendStatus = 0
        invoiceNumber = 0
        // If more than one row matched, the values of the last one win. If none matched, every
        // value keeps the default set above.
        while (cur.moveToNext()) {
            buyerId = Extensions.getCursorLong(cur, "buyer_id")
            sellerId = Extensions.getCursorLong(cur, "seller_id")
            amount = Extensions.getCursorDouble(cur, "amount")
            pay = Extensions.getCursorDouble(cur, "pay")
            off = Extensions.getCursorDouble(cur, "off")
            offPercent = Extensions.getCursorDouble(cur, "off_percent")
            sendStatus = Extensions.getCursorInt(cur, "send_status")
            info = Extensions.getCursorString(cur, BuySellRepository.infoColumn)
            date_time = Extensions.getCursorString(cur, BuySellRepository.dateTimeColumn)
            invoiceNumber = Extensions.getCursorLong(cur, "invoice_number")
            updateTime = Extensions.getCursorLong(cur, BuySellRepository.updateTimeColumn)
        }
        cur.close()
        // A deal where the store is both buyer and seller is rejected, and the screen closes
        // before any view is built.
        if (buyerId == Constants.SELF_PERSON_ID && sellerId == Constants.SELF_PERSON_ID) {
            AppUtils.showMessage(this, R.string.invalid_deal)
            finish()
            return
        }
        // Recomputed from the row itself, so the flag follows any edit that swapped buyer and
        // seller since onCreate.
        isDefaultBuyer = buyerId == Constants.SELF_PERSON_ID
        img = MyImageView(self, lytAll) {
            AppDialogs.showImagePickerDialog(self)
        }.imageView
        // The shipping selector appears only for sales, and only when shipping control is enabled.
        if (!isDefaultBuyer && PremiumManager.isShippingControl) {
            val sendStatusSelector = MySelector(self, lytAll, title = getString(R.string.shipping))
            // items are listed in the order of send_status 7, 3, 0
            sendStatusSelector.addItem(SupermarketApp.context.getString(R.string.returned)) { BuySellRepository.setSendStatus(buySellId, 7) }
            sendStatusSelector.addItem(SupermarketApp.context.getString(R.string.sending)) { BuySellRepository.setSendStatus(buySellId, 3) }
            sendStatusSelector.addItem(SupermarketApp.context.getString(R.string.arrived)) { BuySellRepository.setSendStatus(buySellId, 0) }
            // Maps the stored status to a selector index: 7 to 0, 3 to 1 and 0 to 2. Any other
            // value leaves nothing selected. The selection is posted so it runs after the selector
            // is laid out, and it is not animated.
            when (sendStatus) {
                0 -> {
                    sendStatusSelector.post { sendStatusSelector.selectItemAt(2, animate = false) }
                }
                3 -> {
                    sendStatusSelector.post { sendStatusSelector.selectItemAt(1, animate = false) }
                }
                7 -> {
                    sendStatusSelector.post { sendStatusSelector.selectItemAt(0, animate = false) }
                }
            }
        }
        val currency = SupermarketApp.currency
        // Tapping the buyer opens that person only when the buyer is not the store. The seller
        // field below does the opposite, so only the other party is ever clickable.
        EditFieldView(
                self,
                lytAll,
                PersonDao.getName(buyerId),
                title = getString(R.string.buyer))
        { if (!isDefaultBuyer) PersonDao.openPersonView(self, buyerId) }
        EditFieldView(
                self,
                lytAll,
                PersonDao.getName(sellerId),
                title = getString(R.string.seller))
        { if (isDefaultBuyer) PersonDao.openPersonView(self, sellerId) }
        EditFieldView(
                self,
                lytAll,
                PriceFormatter.formatSignedOption(amount),
                title = (if (isDefaultBuyer) getString(R.string.bought_desc) else getString(R.string.asset_sell_description))
                        + " (" + currency + ")")
        val btn = EditFieldView(
                self,
                lytAll,
                PriceFormatter.formatSignedOption(pay),
                title = (if (isDefaultBuyer) getString(R.string.paid) else getString(R.string.recieved)) + " (" + currency + ")")
        // The button opens the payment list for purchases and the receipt list for sales. Both
        // pass the deal id so the list can be filtered to this deal.
        btn.addButton(if (isDefaultBuyer) getString(R.string.payment) else getString(R.string.recieve), R.string.icon_arrow_left) {
            if (isDefaultBuyer) {
                startActivity(Intent(self, ActivityLists::class.java).putExtra("table_name", ActivityLists.getClientPayCode()).putExtra("buy_sell_id", buySellId))
            } else {
                startActivity(Intent(self, ActivityLists::class.java).putExtra("table_name", ActivityLists.getSupplierRecieveCode()).putExtra("buy_sell_id", buySellId))
            }
        }
        val chequeSum = ChequeRepository.getTotalForDeal(buySellId)
        val btn2 = EditFieldView(
                self,
                lytAll,
                PriceFormatter.formatSignedOption(chequeSum),
                title = "${getString(R.string.cheques)} ($currency)")
        btn2.addButton(getString(R.string.cheques_view),
                R.string.icon_arrow_left) {
            startActivity(Intent(self, ActivityLists::class.java).putExtra("table_name", "cheque").putExtra("buy_sell_id", buySellId))
        }
        // The section body holds a compact invoice view of the deal. Tapping it opens the dialog
        // that chooses between invoice settings and the A4 invoice.
        val invoceSection = ExpandableSection(
                this,
                lytAll,
                title = if (isDefaultBuyer) getString(R.string.bill_purchase) else getString(R.string.bill_sell)
        )
        invoceSection.lytBody.addView(BuySellRepository.createInvoiceView(this, buySellId, 0))
        invoceSection.lytBody.setOnClickListener { openInvoiceDialog(self, buySellId) }
        // A fixed discount row is shown only when the stored amount is positive.
        if (off > 0) {
            EditFieldView(
                    self,
                    lytAll,
                    PriceFormatter.formatSignedOption(off),
                    title = getString(R.string.price_off) + " (" + currency + ")")
        }
        // The percentage discount is turned into an amount. For example, rows of 2 × 50 and 1 ×
        // 100 sum to 200, and 10 percent gives an off of 20. This value replaces the stored fixed
        // off, and the admin profit row below subtracts it.
        if (offPercent > 0) {
            // the discount is a percentage of the sum of the deal's item rows
            val cur3 = SupermarketApp.database.rawQuery("SELECT * FROM in_out WHERE buy_sell_id = " + buySellId + " and " + InOutRepository.removeColumn + " = 0", null)
            var profit = 0.0
            while (cur3.moveToNext()) {
                val price = Extensions.getCursorDouble(cur3, "price")
                // A row counts whichever of input or output is larger, so purchase rows and sale
                // rows are both handled by the same sum.
                val count = Math.max(Extensions.getCursorDouble(cur3, "input"), Extensions.getCursorDouble(cur3, "output"))
                profit = AppUtils.sumPrecise(profit, count * price)
            }
            cur3.close()
            off = profit * offPercent / 100
            EditFieldView(
                    self,
                    lytAll,
                    (PriceFormatter.formatSignedOption(offPercent)
                            + " " + getString(R.string.of)
                            + " (" + PriceFormatter.formatSignedOption(off) + " " + currency + ")"),
                    title = getString(R.string.price_off) + " (" + currency + ")")
        }
        EditFieldView(
                self,
                lytAll,
                date_time,
                title = if (isDefaultBuyer) getString(R.string.date_buy) else getString(R.string.date_sell))
        // The invoice number row is shown only for sales.
        if (!isDefaultBuyer) EditFieldView(
                self,
                lytAll,
                "" + invoiceNumber,
                title = getString(R.string.invoice_number))
        EditFieldView(
                self,
                lytAll,
                info,
                false,
                title = getString(R.string.hint_info))
        val chequeSumValue3 = ChequeRepository.getTotalForDeal(buySellId)
        // What is still owed is amount minus cash paid minus cheques. For example, 1000 − 300 −
        // 200 leaves 500 shown in the header.
        val remainingAmount = AppUtils.sumPrecise(amount, -pay, -chequeSumValue3)
        val txtMaster = findViewById<TextView>(R.id.txt_master)
        txtMaster.setText(getString(R.string.remaining) + " " + PriceFormatter.format2(remainingAmount) + " " + currency)
        // The profit row is added only for sales, and only for admins. Its text arrives through a
        // callback, so a wait indicator is shown until the balance returns. The shown profit is
        // that balance minus the discount computed above.
        if (!isDefaultBuyer && PermissionManager.isAdmin()) {
            val b = EditFieldView(
                    this,
                    lytAll,
                    title = getString(R.string.profit_deal) + " (" + currency + ")")
            b.showWaitBtn()
            ProfitCalculator().loadBalance(this, buySellId) { balance ->
                b.applyText(PriceFormatter.formatPlain(AppUtils.sumPrecise(balance, -off)))
                b.hideWait()
            }
        }
        // The returned-products row appears only when the deal has at least one linked in_out row.
        // Tapping it opens the list filtered to this deal's returns.
        if (BelvaRaRepository.getLinkedInOutIds(buySellId).size > 0) {
            EditFieldView(
                    this,
                    lytAll,
                    getString(R.string.products_return_desc),
                    title = getString(R.string.products_return_title))
            { startActivity(Intent(self, ActivityLists::class.java).putExtra("table_name", "back_buy_sell").putExtra("buy_sell_id", buySellId)) }
        }
        // Appends the deal's product records to the same layout. The font pass then runs last so
        // it also reaches every view added during this refresh.
        ProductDao.showRecord(this, lytAll, "buy_sell", buySellId)
        val root = window.decorView
        AppUtils.applyFontToViews(root as ViewGroup)
    }

    /**
     * Sets up the header, permission checks and buttons once. The field content itself is built
     * later by refreshView, which onResume calls.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_buy_sell)
        buySellId = intent.getLongExtra("buy_sell_id", 0)
        // Read before lytAll exists so the header title and the permission check can pick purchase
        // or sale. refreshView later recomputes the flag from the deal row.
        isDefaultBuyer = BuySellRepository.isDefaultBuyer(buySellId)
        val headerTitle = getString(if (isDefaultBuyer) R.string.buy_deal else R.string.sell_deal)
        setHeaderTitle(headerTitle)
        // getLongExtra returns 0 when the extra is missing, and that is treated as a deal that
        // does not exist.
        if (buySellId == 0L) {
            AppUtils.showMessage(this, R.string.code_not_exist)
            finish()
            return
        }
        // Purchases are checked against the view-buy permission and sales against the view-sell
        // permission, each for this deal id.
        if (isDefaultBuyer) {
            if (PermissionManager.isDenied(PermissionManager._VIEW_BUY_PERMISSION, buySellId)) {
                showErrorAndExit()
            }
        } else {
            if (PermissionManager.isDenied(PermissionManager._VIEW_SELL_PERMISSION, buySellId)) {
                showErrorAndExit()
            }
        }
        lytAll = findViewById(R.id.lyt_all)
        findViewById<View>(R.id.btn_edit).setOnClickListener {
            startActivity(Intent(self, ActivityAddOrEditBuySell::class.java).putExtra("buy_sell_id", buySellId))
        }
        // Position 0 is passed because, from this screen, a delete only closes the activity and
        // never touches a list.
        findViewById<View>(R.id.btn_action).setOnClickListener { showActionMenu(self, buySellId, 0) }
        // The spinner is stopped at once and the local data is shown again right away. A sync with
        // the server runs alongside, and the view is rebuilt a second time only if the sync
        // reports server changes.
        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.setRefreshing(false)

            SupermarketApp.syncController.start(this) { serverHasChanged ->
                if (serverHasChanged) {
                    refreshView()
                }
            }
            refreshView()
        }
    }

    /**
     * Drafts are deleted before the refresh so the rebuilt view does not pick them up. The image
     * is loaded after refreshView because that call sets both the image view and updateTime.
     */
    override fun onResume() {
        super.onResume()
        DatabaseSetup.deleteDrafts()
        refreshView()
        val imageLoader = ImageLoader()
        imageLoader.loadImage(this, "buy_sell_$buySellId", img, updateTime)
    }

    companion object {
        /**
         * Asks the server for an online copy of the invoice, showing a loading dialog while it
         * waits. On success the response is treated as the invoice link. It is shown in a dialog
         * with buttons to open it and copy it, plus a QR code encoding the same text.
         */
        fun sendInvoiceOnline(activity: SecureBaseActivity, buySellId: Long) {
            val dialog = AppUtils.createLoadingDialog(activity)
            val listener = Response.Listener<String> { response ->
                AppUtils.dismissSafely(dialog)
                // The server signals failure with the literal body "error". Any other body is used
                // as the link.
                if (response == "error") {
                    AppUtils.showMessage(activity, R.string.error_unknown)
                } else {
                    val v = activity.getLayoutInflater().inflate(R.layout.dialog_export_to_excel, null)
                    // This styled dialog shadows the loading dialog of the same name, which was
                    // already dismissed above. It is shown only while the activity is not
                    // finishing.
                    val dialog = AppDialogs.createStyledDialog(activity, v)
                    if (!activity.isFinishing()) {
                        activity.runOnUiThread { dialog.show() }
                    }
                    val lyt_all = v.findViewById<LinearLayout>(R.id.lyt_all)
                    val txt_info = v.findViewById<TextView>(R.id.txt_info)
                    val txt_url = v.findViewById<TextView>(R.id.txt_url)
                    val btn_open = v.findViewById<TextView>(R.id.btn_open_url)
                    btn_open.text = activity.getString(R.string.view)
                    val btn_copy = v.findViewById<TextView>(R.id.btn_copy)
                    btn_copy.text = activity.getString(R.string.copy)
                    txt_info.text = Html.fromHtml(activity.getString(R.string.bill_invoice_online))
                    txt_url.text = Html.fromHtml(response)
                    btn_open.setOnClickListener {
                        AppUtils.openUrl(activity, response)
                        dialog.dismiss()
                    }
                    btn_copy.setOnClickListener {
                        AppUtils.copyToClipboard(activity, response)
                        dialog.dismiss()
                    }
                    AppUtils.applyFontToViews(v as ViewGroup)
                    // QR code of the returned invoice link
                    val options = createQrVectorOptions {

                        // padding between image and qr
                        padding = .125f

                        // background of qr code
                        background {
                            drawable = ContextCompat.getDrawable(activity, R.drawable.qr_back)
                        }

                        logo {
                            drawable = ContextCompat.getDrawable(activity, R.drawable.ic_launcher)
                            size = .25f
                            padding = QrVectorLogoPadding.Natural(.2f)
                            shape = QrVectorLogoShape.Circle

                        }


                        colors{
                            light=QrVectorColor.Solid( ContextCompat.getColor(activity, R.color.white) )
                            dark = QrVectorColor.Solid( ContextCompat.getColor(activity, R.color.textColorPrimary) )
                        }
                        shapes {
                            pixel = QrVectorPixelShape.RoundCorners(.5f)
                            ball = QrVectorBallShape.RoundCorners(.25f)
                            frame = QrVectorFrameShape.RoundCorners(.25f)
                        }

                    }
                    // The QR code encodes the raw server response as a URL.
                    val image = QrCodeDrawable(
                            com.github.alexzhirkevich.customqrgenerator.QrData.Url(response),
                            options)
                    val img = ImageView(activity)
                    img.setImageDrawable(image)
                    lyt_all.addView(img)
                    lyt_all.setGravity(Gravity.CENTER)
                    // Width and height are set after addView because LinearLayout gives the child
                    // default layout params at that point. Before that, the image view has none to
                    // edit.
                    img.getLayoutParams().width = AppUtils.getDimension2(R.dimen.qrImageSize).toInt()
                    img.getLayoutParams().height = AppUtils.getDimension2(R.dimen.qrImageSize).toInt()
                    // Three empty text views add blank space below the QR code.
                    run {
                        val empty = TextView(activity)
                        lyt_all.addView(empty)
                    }
                    run {
                        val empty = TextView(activity)
                        lyt_all.addView(empty)
                    }
                    run {
                        val empty = TextView(activity)
                        lyt_all.addView(empty)
                    }
                }
            }
            val errorListener = Response.ErrorListener { error ->
                AppUtils.dismissSafely(dialog)
                AppUtils.showVolleyError(activity, error)
            }
            val jsonRequest: Request<*> = AddInvoiceRequest(buySellId, listener, errorListener)
            // Timeout is 60 × 3 × 1000 = 180000 ms, with zero retries and a backoff multiplier of
            // 1. The request is therefore sent once and given up to three minutes.
            jsonRequest.setRetryPolicy(DefaultRetryPolicy(60 * 3 * 1000, 0, 1f))
            SupermarketApp.addToRequestQueue(jsonRequest, "")
        }

        /**
         * Offers two choices for the deal's invoice. The lambda before the trailing one opens
         * invoice settings, and the trailing lambda opens the A4 invoice view, both keyed by the
         * deal id.
         */
        fun openInvoiceDialog(activity: SecureBaseActivity, buySellId: Long) {
            AppDialogs.showTwoButtonDialogWithDefaults(
                    activity,
                    activity.getString(R.string.show_invoice),
                    activity.getString(R.string.change_settings),
                    activity.getString(R.string.view),
                    activity.getString(R.string.show_invoice),
                    {
                        activity.startActivity(Intent(activity, ActivityInvoiceSettings::class.java)
                                .putExtra("buy_sell_id", buySellId))
                    }
            ) {
                activity.startActivity(Intent(activity, ActivityInvoiceA4::class.java).putExtra("buy_sell_id", buySellId))
            }
        }

        /**
         * Builds the deal's bottom-sheet menu. Rows appear in the order they are added, and some
         * depend on premium features or on whether the deal is a sale. The payer is always the
         * buyer and the receiver always the seller. Those two ids are passed to the payment and
         * cheque screens so they start filled in.
         */
        fun showActionMenu(activity: SecureBaseActivity, buySellId: Long, position: Int) {
            val buySell = LedgerQueries.loadBuySell(buySellId)
            val payerId = buySell.buyerId
            val receiverId = buySell.sellerId
            val updateTime = BuySellRepository.getLongValue("buy_sell", BuySellRepository.updateTimeColumn, buySellId)
            val isDefaultBuyer = payerId == Constants.SELF_PERSON_ID
            val dialog = DialogBuilder(activity)
            val v = activity.layoutInflater.inflate(R.layout.bottom_sheet_action_products, null)
            val lytMenu = v.findViewById<LinearLayout>(R.id.lyt_all)
            val imgContact = v.findViewById<CircleImageView>(R.id.img_contact)
            val txtTitle = v.findViewById<TextView>(R.id.txt_title)
            val title = activity.getText(R.string.title_bill)
            txtTitle.text = title
            imgContact.setImageBitmap(null)
            val loader = ImageLoader()
            loader.loadImage(activity, "buy_sell_$buySellId", imgContact, updateTime)
            // Cloud SMS appears only for sales, and only when the SMS panel is enabled. Confirming
            // the dialog sends the sale SMS for this deal.
            if (PremiumManager.isSmsPanel() && !isDefaultBuyer) {
                AppUtils.addTitledRow(activity,
                        lytMenu,
                        activity.getString(R.string.send_sms) + " (" + activity.getString(R.string.cloud) + ")",
                        activity.getString(R.string.send_sms_desc))
                {
                    val msg = activity.getString(R.string.send_sell_sms)
                    AppDialogs.showTwoButtonDialogWithDefaults(activity,
                            "ارسال پیامک فروش", "", msg, "") {
                        SmsSender.sendSellSms(activity, buySellId)
                    }
                    dialog.dismiss()
                }
            }
            // Online invoice appears only on premium server accounts.
            if (PremiumManager.isPremiumServer)
                AppUtils.addTitledRow(activity,
                        lytMenu,
                        activity.getString(R.string.bill_invoice_online),
                        activity.getString(R.string.send_bill_desc))
                {
                    sendInvoiceOnline(activity, buySellId)
                    dialog.dismiss()
                }
            AppUtils.addTitledRow(activity,
                    lytMenu,
                    activity.getString(R.string.edit),
                    activity.getString(R.string.edit_message))
            {
                activity.startActivity(Intent(activity, ActivityAddOrEditBuySell::class.java).putExtra("buy_sell_id", buySellId))
                dialog.dismiss()
            }
            // Unlike the other rows, this one leaves the sheet open while the invoice dialog
            // shows.
            AppUtils.addTitledRow(activity,
                    lytMenu,
                    activity.getString(R.string.view_invoice),
                    activity.getString(R.string.view_bill_desc))
            {
                openInvoiceDialog(activity, buySellId)
            }
            // The row title reads pay for purchases and receive for sales. Both open the same
            // pay/receive editor with this deal's parties.
            run {
                val title = activity.getString(if (isDefaultBuyer) R.string.pay_title else R.string.receive_title)
                val desc = activity.getString(R.string.pay_recive_edit_msg)
                AppUtils.addTitledRow(activity,
                        lytMenu,
                        title,
                        desc)
                {
                    activity.startActivity(Intent(activity, ActivityAddOrEditPayRecive::class.java)
                            .putExtra("buy_sell_id", buySellId)
                            .putExtra("payer_id", payerId)
                            .putExtra("receiver_id", receiverId)
                    )
                    dialog.dismiss()
                }
            }
            AppUtils.addTitledRow(activity,
                    lytMenu,
                    activity.getString(R.string.add_cheque),
                    activity.getString(R.string.edit_cheque_message))
            {
                activity.startActivity(Intent(activity, ActivityAddOrEditCheque::class.java)
                        .putExtra("buy_sell_id", buySellId)
                        .putExtra("payer_id", payerId)
                        .putExtra("receiver_id", receiverId)
                )
                dialog.dismiss()
            }
            AppUtils.addTitledRow(activity,
                    lytMenu,
                    activity.getString(R.string.report_profit),
                    activity.getString(R.string.send_sms_desc))
            {
                InfoDialogs.showDetailedDialog(activity, buySellId)
                dialog.dismiss()
            }
            // Deleting needs the edit-buy or edit-sell permission for this deal. When it is
            // denied, the lambda returns before the confirmation, and the sheet is not dismissed.
            AppUtils.addTitledRow(activity,
                lytMenu,
                activity.getString(R.string.delete_simple_bills),
                activity.getString(R.string.delete_bills_desc))
            {
                if (isDefaultBuyer) {
                    if (PermissionManager.isDenied(PermissionManager._EDIT_BUY_PERMISSION, buySellId)) {
                        activity.showErrorAndExit()
                        return@addTitledRow Unit
                    }
                } else {
                    if (PermissionManager.isDenied(PermissionManager._EDIT_SELL_PERMISSION, buySellId)) {
                        activity.showErrorAndExit()
                        return@addTitledRow Unit
                    }
                }
                Companion.confirmDelete(activity, buySellId, position)
                dialog.dismiss()
            }
            AppUtils.showBottomSheet(activity, dialog, v)
        }

        /**
         * Asks for confirmation, then deletes the deal and applies table updates on a background
         * thread. The second block runs on the UI thread afterwards and adjusts whichever screen
         * started the delete. position must be the deal's index in that screen's visible list.
         */
        fun confirmDelete(activity: SecureBaseActivity, buySellId: Long, position: Int) {
            val message = activity.getString(R.string.delete_bill_title)
            val boldMsg = AppUtils.wrapRedFont(message)
            val desc = activity.getString(R.string.delete_msg)
            AppDialogs.showTwoButtonDialogWithDefaults(activity,
                    boldMsg,
                    desc) {
                BackgroundThenUi(
                        activity,
                        {
                            BuySellRepository.deleteBuySell(buySellId, true)
                            TableSchema.applyUpdates()
                        },
                        {
                            // remove the deleted row from the calling list, or close this screen
                            when (activity) {
                                is ActivityReport -> {
                                    // The row object is looked up by position before removeAt,
                                    // since removing first would shift indexes and drop the wrong
                                    // entry from the full list. The adapter is told the exact
                                    // index so only that item animates out.
                                    activity.rows.remove(activity.selectedRows.get(position))
                                    activity.adapter.notifyItemRemoved(position)
                                    activity.selectedRows.removeAt(position)
                                }
                                is ActivityLists -> {
                                    // Same order as for the report: remove from the full list by
                                    // the object at that position, notify the adapter, then remove
                                    // it from the filtered list.
                                    activity.allList.remove(activity.filteredList.get(position))
                                    activity.adapter.notifyItemRemoved(position)
                                    activity.filteredList.removeAt(position)
                                }
                                is ActivityViewBuySell -> {
                                    // On the deal's own screen there is no list, so the activity
                                    // closes instead.
                                    activity.finish()
                                }
                            }
                        })

            }
        }

        /**
         * A POST to the invoice endpoint that asks the server to create an online invoice for one
         * deal. The listener receives the response body as a string.
         */
        class AddInvoiceRequest(private val buySellId: Long, listener: Response.Listener<String>?, errorListener: Response.ErrorListener?) : JsonPostRequest(Request.Method.POST, "https://www.backend.example/app/supermarket/invoice.php", listener, errorListener)
        {
            /**
             * Starts from the shared request params, then adds the action name, the deal id and
             * the current account's username and password.
             */
            override fun getParams(): MutableMap<String, String> {
                val params = AppUtils.buildRequestParams()
                params["action"] = "add_invoice_online"
                params["buy_sell_id"] = "" + buySellId
                params["username"] = AccountManager.getUserName()
                params["password"] = AccountManager.getPassword()
                return params
            }
        }
    }
}
