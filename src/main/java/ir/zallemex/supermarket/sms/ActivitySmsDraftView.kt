/*
 * Shows one stored SMS draft, read from the extraDate table by the draft id passed in the intent,
 * and offers to send, edit or delete it. onCreate builds the title and content fields and wires
 * the send and menu buttons. onResume fills the fields again on every return to the screen, so
 * changes saved in ActivitySmsDraftMaker show up, and it colours the placeholder tags red. Sending
 * asks for a multi-selection of persons, then starts ActivitySendSms with their ids and the draft
 * id.
 */
package ir.zallemex.supermarket.sms

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.R
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.activity.SecureBaseActivity
import tools.my_selector.other.ActivitySelectList
import dialog.DialogBuilder
import widgets.EditFieldView
import java.util.regex.Matcher
import java.util.regex.Pattern

class ActivitySmsDraftView : SecureBaseActivity() {
    /**
     * Set from the "sms_draft_id" extra and stays 0 when the intent carries none; every query, the
     * send path and the edit screen key on it.
     */
    private var draftId: Long = 0
    lateinit var txtTitle: EditFieldView
    lateinit var txtContent: EditFieldView
    lateinit var lytAll: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_drafts_view)
        lytAll = findViewById(R.id.lytAll)
        disableRefresh()
        setTitleResId(R.string.view)
        setHeaderTitle(getString(R.string.draftMessages))

        // Same extra name that show() and the edit option write, so all entry points land here
        // with the right id.
        draftId = intent.getLongExtra("sms_draft_id", 0)



        txtTitle = EditFieldView(self)
        txtContent = EditFieldView(self)

        var title: String = getString(R.string.title_)
        txtTitle.setDescText1(title)
        title = getString(R.string.content_)

        txtContent.setDescText1(title)
        // The content field is multi-line and may grow to 100 visible lines, while the title stays
        // single-line.
        txtContent.setSingleLine1(false)
        txtContent.getEditText().maxLines = 100

        lytAll.addView(txtTitle)
        lytAll.addView(txtContent)
        var imageView = findViewById<View>(R.id.btnSend)
        imageView.setOnClickListener { selectCustomers(self, draftId) }
        findViewById<View>(R.id.btnMenu).setOnClickListener { showOptionsDialog() }
    }

    override fun onResume() {
        super.onResume()
        val d = SupermarketApp.database
        // Reading here, not in onCreate, refreshes the draft after the edit screen closes and this
        // activity resumes.
        val c = d.rawQuery("SELECT * FROM extraDate where data_id = '" + draftId + "';", null)
        if (c.moveToFirst()) {
            txtTitle.applyText(Extensions.getCursorString(c, "title"))
            val content = Extensions.getCursorString(c, "value")
            val str = SpannableStringBuilder(content)
            // Placeholders in the draft text are highlighted in red
            val p: Pattern =
                Pattern.compile(ActivitySmsDraftMaker.firstTag.trim().toString(), Pattern.CASE_INSENSITIVE)
            // Each match gets its own red span over the matched range. With INCLUSIVE_INCLUSIVE,
            // text typed at either edge of a span also turns red.
            val m: Matcher = p.matcher(content)
            while (m.find()) {
                str.setSpan(
                    ForegroundColorSpan(Color.rgb(255, 0, 0)),
                    m.start(),
                    m.end(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
            // The second tag is highlighted the same way, on the same builder, so spans from both
            // patterns coexist.
            val p2: Pattern =
                Pattern.compile(ActivitySmsDraftMaker.secondTag.trim().toString(), Pattern.CASE_INSENSITIVE)
            val m2: Matcher = p2.matcher(content)
            while (m2.find()) {
                str.setSpan(
                    ForegroundColorSpan(Color.rgb(255, 0, 0)),
                    m2.start(),
                    m2.end(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
            txtContent.setSpannedText(str)
        }
        // With no row for this id, the user is told the record is missing and the screen closes
        // instead of showing empty fields.
        if (c.count == 0) {
            c.close()
            AppUtils.showMessage(this, R.string.recordNotFound)
            finish()
        }
        c.close()
    }


    companion object {

        /** Opens the draft, whose options hold send, edit and delete. */
        fun show(activity: Activity, draftId: Long) {
            activity.startActivity(Intent(activity, ActivitySmsDraftView::class.java).putExtra("sms_draft_id", draftId))
        }

        /**
         * Lives in the companion so other screens can start a send for any draft id; the callback
         * gets the ids of the chosen persons.
         */
        fun selectCustomers(activity: Activity, draftId: Long) {
            ActivitySelectList.startForMultiSelect(activity, "person") { selected ->
                sendToCustomers(activity, draftId, selected)
            }
        }

        /**
         * An empty selection only shows a message and starts nothing. Otherwise the ids are copied
         * into a LongArray, since the intent extra takes a primitive array.
         */
        private fun sendToCustomers(activity: Activity, draftId: Long, it: ArrayList<Long>) {

            if (it.size == 0) {
                AppUtils.showMessage(activity, R.string.noItemSelected)
                return
            }
            val ids = LongArray(it.size)
            var index = 0
            for (id in it) {
                ids[index] = id
                index++
            }
            val intent = Intent(activity, ActivitySendSms::class.java)
            intent.putExtra("selected_customers", ids)
            intent.putExtra("sms_draft_id", draftId)
            activity.startActivity(intent)
        }
    }

    /**
     * Bottom sheet with three rows: send reuses selectCustomers, edit opens ActivitySmsDraftMaker
     * on this id, and delete asks for confirmation first.
     */
    fun showOptionsDialog() {
        val dialog = DialogBuilder(this)
        val view = layoutInflater.inflate(R.layout.item_list, null)

        val txtName = view.findViewById<TextView>(R.id.txtName)
        val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)

        txtName.setText(getText(R.string.view))

        var title = getString(R.string.send)
        var desc = getString(R.string.view)
        AppUtils.addTitledRow(self, lytAll, title, desc).setOnClickListener { selectCustomers(self, draftId) }

        title = getString(R.string.edit)
        desc = getString(R.string.editRecord)
        AppUtils.addTitledRow(self, lytAll, title, desc).setOnClickListener {
            val intent = Intent(self, ActivitySmsDraftMaker::class.java)
            intent.putExtra("sms_draft_id", draftId)
            startActivity(intent)
        }

        title = getString(R.string.delete)
        desc = getString(R.string.deleteRecord)
        AppUtils.addTitledRow(self, lytAll, title, desc).setOnClickListener {
            AppDialogs.showTwoButtonDialogWithDefaults(
                self,
                getString(R.string.attention),
                getString(R.string.confirm_message),
                getString(R.string.yes)
            ) {
                // After the row is removed the activity finishes, because nothing is left to show.
                SupermarketApp.database.execSQL("DELETE FROM extraDate WHERE data_id = " + draftId)
                AppUtils.showToast(this, getString(R.string.successOperation))
                finish()
            }
        }
        AppUtils.showBottomSheet(self, dialog, view)
    }

}
