/*
 * Builds a horizontal bar holding a thin line drawn by a TextView and, when the message is
 * non-empty, a centred single-line message, both inside a RelativeLayout. Colours passed as 0 fall
 * back to white text and a dark background. A wrapper with a solid colour background supplies the
 * colour instead, and the bar adds itself to that wrapper.
 */
package widgets

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.text.InputFilter
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import ir.zallemex.supermarket.R
import tools.AppUtils

/**
 * height is the line's height in pixels; color defaults to bgColor, so either name sets the
 * background.
 */
class MessageBar @JvmOverloads constructor(
    val mContext: Activity,
    val wrapLayout: ViewGroup? = null,
    var mString: String = "",
    bgColor: Int = 0,
    height: Int = 2,
    textColor: Int = 0,
    hasMargins:Boolean=true,
    // the name other screens give the background colour; a bold message; a bar without its line
    color: Int = bgColor, isBold: Boolean = false, showDivider: Boolean = true
) : BaseActionView(mContext, null) {
    var textView: TextView? = null
    val text_color: Int

    init {
        this.text_color = if (textColor != 0) textColor else ContextCompat.getColor(mContext, R.color.white)
        bg_color = if (color != 0) color else ContextCompat.getColor(mContext, R.color.dark)

        val lytRlt=RelativeLayout(context) ;addView(lytRlt)

        val view = TextView(context)
        view.setBackgroundColor(textColor)
        lytRlt.addView(view)
        // Hidden with INVISIBLE, so the line still takes up its height.
        if (!showDivider) view.visibility = INVISIBLE
        view.layoutParams.height = height
        view.layoutParams.width = LayoutParams.MATCH_PARENT

        // The _2sdp size serves both as the message padding and, as a number, its text size.
        val dimensionDp = AppUtils.getDimension(R.dimen._2sdp).toInt()
        val dimensionDpHor = AppUtils.getDimension2(R.dimen._5sdp).toInt()
        if (hasMargins){
            (view.layoutParams as RelativeLayout.LayoutParams).setMargins(dimensionDpHor, 0, dimensionDpHor, 0)

        }
        if(wrapLayout!=null){
            // Only a ColorDrawable exposes a colour; any other wrapper background keeps the colour
            // chosen above.
            if (wrapLayout.background is ColorDrawable){
                bg_color=(wrapLayout.background as ColorDrawable).color
            }
            wrapLayout.addView(this)
        }
        if (mString.length>0){
            textView = TextView(context)
            lytRlt.addView(textView)
            if (mString.length>0) textView!!.setPadding(
                dimensionDp,
                dimensionDp,
                dimensionDp,
                dimensionDp
            );
            textView!!.textSize =dimensionDp.toFloat()
            textView!!.setTextColor(text_color)
            textView!!.text = mString
            (textView!!.layoutParams as RelativeLayout.LayoutParams).addRule(
                RelativeLayout.CENTER_IN_PARENT, -1
            )
            (view.layoutParams as RelativeLayout.LayoutParams).addRule(
                RelativeLayout.CENTER_IN_PARENT, -1
            )
            // The setText call below also passes through this filter, so a message longer than 50
            // characters is cut to its first 50.
            val LengthFilters= arrayOfNulls<InputFilter>(1);
            LengthFilters[0] = InputFilter.LengthFilter(50)
            textView?.filters=LengthFilters
            textView!!.setMaxLines(1)

            if (mString.length==0) textView!!.visibility= GONE
            textView!!.setBackgroundColor(bg_color!!)
            // Replaces the plain text set earlier with the HTML-parsed form, so markup in mString
            // is rendered.
            textView!!.setText(Html.fromHtml(mString))
            if (isBold) textView!!.setTypeface(textView!!.typeface, android.graphics.Typeface.BOLD)
        }
        setBackgroundColor(bg_color!!)
        if (lytRlt.layoutParams!=null) lytRlt.layoutParams.width=LayoutParams.MATCH_PARENT

    }

}
