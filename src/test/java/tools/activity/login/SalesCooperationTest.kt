/*
 * Checks the sales cooperation screen against a StubServer. The account and AccountManager
 * credentials are set inside the test itself. The test first waits for the sub-user count to show
 * 0, which shows that the first load has arrived. Toast counts then tell the refusals apart: one
 * toast after the withdrawal, and a second after the first card number. The server's cardNum stays
 * empty until an accepted number is sent.
 */
package tools.activity.login

import android.os.Looper
import android.view.View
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.Account
import stubserver.StubServer
import tools.custom_views.MyEditText
import java.nio.file.Files

/** Sales cooperation: a withdrawal below the minimum is refused on the phone; a bank card is kept on the server only when its number checks out. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SalesCooperationTest {
    /**
     * A new server starts for each test instance, and stop() shuts it down and clears server_base
     * afterwards.
     */
    private val server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()

    @After fun stop() { server.stop(); System.clearProperty("server_base") }

    @Test
    fun aCheckedCardIsKeptAndASmallWithdrawalIsRefused() {
        val account = Account().apply { userName = "corner_1"; password = "secret1"; shopCode = "1001" }
        server.store.state.accounts.add(account)
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
        AccountManager.setUserName("corner_1"); AccountManager.setPassword("secret1")

        val screen = Robolectric.buildActivity(ActivitySalesCooperation::class.java).setup().get()
        waitUntil { screen.findViewById<TextView>(R.id.subUsers).text.toString() == "0" }
        screen.findViewById<View>(R.id.btnWithdraw).performClick()
        // The withdrawal is refused on the phone with exactly one toast.
        assertEquals(1, ShadowToast.shownToastCount())

        // The card dialog is opened by calling showCardDialog directly, and the newest dialog is
        // taken as the card form.
        screen.showCardDialog()
        val card = ShadowDialog.getLatestDialog()
        card.findViewById<MyEditText>(R.id.sheba).setText("6037991234567890")
        card.findViewById<MyEditText>(R.id.name).setText("Ali Rezaei")
        card.findViewById<View>(R.id.btnPayment).performClick()
        assertEquals(2, ShadowToast.shownToastCount())
        // The rejected number never reaches the server, so cardNum keeps its empty value.
        assertEquals("", account.cardNum)

        // A different number, typed with dashes, is accepted. The stored cardNum holds only its 16
        // digits.
        card.findViewById<MyEditText>(R.id.sheba).setText("6037-9912-3456-7893")
        card.findViewById<View>(R.id.btnPayment).performClick()
        waitUntil { account.cardNum.isNotEmpty() && !card.isShowing }
        assertEquals("6037991234567893", account.cardNum)
        assertEquals("Ali Rezaei", account.cardOwner)
        // After the card is saved, the withdraw button ends disabled.
        assertEquals(false, screen.findViewById<View>(R.id.btnWithdraw).isEnabled)
    }

    /**
     * Same polling helper as in the other screen tests: 20 ms steps, a 15-second limit, then an
     * assert.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue("timed out", done())
    }
}
