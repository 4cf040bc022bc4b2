package widgets

import android.view.View
import tools.custom_views.DotTextView

/** Adds an icon button to the field's button strip; click receives the button. */
fun createBtn(view: BaseActionView, iconRes: Int, click: (View) -> Unit): DotTextView =
    view.createBtn(iconRes, listener = View.OnClickListener { click(it) })

/** An icon button on the field's button strip, with an optional click. */
fun BaseActionView.createDotButton(iconRes: Int, click: ((View) -> Unit)? = null): DotTextView =
    createBtn(iconRes, listener = click?.let { c -> View.OnClickListener { c(it) } })
