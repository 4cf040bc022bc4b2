/*
 * Checks the screen reached by the payment page's return link. An authority the stub server does
 * not know must lead to the not-exist message, and the plan must stay free. A link with no
 * authority must show the wrong-results message. Text is found by a substring search over every
 * TextView under lytAll.
 */
package tools.activity.buy

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.account.AccountManager
import ir.zallemex.supermarket.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import premium.PremiumManager
import stubserver.Account
import stubserver.StubServer
import java.nio.file.Files

/** Coming back from the payment page: the server knows no such payment, so the screen says so and the plan stays free; a return without an authority is a wrong result. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackFromPaymentTest {
    /**
     * A new server per test instance; the app's address is taken from server.port.
     */
    private val server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()

    @After fun stop() { server.stop(); System.clearProperty("server_base") }

    @Test
    fun anUnknownPaymentLeavesThePlanFree() {
        server.store.state.accounts.add(Account().apply { userName = "corner_1"; password = "secret1"; shopCode = "1001" })
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
        AccountManager.setUserName("corner_1"); AccountManager.setPassword("secret1")

        // The return link carries the payment authority as a query parameter, here one the server
        // has no record of.
        val back = Intent(Intent.ACTION_VIEW, Uri.parse("supermarket://payment?authority=A0001"))
        val screen = Robolectric.buildActivity(ActivityBackFromActivationPay::class.java, back).setup().get()
        val notPaid = screen.getString(R.string.buy_card_one_year_not_exist)
        // Waits because the answer comes from the server; substring matching lets the message sit
        // inside longer text.
        waitUntil { shows(screen.lytAll, notPaid) }
        assertEquals("free", PremiumManager.getPlanName())

        val wrong = Robolectric.buildActivity(ActivityBackFromActivationPay::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("supermarket://payment"))).setup().get()
        // Checked right after setup without waiting, so a missing authority must be handled during
        // setup, with no server call to wait for.
        assertTrue(shows(wrong.lytAll, wrong.getString(R.string.wrong_results)))
    }

    /**
     * True if any TextView in the tree contains the text, searched depth-first.
     */
    private fun shows(v: View, text: String): Boolean = (v is TextView && v.text.toString().contains(text)) ||
        (v is ViewGroup && (0 until v.childCount).any { shows(v.getChildAt(it), text) })

    /**
     * Polls every 20 ms for up to 15 seconds, idling the main looper, then asserts once more.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue("timed out", done())
    }
}
