/*
 * Checks the screen a guest sees when an action needs an account. The test logs in as a guest
 * against a stub server and opens the screen, which must stay open. Its sign-in button must start
 * the login screen. Its exit button must keep the user a guest, finish the screen and start the
 * splash screen. Buttons are found by their title text through a depth-first search of the whole
 * window.
 */
package tools.activity

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.account.AccountManager
import ir.zallemex.supermarket.ActivitySplash
import ir.zallemex.supermarket.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import tools.activity.login.ActivityLogIn
import tools.custom_views.MyBtn
import java.nio.file.Files

/** The must-login screen a guest meets: it offers sign-in, and its exit button goes on in guest mode. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MustLoginTest {
    /**
     * A new server per test instance, built with port 0; the address the app uses is read back
     * from server.port.
     */
    private val server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()

    @After fun stop() { server.stop(); System.clearProperty("server_base") }

    @Test
    fun aGuestIsOfferedSignInAndCanGoOnAsGuest() {
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
        // The guest state must be set before the screen is built, because the screen is created
        // against it during setup.
        AccountManager.loginAsGuest()
        val screen = Robolectric.buildActivity(ActivityMustLogin::class.java).setup().get()
        // Lets anything the screen posted during setup run before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(screen.isFinishing)
        assertFalse(screen.bottomView.isShown) // no bar button that nothing handles

        press(screen, R.string.sign_in)
        // nextStartedActivity removes the intent it returns, so the check after the exit press
        // sees only the splash intent and not this login one.
        assertEquals(ActivityLogIn::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        press(screen, R.string.exit_from_app)
        assertTrue(AccountManager.isGuest())
        assertTrue(screen.isFinishing)
        assertEquals(ActivitySplash::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    /**
     * The !! fails the test at once if no MyBtn in the window shows that label.
     */
    private fun press(a: Activity, label: Int) = find(a.window.decorView) { it is MyBtn && it.textViewTitle.text.toString() == a.getString(label) }!!.performClick()

    /**
     * Pre-order depth-first search: the view itself is tested before its children, and the first
     * match in child order wins; non-group leaves that fail give null.
     */
    private fun find(v: View, p: (View) -> Boolean): View? = if (p(v)) v
        else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), p) } else null
}
