/*
 * Drives the SMS panel end to end against a StubServer account with 10 SMS credits and one local
 * person. With no debt draft on the server, sending delivers nothing and keeps the selection. Once
 * a valid debt draft exists, the same send delivers one SMS to the person's phone with its spaces
 * removed, uses one credit and clears the selection. A second panel then lists the sent message
 * with the credit left, and tapping the row shows the server's delivery state in a dialog.
 */
package tools.sms_panel

import android.os.Looper
import android.view.View
import android.widget.TextView
import app.account.AccountManager
import com.google.gson.JsonObject
import database.DatabaseSetup
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.Account
import stubserver.StubServer
import java.nio.file.Files
import tools.activity.ScreenRows

/** The server SMS panel sends the balance SMS to the chosen customers once the debt draft is set, and lists it with the credit left. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SmsPanelTest {
    /**
     * JUnit makes a new instance for each test, so each test starts its own server; the account
     * and property are set inside the test.
     */
    private val server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()

    @After fun stop() { server.stop(); System.clearProperty("server_base") }

    @Test
    fun theBalanceSmsGoesOutThroughThePanelOnlyWithADraft() {
        val account = Account().apply { userName = "corner_1"; password = "secret1"; shopCode = "1001"; smsCredit = 10 }
        server.store.state.accounts.add(account)
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
        AccountManager.setUserName("corner_1"); AccountManager.setPassword("secret1"); AccountManager.setShopCode("1001")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        // The person gets a fixed person_id of 700, so the selection and the listed message can be
        // matched by id.
        SupermarketApp.database.execSQL("INSERT INTO person (person_id, name, phone) VALUES (?, ?, ?)", arrayOf(700L, "Sara", "0912 111 2233"))

        val panel = ScreenRows.fromMainScreen<ActivitySmsPanel>(R.string.sms_panel_information).setup().get()
        // The credit of 10 comes from the server and shows in txtRemining once loaded.
        waitUntil { panel.txtRemining.text.contains("10") }
        panel.selectedPersons.add(700L)
        panel.showSendDialog()
        // With no draft, the send still ends in a dialog with a positive button, but no SMS
        // reaches the server and the selection stays.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.textview_buy_card_positive_button) != null }
        assertTrue(account.sms.isEmpty())
        assertEquals(listOf(700L), panel.selectedPersons)

        // A valid debt draft with a header and a footer is added to the server account.
        account.draft.add("debt", JsonObject().apply { addProperty("header", "Dear customer"); addProperty("footer", "Corner"); addProperty("is_valid", "1") })
        panel.showSendDialog()
        waitUntil { panel.selectedPersons.isEmpty() }
        // The stored phone "0912 111 2233" is sent with its spaces removed, and one credit is
        // used: 10 → 9.
        assertEquals("09121112233", account.sms.single().mobile)
        assertEquals(9, account.smsCredit)

        // A newly built panel loads the sent message and the credit left from the server.
        val again = Robolectric.buildActivity(ActivitySmsPanel::class.java).setup().get()
        waitUntil { again.messages.size == 1 }
        assertEquals("debt", again.messages[0].draftKey)
        assertEquals(700L, again.messages[0].personId)
        assertTrue(again.txtRemining.text.contains("9"))
        ScreenRows.click(again, "Sara | 09121112233 (مانده حساب)") // the row asks the server for the message's state
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.textview_buy_card_description)?.text?.contains("not delivered") == true }
    }

    /**
     * Unlike the wait helpers in the other tests, this one fails with "timed out" if done is still
     * false after 15 s.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue("timed out", done())
    }
}
