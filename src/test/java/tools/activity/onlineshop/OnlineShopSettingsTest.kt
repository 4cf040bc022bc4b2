/*
 * Tests the online shop settings screen against a StubServer whose store holds the signed-in
 * account. In the first test, a second account already owns shop_id taken1, and the test tries a
 * short id, then the taken id, then a free one. Only the last try may write the name into the
 * account's shop object. The second test seeds a shegeft_angiz value and a matching local sku row,
 * saves, and checks that the value comes back unchanged. Each test sets up its own accounts and
 * server_base.
 */
package tools.activity.onlineshop

import android.app.Dialog
import android.os.Looper
import android.view.View
import app.account.AccountManager
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import ir.zallemex.supermarket.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** The online shop's settings are saved on the server; its ID needs 5 characters and must not be another shop's. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OnlineShopSettingsTest {
    private val server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()

    @After fun stop() { server.stop(); System.clearProperty("server_base") }

    @Test
    fun settingsAreSavedUnderAFreeShopId() {
        val account = Account().apply { userName = "corner_1"; password = "secret1"; shopCode = "1001" }
        server.store.state.accounts.add(account)
        // This shop already holds taken1, so the server must refuse it for corner_1.
        server.store.state.accounts.add(Account().apply { userName = "other"; password = "x"; shopCode = "1002"; shop.addProperty("shop_id", "taken1") })
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
        AccountManager.setUserName("corner_1"); AccountManager.setPassword("secret1"); AccountManager.setShopCode("1001")

        // The screen is reached through the main screen's entry with the online_shop label, not
        // built directly.
        val screen = ScreenRows.fromMainScreen<ActivityOnlineShop>(R.string.online_shop).setup().get()
        // lytAll becomes visible once the settings have loaded.
        waitUntil { screen.lytAll.visibility == View.VISIBLE }
        // abc has 3 characters, below the 5 required, so the id field shows its error and nothing
        // is saved.
        screen.edtName.setText("Corner Shop"); screen.edtID.setText("abc")
        screen.bottomView.cardView.performClick()
        assertEquals(View.VISIBLE, screen.edtID.txtError.visibility)
        assertFalse(account.shop.has("name"))

        screen.edtID.setText("taken1")
        // The dialog on show now is kept so that answered() can tell a newer dialog from it.
        val before = ShadowDialog.getLatestDialog()
        screen.bottomView.cardView.performClick()
        // The taken id is refused by the server, which is seen as a new dialog with a description.
        // The shop still has no name.
        waitUntil { answered(before) }
        assertFalse(account.shop.has("name"))

        // corner has 6 characters and no other shop uses it, so this save succeeds.
        screen.edtID.setText("corner")
        screen.bottomView.cardView.performClick()
        waitUntil { account.shop.has("name") }
        assertEquals("Corner Shop", account.shop.get("name").asString)
        assertEquals("corner", account.shop.get("shop_id").asString)
    }

    @Test
    fun aSkuAmongTheSpecialItemsStaysOnSave() {
        // shegeft_angiz holds sku5#, and the local sku table gets row 5 before the screen opens.
        // The save must send back the same string.
        val account = Account().apply { userName = "corner_1"; password = "secret1"; shopCode = "1001"; shop.addProperty("shegeft_angiz", "sku5#") }
        server.store.state.accounts.add(account)
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
        AccountManager.setUserName("corner_1"); AccountManager.setPassword("secret1"); AccountManager.setShopCode("1001")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        TableOps.insertRow("sku", arrayListOf(KeyValue("sku_id", "5"), KeyValue("name", "Red shirt")), true)

        val screen = Robolectric.buildActivity(ActivityOnlineShop::class.java).setup().get()
        waitUntil { screen.lytAll.visibility == View.VISIBLE }
        screen.edtName.setText("Corner Shop")
        screen.bottomView.cardView.performClick()
        waitUntil { account.shop.has("name") }
        assertEquals("sku5#", account.shop.get("shegeft_angiz").asString)
    }

    /**
     * True only when the newest dialog differs from the one passed in and has a
     * textview_buy_card_description view.
     */
    private fun answered(before: Dialog?) = ShadowDialog.getLatestDialog().let {
        it !== before && it.findViewById<View>(R.id.textview_buy_card_description) != null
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
