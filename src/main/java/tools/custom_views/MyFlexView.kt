/*
 * Shows a wrapping row of item views inside a FlexboxLayout, with a description label, an error or
 * summary line and a clear button. Each constructor assigns activity, then fills colours and texts
 * from XML attributes (readStyle) or fixed defaults (applyDefaults), and only then calls
 * initViews, which reads those values while inflating and wiring the children. While empty, the
 * flex holds a single hint TextView. addItem replaces that hint and reveals the label. removeItem,
 * reset and the clear button put the hint back once no items remain. The lateinit views exist only
 * after initViews, so any method touching them must come after construction.
 */
package tools.custom_views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.core.content.ContextCompat
import callbacks.Action
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.AppUtils
import tools.activity.SecureBaseActivity as ActivityRoot
import tools.custom_views.flexbox.FlexboxLayout
import widgets.BaseActionView

class MyFlexView : BaseActionView {

    lateinit var txtDesc: TextView
    lateinit var txtError: TextView

    lateinit var clearBtn: View
    var txtClearVisibility = false
    private var singleLine = false
    private var splitMode = false
    var text: String? = null
    var hintText: String? = null
    private var descText: String? = null
    private var textColor = 0

    lateinit var hintTextView: TextView
    lateinit var flex: FlexboxLayout
    var wrapLayout:ViewGroup? = null

    /**
     * Leaves a start padding on the flex equal to the new button's measured width, measured
     * against the display size. Each call overwrites the padding instead of adding to it: buttons
     * 120px then 80px wide leave 80px.
     */
    override fun addButton(title: String, imageID: Int, work: View.OnClickListener): View {
        val v = super.addButton(title, imageID, work)
        val display = activity.windowManager.defaultDisplay
        v.measure(display.width, display.height)
        flex.setPadding(v.measuredWidth, flex.paddingTop, flex.paddingRight, flex.paddingBottom)
        return v
    }

    /**
     * Builds a new hint TextView on every call and empties the flex first, so any items already
     * added are dropped.
     */
    fun showHintView() {
        if (hintSuppressed) return

        flex.removeAllViews()
        hintTextView = TextView(activity)
        hintTextView.text = hintText
        hintTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(2131165216))
        hintTextView.typeface = SupermarketApp.textTypeface()
        hintTextView.setTextColor(ContextCompat.getColor(activity, 2131099715))
        hintTextView.gravity = Gravity.CENTER
        hintTextView.setPadding(0, 0, AppUtils.getDimension(2131165216).toInt(), 0)
        flex.addView(hintTextView)
        hintTextView.minimumHeight = activity.resources.getDimension(2131165393).toInt()
    }

    private var hintSuppressed: Boolean = false
    var clearWork: Action? = null

    fun addItem(view: View) {
        // Set even when the hint view is not present.
        dataChange = true
        // A lone child that is the hint view is removed before the first item goes in.
        if (flex.childCount == 1 && ::hintTextView.isInitialized && flex.getChildAt(0) === hintTextView) {
            flex.removeAllViews()
        }
        flex.addView(view)
        // The label is revealed only on the change from empty to filled. The clear button fades in
        // only if txtClearVisibility was set beforehand.
        if (txtDesc.visibility == View.GONE) {
            txtDesc.text = descText
            txtDesc.visibility = View.VISIBLE
            val b = AnimationUtils.loadAnimation(activity, R.anim.fade_in)
            if (txtClearVisibility == true) {
                clearBtn.visibility = View.VISIBLE
                clearBtn.startAnimation(b)
            }
        }

    }

    fun hideError() {
        // The error text stays on screen until the fade-out ends, and only then is it emptied and
        // hidden.
        val b = AnimationUtils.loadAnimation(activity, R.anim.fade_out2)
        txtError.startAnimation(b)
        b.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                txtError.text = ""
                txtError.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationStart(animation: Animation) {

            }
        })

    }

    fun initViews() {
        val ctx = activity
        val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Uses the values readStyle or applyDefaults stored earlier (borderColor, bg_color,
        // hintText, descText), so those must run first.
        val container = inflater.inflate(2131558481, null)
        flex = container.findViewById(R.id.my_flex)
        txtDesc = container.findViewById(R.id.txt_desc)
        lytBtn = container.findViewById(R.id.lyt_btn)
        txtError = container.findViewById(R.id.txt_error)
        txtError.setTextColor(ContextCompat.getColor(activity, 2131100444))
        flex.background = getDefBg()
        txtDesc.setTextColor(borderColor)
        txtDesc.visibility = View.GONE
        container.setBackgroundColor(bg_color)

        txtDesc.setBackgroundColor(bg_color)

        // Clearing removes every item and restores the hint only when hintText is not null. It
        // calls clearWork last, so the callback sees an empty flex. One Animation instance drives
        // the fades of both the button and the label.
        clearBtn = createBtn(2131952763) { v ->
            flex.removeAllViews()
            val ani = AnimationUtils.loadAnimation(activity, R.anim.fade_out)
            clearBtn.startAnimation(ani)
            clearBtn.visibility = View.GONE

            if (hintText != null) {
                showHintView()
            }

            txtDesc.startAnimation(ani)
            txtDesc.visibility = View.GONE

            clearWork?.invoke()
        }
        clearBtn.visibility = View.GONE
        // Fills whichever of hint and description is missing from the other. For example, hint
        // "Choose" with no description makes both "Choose". If neither is given, both stay null
        // and the hint view below shows no text.
        if (hintText != null) {
            if (descText == null) {
                descText = hintText
            }
        } else if (descText != null) {
            hintText = descText
        }
        txtDesc.text = descText
        showHintView()

        addView(container)
        // Attaches this view to wrapLayout only if it was set before this call.
        if(wrapLayout!=null)
            wrapLayout!!.addView(this)

    }

    /**
     * reading attributes of this view style from the given attributes
     * @param attrs: View attributes
     * @param defStyle: default style
     */
    fun readStyle(attrs: AttributeSet?, defStyle: Int) {
        /**  Load attributes  */
        val a = activity.obtainStyledAttributes(
            attrs, R.styleable.MyFlexView, defStyle, 0
        )
        // Needs activity to be assigned already, since obtainStyledAttributes is called on it.
        // singleLine defaults to true and splitMode to false when the attribute is absent.
        text = a.getString(16)

        hintText = a.getString(11)
        descText = a.getString(9)

        singleLine = a.getBoolean(14, true)


        borderColor = a.getColor(1, ContextCompat.getColor(activity, 2131099715))
        bg_color = a.getColor(0, ContextCompat.getColor(activity, 2131099686))
        textColor = a.getColor(17, ContextCompat.getColor(activity, 2131100472))
        splitMode = a.getBoolean(15, false)

        a.recycle()
    }

    fun applyDefaults() {
        bg_color = ContextCompat.getColor(activity, 2131099686)
        singleLine = true
        borderColor = ContextCompat.getColor(activity, 2131099715)

        bg_color = ContextCompat.getColor(activity, 2131099686)
        textColor = ContextCompat.getColor(activity, 2131100472)
        splitMode = false
        borderColor = ContextCompat.getColor(activity, 2131099715)
    }

    /**
     * Unlike the clear button, this skips the animations and clearWork, and always shows the hint.
     */
    fun reset() {
        dataChange = true
        flex.removeAllViews()
        clearBtn.visibility = View.GONE
        txtDesc.visibility = View.GONE
        showHintView()
    }


    /**
     * Once the last item is gone, the label and clear button are hidden and the hint returns. When
     * the hint is the only child, the count is 1, so this branch does not run.
     */
    fun removeItem(view: View) {
        dataChange = true
        flex.removeView(view)
        if (flex.childCount == 0) {
            val b = AnimationUtils.loadAnimation(activity, R.anim.fade_out)
            txtDesc.visibility = View.GONE
            txtDesc.startAnimation(b)
            clearBtn.visibility = View.GONE
            txtDesc.visibility = View.GONE

            showHintView()
        }


    }

    fun showError(text: String) {
        // Resets the error colour each time because setSummary recolours the same TextView with
        // textColor.
        txtError.setTextColor(ContextCompat.getColor(activity, 2131100444))
        txtError.text = text
        txtError.visibility = View.VISIBLE
        val b = AnimationUtils.loadAnimation(activity, R.anim.fade_in)
        txtError.startAnimation(b)

    }

    /** A line under the items, such as the total of the listed cheques, shown in the error line. */
    fun setSummary(text: String) {
        // Reuses the error line without animation. hideError clears it just as it clears an error.
        txtError.setTextColor(textColor)
        txtError.text = text
        txtError.visibility = View.VISIBLE
    }

    /**
     * Throws ClassCastException unless the context is a SecureBaseActivity. activity is set before
     * applyDefaults and initViews, which both read it.
     */
    constructor(context: Context) : super(context as ActivityRoot, null) {
        activity = context as Activity
        applyDefaults()
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context as ActivityRoot, attrs) {
        activity = context as Activity
        readStyle(attrs, 0)
        initViews()
    }

    /**
     * Only stores the flag and hides the button now. The button shows on the next addItem that
     * finds the label hidden.
     */
    fun setClearBtnVisibility(b: Boolean) {
        txtClearVisibility = b
        clearBtn.visibility = View.GONE
    }


    /**
     * Shows the label at once, even with no items. The hint takes on the description when it is
     * null or empty, for example hint "" with d "Banks" gives hint "Banks". A non-empty hint then
     * triggers showHintView, which removes any items present.
     */
    fun setDesc(d: String?) {
        descText = d
        txtDesc.text = d
        txtDesc.visibility = View.VISIBLE
        if (hintText != null) {
            if (hintText!!.length < 1) {
                hintText = d
            }
        } else {
            hintText = d
        }
        if (hintText != null && hintText!!.length > 0) {
            showHintView()
        }
    }

    /**
     * Works like setDesc(String) but leaves the label's visibility as it was.
     */
    fun setDesc(id: Int) {
        descText = activity.getString(id)
        txtDesc.text = descText
        if (hintText != null) {
            if (hintText!!.length < 1) {
                hintText = descText
            }
        } else {
            hintText = descText
        }
        if (hintText != null && hintText!!.length > 0) {
            showHintView()
        }
    }

    /**
     * Leaves hintText unchanged and does not touch the flex.
     */
    fun setDescText(s: String?) {
        descText = s
        val descView = findViewById<View>(R.id.txt_desc) as TextView
        descView.text = s
    }

    fun getDesc_text(): String? {
        return descText
    }

    fun setDesc_text(description: String?) {
        this.descText = description
    }

    /**
     * Always calls showHintView, so any items present are removed.
     */
    fun setHintAndDescText(s: String?) {
        descText = s
        hintText = s
        val descView = findViewById<View>(R.id.txt_desc) as TextView
        descView.text = s
        showHintView()
    }

    fun setSingleLine(singleLine: Boolean) {
        this.singleLine = singleLine
    }

    fun setSplitMode(splitMode: Boolean) {
        this.splitMode = splitMode
    }

    fun getSplit_mode(): Boolean {
        return splitMode
    }

    fun setSplit_mode(split_mode: Boolean) {
        this.splitMode = split_mode
    }

    fun getText_color(): Int {
        return textColor
    }

    fun setText_color(text_color: Int) {
        this.textColor = text_color
    }
}
