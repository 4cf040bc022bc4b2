package widgets

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

object ViewFactory {

    /**
     * Adds a centred, clickable text to the end of the layout and returns it, so the caller can
     * set its click listener.
     */
    fun addTextButton(activity: Activity, layout: LinearLayout, text: String): View {
        val button = TextView(activity)
        button.text = text
        button.gravity = Gravity.CENTER
        button.setPadding(20, 20, 20, 20)
        layout.addView(button)
        return button
    }
}
