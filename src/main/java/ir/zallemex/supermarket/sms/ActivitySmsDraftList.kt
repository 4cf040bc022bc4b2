/*
 * Shows the signed-in user's saved SMS drafts as a scrollable list and routes taps to other
 * screens. onResume reloads every extraDate row whose extra_info equals
 * AccountManager.getUserName() into items, then notifies SmsDraftAdapter, so each return to this
 * screen refreshes the list. The adapter reads that same items list, colors the two tag strings
 * from ActivitySmsDraftMaker.TagHints in each body, and wires three controls per row: copy the
 * body to the clipboard, call ActivitySmsDraftView.show, or open ActivitySmsDraftView with the
 * draft's data_id under "sms_draft_id". The footer card opens ActivitySmsDraftMaker with no extra,
 * which that screen treats as a new draft.
 */
package ir.zallemex.supermarket.sms

import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.AccountManager
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import java.util.regex.Pattern
import tools.AppUtils
import tools.Extensions as CursorUtils
import tools.activity.SecureBaseActivity
import tools.custom_views.MyRecyclerView

class ActivitySmsDraftList : SecureBaseActivity() {
    lateinit var recyclerView: MyRecyclerView
    lateinit var mAdapter: SmsDraftAdapter
    /**
     * Backing list shared with the adapter; only onResume fills it, and the adapter indexes into
     * it by position.
     */
    val items: ArrayList<DraftItem> = ArrayList()
    /**
     * Starts the maker without an "sms_draft_id" extra, so the maker reads id 0 and opens in
     * create mode.
     */
    private fun openDraftMaker(list: ActivitySmsDraftList, view: View) {
        list.startActivity(Intent(list.self, ActivitySmsDraftMaker::class.java))
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.my_recycler_view)
        this.setHeaderTitle(getString(R.string.headerSmsDrafts))
        setTitleResId(R.string.btnDraftList)
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        // Helper text under the list: the description plus a small-font guide, joined with an HTML
        // line break so Html.fromHtml renders two lines.
        recyclerView.txtView.setText(
            Html.fromHtml(
                getString(R.string.descSmsDraftList) + "<br>" + AppUtils.wrapSmallFont(
                    getString(R.string.lbPersianNameGuide)
                )
            )
        )
        recyclerView.txtView
        mAdapter = SmsDraftAdapter()
        recyclerView.setAdapter(mAdapter)
        val list = this
        bottomView.cardView
            .setOnClickListener { view -> openDraftMaker(list, view) }
    }

    protected override fun onResume() {
        super.onResume()
        // Clearing first stops rows from piling up, because onResume runs on every return to this
        // screen and not only after onCreate.
        items.clear()
        // Only drafts whose extra_info matches the current user name are listed;
        // ActivitySmsDraftMaker.save writes that same value when it inserts a row.
        val cur: Cursor =
            SupermarketApp.database.rawQuery(
                "SELECT * FROM " + "extraDate" +
                        " where " + "extra_info" + " = '" + AccountManager.getUserName() + "'" + ";", null
            )
        while (cur.moveToNext()) {
            val obj = DraftItem()
            obj.dataId = CursorUtils.getCursorLong(cur, "data_id")
            obj.title = CursorUtils.getCursorString(cur, "title")
            obj.value = CursorUtils.getCursorString(cur, "value")
            items.add(obj)
        }
        // The cursor is closed once every row is copied; items holds plain DraftItem copies, so
        // the adapter never touches the cursor.
        cur.close()
        mAdapter.notifyDataSetChanged()
    }

    /**
     * One extraDate row: dataId is the data_id key handed to other screens, title is the label and
     * value is the message body.
     */
    class DraftItem {
        var dataId: Long = 0
        var title: String = ""
        var value: String = ""
    }

    inner class SmsDraftAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        fun bindItem(holder: DraftViewHolder, index: Int) {
            val item = items.get(index)
            holder.tagView.setText(item.title)
            // Spans go on a builder over item.value, and match offsets come from a matcher over
            // the same string, so they line up one to one. Example: with value "Hi TAG" and tag
            // "TAG", offsets 3 to 6 turn red.
            val text =
                SpannableStringBuilder(item.value)
            // The tag is trimmed and compiled as a case-insensitive pattern, so any casing of it
            // in the body is colored.
            val pattern1 = Pattern.compile(
                ActivitySmsDraftMaker.TagHints.secondTag.trim(),
                Pattern.CASE_INSENSITIVE
            )
            val matcher1 = pattern1.matcher(item.value)
            while (matcher1.find()) {
                text.setSpan(
                    ForegroundColorSpan(Color.rgb(255, 0, 0)),
                    matcher1.start(),
                    matcher1.end(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
            // The other tag gets the same red span; both tags are styled identically.
            val pattern2 = Pattern.compile(
                ActivitySmsDraftMaker.TagHints.firstTag.trim(),
                Pattern.CASE_INSENSITIVE
            )
            val matcher2 = pattern2.matcher(item.value)
            while (matcher2.find()) {
                text.setSpan(
                    ForegroundColorSpan(
                        Color.rgb(
                            255,
                            0,
                            0
                        )
                    ), matcher2.start(), matcher2.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
            holder.body.setText(text)
            val list = this@ActivitySmsDraftList
            // Send does not transmit anything here: it copies the raw body to the clipboard and
            // shows lbMessageCopied.
            holder.sendButton.setOnClickListener { view -> sendDraft(list, item, view) }
            val list2 = this@ActivitySmsDraftList
            // Despite the field name, this passes the draft's dataId to ActivitySmsDraftView.show.
            holder.deleteButton.setOnClickListener { view -> showDraftDialog(list2, item, view) }
            val list3 = this@ActivitySmsDraftList
            // Tapping the row opens the view screen with the same "sms_draft_id" key that
            // ActivitySmsDraftMaker reads.
            holder.container.setOnClickListener { view -> openDraftView(list3, item, view) }
        }

        private fun sendDraft(list: ActivitySmsDraftList, item: DraftItem, view: View) {
            AppUtils.copyToClipboard(list.self, item.value)
            AppUtils.showMessage(list, R.string.lbMessageCopied)
        }

        private fun showDraftDialog(list: ActivitySmsDraftList, item: DraftItem, view: View) {
            ActivitySmsDraftView.show(list.self, item.dataId)
        }

        private fun openDraftView(list: ActivitySmsDraftList, item: DraftItem, view: View) {
            val intent = Intent(list.self, ActivitySmsDraftView::class.java)
            intent.putExtra("sms_draft_id", item.dataId)
            list.startActivity(intent)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Inflated with attachToRoot false because RecyclerView attaches the row itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DraftViewHolder {
            return DraftViewHolder(
                LayoutInflater.from(self)
                    .inflate(R.layout.layout_sms_draft_list_item, parent, false)
            )
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only ever returns DraftViewHolder.
            bindItem(holder as DraftViewHolder, position)
        }

        inner class DraftViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val container: LinearLayout
            val body: TextView
            val tagView: TextView
            val deleteButton: TextView
            val sendButton: TextView

            init {
                // The row layout's spinner and icon are hidden because this list does not fill
                // them.
                itemView.findViewById<View>(R.id.spinner).setVisibility(View.GONE)
                itemView.findViewById<View>(R.id.imgIcon).setVisibility(View.GONE)
                container = itemView.findViewById(R.id.container)
                body = itemView.findViewById(R.id.value)
                tagView = itemView.findViewById(R.id.tag)
                sendButton = itemView.findViewById(R.id.btnSend)
                deleteButton = itemView.findViewById(R.id.btnDraftDelete)
                // The body may wrap but stops at five lines, so a long draft cannot make a row
                // grow without bound.
                body.setSingleLine(false)
                body.setMaxLines(5)
                tagView.setTag("m")
                sendButton.setText(R.string.action_send)
                AppUtils.applyFontToViews(container)
            }
        }
    }
}
