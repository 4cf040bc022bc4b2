/*
 * Runs the account edit and sessions screens against a StubServer. The screens find the server
 * through the server_base system property. Before each test, the account is put in the server's
 * store, and AccountManager gets the same user name, password, shop code and token t-this, so the
 * screens act as that signed-in device. After each test, the server stops and the property is
 * cleared. Both tests poll with waitUntil because the screens' requests finish after the click
 * returns.
 */
package tools.activity.login

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.account.AccountManager
import ir.zallemex.supermarket.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.Account
import stubserver.Session
import stubserver.StubServer
import java.nio.file.Files

/** A logged-in owner edits the account on the server, and ends another device's session. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountScreensTest {
    /**
     * Port 0 lets the server take any free port, and each instance gets its own temp directory.
     * JUnit makes a new test instance per test method, so each test has its own server and
     * account.
     */
    private val server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()
    private val account = Account().apply { userName = "corner_1"; password = "secret1"; name = "Corner"; mobile = "09120000000"; shopCode = "1001" }

    @Before fun login() {
        server.store.state.accounts.add(account)
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
        AccountManager.setUserName("corner_1"); AccountManager.setPassword("secret1")
        AccountManager.setShopCode("1001"); AccountManager.setToken("t-this")
    }

    @After fun stop() { server.stop(); System.clearProperty("server_base") }

    @Test
    fun editingTheAccountChangesItOnTheServerAndNeedsALongEnoughPassword() {
        val edit = Robolectric.buildActivity(ActivityEditMyAccount::class.java).setup().get()
        waitUntil { edit.edtName.string == "Corner" }
        edit.edtName.setText("Corner Shop"); edit.edtPass.setText("abc")
        edit.btnSignIn.performClick()
        // The three-letter password is refused on the phone: the field's error text becomes
        // visible. The second click, with an eight-letter password, is the one that reaches the
        // server.
        assertEquals(View.VISIBLE, edit.edtPass.txtError.visibility)
        edit.edtPass.setText("secret22")
        edit.btnSignIn.performClick()
        waitUntil { edit.isFinishing }
        assertEquals("Corner Shop", account.name)
        assertEquals("secret22", account.password)
        // Besides the server copy, the new password is written back into AccountManager.
        assertEquals("secret22", AccountManager.getPassword())
    }

    @Test
    fun anotherDevicesSessionIsListedAndRemoved() {
        // This session's token matches the t-this token set in login(), so it is the current
        // device. t-old is the other device.
        account.sessions.add(Session().apply { token = "t-this"; user = "corner_1"; deviceModel = "Pixel"; lastSeen = "2026-12-01 10:00:00" })
        account.sessions.add(Session().apply { token = "t-old"; user = "corner_1"; deviceModel = "Old phone"; lastSeen = "2026-11-01 10:00:00" })
        val screen = Robolectric.buildActivity(ActivitySessions::class.java).setup().get()
        waitUntil { screen.lytAll.childCount == 2 }
        val current = screen.lytAll.getChildAt(0)
        // The first row is the current session, and its remove control is hidden with INVISIBLE
        // rather than GONE.
        assertEquals(View.INVISIBLE, current.findViewById<View>(R.id.tvRemove).visibility)
        (screen.lytAll.getChildAt(1) as ViewGroup).findViewById<View>(R.id.tvRemove).performClick()
        // Removal goes through a confirmation dialog, and the newest dialog's positive button
        // confirms it.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.textview_buy_card_positive_button).performClick()
        // Waits for both the server's session list and the screen's rows to shrink to one, since
        // the two update separately.
        waitUntil { account.sessions.size == 1 && screen.lytAll.childCount == 1 }
        assertEquals("t-this", account.sessions.single().token)
        assertFalse(screen.isFinishing)
    }

    /**
     * Idles the main looper every 20 ms for up to 15 seconds until done() holds, then asserts it.
     * A timeout therefore fails here with "timed out", not at a later assertion.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue("timed out", done())
    }
}
