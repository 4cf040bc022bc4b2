package widgets

import android.view.View
import tools.custom_views.DotTextView
import tools.custom_views.MyEditText

/** A button titled by the string textRes on the field's button strip; click receives the button. */
fun EditFieldView.addActionButton(textRes: Int, click: (View) -> Unit): DotTextView =
    createBtn(textRes, listener = View.OnClickListener { click(it) })

/** A round button titled by the string title on the field's button strip; it runs work. */
fun MyEditText.createCircleToolbar(title: Int, work: () -> Unit): DotTextView =
    createBtn(title, listener = View.OnClickListener { work() })
