/*
 * Builds the screen that creates or edits one SMS draft and writes it to the extraDate table.
 * onCreate reads "sms_draft_id": 0 means create mode, and any other value turns on locked mode,
 * preloads title and value from that row, and makes save run an UPDATE instead of an INSERT. The
 * content field is tied to a tag panel built from tagArray: tapping a tag button inserts the tag
 * at the cursor, while a TextWatcher recolors each tag, strips tag remnants on deletion and shows
 * a length and SMS part counter. tagArray must be filled before buildTagPanel runs, because the
 * panel makes one button per entry. TagHints exposes both tag strings to ActivitySmsDraftList.
 */
package ir.zallemex.supermarket.sms

import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.telephony.SmsManager
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.account.AccountManager
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import java.util.regex.Pattern
import tools.AppUtils
import tools.Extensions as CursorUtils
import tools.activity.SecureBaseActivity
import tools.custom_views.MyEditText
import widgets.FormViews

class ActivitySmsDraftMaker : SecureBaseActivity() {
    lateinit var edtTitle: MyEditText
    lateinit var edtCountent: MyEditText
    lateinit var lytAll: LinearLayout
    /**
     * Tags offered as buttons and highlighted in the content; filled in onCreate before
     * buildTagPanel and the watcher read it.
     */
    lateinit var tagArray: ArrayList<String>
    /**
     * 0 means a new draft; any other value is the data_id of the row being edited.
     */
    private var draftId = 0
    /**
     * Each inflated row becomes a button that inserts its tag through insertTag.
     */
    private fun addTagButton(maker: ActivitySmsDraftMaker, layout: LinearLayout, tag: String) {
        val row = maker.getLayoutInflater().inflate(R.layout.layout_draft_tag_btn, null)
        val tagView = row.findViewById<TextView>(R.id.txtTag)
        tagView.setTextSize(AppUtils.getDimension(R.dimen._9ssp).toFloat())
        tagView.setText(tag)
        val descView = row.findViewById<TextView>(R.id.desc)
        descView.setText(maker.getString(R.string.btnDraftList))
        descView.setTextSize((AppUtils.getDimension(R.dimen._7ssp).toFloat()))
        layout.addView(row)
        row.setOnClickListener { view -> insertTag(maker, tag, view) }
    }

    private fun insertTag(maker: ActivitySmsDraftMaker, tag: String, view: View) {
        // getSelectionStart and getSelectionEnd return -1 when the field has no cursor, so
        // clamping to 0 makes the insert go at the start in that case.
        val start: Int =
            java.lang.Math.max(maker.edtCountent.editText.getSelectionStart(), 0)
        val end: Int =
            java.lang.Math.max(maker.edtCountent.editText.getSelectionEnd(), 0)
        // min and max order the range, so a backward selection still works, and the selected text
        // is replaced by the tag padded with one space on each side. The last two arguments cover
        // the whole padded string, tag.length + 2 characters. Example: with the cursor at 4 and an
        // 8-character tag, 10 characters go in at index 4.
        maker.edtCountent.editText.getText()
            .replace(
                java.lang.Math.min(start, end),
                java.lang.Math.max(start, end),
                " $tag ",
                0,
                tag.length + 2
            )
    }

    /**
     * While a finger is down, the parent may not intercept touches, so scrolling inside the
     * multi-line field works; ACTION_UP (action value 1) hands control back. Returning false lets
     * the EditText still handle the event.
     */
    private fun onTagEditTouch(view: View, event: MotionEvent): Boolean {
        view.getParent().requestDisallowInterceptTouchEvent(true)
        val action = event.getAction()
        if ((action and MotionEvent.ACTION_MASK) == 1) {
            view.getParent().requestDisallowInterceptTouchEvent(false)
        }
        return false
    }

    private fun onSaveClick(maker: ActivitySmsDraftMaker, view: View) {
        maker.save()
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_sms_draft_maker)
        lytAll = findViewById<LinearLayout>(R.id.draftItemsHolder)
        disableRefresh()
        findViewById<View>(R.id.drawerView).setVisibility(View.GONE)
        tagArray = ArrayList()
        tagArray.add(customerDebtTag)
        tagArray.add(customerNameTag)
        val intent = getIntent()
        // The extra is read as a Long defaulting to 0, then narrowed to Int.
        draftId = intent.getLongExtra("sms_draft_id", 0).toInt()
        // isLocked, set here, chooses the header, the button title, the preload below and the
        // branch taken in save.
        setLocked(draftId != 0)
        this.setHeaderTitle(getString(if (isLocked) R.string.lbEditDraft else R.string.headerCreateDraft))

        setTitleResId(if (isLocked) R.string.action_update else R.string.btnNewDraft)
        edtTitle = MyEditText(self)
        edtTitle.setHintDesc(getString(R.string.lbDraftTitle))
        lytAll.addView(edtTitle)
        // MyEditText's maxLength parameter caps the content at 1000 characters.
        edtCountent = MyEditText(self, maxLength = 1000)
        edtCountent.setHintDesc(getString(R.string.descDraftContent))
        lytAll.addView(edtCountent)
        val smsTextCount = TextView(self)
        smsTextCount.setTextColor(getColorOf(R.color.gray))
        smsTextCount.setTextSize(AppUtils.getDimension(R.dimen._8ssp).toFloat())
        lytAll.addView(smsTextCount)
        edtCountent.editText
            .setOnTouchListener { view, event -> this@ActivitySmsDraftMaker.onTagEditTouch(view, event) }
        buildTagPanel()
        edtCountent.editText.setSingleLine(false)
        edtCountent.editText.setMaxLines(5)
        edtCountent.editText.setVerticalScrollBarEnabled(true)
        val smsManager: SmsManager = SmsManager.getDefault()
        // Captured by the watcher: before holds the length just before each edit, so
        // afterTextChanged can tell a deletion (current < before) from typing.
        var before = 0
        var current = 0

        edtCountent.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, i: Int, i2: Int, i3: Int) {
                before = edtCountent.editText.getText().toString().length
            }

            override fun onTextChanged(s: CharSequence?, i: Int, i2: Int, i3: Int) {
                // Not used
            }

            override fun afterTextChanged(s: Editable?) {
                var currentText: String
                // The watcher is detached while it rewrites the text because setText below would
                // otherwise call it again; it is reattached right after setText.
                edtCountent.editText.removeTextChangedListener(this)
                currentText = s.toString()
                current = currentText.length
                var selectionEnd = edtCountent.editText.getSelectionEnd()
                // On deletion, remove what is left of a tag that lost its last character
                if (current < before) {
                    var hasError = false
                    // Every tag is checked. If the text contains the tag minus its last character,
                    // the first such prefix is removed and the cursor moves to the end. Example:
                    // deleting the last character of an 8-character tag leaves a 7-character
                    // prefix, which is deleted whole.
                    for (tag in tagArray) {
                        hasError =
                            currentText.contains(tag.substring(0, tag.length - 1))
                        if (hasError) {
                            currentText = AppUtils.replaceFirst(
                                currentText,
                                tag.substring(0, tag.length - 1),
                                ""
                            )
                            selectionEnd = currentText.length
                        }
                    }
                }
                // The limit is the per-part character count shown to the user: 160 when
                // AsciiEncoding.isEncodable accepts the first part from divideMessage, else 70.
                // Example: 200 such characters split into two parts display "   200/160 ( 2 )";
                // empty text clears the counter.
                var limit = "160"
                if (currentText.length > 0) {
                    val parts = smsManager.divideMessage(currentText)
                    if (parts.size >= 1) {
                        limit = if (AsciiEncoding.isEncodable(parts[0])) "160" else "70"
                    }
                    smsTextCount.setText("   " + currentText.length + "/" + limit + " ( " + parts.size + " )")
                } else {
                    smsTextCount.setText("")
                }
                // Coloring is rebuilt from scratch on each edit: every case-insensitive match of
                // each tag gets a red span, and the exclusive flags keep text typed at a span's
                // edges uncolored.
                val spannable = SpannableStringBuilder(currentText)
                for (tag in tagArray) {
                    val matcher = Pattern.compile(tag, Pattern.CASE_INSENSITIVE).matcher(currentText)
                    while (matcher.find()) {
                        spannable.setSpan(
                            ForegroundColorSpan(Color.rgb(255, 0, 0)),
                            matcher.start(),
                            matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
                // setText resets the cursor, which is why selectionEnd is restored below.
                edtCountent.editText.setText(spannable)
                edtCountent.editText.addTextChangedListener(this)

                // A failing setSelection, for example an index beyond the new text, is swallowed,
                // and the cursor stays where setText left it.
                try {
                    edtCountent.editText.setSelection(selectionEnd)
                } catch (ignored: Exception) {
                }
            }
        })
        val maker = this
        findViewById<View>(R.id.btnSave)
            .setOnClickListener { view -> onSaveClick(maker, view) }
        // In edit mode, both fields are filled from the row with this data_id; if no row matches,
        // they stay empty.
        if (isLocked) {
            val cur: Cursor =
                SupermarketApp.database.rawQuery(
                    "SELECT * FROM " + "extraDate" +
                            " where " + "data_id" + " = '" + draftId.toString() + "'" + ";", null
                )
            if (cur.moveToFirst()) {
                edtTitle.setText(CursorUtils.getCursorString(cur, "title"))
                edtCountent.setText(CursorUtils.getCursorString(cur, "value"))
            }
        }
    }

    /**
     * Adds a rounded, padded box below the content field holding a centered row of tag buttons
     * with a hint text under it.
     */
    fun buildTagPanel() {
        val panel: LinearLayout = LinearLayout(self)
        panel.setOrientation(LinearLayout.VERTICAL)
        panel.setGravity(Gravity.CENTER)
        panel.setWeightSum(1f)
        panel.setBackground(
            FormViews.createRoundedBackground(
                ContextCompat.getColor(this, R.color.gray1),
                ContextCompat.getColor(this, R.color.gray3),
                2,
                AppUtils.getDimension2(R.dimen._10ssp).toFloat()
            )
        )
        panel.setPadding(20, 20, 20, 20)
        lytAll.addView(panel)
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, with fixed margins around the
        // box.
        val panelParams = LinearLayout.LayoutParams(-1, -2).apply {
            setMargins(40, 20, 40, 20)
        }
        panel.setLayoutParams(panelParams)
        val tagsRow = LinearLayout(self)
        tagsRow.setOrientation(LinearLayout.HORIZONTAL)
        tagsRow.setGravity(Gravity.CENTER)
        panel.addView(tagsRow)
        panel.addView(
            FormViews.createTextView(
                self,
                null,
                getString(R.string.desc_draft_tag_chooser),
                R.color.gray,
                getResources().getDimension(R.dimen._7ssp)
            )
        )
        for (tag in tagArray) addTagButton(this, tagsRow, tag)
    }

    /**
     * Validates the title first and then the content; the first empty one shows the
     * mandatory-field error and save returns without writing.
     */
    fun save() {
        val title = edtTitle.string
        if (title.length < 1) {
            edtTitle.showErrorRes(R.string.mandatoryFieldMessage)
            return
        }
        val content = edtCountent.string
        if (content.length < 1) {
            edtCountent.showErrorRes(R.string.mandatoryFieldMessage)
            return
        }
        if (isLocked) {
            // Bound values are content then title, matching the order "value = ?, title = ?"; the
            // row is chosen by draftId.
            val sql =
                "UPDATE " + "extraDate" + " SET  value = ? , title = ? WHERE " +
                        "data_id" + " = " + draftId
            SupermarketApp.database.execSQL(sql, arrayOf<Any>(content, title))
            AppUtils.showMessage(this, R.string.di_sms_draft_updated)
            finish()
        } else {
            // New rows store the current user name in extra_info, the column ActivitySmsDraftList
            // filters on; after finish, the list's onResume queries again.
            val sql =
                "INSERT INTO extraDate ( title ,value,extra_info ) " +
                        "VALUES (  ?,?,'" + AccountManager.getUserName() + "' )"
            SupermarketApp.database.execSQL(sql, arrayOf<Any>(title, content))
            AppUtils.showMessage(this, R.string.di_sms_draft_saved)
            finish()
        }
    }

    /**
     * Read-only access to the two private tag strings: firstTag returns customerDebtTag and
     * secondTag returns customerNameTag. ActivitySmsDraftList uses them to color the same words.
     */
    companion object TagHints {
        private var customerDebtTag = "بدهی_مشتری"
        private var customerNameTag = "اسم_مشتری"
        val firstTag: String
            get() = customerDebtTag
        val secondTag: String
            get() = customerNameTag
    }
}
