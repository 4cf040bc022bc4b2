package widgets

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import ir.zallemex.supermarket.R
import tools.AppUtils
import tools.custom_views.DotTextView

/**
 * A base class for form-style views that host a row of small action
 * buttons and draw a rounded, bordered background.
 */
abstract class BaseActionView(
    context: Activity,
    attrs: AttributeSet?): LinearLayout(context, attrs)
{
    /**
     * Any Context passed here must be an Activity; otherwise the cast throws ClassCastException.
     */
    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : this(context as Activity, attrs)

    open var activity: Activity = context

    open val attrs: AttributeSet? = attrs

    /**
     * Subclasses must assign this before addButton or createBtn run, or they throw
     * UninitializedPropertyAccessException.
     */
    lateinit var lytBtn: LinearLayout

    /** Adds a titled icon row to the button area and returns it.
     */
    open fun addButton(name: String, resId: Int, work: OnClickListener): View {
        val CONTEXT = activity
        val tv = FormViews.createIconRow(
                CONTEXT, name, resId
                , this, work
            )
        lytBtn.addView(tv)

        return tv
    }

    // a square, dot-like button; a zero color falls back to the border color
    open fun createBtn(icoId: Int, icoHexColor: Int=0, padding:Int=R.dimen.button_padding, listener: OnClickListener?=null) : DotTextView {
        val icoColor = if (icoHexColor!=0) icoHexColor else borderColor
        return FormViews.createIcon(
            activity, lytBtn, icoId, icoColor, padding, listener)
    }

    // bg and border colors
    var borderColor = ContextCompat.getColor(context, R.color.who_dark_gray)

    /**
     * Besides building the drawable, this overwrites borderColor and bg_color with the given
     * colors, so later fallbacks in createBtn use them.
     */
    fun roundedShape(bg_color: Int, border_color: Int
                               , border_width: Int = 3
                               , radius: Float =  AppUtils.getDimension2(R.dimen.small_radius)): GradientDrawable
    {
        // set border color
        borderColor = border_color
        this.bg_color = bg_color

        val res = FormViews.createRoundedBackground(bg_color, border_color, border_width, radius)
        return res
    }

    /**
     * Background color of the widget.
     * Used to apply stylised background shapes/borders.
     */
    open var bg_color: Int = 0

    /**
     * Rebuilds the shape from the current colors; passing them back to roundedShape leaves both
     * unchanged.
     */
    open fun getDefBg(): GradientDrawable {
        return roundedShape(
            bg_color
            , borderColor)
    }
    var dataChange = false

}
