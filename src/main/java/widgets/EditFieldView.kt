package widgets

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.text.InputFilter
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.TextView

import androidx.core.content.ContextCompat

import callbacks.Action
import ir.zallemex.supermarket.R
import tools.AppUtils

/**
 * Custom view for displaying an editable text field with optional
 * description, clear button, wait spinner, and animated feedback messages.
 *
 * Combines a styled TextView, animation, and interaction feedback.
 */
public class EditFieldView(
    /**
     * Context for inflating layouts and accessing resources.
     */
    val mContext: Activity

    /**
     * Optional parent ViewGroup to embed this view into.
     */
    , val wraper: ViewGroup? = null

    /**
     * Initial string value to display in the text field.
     */
    , var mString: String? = ""

    /**
     * If true, restricts input to a single line.
     */
    , var singleLine: Boolean = true

    /**
     * If true, shows description as hint instead of below field.
     */
    , var showHintText: Boolean = false

    /**
     * Field label or hint text shown above or inside the field.
     */
    , var descText: String = ""

    /**
     * Maximum allowed text length.
     */
    , var max_lenght: Int = 5000

    /**
     * Maximum number of visible lines.
     */
    , var max_line: Int = 1

    /**
     * Optional background color override.
     */
    , bgColor: Int = 0

    /**
     * Optional text color override.
     */
    , var textColor: Int = 0

    /**
     * Click listener to run on field tap.
     */
    , var click: Action? = null

    /**
     * The names other screens give the description, the initial text, the parent, the click
     * action and the limits.
     */
    , title: String = "", hint: String = "", label: String = "", descText1: String = "", labelText: String = ""
    , text: String? = null, parent: ViewGroup? = null
    , maxLength: Int = 0, maxLine: Int = 0, maxLines: Int = 0, onClick: Action? = null

    ) : BaseActionView(mContext, null)
{
    /**
     * Clears the input field, resets hint, and runs follow-up action if set.
     */
    private fun clearAndRun(v: View, edtView: EditFieldView, work: Action) {
        // Clearing first means the action sees an empty field. applyText shows the description
        // again, so in hint mode it is hidden again afterwards.
        edtView.applyText("")
        work.invoke()
        if (edtView.showHintText)
            edtView.setHintText(edtView.descText)
    }

    /**
     * Editable text field that displays and receives user input.
     */
    private lateinit var editText : TextView

    /**
     * Description label shown with the field.
     */
    var txtDesc : TextView

    /**
     * Message area used for short-lived user notifications.
     */
    private lateinit var messageText : TextView

    /**
     * Button used to trigger clearing the input.
     */
    var clearBtn: View?=null

    /**
     * Spinner or progress view shown during async processing.
     */
    lateinit var waitBtn: View

    /**
     * Displays a message with an animation.
     */
    private fun showMessage(edtView: EditFieldView, msg: String){
        val msgView = edtView.messageText
        val txtColor = edtView.textColor;

        msgView.setBackgroundColor(edtView.bg_color)
        msgView.text = Html.fromHtml(msg)
        msgView.visibility = View.VISIBLE
        msgView.setTextColor(txtColor)

        // animate the message box
        val fadeOut_AnimMsg = AnimationUtils.loadAnimation(edtView.mContext, R.anim.fade_in_out_short)
        msgView.startAnimation(fadeOut_AnimMsg)
    }

    /**
     * Shows the message on the UI thread.
     */
    fun showMessageAsync(msg: String) {
        val edtView = this

        // Views may only be touched on the UI thread; when called from the UI thread itself, the
        // message is shown at once.
        edtView.activity.runOnUiThread {
            showMessage(edtView, msg)
        }
    }

    /**
     * Returns the string contents of the edit field ("null" becomes empty).
     */
    val string :String
        get() {
            val res = this.editText.text.toString()
            // A field holding the literal text "null", e.g. after setSpannedText(null), reads as
            // empty.
            return if (res=="null") "" else res
        }


    fun setSpannedText(spn: Spanned?) {
        // A null span becomes the text "null" here, which string then reports as "".
        applyText(spn.toString())
        if (spn != null) editText.text = spn
    }

    private fun runClick(work: Action?, v: View) {
        if (work != null)
            work.invoke()
    }

    /** Text color in use before a dark background switched it to white. */
    private var textColorBeforeDark: Int? = null

    /**
     * Updates background and text color, refreshes layout.
     */
    fun setBgColor(left: Int) {
        bg_color = (left)
        this.setBackgroundColor(left)
        messageText.setBackgroundColor(left)
        editText.setBackground(getDefBg())
        txtDesc.setBackgroundColor(left)

        // Zero skips the darkness check. A dark color switches the text to white, and a later
        // light color switches it back.
        if (left != 0 && AppUtils.isDarkColor(left)) {
            if (textColorBeforeDark == null) textColorBeforeDark = textColor
            textColor = ContextCompat.getColor(mContext, R.color.white)
            editText.setTextColor(textColor)
        } else if (left != 0 && textColorBeforeDark != null) {
            textColor = textColorBeforeDark!!
            textColorBeforeDark = null
            editText.setTextColor(textColor)
        }

        this.invalidate()
    }

    /**
     * Sets the description field using a string resource ID.
     */
    fun setDescText(txtId: Int) {
        val desc = mContext.getString(txtId)
        setDescText1(desc)
    }

    /**
     * Sets the description field text.
     */
    fun setDescText1(desc: String) {
        descText = desc
        txtDesc.text = Html.fromHtml(desc)
    }

    /**
     * Copies the full field content to clipboard and shows a message.
     */
    private fun copyOnLongClick(edtView: EditFieldView, v: View): Boolean
    {
        AppUtils.copyToClipboard(edtView.mContext, edtView.editText.text.toString())
        AppUtils.showMessage(edtView.mContext, R.string.string_copied);

        return true
    }

    /**
     * Sets the hint of the field to the provided text and hides the description with an animation.
     */
    fun setHintText(descText: String){
        val ctx = mContext

        editText.hint = descText;
        val fadeOut_Anim = AnimationUtils.loadAnimation(ctx, R.anim.fade_out)

        txtDesc.visibility=View.GONE;
        txtDesc.startAnimation(fadeOut_Anim)
    }

    /**
     * Enables or disables single-line mode on the text field.
     */
    fun setSingleLine1(state: Boolean) {
         singleLine = state;
         editText.setSingleLine(state);

        // Multi-line mode is capped at 200 lines; the constructor replaces this with max_line when
        // that exceeds 1.
        if (!singleLine)
            editText.setMaxLines(200);
   }

    /**
     * Sets the HTML content into the edit field.
     */
    fun setTextAsHtml(str: String) {
         editText.text = Html.fromHtml(str);
    }

    /**
     * Applies formatted or plain text to the field, replacing newlines
     * with HTML line breaks, and shows description if set.
     */
    fun applyText(str: String) {
        val ctx = mContext
        val ediText = this.editText

        ediText.setTextColor(this.textColor)
        mString = str;
        // The text is parsed as HTML, so markup characters in it are interpreted. Newlines become
        // <br> because HTML would collapse them into spaces. mString keeps the raw input.
        ediText.text = Html.fromHtml(str.replace("\n", "<br>"))

        // Undoes the hiding done by setHintText once text is set.
        if (descText.isNotEmpty() && txtDesc.visibility==View.GONE) {
            txtDesc.visibility = View.VISIBLE
            val fadeIn_Anim = AnimationUtils.loadAnimation(ctx, R.anim.fade_in)
            txtDesc.startAnimation(fadeIn_Anim)
        }

        updateClearBtn()
    }

    /** A small line under the field, kept in the message area (e.g. the stock of the chosen store). */
    fun setSubText(html: String) {
        messageText.text = Html.fromHtml(html)
        messageText.visibility = View.VISIBLE
    }

    /**
     * Displays the clear button only if the field contains text.
     */
    fun updateClearBtn(){
        val cbd = this.clearBtn
        if (cbd==null)
            return

        // Text drawn in the border color keeps the clear button hidden, whatever the content.
        if (this.editText.currentTextColor == this.borderColor)
        {
            clearBtn?.visibility = View.GONE;
        } else if (this.string.isNotEmpty()) {
            cbd.visibility = View.VISIBLE;
        } else{
            cbd.visibility = View.GONE;
        }

    }

    /**
     * Adds a clear button that removes text and calls the given action.
     */
    fun addClearBtn(work:Action){
        val edtView = this
        val btnRes = R.string.txt_ico_close
        this.clearBtn = this.createBtn(btnRes
            , listener = { v ->
                clearAndRun(v, edtView, work)
            })

        updateClearBtn();
    }

    /**
     * Shows the waiting spinner button with rotation animation.
     */
    fun showWaitBtn() {
        // Each call adds a new spinner to lytBtn; waitBtn refers only to the latest one.
        val tv = this.createBtn(R.string.fa_spinner) {v->  /* nothing when clicking */}

        waitBtn = tv;
        tv.visibility = View.VISIBLE;

        // Create an Animation for rotating
        val rotateAnimation = RotateAnimation(
            0f, 359f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f)

        // One full turn around the view's center every 500 ms, repeating until stopped. The button
        // is disabled so taps do nothing.
        rotateAnimation.duration = 500
        rotateAnimation.repeatCount = Animation.INFINITE
        rotateAnimation.interpolator = LinearInterpolator()

        tv.isEnabled = false

        tv.startAnimation(rotateAnimation)
    }

    fun hideWait() {
        val fadeOut_Anim = AnimationUtils.loadAnimation(mContext, R.anim.fade_out)

        // Calling this before showWaitBtn throws, since waitBtn is lateinit.
        waitBtn.startAnimation(fadeOut_Anim)
        waitBtn.visibility= View.GONE;
        // This removes every button in the row except the clear button.
        for (i in lytBtn.childCount - 1 downTo 0)
            if (lytBtn.getChildAt(i) !== clearBtn) lytBtn.removeViewAt(i)
    }

    fun getEditText(): TextView { return editText }

    init {
        // the other names callers give the same parameters
        descText = listOf(title, hint, label, descText1, labelText).firstOrNull { it.isNotEmpty() } ?: descText
        if (text != null) mString = text
        if (click == null) click = onClick
        if (maxLength > 0) max_lenght = maxLength
        if (maxLine + maxLines > 0) max_line = maxLine + maxLines
        borderColor=ContextCompat.getColor(mContext, R.color.who_dark_gray)
        // Zero means "not given", so fully transparent black cannot be requested as a text or
        // background color.
        this.textColor = if (textColor==0)
            ContextCompat.getColor(mContext, R.color.txt_field)
        else
            textColor

        // set the default colors
        this.bg_color = if (bgColor==0) ContextCompat.getColor(mContext, R.color.background_light) else bgColor

        val layoutResId = R.layout.layout_text
        val inflate = mContext
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE)
            as LayoutInflater
        // Inflated without a parent, so the root's layout_ attributes are ignored; body is
        // attached by addView below.
        val body = inflate.inflate(layoutResId, null)

        this.setBackgroundColor(this.bg_color)

        var ct1 = R.id.editField_contentArea

        editText = body.findViewById(ct1);
        ct1 = R.id.fragpad_lblDesc
        txtDesc = body.findViewById(ct1);

        ct1 = R.id.lytBtns
        lytBtn = body.findViewById(ct1);

        ct1 = R.id.messageText
        messageText = body.findViewById(ct1);

        // apply defaults (might be changed)
        txtDesc.setTextColor(this.borderColor)
        txtDesc.setBackgroundColor(this.bg_color)

        editText.setHintTextColor(this.borderColor)

        // apply the parameter values
        txtDesc.text = Html.fromHtml(descText)
        editText.setTextColor(this.textColor);

        txtDesc.visibility = View.VISIBLE;
        editText.setBackground(this.getDefBg())

        // The filter also applies to text set in code; with the default, at most 5000 characters
        // are kept. Zero, like the zero colours, means not given: no limit (a filter of 0 would
        // empty every text set later, as in the marketer view).
        if (max_lenght > 0) editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(max_lenght))

        this.setSingleLine1(singleLine)


        // Runs after setSingleLine1(singleLine), so a max_line greater than 1 overrides a
        // singleLine of true.
        if (max_line >1)
        {
            this.setSingleLine1(false)
            editText.maxLines = max_line
        }

        this.setDescText1(descText)

        // Moves the description into the hint; applyText below brings the description back if an
        // initial string is given.
        if (showHintText) setHintText(descText)

        // the click action given to the constructor is captured here
        this.setOnClickListener { runClick(click, it) }

        // copyOnLongClick returns true, which consumes the long press.
        this.setOnLongClickListener { copyOnLongClick(this, it) }


        if (!mString.isNullOrEmpty()) applyText(mString!!)

        addView(body);
        val wraper = wraper ?: parent
        if (wraper != null) {
            // A plain-color background on the parent overrides bgColor, so the field blends into
            // it.
            val drawable = wraper.background
            if (drawable is ColorDrawable)
                bg_color = drawable.color

            wraper.addView(this);
        }

        // Applied last so the final bg_color, including one taken from the parent, reaches every
        // child and may switch the text to white.
        this.setBgColor(this.bg_color)
    }

}
