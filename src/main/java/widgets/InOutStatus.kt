package widgets

import android.view.View
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.my_selector.MySelector

/** Confirm button of MyDateView's picker dialog: stores the fields' date and time in the view. */
class InOutStatus(
    private val etYear: MyEditText,
    private val etMonth: MyEditText,
    private val etDay: MyEditText,
    private val etHour: MyEditText,
    private val etMinute: MyEditText,
    private val etSecond: MyEditText,
    private val view: MyDateView,
    private val dateTypePicker: MySelector
) : View.OnClickListener {
    override fun onClick(v: View) {
        MyDateView.confirmSelection(etYear, etMonth, etDay, etHour, etMinute, etSecond, view, dateTypePicker, v)
    }
}
