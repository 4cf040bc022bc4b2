/*
 * A number stepper: a TextSwitcher shows the value, and plus and minus buttons change it by step,
 * slide it in the direction of change and pass the result to upWork or downWork. The value lives
 * only as the switcher's shown text. Reads parse that text back through AppUtils. Most writes
 * format through PriceFormatter, but setValue does not. The init block reads the styled
 * attributes, inflates the layout, applies colours and wires the listeners, and every other method
 * relies on the views it assigns.
 */
package tools.custom_views

import ir.zallemex.supermarket.R
import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextSwitcher
import android.widget.TextView

import androidx.core.content.ContextCompat

import callbacks.DoubleResultCallback as ResultCallback

import tools.AppUtils
import tools.PriceFormatter

import widgets.BaseActionView

/**
 * The two-argument constructor is the one layout inflation calls; the full constructor lets code
 * pass colours, step and callbacks directly.
 */
class MyNumberPicker(
    val mContext: Context,
    val wrapLayout: ViewGroup? = null,
    attributeSet: AttributeSet? = null,
    var negativAllowed: Boolean = false,
    var step: Double = 1.0,
    var selectable: Boolean = true,
    var mText: String = "",
    bgColor: Int = 0,
    defaultTextColor: Int = 0,
    private var upWork: ResultCallback? = null,
    private var downWork: ResultCallback? = null
) :
    BaseActionView(mContext,attributeSet){
    private lateinit var textSwitcher: TextSwitcher
    /**
     * A value of 0 means no bound: onPlusClick checks maxValue only when it is above 0, and
     * onMinusClick checks minValue only when it is not 0.
     */
    private var minValue = 0.0
    private var maxValue = 0.0
    /**
     * Colour from the tColor attribute, or colorPrimary when unset; the text uses it only when
     * defaultTextColor is 0.
     */
    var textColor = 0
    /**
     * defaultTextColor, or default_white when that argument is 0.
     */
    val text_color: Int
    private lateinit var plusView: TextView
    private lateinit var minusView: TextView
    private lateinit var extraView: TextView

    constructor(context: Context?, attributeSet: AttributeSet?) : this(context as Context, attributeSet = attributeSet)

    /**
     * Parses whatever view the switcher shows now, so right after setText it already returns the
     * new value.
     */
    fun getDouble() : Double {
        return AppUtils.parseDecimal((textSwitcher.currentView as TextView).text.toString())
    }

    fun getInt(): Int {
        return AppUtils.parseIntValue(AppUtils.normalizeNumber((textSwitcher.currentView as TextView).text.toString()))
    }

    fun setDecreaseAnimation(){
        textSwitcher.inAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_right)
        textSwitcher.outAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_left)
    }

    fun setIncreaseAnimation(){
        textSwitcher.inAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_left)
        textSwitcher.outAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_right)
    }

    fun setRange(min: Double , max: Double){
        maxValue = max
        minValue = min
    }

    fun setDownWork1(downWork: ResultCallback){
        this.downWork  = downWork
    }

    fun setExtra(text: String){
        extraView.text = text
        extraView.visibility = VISIBLE
    }

    /**
     * Picks the slide by comparing the old and new value: showing 5 then setNumber(3) uses the
     * decrease slide, while an equal or larger value uses the increase slide.
     */
    fun setNumber(amount: Int){
        if(getInt()>amount){
            setDecreaseAnimation()
        } else{
            setIncreaseAnimation()
        }
        textSwitcher.setText(PriceFormatter.format2(amount))
    }

    fun setNumber(amount: Double){
        if(getDouble()>amount){
            setDecreaseAnimation()
        } else{
            setIncreaseAnimation()
        }
        textSwitcher.setText(PriceFormatter.format2(amount))
    }

    /**
     * The max check tests value + step. With max 10 and step 0.5, plus stops once the value
     * reaches 10.
     */
    private fun onPlusClick(picker: MyNumberPicker , v: View){
        // A maxValue of 0 or less means no upper bound. Value 9.8 with step 0.5 and max 10 gives
        // 10.3, so the click does nothing rather than clamping to 10.
        if(maxValue>0) {
            if (picker.getDouble() + picker.step > maxValue) {
                return
            }
        }
        picker.setIncreaseAnimation()
        picker.textSwitcher.setText(PriceFormatter.format2(picker.getDouble()+picker.step))
        // setText has already swapped the shown view, so the callback gets the new value as parsed
        // back from the formatted text.
        picker.upWork?.invoke(picker.getDouble())
    }

    /**
     * Without negativAllowed, values below 1 block minus. With minValue 2, step 0.5 and value 2.5,
     * minus can still reach 2.
     */
    private fun onMinusClick(negativAllowed: Boolean, picker: MyNumberPicker , v: View){
        // The listener passes the property as it stands at each click, so changing negativAllowed
        // after construction takes effect.
        if(!negativAllowed) {
            if (picker.getDouble() < 1 )
                return
        }
        // A minValue of 0.0 skips this bound; the negative check above still applies.
        if(minValue!=0.0){
            if(picker.getDouble()-picker.step<minValue)
                return
        }
        picker.setDecreaseAnimation()
        picker.textSwitcher.setText(PriceFormatter.format2(picker.getDouble()-picker.step))
        picker.downWork?.invoke(picker.getDouble())
    }

    fun setSelectable1(l1: Boolean) {
        selectable = l1
        if (l1) {
            plusView.visibility = View.VISIBLE
            minusView.visibility = View.VISIBLE
        } else {
            plusView.visibility = View.GONE
            minusView.visibility = View.GONE
        }
    }

    fun setStep1(p: Double) {
        step = p
    }

    fun setTextColor1(i: Int) {
        // Both children get the colour because TextSwitcher alternates between them; the inflated
        // layout must supply two TextViews or these casts fail.
        var ti = textSwitcher.getChildAt(0) as TextView
        ti.setTextColor(i)
        ti = textSwitcher.getChildAt(1) as TextView
        ti.setTextColor(i)
    }

    fun setUpWork1(upWork: ResultCallback) {
        this.upWork = upWork
    }

    /**
     * Shows the string as given, with no formatting and whichever animation was set last.
     */
    fun setValue(value: String) {
        textSwitcher.setText(value)
    }
    fun setValue(f: Float) {
        // Uses Kotlin's Float text form, so 2.5f shows as 2.5 without PriceFormatter.
        textSwitcher.setText("" + f)
    }

    init {
        // Runs first so selectable and textColor hold attribute values before the views use them;
        // an unset selectable attribute keeps the constructor value.
        setAttsValues()
        this.text_color = if (defaultTextColor == 0) ContextCompat.getColor(mContext, R.color.default_white) else defaultTextColor
        this.bg_color = bgColor
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent, so the root's layout_ attributes are dropped and addView
        // gives it default parameters.
        val view = inflater.inflate(R.layout.number_pickerl, null)
        textSwitcher = view.findViewById(R.id.textSwitch)
        plusView = view.findViewById(R.id.plus)
        minusView = view.findViewById(R.id.minus)
        extraView = view.findViewById(R.id.txt3)
        extraView.visibility = GONE
        // With defaultTextColor 0, text_color becomes default_white but the text takes textColor
        // instead; a non-zero defaultTextColor wins over the attribute.
        setTextColor1(if (defaultTextColor != 0) text_color else textColor)
        textSwitcher.inAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_left)
        textSwitcher.outAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_right)
        plusView.setOnClickListener { onPlusClick(this,it) }
        minusView.setOnClickListener { onMinusClick(negativAllowed,this,it) }
        // Applies the final selectable, which setAttsValues may have replaced.
        setSelectable1(this.selectable)
        textSwitcher.setBackgroundColor(bg_color)
        setBackgroundColor(bg_color)
        addView(view)
    }

    private fun setAttsValues(){
        val attr: TypedArray = context.obtainStyledAttributes(attrs,R.styleable.MyNumberPicker)
        selectable = attr.getBoolean(R.styleable.MyNumberPicker_selectable,selectable)
        textColor = attr.getColor(R.styleable.MyNumberPicker_tColor,
            ContextCompat.getColor(mContext, R.color.colorPrimary))
        // The TypedArray must be recycled once both values are read.
        attr.recycle()
    }
}
