/*
 * Builds a labeled text field view. It inflates one of two layouts, the second when autocomplete
 * is requested, then wires up the edit field, floating label, error line and button row and styles
 * them from constructor arguments, XML attributes and the parent's background. A custom mode in
 * inputType (text, decimal or integer) picks the Android input type and length filter, and decides
 * whether a calculator button is made. A single internal TextWatcher, added through
 * installTextWatcher (which setInputType1 calls), formats decimal text and shows or hides the
 * label, clear button and calculator button as the field turns empty or non-empty. Callers read
 * results through string or the numeric getters, and change state with setEditable1, setEnable,
 * showError and hideError.
 */
package tools.custom_views

import ir.zallemex.supermarket.R
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.media.AnimationHelper
import app.media.Constants

import callbacks.Action

import tools.AppUtils
import tools.PriceFormatter
import tools.activity.SecureBaseActivity as ActivityRoot
import tools.calculator.calcdialog.CalculatorDialog

import widgets.BaseActionView

/**
 * Each alias parameter defaults to the one before it, so a caller may pass any one name in a chain
 * and the value flows down. For example, maxLen = 30 makes capacity and inputLength 30, and
 * inputLength is the value actually stored.
 */
open class MyEditText(
    var mContext: Activity,
    parent: ViewGroup? = null,
    text: String? = "",
    hint: String = "",
    private val singleLine: Boolean = true,
    lines: Int = 1,
    inputType: Int = MyEditText.defaultInputType,
    maxLength: Int = 60,
    attrs: AttributeSet? = null,
    autoCompletText: Boolean = false,
    isHideCalc: Boolean = false,
    bgColor: Int = 0,
    title: String = "",
    label: String = "",
    // Other names callers give the same arguments
    hintDesc: String = hint,
    labelText: String = label,
    type: Int = inputType,
    inputtype: Int = type,
    maxLenght: Int = maxLength,
    maxLen: Int = maxLenght,
    capacity: Int = maxLen,
    inputLength: Int = capacity,
    textCapSentences: Boolean = false,
    autoRTL: Boolean = false
) : BaseActionView(mContext, attrs) {
    val wrapLayout: ViewGroup? = parent
    val mString: String = text ?: ""
    var inputType: Int = inputtype
    /**
     * Falls back from hintDesc to title to labelText. With hint "", title "" and label "Price",
     * the text becomes "Price".
     */
    var hintDescText: String = hintDesc.ifEmpty { title.ifEmpty { labelText } }
    private var maxLine: Int = lines
    /**
     * In decimal and integer modes, init overwrites this value with a resource integer, so a
     * passed length only holds for the other modes.
     */
    var max_lenght: Int = inputLength

    var noTextAnimation = false
    var listner: TextWatcher? = null
    /**
     * When true, the text watcher leaves a visible txtError in place instead of hiding it on each
     * edit.
     */
    var txtError_use_as_desc: Boolean = false
    var textWatcher: TextWatcher? = null
    lateinit var cursor: Drawable
    var calBtn: View? = null
    /**
     * Holds the Android input type from before the last disable, so that setEnable(true) can
     * restore it.
     */
    private var enabledInputType: Int? = null
    private var hintText = ""
    private var descText = ""
    var isEditable: Boolean = true
    var autoCompletText: Boolean = false
    var isHideCalc: Boolean = false
    var textColor = 0
    var editText: EditText
    val disabler: View?
    var txtDesc: TextView
    var txtError: TextView
    var clearBtn: View

    /**
     * The cast only succeeds when the autocomplete layout was inflated; otherwise editText is a
     * plain EditText and this getter throws.
     */
    val autoEditText: AutoCompleteTextView
        get() = editText as AutoCompleteTextView

    /**
     * Used for XML inflation. The context must be an Activity, or the cast fails.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(
        context as Activity,
        null,
        attrs = attrs
    )

    init {
        // The field starts false, so this always copies the parameter. readAttributes may still
        // turn it on afterwards.
        if (!this.autoCompletText) {
            this.autoCompletText = autoCompletText
        }

        this.isHideCalc = isHideCalc

        if (hintDescText.isNotEmpty()) {
            hintText = hintDescText
            descText = hintDescText
        }

        // Mode-specific limits replace the length given to the constructor before any filter is
        // built.
        if (this.inputType == decimalType) {
            this.max_lenght = mContext.resources.getInteger(R.integer.throusand)
        } else if (this.inputType == integerType) {
            this.max_lenght = mContext.resources.getInteger(R.integer.thousand_int)
        }

        textColor = ContextCompat.getColor(mContext, R.color.text_grey)
        borderColor = ContextCompat.getColor(mContext, R.color.text_input_light_color)
        bg_color = if (bgColor == 0) ContextCompat.getColor(mContext, R.color.light) else bgColor

        // This must run before inflation, because the XML autocomplete flag picks which layout is
        // inflated below.
        if (attrs != null) readAttributes(attrs)

        var wrapView: ViewGroup = mContext.layoutInflater.inflate(R.layout.mediawiki, null) as ViewGroup

        if (this.autoCompletText) {
            wrapView = mContext.layoutInflater.inflate(R.layout.aomediawiki, null) as ViewGroup
        }

        editText = wrapView.findViewById(R.id.txt_desc)
        lytBtn = wrapView.findViewById(R.id.lyt_btn)
        disabler = wrapView.findViewById(R.id.disabler)
        txtDesc = wrapView.findViewById(R.id.txt_betweeen)
        txtError = wrapView.findViewById(R.id.txt_error)
        txtError.setTextColor(ContextCompat.getColor(mContext, R.color.red))

        // This installs the text watcher before clearBtn is assigned. That order is only workable
        // because no text is set until after clearBtn exists.
        setInputType1(this.inputType)
        if (textCapSentences) editText.inputType = editText.inputType or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        // The direction follows the first strong character typed, so Latin text reads left to right.
        if (autoRTL) editText.textDirection = View.TEXT_DIRECTION_FIRST_STRONG
        txtDesc.setText(Html.fromHtml(descText))
        txtDesc.setTextColor(borderColor)
        editText.setHintTextColor(borderColor)
        editText.setTextColor(textColor)
        editText.hint = Html.fromHtml(hintText)
        // For decimal mode, max_lenght has already been reset by setupNumberInput, so this
        // reapplies that same limit.
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(this.max_lenght))
        editText.maxLines = maxLine
        // editText.maxLines is set directly above. setMaxLine then only decides whether the field
        // is single-line.
        setMaxLine(maxLine)

        // Empties the button row after setInputType1 may already have made a calculator button.
        // For decimal mode, setupNumberInput therefore runs a second time below and replaces
        // calBtn with a new button.
        lytBtn.removeAllViews()
        clearBtn = createBtn(R.string.dlgClearBtn)
        clearBtn.setOnClickListener {
            if (editText.isEnabled) {
                editText.setText("")
            }
        }

        clearBtn.visibility = GONE

        if (this.inputType == decimalType) {
            setupNumberInput()
        }

        // On focus, the label and border switch to navy blue. On blur, they take the current hint
        // colour, which is borderColor unless it was changed.
        editText.setOnFocusChangeListener { _, hasFocus ->
            val currentColor = editText.currentHintTextColor
            val cursorColor = ContextCompat.getColor(context, R.color.navy_blue_a)

            if (hasFocus) {
                txtDesc.setTextColor(cursorColor)
                editText.background = roundedShape(
                    bg_color,
                    cursorColor
                )
            } else {
                txtDesc.setTextColor(currentColor)
                editText.background = roundedShape(
                    bg_color,
                    currentColor
                )
            }
        }

        // Initial text goes through setText, so decimal values are formatted and the watcher
        // updates the label and buttons.
        if (mString.isNotEmpty()) {
            setText(mString.replace("\n", "<br>"))
        }

        // calBtn is created only by setupNumberInput; other modes have none to hide.
        if (this.isHideCalc) {
            calBtn?.visibility = GONE
        }

        addView(wrapView)

        // A solid parent colour replaces bg_color. The dark-colour check below must come after
        // this so it judges the colour actually used.
        if (wrapLayout != null) {
            val background = wrapLayout.background

            if (background is ColorDrawable) {
                bg_color = background.color
            }

            wrapLayout.addView(this)
        }

        // On a dark background the text becomes white. A light background keeps the grey set
        // earlier.
        if (AppUtils.isDarkColor(bg_color)) {
            textColor = ContextCompat.getColor(mContext, R.color.white)
            editText.setTextColor(textColor)
        }

        setBgColor(bg_color)
    }

    /**
     * Runs the given action after every change to the text, whatever the change was.
     */
    internal class WorkTextWatcher(private val action: Action) : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun afterTextChanged(s: Editable) {
            action.invoke()
        }
    }

    /**
     * Reads the field text for callers. The checks compare the EditText's own Android input type,
     * not the mode held in inputType.
     */
    val string: String
        get() {
            val txt = editText.text.toString()

            if (txt == "null") {
                if (editText.inputType == 96) {
                    return "-"
                }

                if (editText.inputType == 2) {
                    return "0"
                }
            }

            // The Arabic separator and commas are removed around normalizeDigits. A text of
            // "1,250" is returned without its comma.
            if (editText.inputType == decimalType) {
                // Drop the Arabic thousands separator before normalizing
                val noSeparatorTxt = txt.replace("\u066c", "")
                return AppUtils.normalizeDigits(noSeparatorTxt).replace(",", "")
            }

            return txt
        }

    fun getMax_line(): Int {
        return maxLine
    }

    fun setMax_line(max_line: Int) {
        maxLine = max_line
    }

    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent?
    ): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Builds the watcher only once. The remove-then-add at the end keeps it from being registered
     * twice when setInputType1 runs again.
     */
    fun installTextWatcher() {
        if (listner == null) {
            listner = object : TextWatcher {
                override fun afterTextChanged(editable: Editable) {
                    if (mContext is ActivityRoot) {
                        (mContext as ActivityRoot).setPhotoTaken(true)
                    }

                    // Every edit marks the data as changed and, inside an ActivityRoot, calls
                    // setPhotoTaken(true) on it.
                    dataChange = true
                    var txt = editText.text.toString()

                    // Any edit clears a shown error, unless txtError is being used as a
                    // description.
                    if (!txtError_use_as_desc && txtError.visibility == VISIBLE) {
                        hideError()
                    }

                    // The watcher detaches itself while it rewrites the text, because each setText
                    // here would otherwise call it again recursively.
                    if (inputType == decimalType && txt != "") {
                        editText.removeTextChangedListener(this)

                        // If the text starts with a dot it is replaced by "0.". Typing "." on an
                        // empty field gives "0.", and text such as ".5" also becomes "0.".
                        if (txt.startsWith(".")) {
                            editText.setText("0.")
                            txt = "0."
                        }

                        // A leading zero not followed by a dot empties the field, so "05" becomes
                        // "".
                        if (txt.startsWith("0") && !txt.startsWith("0.")) {
                            editText.setText("")
                            txt = ""
                        }

                        txt = txt.replace(",", "")

                        // Commas were stripped just above, so formatWithThousands receives bare
                        // digits. The cursor is then moved to the end because the length changed.
                        if (txt != "") {
                            editText.setText(AppUtils.formatWithThousands(txt))
                        }

                        editText.setSelection(editText.text.toString().length)
                        editText.addTextChangedListener(this)
                    }

                    val currentState = txtDesc.visibility

                    // txtDesc visibility acts as the stored "was non-empty" state, so the
                    // animations only run when the field switches between empty and non-empty.
                    if (txt.isEmpty()) {
                        if (currentState == VISIBLE) {
                            clearBtn.visibility = GONE
                            val animAppear = AnimationUtils.loadAnimation(mContext, R.anim.fade_out)

                            if (!noTextAnimation) {
                                txtDesc.startAnimation(animAppear)
                            }

                            txtDesc.visibility = GONE
                        }

                        // The calculator button reappears only when the field is editable, the
                        // calculator is not hidden and a button exists.
                        if (isEditable && !isHideCalc && calBtn != null && calBtn!!.visibility == GONE) {
                            val animAppear = AnimationUtils.loadAnimation(mContext, R.anim.fade_in)

                            if (!noTextAnimation) {
                                calBtn!!.startAnimation(animAppear)
                            }

                            calBtn!!.visibility = VISIBLE
                        }
                    } else {
                        if (isEditable && !isHideCalc && calBtn != null && calBtn!!.visibility == VISIBLE) {
                            val animAppear = AnimationUtils.loadAnimation(mContext, R.anim.fade_out2)

                            if (!noTextAnimation) {
                                calBtn!!.startAnimation(animAppear)
                            }

                            calBtn!!.visibility = GONE
                        }

                        // The label is shown even for read-only or disabled fields. The early
                        // return only skips showing the clear button and the label animation.
                        if (currentState == GONE) {
                            txtDesc.visibility = VISIBLE

                            if (!isEditable || !editText.isEnabled) {
                                return
                            }

                            val animAppear = AnimationUtils.loadAnimation(mContext, R.anim.fade_in)

                            if (!noTextAnimation) {
                                clearBtn.startAnimation(animAppear)
                            }

                            val disbaledTag = "disable"

                            // disableClearButton sets this tag, which keeps the clear button
                            // hidden on later edits.
                            if (clearBtn.tag != null && clearBtn.tag == disbaledTag) {
                                clearBtn.visibility = GONE
                            } else {
                                clearBtn.visibility = VISIBLE
                            }

                            val anim = AnimationUtils.loadAnimation(mContext, R.anim.translate_up)

                            if (!noTextAnimation) {
                                txtDesc.startAnimation(anim)
                            }
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            }
        }

        editText.removeTextChangedListener(listner)
        editText.addTextChangedListener(listner)
    }

    /**
     * The watcher is added alongside any earlier one, but textWatcher only keeps the latest.
     */
    fun addWorkWatcher(work: Action) {
        val watcher = WorkTextWatcher(work)
        textWatcher = watcher
        editText.addTextChangedListener(watcher)
    }

    /**
     * Turns the field into decimal entry: it sets a text input type and the decimal length limit,
     * and makes a button that opens CalculatorDialog on editText.
     */
    fun setupNumberInput() {
        editText.inputType = Constants.textInputType
        max_lenght = mContext.resources.getInteger(R.integer.throusand)
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(max_lenght))

        calBtn = createBtn(R.string.calcIcon) {
            val cal = CalculatorDialog(editText, mContext)
            cal.showCalculator()
        }
    }

    /**
     * Applies the colour to this view, the label and the error line. The edit field gets its
     * background from getDefBg.
     */
    fun setBgColor(color: Int) {
        bg_color = color
        setBackgroundColor(color)
        txtDesc.setBackgroundColor(color)
        txtError.setBackgroundColor(color)
        editText.background = getDefBg()
    }

    fun setBgColorRes(color: Int) {
        bg_color = ContextCompat.getColor(context, color)
        setBgColor(bg_color)
    }

    /**
     * The same HTML text serves as both the hint and the floating label. The background is
     * reapplied afterwards.
     */
    fun setHintDesc(hintDescWithDate: String) {
        hintDescText = hintDescWithDate
        editText.hint = Html.fromHtml(hintDescWithDate)
        txtDesc.text = Html.fromHtml(hintDescWithDate)
        setBgColor(bg_color)
        invalidate()
    }

    /**
     * The label also receives the text directly in setHintDesc, right after swapText is called.
     */
    fun setHintDescByAnim(hintDescWithDate: String) {
        AnimationHelper.swapText(txtDesc, hintDescWithDate)
        setHintDesc(hintDescWithDate)
    }

    /**
     * Text and decimal modes share one Android input type, and integer mode uses the phone keypad.
     * Mode 0 keeps the layout's own input type.
     */
    fun setInputType1(inputType: Int) {
        this.inputType = inputType

        if (inputType == textType) {
            editText.inputType = Constants.textInputType
        } else if (inputType == decimalType) {
            editText.inputType = Constants.textInputType
            setupNumberInput()
            this.inputType = decimalType
        } else if (inputType == integerType) {
            editText.inputType = InputType.TYPE_CLASS_PHONE
        }

        installTextWatcher()
    }

    fun setMaxLenght(length: Int) {
        max_lenght = length
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(length))
    }

    /**
     * More than one line always allows wrapping. Otherwise the singleLine constructor flag
     * decides.
     */
    fun setMaxLine(maxLine: Int) {
        this.maxLine = maxLine

        if (maxLine > 1) {
            editText.isSingleLine = false
        } else {
            editText.isSingleLine = singleLine
        }
    }

    /**
     * Decimal text is parsed and reformatted by PriceFormatter.format2. Other text is rendered as
     * HTML, with newlines turned into <br>.
     */
    fun setText(u: String) {
        if (u.isEmpty()) {
            editText.setText("")
        } else {
            if (inputType == decimalType) {
                editText.setText(PriceFormatter.format2(AppUtils.parseDecimal(u)))

                // A zero value empties the field, so "0" or "0.0" shows the hint instead.
                if (AppUtils.parseDecimal(u) == 0.0) {
                    editText.setText("")
                }
            } else {
                editText.setText(Html.fromHtml(u.replace("\n", "<br>")))
            }
        }
    }

    /**
     * The value is passed as its toString form, so 1500.0 becomes "1500.0" and is then parsed
     * again in decimal mode.
     */
    fun setText(d: Double) {
        setText(d.toString())
    }

    /**
     * TextWatcher callbacks run synchronously inside setText, so the flag is only set while this
     * text change is processed.
     */
    fun setTextNoAnimation(d: String) {
        noTextAnimation = true
        setText(d)
        noTextAnimation = false
    }

    fun setTxtColor(color: Int) {
        textColor = color
        editText.setTextColor(color)
    }

    /**
     * These getters parse the raw field text as shown, not the cleaned text from string.
     */
    val double: Double
        get() {
            return AppUtils.parseDecimal(editText.text.toString())
        }

    val int: Int
        get() {
            return AppUtils.parseIntValue(editText.text.toString())
        }

    val float: Float
        get() {
            return AppUtils.parseFloatValue(editText.text.toString())
        }

    val long: Long
        get() {
            return AppUtils.parseLongValue(editText.text.toString())
        }

    /**
     * Non-editable fields lose focus and the button row. The watcher also reads isEditable to keep
     * the calculator and clear buttons hidden.
     */
    fun setEditable1(value: Boolean) {
        isEditable = value

        if (!value) {
            editText.isFocusable = false
            lytBtn.visibility = GONE
        } else {
            editText.isClickable = true
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            disabler!!.visibility = GONE
            lytBtn.visibility = VISIBLE
        }
    }

    /**
     * Disabling removes the key listener and sets the input type to TYPE_NULL. Enabling borrows a
     * default key listener from a new EditText.
     */
    fun setEnable(enable: Boolean) {
        editText.isEnabled = enable

        if (!enable) {
            editText.keyListener = null
            // The input type is only saved when it is not already TYPE_NULL, so disabling twice
            // does not lose the original type.
            if (editText.inputType != InputType.TYPE_NULL) enabledInputType = editText.inputType
            editText.inputType = InputType.TYPE_NULL
            editText.isFocusable = false
            clearBtn.visibility = GONE
            lytBtn.visibility = GONE
        } else {
            val txtListnerPlaceHolder = EditText(context)
            editText.keyListener = txtListnerPlaceHolder.keyListener
            enabledInputType?.let { editText.inputType = it }
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            lytBtn.visibility = VISIBLE
        }
    }

    /**
     * Changes visibility only if a calculator button exists. Later edits respect the flag through
     * the watcher.
     */
    fun setHideCalculator(hideCalc: Boolean) {
        isHideCalc = hideCalc
        calBtn?.visibility = if (hideCalc) GONE else VISIBLE
    }

    /**
     * The Boolean is passed as the format argument to getString.
     */
    fun setHintDescWithBool(descRes: Int, format: Boolean = false) {
        val hint = context.getString(descRes, format)
        setHintDesc(hint)
    }

    fun showErrorRes(res: Int) {
        val text = context.getString(res)
        showError(text)
    }

    /**
     * The change is posted to the UI thread, so callers on any thread may use it. Focus moves to
     * the field.
     */
    fun showError(text: String) {
        mContext.runOnUiThread {
            txtError.text = text
            txtError.visibility = VISIBLE
            txtError.setTextColor(Color.RED)
            val fadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fade_in)
            txtError.startAnimation(fadeIn)
            editText.requestFocus()
            txtError.setBackgroundColor(bg_color)
        }
    }

    /**
     * The casts require txtDesc and editText to sit in a RelativeLayout and txtError in a
     * LinearLayout. The label gets fixed side margins of 2.
     */
    fun applyMargins(leftMargin: Int, endMargin: Int) {
        val defaultTopMargin = AppUtils.getDimension2(R.dimen.defTopMargin).toInt()
        val params1 = txtDesc.layoutParams as RelativeLayout.LayoutParams
        val defleftMarging = 2

        params1.setMargins(
            defleftMarging,
            0,
            defleftMarging,
            0
        )

        val params2 = txtError.layoutParams as LinearLayout.LayoutParams
        params2.setMargins(0, 0, 0, 0)

        val params3 = editText.layoutParams as RelativeLayout.LayoutParams
        params3.setMargins(
            leftMargin,
            defaultTopMargin,
            endMargin,
            0
        )
    }

    /**
     * The tag keeps the clear button hidden when text appears later, not just now.
     */
    fun disableClearButton() {
        clearBtn.visibility = GONE
        clearBtn.tag = "disable"
    }

    /**
     * Runs on the UI thread. The view is hidden at once, and then the fade-out animation plays.
     */
    fun hideError() {
        mContext.runOnUiThread {
            txtError.visibility = GONE
            val fadeout = AnimationUtils.loadAnimation(mContext, R.anim.fade_out2)
            txtError.startAnimation(fadeout)
            fadeout.setAnimationListener(ErrorHideListener(this))
        }
    }

    /**
     * XML values override the defaults set earlier. bg_color keeps its current value when the
     * attribute is absent.
     */
    fun readAttributes(attrs: AttributeSet) {
        val a = mContext.obtainStyledAttributes(attrs, R.styleable.mediawiki, 0, 0)
        autoCompletText = a.getBoolean(R.styleable.mediawiki_aotoCmpltText, false)
        bg_color = a.getColor(R.styleable.mediawiki_bgColor, bg_color)
        a.recycle()
    }

    /**
     * inputType holds one of these values. setInputType1 maps each one to real Android flags.
     */
    companion object {
        // Input modes of this view, not android.text.InputType flags
        const val defaultInputType = 0

        const val textType = 1

        const val decimalType = 2

        const val integerType = 3
    }
}
