package tools.DB.year

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.account.AccountManager
import database.DatabaseSetup
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared by the fiscal-year tests: a logged-in shop with its database, idling, and taps on buttons by their text. */
object YearScreens {
    fun openShop() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
    }

    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        do { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    private fun find(v: View, text: String): View? = if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else if (v is TextView && v.text.toString() == text) v else null

    /** Clicks the button holding [text]: the click goes to the first clickable view around it. */
    fun click(a: Activity, text: String) {
        var v: View = find(a.window.decorView, text)!!
        while (!v.isClickable) v = v.parent as View
        v.performClick(); idleUntil { true }
    }
}
