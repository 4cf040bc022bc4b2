package tools.activity

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.person.person.ActivityViewPerson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Screens opened as a user opens them: a click on the row that shows their word. */
object ScreenRows {
    /** Clicks the row of [from] that shows [words] (a text or one of its lines) and gives the Intent it starts. */
    fun click(from: Activity, words: String, within: View = from.window.decorView): Intent? {
        var row = find(within, words)!!
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        return shadowOf(from).nextStartedActivity
    }

    /** The Intent that the row of [from] with this word starts, checked to open [T]. */
    inline fun <reified T : Activity> opens(from: Activity, word: Int): Intent =
        click(from, from.getString(word))!!.also { assertEquals(T::class.java.name, it.component?.className) }

    /** [T] as the main screen's row with this word opens it. */
    inline fun <reified T : Activity> fromMainScreen(word: Int): ActivityController<T> =
        Robolectric.buildActivity(T::class.java, opens<T>(Robolectric.buildActivity(ActivityCounter::class.java).setup().get(), word))

    /** [T] as the row with this word of the main screen's Tools sheet opens it. */
    inline fun <reified T : Activity> fromToolsSheet(word: Int): ActivityController<T> {
        val counter = Robolectric.buildActivity(ActivityCounter::class.java).setup().get()
        click(counter, counter.getString(R.string.tools))
        // The sheet is a solid panel: its words are not drawn on the dimmed screen behind.
        assertNotEquals(0, ((ShadowDialog.getLatestDialog().findViewById<View>(R.id.txtTitle).parent as View).background as ColorDrawable).alpha)
        // Its round card only closes it, and says so.
        assertEquals(counter.getString(R.string.close), ShadowDialog.getLatestDialog().findViewById<tools.custom_views.BottomView>(R.id.bottomView).txtCenter.text.toString())
        val intent = click(counter, counter.getString(word), ShadowDialog.getLatestDialog().window!!.decorView)!!
        assertEquals(T::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(T::class.java, intent)
    }

    /** The Intent that the row of a person's view with this word starts, checked to open [T]. */
    inline fun <reified T : Activity> fromPersonView(person: Long, word: Int): Intent =
        opens<T>(Robolectric.buildActivity(ActivityViewPerson::class.java, Intent().putExtra("person_id", person)).setup().get(), word)

    private fun find(v: View, text: String): View? = if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else if (v is TextView && (v.text.toString() == text || text in v.text.lines())) v else null
}
