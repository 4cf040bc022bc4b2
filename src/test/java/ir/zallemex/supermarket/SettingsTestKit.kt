package ir.zallemex.supermarket

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.account.AccountManager
import database.DatabaseSetup
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Logs in as the login screen stores it and opens the account's database as the splash does. */
internal fun logInAndOpenDatabase(user: String = "shop1") {
    AccountManager.setUserName(user); AccountManager.setPassword("secret")
    DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
}

/** Runs the main looper (and the background work it waits for) until [done], at most [ms]. */
internal fun idleUntil(ms: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    do { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) } while (!done() && System.currentTimeMillis() < end)
}

internal fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

internal fun lastToast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString()

/** The texts of a view and all views inside it, one a line. */
internal fun textsOf(v: View): String = if (v is ViewGroup) (0 until v.childCount).joinToString("\n") { textsOf(v.getChildAt(it)) } else if (v is TextView) v.text.toString() else ""
