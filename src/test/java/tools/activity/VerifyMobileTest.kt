/*
 * Checks mobile verification against a stub server in two cases. With a reachable server, the
 * screen loads the account's number, and the server records the code it sent. A wrong code must be
 * cleared without verifying. The sent code must mark the account valid and close the screen. With
 * an unreachable address, the loading dialog must not stay on screen. Each test gets its own
 * server.
 */
package tools.activity

import android.os.Looper
import app.account.AccountManager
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
import org.robolectric.shadows.ShadowDialog
import stubserver.Account
import stubserver.StubServer
import java.nio.file.Files

/** Mobile verification: the screen asks the server to send a code to the account's number; a wrong code is cleared, the right one verifies it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VerifyMobileTest {
    private val server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()

    @After fun stop() { server.stop(); System.clearProperty("server_base") }

    @Test
    fun onlyTheCodeSentToTheNumberVerifiesIt() {
        // The account object added here stays the server's copy, so the test can read mobileValid
        // on it directly afterwards.
        val account = Account().apply { userName = "corner_1"; password = "secret1"; shopCode = "1001"; mobile = "09121112233" }
        server.store.state.accounts.add(account)
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
        AccountManager.setUserName("corner_1"); AccountManager.setPassword("secret1")

        val screen = Robolectric.buildActivity(ActivityVerify::class.java).setup().get()
        // Waits until the screen has the number from the server; the code is sent only after that.
        waitUntil { screen.mobile == "09121112233" }
        // codes is keyed by number; getValue throws if no code was recorded, and first is the code
        // itself.
        val sent = server.store.codes.getValue("09121112233").first
        // Chooses a code that differs from the sent one: 222222 if the sent code is 111111,
        // otherwise 111111.
        screen.edtCode.setText(if (sent == "111111") "222222" else "111111")
        screen.btnSend.performClick()
        // A refused code is shown by clearing the field; the account must stay unverified and the
        // screen open.
        waitUntil { screen.edtCode.string.isEmpty() }
        assertFalse(account.mobileValid)
        assertFalse(screen.isFinishing)

        screen.edtCode.setText(sent)
        screen.btnSend.performClick()
        waitUntil { screen.isFinishing }
        assertTrue(account.mobileValid)
        // Verification must keep the number unchanged.
        assertEquals("09121112233", account.mobile)
    }

    @Test
    fun aServerThatCannotBeReachedLeavesNoLoadingDialogOnTheScreen() {
        // Opens a socket on a free port, reads the port and closes the socket, so nothing listens
        // at that address.
        val closedPort = java.net.ServerSocket(0).use { it.localPort }
        System.setProperty("server_base", "http://127.0.0.1:$closedPort")
        AccountManager.setUserName("corner_1"); AccountManager.setPassword("secret1")

        Robolectric.buildActivity(ActivityVerify::class.java).setup()
        // getLatestDialog is the loading dialog shown during setup; the test fails if it is still
        // showing after 15 seconds.
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
    }

    /**
     * Polls every 20 ms for up to 15 seconds, idling the main looper so posted callbacks run, then
     * asserts once more.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue("timed out", done())
    }
}
