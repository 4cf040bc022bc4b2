/*
 * Drives the new-message flow against a local stub server. The test adds an account, and the
 * static check stores an unread count in preferences under the user name followed by
 * have_new_message. Opening the message screen loads the list and sets that count to 0. After the
 * key is reset, a repeat check must store 0, because the one message has been read.
 */
package tools.activity

import android.os.Looper
import app.account.AccountManager
import ir.zallemex.supermarket.SupermarketApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.Account
import stubserver.StubServer
import java.nio.file.Files

/** Messages from the server: the check counts the unread one, opening the list shows it and marks it read. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessagesTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own started
     * server and temporary directory, and stop() shuts it down afterwards.
     */
    private val server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()

    /**
     * Clearing server_base keeps this run's address from reaching a later test in the same JVM.
     */
    @After fun stop() { server.stop(); System.clearProperty("server_base") }

    @Test
    fun aNewMessageIsCountedShownAndThenRead() {
        server.store.state.accounts.add(Account().apply { userName = "corner_1"; password = "secret1"; shopCode = "1001" })
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
        AccountManager.setUserName("corner_1"); AccountManager.setPassword("secret1")
        // Reads the stored count; -1 is the default when the key is absent and is also the value
        // the test writes back before the second check.
        val unread = { SupermarketApp.prefs.getInt("corner_1have_new_message", -1) }

        ActivityMessage.checkNewMessages()
        waitUntil { unread() == 1 }
        val screen = Robolectric.buildActivity(ActivityMessage::class.java).setup().get()
        waitUntil { screen.messages.size == 1 }
        assertEquals(1L, screen.messages[0].id)
        assertEquals(0, unread())

        // Putting -1 back makes the next check observable: it must overwrite the key with 0, not
        // leave it unchanged.
        SupermarketApp.prefs.edit().putInt("corner_1have_new_message", -1).apply()
        ActivityMessage.checkNewMessages()
        waitUntil { unread() == 0 }
    }

    /**
     * Polls every 20 ms for up to 15 seconds, idling the main looper between checks so posted
     * callbacks run; the final assert re-evaluates the condition and fails with "timed out".
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue("timed out", done())
    }
}
