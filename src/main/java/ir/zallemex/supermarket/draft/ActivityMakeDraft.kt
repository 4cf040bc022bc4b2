/*
 * Lets the user edit the draft-note texts and the account-name extension stored in DebitPrefs.
 * onCreate builds one edit text per value, each pre-filled from DebitPrefs. onConfirmed writes all
 * of them back together when the bottom card is tapped. The insert-person-name checkbox is
 * different: its listener saves the flag on every toggle, independent of confirmation.
 */
package ir.zallemex.supermarket.draft

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout

import com.rey.material.widget.CheckBox

import ir.zallemex.supermarket.R

import app.settings.DebitPrefs

import tools.AppUtils
import tools.activity.SecureBaseActivity
import tools.custom_views.MyEditText

import widgets.FormViews

class ActivityMakeDraft : SecureBaseActivity() {
    lateinit var lytAll: LinearLayout
    lateinit var chkAddExtension: CheckBox
    lateinit var edtExtensionName: MyEditText
    lateinit var edtDebit: MyEditText
    lateinit var edtBuy: MyEditText
    lateinit var edtSell: MyEditText
    lateinit var edtPay: MyEditText
    lateinit var edtRecive: MyEditText
    /**
     * When the inherited isPhotoTaken flag is set, the exit dialog is shown and normal back
     * handling is skipped; otherwise the screen closes as usual.
     */
    override fun onBackPressed() {
        if (isPhotoTaken) {
            showExitDialog()
            return
        }
        super.onBackPressed()
    }

    /**
     * Every text field overwrites its DebitPrefs value, even when left unchanged, and then the
     * screen closes. The checkbox is not written here because its listener already saved it on
     * each change.
     */
    override fun onConfirmed() {
        DebitPrefs.personDebitDraft = edtDebit.string
        DebitPrefs.buyDebit = edtBuy.string
        DebitPrefs.sellDebit = edtSell.string
        DebitPrefs.payDebit = edtPay.string
        DebitPrefs.receiveDebit = edtRecive.string
        DebitPrefs.extensionName = edtExtensionName.string

        AppUtils.showMessage(this, R.string.edit_were_done)
        finish()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_add_or_edit_product)
        lytAll = findViewById(R.id.lytAll)
        setHeaderTitle(getString(R.string.debit_for_draft_note))
        setTitleResId(R.string.contain_info)
        // The right-hand text of the bottom bar is hidden, so its card, wired at the end of
        // onCreate, is the only confirm control.
        bottomView.txtRight.visibility = View.GONE
        disableRefresh()
        // Explanatory header text above the form, given the default title text size, a
        // primary-colour background and the same medium padding on all four sides.
        val txt = FormViews.createTextView(self, lytAll, getString(R.string.debit_need_to_handle_for_multiple_account), gravity = Gravity.START)
        txt.textSize = AppUtils.getDimension(R.dimen.title_text_size_default)
        txt.setBackgroundResource(R.drawable.color_primary_2)
        val padding = AppUtils.getDimension2(R.dimen.padding_medium).toInt()
        txt.setPadding(padding, padding, padding, padding)

        chkAddExtension = FormViews.createCheckBox(
            self,
            lytAll,
            getString(R.string.insert_person_name_to_account_name)
        )

        // Each field starts from its current DebitPrefs value, so reopening the screen shows what
        // was last confirmed. The extension name is limited to 200 characters over 3 lines; the
        // five debit texts below allow 2000 characters over 7 lines.
        edtExtensionName = MyEditText(
            self,
            lytAll,
            DebitPrefs.extensionName,
            getString(R.string.draft_note_extension_name),
            lines = 3,
            maxLength = 200
        )
        edtDebit = MyEditText(
            self,
            lytAll,
            DebitPrefs.personDebitDraft,
            getString(R.string.draft_note_person_debit),
            lines = 7,
            maxLength = 2000
        )
        edtBuy = MyEditText(
            self,
            lytAll,
            DebitPrefs.buyDebit,
            getString(R.string.my_edit_text_buy_debit),
            lines = 7,
            maxLength = 2000
        )
        edtSell = MyEditText(
            self,
            lytAll,
            DebitPrefs.sellDebit,
            getString(R.string.my_edit_text_sell_debit),
            lines = 7,
            maxLength = 2000
        )
        edtPay = MyEditText(
            self,
            lytAll,
            DebitPrefs.payDebit,
            getString(R.string.my_edit_text_pay_debit),
            lines = 7,
            maxLength = 2000
        )
        edtRecive = MyEditText(
            self,
            lytAll,
            DebitPrefs.receiveDebit,
            getString(R.string.my_edit_text_receive_debit),
            lines = 7,
            maxLength = 2000
        )

        // The saved state is applied before the listener is attached, so restoring it does not
        // trigger a write back. After that, every toggle is stored immediately, even if the user
        // later leaves without confirming.
        chkAddExtension.setCheckedImmediately(DebitPrefs.isInsertPersonName)
        chkAddExtension.setOnCheckedChangeListener { checkBox: CompoundButton?, b: Boolean ->
            DebitPrefs.isInsertPersonName = b
        }

        bottomView.cardView.setOnClickListener { onConfirmed() }

    }
}
