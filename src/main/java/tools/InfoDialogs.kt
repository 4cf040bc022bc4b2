/*
 * Builds three editable text dialogs about a person: a plain balance note, a buy/sell record with
 * invoice and balance toggles, and a pay/receive record with a balance toggle. Each dialog reads
 * its data from the DAO, repository and ledger helpers, fills an editable note, and wires its
 * share label to a handler. That handler reads the note's current text, opens the share dialog
 * with the person's phone and dismisses the first dialog. The share dialog offers two rows: one
 * passes the text to AppUtils.shareText, the other to AppUtils.sendSms with the phone number, both
 * after AppUtils.toPersianDigits.
 */
package tools

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import buysell.BuySellRepository
import app.cheque.ChequeRepository
import com.rey.material.widget.CheckBox
import database.LedgerQueries
import app.inout.InOutTable
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.Extensions as CommonUtils
import app.media.Constants
import payment.PayReceiveTable
import app.person.balance.PersonDao
import app.settings.DebitPrefs
import tools.custom_views.MyEditText
import widgets.FormViews

/**
 * Dialogs that compose a shareable text about a person's balance, a buy/sell record
 * or a payment, plus the share sheet they hand off to.
 */
object InfoDialogs {
    /**
     * Line separator used by every text builder and by the checkbox refresh, so drafts and the
     * parts added by the toggles join the same way.
     */
    private var newline = "\n"

    /**
     * Drafts a balance note for person_id that the user can edit before sharing: an optional name
     * prefix, the DebitPrefs draft text, then one balance line whose label depends on the sign.
     */
    fun showInfoDialog(activity: Activity, person_id: Long) {

        val dialog_builder = AlertDialog.Builder(activity)
        val root_view = activity.layoutInflater.inflate(R.layout.drawer_simple_dialog, null)
        dialog_builder.setView(root_view)
        val dialog = dialog_builder.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Showing is skipped while the activity is finishing, but the views below are still looked
        // up and filled on root_view.
        if (!activity.isFinishing)
            dialog.show()

        val title = root_view.findViewById<TextView>(R.id.shareTitle)

        val linearLayout = root_view.findViewById<View>(R.id.checkBoxLayout)
        // This dialog has no checkboxes, so their container is hidden.
        linearLayout.visibility = View.GONE

        val shareImage = root_view.findViewById<TextView>(R.id.txShare)
        shareImage.setText(activity.getText(R.string.send_sms))
        title.setText(R.string.simple_debit_draft)


        val note_edit_text = root_view.findViewById<MyEditText>(R.id.et_note)
        note_edit_text.visibility = View.VISIBLE
        note_edit_text.setMaxLine(50)
        note_edit_text.setMaxLenght(5000)

        val phone = PersonDao.getPhone(person_id)
        val balance = PersonDao.getBalance(person_id)

        // With isInsertPersonName on, the draft starts with the person's name followed by
        // DebitPrefs.extensionName; otherwise it starts empty.
        var txt: String
        if (DebitPrefs.isInsertPersonName) {
            val person_name = PersonDao.getName(person_id)
            txt = person_name + " " + DebitPrefs.extensionName
        } else {
            txt = ""
        }
        txt += DebitPrefs.personDebitDraft

        val application = SupermarketApp

        // A negative balance is printed negated under the your_debt_to_you label, e.g. -250.0 is
        // passed to format2 as 250.0; zero and positive balances use his_debt_to_you unchanged.
        if (balance < 0.0)
            txt += " $newline " + activity.getString(R.string.your_debt_to_you) + " : " + PriceFormatter.format2(-balance) + " " + application.currency
        else
            txt += " $newline " + activity.getString(R.string.his_debt_to_you)  + " : " + PriceFormatter.format2(balance) + " " + application.currency

        note_edit_text.setText(txt)

        // The handler reads the note at click time, so the user's edits are what gets shared.
        shareImage.setOnClickListener { v -> shareAndClose(activity, note_edit_text, phone, dialog, v) }

        val cancel_button = root_view.findViewById<View>(R.id.btn_save)
        // The btn_save view is hidden, leaving the share label as the only action.
        cancel_button.visibility = View.GONE

        AppUtils.applyFontToViews(root_view as ViewGroup)

    }

    /**
     * Drafts a message for the buy/sell record id: a header with invoice number, total, discount,
     * paid amount and remaining debit, plus two checkboxes that add the invoice lines and the
     * person's balance summary.
     */
    fun showDetailedDialog(activity: Activity, id: Long) {

        val dialog_builder = AlertDialog.Builder(activity)
        val root_view = activity.layoutInflater.inflate(R.layout.drawer_simple_dialog, null)
        dialog_builder.setView(root_view)
        val dialog: AlertDialog
        dialog = dialog_builder.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)
        if (!activity.isFinishing)
            dialog.show()

        val linearLayout = root_view.findViewById<LinearLayout>(R.id.myLayout)

        val title = root_view.findViewById<TextView>(R.id.shareTitle)
        val checkBoxLayout = root_view.findViewById<View>(R.id.checkBoxLayout)
        checkBoxLayout.visibility = View.GONE

        val shareImage = root_view.findViewById<TextView>(R.id.txShare)
        shareImage.setText(activity.getText(R.string.send_sms))
        title.setText(R.string.buy_sell_credit_draft)

        val note_edit_text = root_view.findViewById<MyEditText>(R.id.et_note)
        note_edit_text.setBgColor(CommonUtils.getActivityColor(activity, R.color.colorPrimary))
        note_edit_text.setTxtColor(CommonUtils.getActivityColor(activity, R.color.colorWhite))
        note_edit_text.visibility = View.VISIBLE
        note_edit_text.setMaxLine(50)
        note_edit_text.setMaxLenght(5000)

        val checkBox_buyer = FormViews.createCheckBox(activity, linearLayout, activity.getString(R.string.buyer))
        val checkBox_seller = FormViews.createCheckBox(activity, linearLayout, activity.getString(R.string.seller))

        checkBox_buyer.applyStyle(R.style.app_check_box2)
        checkBox_seller.applyStyle(R.style.app_check_box2)

        checkBox_buyer.setTextColor(CommonUtils.getActivityColor(activity, R.color.colorWhite))
        checkBox_seller.setTextColor(CommonUtils.getActivityColor(activity, R.color.colorWhite))

        // isDefaultBuyer decides whether the prefix ends with DebitPrefs.buyDebit or
        // DebitPrefs.sellDebit.
        val is_default = BuySellRepository.isDefaultBuyer(id)
        val bs = LedgerQueries.loadBuySell(id)

        // The counterpart is the larger of buyerId and sellerId, e.g. buyer 0 and seller 17 gives
        // person 17; that person's name, balance and phone are used below.
        val person_id = Math.max(bs.buyerId, bs.sellerId)
        val difference: Double
        var discount = ""
        var summary = ""
        // The invoice block is built once here and appears in the note only while the buyer box is
        // checked.
        val invoice = newline + activity.getString(R.string.invoice) + " : " + newline + BuySellRepository.buildInvoiceText(id)

        // Cheques tied to this deal count as paid, alongside pay.
        val paid = bs.pay + ChequeRepository.getTotalForDeal(id)
        val database = SupermarketApp.database
        // Sums this record's in_out rows whose removeColumn is 0, further narrowed by
        // SupermarketApp.sqlFilter. Each row adds the larger of input and output times price
        // through AppUtils.sumPrecise, e.g. input 3, output 0, price 50 adds 150.
        val cursor = database.rawQuery("SELECT * FROM in_out WHERE buy_sell_id = " + id + " and " + InOutTable.removeColumn + " = 0 " + SupermarketApp.sqlFilter, null)
        var total_inventory = 0.0
        while (cursor.moveToNext()) {
            val input = CommonUtils.getCursorDouble(cursor, "input")
            val output = CommonUtils.getCursorDouble(cursor, "output")
            val price = CommonUtils.getCursorDouble(cursor, "price")
            total_inventory = AppUtils.sumPrecise(total_inventory, Math.max(input, output) * price)
        }
        cursor.close()

        var debit_prefix = ""
        val application = SupermarketApp

        if (DebitPrefs.isInsertPersonName) {
            val person_name = PersonDao.getName(person_id)
            debit_prefix = person_name + " " + DebitPrefs.extensionName
        }

        if (is_default)
            debit_prefix += DebitPrefs.buyDebit
        else
            debit_prefix += DebitPrefs.sellDebit

        // Remaining debit is the sale price minus paid, e.g. sellPrice 1000 with pay 300 and 200
        // in cheques gives 500; it goes negative when more than the price was paid.
        difference = bs.sellPrice - paid

        // A percentage discount takes priority and is applied to the summed in_out total, e.g. 10
        // percent of 2000 shows 200 followed by (10 %). The fixed off amount is shown only when
        // offPercent is not positive; with neither set, the discount line is empty.
        if (bs.offPercent > 0) {
            val discount_amount = bs.offPercent * total_inventory / 100
            discount = activity.getString(R.string.discount) + " : " + PriceFormatter.format2(discount_amount) + " " + application.currency + " (" + PriceFormatter.format2(bs.offPercent) + " %)" + newline
        } else if (bs.off > 0) {
            discount = activity.getString(R.string.discount) + " : " + PriceFormatter.format2(bs.off) + " " + application.currency + newline
        }

        // This base text is what the checkbox handlers rebuild from, so any manual edits in the
        // note are replaced whenever a box is toggled.
        var txt = debit_prefix + newline + activity.getString(R.string.debit_title_hint) + " : " + bs.invoiceNumber + newline +
                activity.getString(R.string.total) + " : " + PriceFormatter.format2(total_inventory) + " " + application.currency + newline + discount +
                activity.getString(R.string.paid_amount) + " : " + PriceFormatter.format2(paid) + " " + application.currency + newline +
                activity.getString(R.string.debit) + " : " + PriceFormatter.format2(difference) + " " + application.currency

        note_edit_text.setText(txt)

        val balance = PersonDao.getBalance(person_id)
        val phone = PersonDao.getPhone(person_id)

        // Same sign rule as in showInfoDialog: a negative balance is printed negated under
        // your_debt_to_you.
        if (balance < 0)
            summary = activity.getString(R.string.your_debt_to_you) + " : " + PriceFormatter.format2( -balance) + " " + application.currency
        else
            summary = activity.getString(R.string.his_debt_to_you) + " : " + PriceFormatter.format2(balance) + " " + application.currency

        // Both boxes end in refreshNoteText, which reads the state of both boxes rather than only
        // the one that changed, so the note always matches the current pair.
        val checkBoxListener = CompoundButton.OnCheckedChangeListener { button, isChecked ->
            onFirstBoxChecked(
                checkBox_buyer,
                checkBox_seller,
                note_edit_text,
                txt,
                invoice,
                summary,
                button,
                isChecked
            )
        }

        checkBox_buyer.setOnCheckedChangeListener(checkBoxListener)

        checkBox_seller.setOnCheckedChangeListener { button, isChecked ->
            onSecondBoxChecked(
                checkBox_buyer,
                checkBox_seller,
                note_edit_text,
                txt,
                invoice,
                summary,
                button,
                isChecked
            )
        }

        // Shares the note as currently edited, then closes this dialog.
        root_view.findViewById<TextView>(R.id.txShare).setOnClickListener { view -> shareAndCloseSms(activity, note_edit_text, phone, dialog, view) }

        val cancel_button = root_view.findViewById<View>(R.id.btn_save)
        cancel_button.visibility = View.GONE
        AppUtils.applyFontToViews(root_view as ViewGroup)

    }

    /**
     * Drafts a message for the pay/receive record id, with a single checkbox that adds the
     * person's balance summary.
     */
    fun showSimpleDialog(activity: Activity, id: Long) {

        val dialog_builder = AlertDialog.Builder(activity)
        val root_view = activity.layoutInflater.inflate(R.layout.drawer_simple_dialog, null)
        dialog_builder.setView(root_view)
        val dialog: AlertDialog
        dialog = dialog_builder.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)
        if (!activity.isFinishing)
            dialog.show()

        val linearLayout = root_view.findViewById<LinearLayout>(R.id.myLayout)

        val title = root_view.findViewById<TextView>(R.id.shareTitle)
        val checkBoxLayout = root_view.findViewById<View>(R.id.checkBoxLayout)
        checkBoxLayout.visibility = View.GONE

        val shareImage = root_view.findViewById<TextView>(R.id.txShare)
        shareImage.setText(activity.getText(R.string.send_sms))

        val note_edit_text = root_view.findViewById<MyEditText>(R.id.et_note)
        note_edit_text.visibility = View.VISIBLE
        note_edit_text.setMaxLine(50)
        note_edit_text.setMaxLenght(5000)
        // Although labelled with the seller string, this box toggles the balance summary through
        // onSingleBoxChecked.
        val checkBox_title = FormViews.createCheckBox(activity, linearLayout, activity.getString(R.string.seller))
        checkBox_title.applyStyle(R.style.app_check_box2)
        checkBox_title.setTextColor(CommonUtils.getActivityColor(activity, R.color.colorWhite))

        val pay_receive = LedgerQueries.loadPayReceive(id)

        // The counterpart is the larger of the payer and receiver ids stored for the record.
        val person_id = Math.max(PayReceiveTable.getPayerIdOf(id), PayReceiveTable.getReceiverIdOf(id))
        val app = SupermarketApp

        val balance = PersonDao.getBalance(person_id)
        val phone = PersonDao.getPhone(person_id)

        var txt = ""

        if (DebitPrefs.isInsertPersonName) {
            val person_name = PersonDao.getName(person_id)
            txt += person_name + " " + DebitPrefs.extensionName
        }

        // A record whose type equals Constants.PAY_TYPE gets the pay text and title; every other
        // type is treated as receive.
        if (pay_receive.type == Constants.PAY_TYPE) {
            txt += DebitPrefs.payDebit
            title.setText(activity.getString(R.string.pay_dialog_title))
        } else {
            txt += DebitPrefs.receiveDebit
            title.setText(activity.getString(R.string.receive_dialog_title))
        }

        txt += newline + activity.getString(R.string.pay_and_receive_desc_title) + " : " + pay_receive.info + newline +
                activity.getString(R.string.pay_and_receive_price_title) + " : " + PriceFormatter.format2(pay_receive.amount) + " " + app.currency

        note_edit_text.setText(txt)

        val summary: String
        if (balance < 0)
            summary = activity.getString(R.string.your_debt_to_you) + " : " + PriceFormatter.format2(-balance) + " " + app.currency
        else
            summary = activity.getString(R.string.his_debt_to_you) + " : " + PriceFormatter.format2(balance) + " " + app.currency

        checkBox_title.setOnCheckedChangeListener { checkBox, isChecked -> onSingleBoxChecked(note_edit_text, txt, summary, checkBox, isChecked) }

        root_view.findViewById<TextView>(R.id.txShare).setOnClickListener { view -> shareAndCloseSummary(activity, note_edit_text, phone, dialog, view) }

        val cancel_button = root_view.findViewById<View>(R.id.btn_save)

        cancel_button.visibility = View.GONE
        AppUtils.applyFontToViews(root_view as ViewGroup)

    }

    /**
     * Second-stage dialog that offers two ways to send textToShare; the drafting dialogs' share
     * handlers open it with their note text and phone.
     */
    fun showShareDialog(activity: Activity, textToShare: String, phoneNumber: String) {

        val dialog_builder = AlertDialog.Builder(activity)
        val root_view = activity.layoutInflater.inflate(R.layout.export_dialog, null)
        dialog_builder.setView(root_view)
        val dialog = dialog_builder.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)
        if (!activity.isFinishing)
            dialog.show()

        AppUtils.applyFontToViews(root_view as ViewGroup)

        // The export_dialog rows are relabelled: the first title/description pair gets the SMS
        // strings, the Kiru pair gets the dialog strings.
        val instagram_title = root_view.findViewById<TextView>(R.id.txShareToInstagramTitle)
        val instagram_desc = root_view.findViewById<TextView>(R.id.txShareToInstagramDesc)
        val telegram_title = root_view.findViewById<TextView>(R.id.txKiruText)
        val telegram_desc = root_view.findViewById<TextView>(R.id.txKiruDesc)
        instagram_title.setText(activity.getString(R.string.send_sms_title))
        telegram_title.setText(activity.getString(R.string.dialog_title))
        instagram_desc.setText(activity.getString(R.string.send_sms_desc))
        telegram_desc.setText(activity.getString(R.string.dialog_desc))

        // The layoutKiru row passes the text to dialNumber, which shares it without using
        // phoneNumber; the other row sends it as an SMS to phoneNumber.
        root_view.findViewById<View>(R.id.layoutKiru).setOnClickListener { v -> dialNumber(dialog, activity, textToShare, v) }
        root_view.findViewById<View>(R.id.layoutShareInstagram).setOnClickListener { v -> sendSms(dialog, activity, phoneNumber, textToShare, v) }
    }

    /**
     * shareAndClose, shareAndCloseSms and shareAndCloseSummary do the same thing: open the share
     * dialog with the note's current text, then dismiss the drafting dialog.
     */
    private fun shareAndClose(context: Activity, note_edit_text: MyEditText, phone_number: String, dialog: AlertDialog, v: View) {
        showShareDialog(context, note_edit_text.string, phone_number)
        dialog.dismiss()
    }

    /**
     * Both box handlers ignore which box fired and its new state and defer to refreshNoteText.
     */
    private fun onFirstBoxChecked(checkBox_buyer_credit_draft: CheckBox, checkBox_seller_credit_draft: CheckBox, note_edit_text: MyEditText, ref: String, invoice: String, summary: String, checkBox: CompoundButton, isChecked: Boolean) {
        refreshNoteText(checkBox_buyer_credit_draft, checkBox_seller_credit_draft, note_edit_text, ref, invoice, summary)
    }

    private fun onSecondBoxChecked(checkBox_buyer_credit_draft: CheckBox, checkBox_seller_credit_draft: CheckBox, note_edit_text: MyEditText, ref: String, invoice: String, summary: String, checkBox: CompoundButton, isChecked: Boolean) {
        refreshNoteText(checkBox_buyer_credit_draft, checkBox_seller_credit_draft, note_edit_text, ref, invoice, summary)
    }

    private fun shareAndCloseSms(context: Activity, note_edit_text: MyEditText, phone_number: String, dialog: AlertDialog, v: View) {
        showShareDialog(context, note_edit_text.string, phone_number)
        dialog.dismiss()
    }

    /**
     * Rebuilds the note from ref according to both boxes: both checked gives ref, invoice and
     * summary; buyer only gives ref and invoice; seller only gives ref and summary; neither gives
     * ref alone.
     */
    private fun refreshNoteText(checkBox_buyer_credit_draft: CheckBox, checkBox_seller_credit_draft: CheckBox, note_edit_text: MyEditText, ref: String, invoice: String, summary: String) {
        if (checkBox_buyer_credit_draft.isChecked()) {
            if (checkBox_seller_credit_draft.isChecked())
                note_edit_text.setText(ref + newline + invoice + newline + summary)
            else
                note_edit_text.setText(ref + newline + invoice + newline)
        } else {
            if (checkBox_seller_credit_draft.isChecked())
                note_edit_text.setText((ref + newline + summary))
            else
                note_edit_text.setText(ref)
        }
    }

    /**
     * Adds the summary after ref when checked and restores ref alone when unchecked, dropping any
     * manual edits.
     */
    private fun onSingleBoxChecked(note_edit_text: MyEditText, ref: String, summary: String, checkBox: CompoundButton, isChecked: Boolean) {
        if (isChecked)
            note_edit_text.setText(ref + newline + summary)
        else
            note_edit_text.setText(ref)
    }

    private fun shareAndCloseSummary(context: Activity, note_edit_text: MyEditText, phone_number: String, dialog: AlertDialog, v: View) {
        showShareDialog(context, note_edit_text.string, phone_number)
        dialog.dismiss()
    }

    /**
     * Dismisses the share dialog, then passes the text through AppUtils.toPersianDigits to
     * AppUtils.shareText.
     */
    private fun dialNumber(dialog: AlertDialog, context: Activity, text: String, v: View) {
        dialog.dismiss()
        val config = AppUtils
        AppUtils.shareText(context, config.toPersianDigits(text))
    }

    /**
     * Dismisses the share dialog, then sends the converted text to phone_number through
     * AppUtils.sendSms.
     */
    private fun sendSms(dialog: AlertDialog, context: Activity, phone_number: String, text: String, v: View) {
        dialog.dismiss()
        AppUtils.sendSms(context, phone_number, AppUtils.toPersianDigits(text))
    }
}
