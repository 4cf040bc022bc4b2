package tools

import android.content.Context
import android.util.TypedValue

/** Colours given by the current theme's attributes (R.attr.boxColor ...). */
object ThemeUtils {
    /** The colour the theme sets for the attribute, or 0 when the theme does not set it. */
    fun getColor(context: Context, attr: Int): Int {
        val value = TypedValue()
        return if (context.theme.resolveAttribute(attr, value, true)) value.data else 0
    }
}
