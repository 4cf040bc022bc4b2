// Stand-in for SpinKit (com.github.ybq:Android-SpinKit), which is not served: a plain indeterminate
// ProgressBar with the members the app calls.
package com.github.ybq.android.spinkit

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ProgressBar

class SpinKitView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.progressBarStyle
) : ProgressBar(context, attrs, defStyleAttr) {

    init {
        isIndeterminate = true
    }

    /** Tints the spinning drawable. */
    fun setColor(color: Int) {
        indeterminateTintList = ColorStateList.valueOf(color)
    }
}
