/*
 * Robolectric tests of the two reset rows in settings, each guarded by the stored PIN, a warning
 * dialog and a countdown. The first resets the account's data on a local StubServer and checks
 * that its tables are emptied. The second resets local data after a sample invoice and checks that
 * buy_sell and pay_recive are empty. The server starts before each test, and its address is put in
 * the server_base system property, which is cleared afterwards.
 */
package ir.zallemex.supermarket

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import ir.zallemex.supermarket.person.buy_sell.Shop
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import premium.PremiumManager
import stubserver.Account
import stubserver.StubServer
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsResetTest {
    private lateinit var server: StubServer

    @Before fun startServer() {
        // Started on port 0 with a fresh temp directory; the actual port is read back from
        // server.port for the address below.
        server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
    }

    @After fun stopServer() { server.stop(); System.clearProperty("server_base") }

    /**
     * Clicks the keys on the dialog shown now, then runs the looper 300 ms so the dialog can
     * react.
     */
    private fun typePin(vararg keys: Int) = latestDialog().let { d -> keys.forEach { d.findViewById<View>(it).performClick() }; idleUntil(300) { false } }

    @Test
    fun theServerDataIsRemovedOnlyAfterThePinTheWarningAndTheCountdown() {
        logInAndOpenDatabase()
        val account = Account().apply { userName = "shop1"; password = "secret"; tables["person"] = mutableMapOf() }
        server.store.state.accounts.add(account)
        PremiumManager.prefs.edit().putString("loginpass", "1234").apply()
        val screen = Robolectric.buildActivity(ActivitySetting::class.java).setup().get()
        screen.findViewById<View>(R.id.btnReset).performClick()
        idleUntil(300) { false }
        // 1111 is wrong for the stored 1234, so the PIN dialog (pintv) must still be shown.
        typePin(R.id.pin1, R.id.pin1, R.id.pin1, R.id.pin1)
        assertNotNull(latestDialog().findViewById<View>(R.id.pintv))
        typePin(R.id.clear, R.id.clear, R.id.clear, R.id.clear, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4)
        latestDialog().findViewById<View>(R.id.textview_buy_card_positive_button).performClick()
        idleUntil(300) { false }

        val countdown = latestDialog().findViewById<TextView>(R.id.lblTitle)
        val done = screen.getString(R.string.data_removed_successfully)
        // The countdown dialog's title turns into the success text when it ends; up to 25 seconds
        // are allowed.
        idleUntil(25_000) { countdown.text.toString() == done }
        assertEquals(done, countdown.text.toString())
        assertTrue(account.tables.isEmpty())
    }

    @Test
    fun resettingAllDataAfterThePinAndTheCountdownEmptiesTheLocalTables() {
        Shop.open()
        Shop.invoice(Intent().putExtra("seller_id", Shop.ali), 2, pay = "1000")
        PremiumManager.prefs.edit().putString("loginpass", "1234").apply()
        val screen = Robolectric.buildActivity(ActivitySetting::class.java).setup().get()
        screen.findViewById<View>(R.id.btnResetAllData).performClick()
        idleUntil(300) { false }
        typePin(R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4)
        latestDialog().findViewById<View>(R.id.textview_buy_card_positive_button).performClick()
        idleUntil(300) { false }

        val countdown = latestDialog().findViewById<TextView>(R.id.lblTitle)
        idleUntil(25_000) { countdown.text.toString() == screen.getString(R.string.data_removed_successfully) }
        assertEquals(0L, Shop.id("SELECT count(*) FROM buy_sell") + Shop.id("SELECT count(*) FROM pay_recive"))
    }
}
