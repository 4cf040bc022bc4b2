package views

import android.app.Activity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A titled group on a form: the title on top, the group's fields in lytBody below it. The box
 * adds itself to the parent.
 */
class TitledBox(activity: Activity, parent: ViewGroup?, title: String = "") : LinearLayout(activity) {
    val lytBody: LinearLayout

    init {
        orientation = VERTICAL
        val txtTitle = TextView(activity)
        txtTitle.text = title
        addView(txtTitle)
        lytBody = LinearLayout(activity)
        lytBody.orientation = VERTICAL
        addView(lytBody, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        parent?.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
}
