/*
 * A search field whose row of action buttons gives way to a single clear button while it holds
 * text. initView inflates the layout into this view and installs a TextWatcher that swaps the two
 * states only when the text moves between empty and non-empty. The clear button runs clearWork and
 * then empties the field, which makes the watcher swap the buttons back. setEnable toggles a lock
 * view and the cursor.
 */
package tools.custom_views

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import androidx.core.content.ContextCompat
import callbacks.Action
import ir.zallemex.supermarket.R
import tools.activity.SecureBaseActivity as ActivityRoot
import widgets.BaseActionView

class SearchBar(context: Context, attrs: AttributeSet?) : BaseActionView(context, attrs) {
    /**
     * Reads and writes the activity field inherited from BaseActionView.
     */
    private var hostActivity: Activity
        get() = activity
        set(value) { activity = value }

    var clearWork: Action? = null
    private lateinit var txtSearchBoxClear: View
    private lateinit var edtSearch: EditText
    val editText: EditText
        get() = edtSearch
    /**
     * The context must be an ActivityRoot, or this cast throws during construction.
     */
    init {
        hostActivity=context as ActivityRoot
        initView()
    }
     val text: String get() = edtSearch.text.toString()
    fun initView() {
        val inflater: LayoutInflater = hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val row: View = inflater.inflate(R.layout.app_search_bar, this)
        borderColor = ContextCompat.getColor(hostActivity, R.color.line_color)
        lytBtn = row.findViewById(R.id.lytBtn)
        edtSearch = row.findViewById(R.id.edtSearch)
        // clearWork runs before the text is emptied, so it still sees the old search text through
        // text.
        txtSearchBoxClear = createBtn(R.string.clean) {
            clearWork?.invoke()
            edtSearch.setText("")
        }
        // Starts hidden because the field starts empty.
        txtSearchBoxClear.visibility = View.GONE
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Only a state change swaps anything: typing "a" into an empty field hides the other
            // buttons and shows clear, while typing "ab" next does nothing more because clear is
            // already visible.
            override fun afterTextChanged(s: Editable) {
                lytBtn.visibility = View.VISIBLE
                val searchText = edtSearch.text.toString()
                val clearVisibility = txtSearchBoxClear.visibility
                // Swap the other buttons and the clear button depending on whether there is text
                if (searchText.isEmpty() && clearVisibility == View.VISIBLE) {
                    val beforeFadeAnimIn = AnimationUtils.loadAnimation(hostActivity, R.anim.before_fade_in)
                    val afterFadeAnimIn = AnimationUtils.loadAnimation(hostActivity, R.anim.after_fade_in)
                    for (i in 1..lytBtn.childCount) {
                        val box = lytBtn.getChildAt(i)
                        // Only enabled buttons are shown again, so disabled ones stay hidden when
                        // the text is cleared.
                        if (box == null || box.isEnabled) {
                            box?.visibility = View.VISIBLE
                            box?.startAnimation(beforeFadeAnimIn)
                        }
                    }
                    txtSearchBoxClear.visibility = View.GONE
                    txtSearchBoxClear.startAnimation(afterFadeAnimIn)
                } else if ((searchText.isNotEmpty()) && clearVisibility == View.GONE) {
                    val beforeFadeAnimIn = AnimationUtils.loadAnimation(hostActivity, R.anim.before_fade_in)
                    val afterFadeAnimIn = AnimationUtils.loadAnimation(hostActivity, R.anim.after_fade_in)
                    for (i in 1..lytBtn.childCount) {
                        val box = lytBtn.getChildAt(i)
                        box?.visibility = View.GONE
                        box?.startAnimation(afterFadeAnimIn)
                    }
                    txtSearchBoxClear.visibility = View.VISIBLE
                    txtSearchBoxClear.startAnimation(beforeFadeAnimIn)
                }
            }
        })
    }

    fun setEnable(b: Boolean) {
        val lock = findViewById<View>(R.id.lockView)
        // The empty listener makes the lock view take taps for itself while it is visible.
        lock.setOnClickListener {}
        if (b) {
            lock.visibility = View.GONE
            edtSearch.isCursorVisible = true

        } else {
            lock.visibility = View.VISIBLE
            edtSearch.isCursorVisible = false
        }
    }

    fun setHint(str: String?) {
        edtSearch.hint = str
    }

    fun setOnClear(clearWork: Action) {
        this.clearWork = clearWork
    }

    /**
     * Goes through the TextWatcher, so setting or clearing text here also swaps the buttons.
     */
    fun setText(string: String) {
        edtSearch.setText(string)
    }
}
