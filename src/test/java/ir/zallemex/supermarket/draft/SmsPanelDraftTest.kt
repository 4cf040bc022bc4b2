/*
 * Starts a StubServer on a temporary directory and points the app at it through the server_base
 * system property. An account is seeded into the server's store, and the app logs in as that
 * account. A first save while the mobile is unverified must leave the draft unsaved and offer a
 * dialog whose positive button opens ActivityViewAccount. After the account's mobileValid flag is
 * set, the same save finishes and the draft's sell object holds the typed fields. After each test,
 * the server is stopped and the property cleared.
 */
package ir.zallemex.supermarket.draft

import android.os.Looper
import android.view.View
import app.account.AccountManager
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
import org.robolectric.shadows.ShadowDialog
import stubserver.Account
import stubserver.StubServer
import tools.activity.login.ActivityViewAccount
import java.nio.file.Files

/** The SMS panel's draft (sell/receive/debt header and footer) is saved on the server once the mobile number is verified; before, the app sends the user to the account screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SmsPanelDraftTest {
    /**
     * Port 0 lets the OS choose a free port, which is read back later as server.port.
     */
    private val server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()

    @After fun stop() { server.stop(); System.clearProperty("server_base") }

    @Test
    fun theDraftIsSavedOnlyWithAVerifiedMobile() {
        val account = Account().apply { userName = "corner_1"; password = "secret1"; shopCode = "1001"; mobile = "09120000000" }
        // The account object stays shared with the server, so later changes to it are seen by the
        // server.
        server.store.state.accounts.add(account)
        // Must be set before the screen is built, so the screen's requests go to the stub server.
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
        AccountManager.setUserName("corner_1"); AccountManager.setPassword("secret1")

        val screen = Robolectric.buildActivity(ActivitySmsPanelDraft::class.java).setup().get()
        // The form becomes visible only after the screen has finished loading.
        waitUntil { screen.lytAll.visibility == View.VISIBLE }
        screen.edtSellHeader.setText("Thanks"); screen.edtSellFooter.setText("Corner Shop")
        screen.chkAttachDebtForSell.isChecked = true
        screen.bottomView.cardView.performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.textview_buy_card_positive_button) != null }
        assertFalse(screen.isFinishing)
        // The refused save sent nothing: the server's draft has no sell key.
        assertFalse(account.draft.has("sell"))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.textview_buy_card_positive_button).performClick()
        // nextStartedActivity returns the intent the screen started, without running that
        // activity.
        assertEquals(ActivityViewAccount::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        // Setting the flag on the shared object makes the server treat the mobile as verified; no
        // new login is needed.
        account.mobileValid = true
        screen.bottomView.cardView.performClick()
        waitUntil { screen.isFinishing }
        val sell = account.draft.getAsJsonObject("sell")
        assertEquals("Thanks", sell.get("header").asString); assertEquals("Corner Shop", sell.get("footer").asString)
        // The checked box is stored as "1", and is_valid is "1" as well.
        assertEquals("1", sell.get("attach_debt").asString); assertEquals("1", sell.get("is_valid").asString)
    }

    /**
     * Unlike the other helpers in these tests, this wait fails with "timed out" when 15 seconds
     * pass without done() becoming true.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue("timed out", done())
    }
}
