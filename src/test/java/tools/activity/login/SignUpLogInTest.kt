/*
 * Walks the sign-up and login screens as a user does, pressing buttons found by their label text
 * rather than by id. The server starts in @Before, so each test begins with an empty store. The
 * first test signs up, logs out, then logs in with a wrong password and then the right one. The
 * second test seeds an owner with one marketer and checks that the marketer's login loads the
 * owner's permission flags into PermissionManager.
 */
package tools.activity.login

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.account.AccountManager
import app.marketer.PermissionManager
import ir.zallemex.supermarket.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.Account
import stubserver.Marketer
import stubserver.StubServer
import tools.custom_views.MyBtn
import java.nio.file.Files

/** Sign-up then login against the stand-in server, as a user does them on the two screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignUpLogInTest {
    /**
     * This is lateinit because startServer creates it before each test.
     */
    private lateinit var server: StubServer

    @Before fun startServer() {
        server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
    }

    @After fun stopServer() { server.stop(); System.clearProperty("server_base") }

    @Test
    fun signUpKeepsTheAccountAndLoginTakesOnlyTheRightPassword() {
        val up = Robolectric.buildActivity(ActivitySignUp::class.java).setup().get()
        up.edtName.setText("Corner Shop"); up.edtUserName.setText("corner_1")
        up.edtPass1.setText("secret1"); up.edtPass2.setText("secret1"); up.edtMobile.setText("09120000000")
        // press taps the MyBtn whose title text equals the signUp string.
        press(up, R.string.signUp)
        waitUntil { up.isFinishing }
        assertNotNull(server.store.account("corner_1"))
        // After logout, isLoggedIn is false before the login screen opens, while the account stays
        // in the server store.
        AccountManager.logout(up)  // the same account, as on another phone

        val login = Robolectric.buildActivity(ActivityLogIn::class.java).setup().get()
        login.edtUserName.setText("corner_1"); login.edtPassword.setText("wrong99")
        press(login, R.string.signIn)
        val refusal = login.getString(R.string.userNameOrPasswordIsIncorrect)
        // The refusal is recognised by the text in the toast's custom toast_text view, compared
        // with the localized userNameOrPasswordIsIncorrect string.
        waitUntil { ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString() == refusal }
        assertFalse(AccountManager.isLoggedIn())

        login.edtPassword.setText("secret1")
        press(login, R.string.signIn)
        waitUntil { AccountManager.isLoggedIn() && login.isFinishing }
        assertEquals("corner_1", AccountManager.getUserName())
    }

    @Test
    fun aMarketerLogsInWithThePermissionsTheOwnerSet() {
        val owner = Account().apply { userName = "corner_1"; password = "secret1"; shopCode = "1001" }
        // The permission flags are a JSON string: admin 0, add_sell 1, add_buy 0. The asserts
        // below expect 1 to allow and 0 to deny.
        owner.marketers.add(Marketer().apply { id = 7; userName = "ali_sales"; pass = "12345"; permissions = """{"admin":0,"add_sell":1,"add_buy":0}""" })
        server.store.state.accounts.add(owner)
        val login = Robolectric.buildActivity(ActivityLogIn::class.java).setup().get()
        login.edtUserName.setText("ali_sales"); login.edtPassword.setText("12345")
        press(login, R.string.signIn)
        // Logging in with the marketer's own user name and password must mark the session as a
        // marketer.
        waitUntil { AccountManager.isMarketer() && login.isFinishing }
        assertFalse(PermissionManager.isAdmin())
        assertFalse(PermissionManager.isDenied(PermissionManager._ADD_SELL_PERMISSION, 0))
        assertTrue(PermissionManager.isDenied(PermissionManager._ADD_BUY_PERMISSION, 0))
    }

    /**
     * Finds a MyBtn whose title matches the string resource and clicks it. The !! fails the test
     * when no such button is on screen.
     */
    private fun press(a: Activity, labelId: Int) {
        val label = a.getString(labelId)
        find(a.window.decorView) { it is MyBtn && it.textViewTitle.text.toString() == label }!!.performClick()
    }

    /**
     * Depth-first search: it tests the view itself, then each child in order. It returns the first
     * match, or null when nothing under v matches.
     */
    private fun find(v: View, p: (View) -> Boolean): View? = if (p(v)) v
        else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), p) } else null

    /**
     * Same polling helper as in the other screen tests: 20 ms looper steps, up to 15 seconds, then
     * an assert.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue("timed out", done())
    }
}
