/*
 * Runs the online-sale alarm and the order alarm against a local StubServer that holds one
 * account, and checks what they post. The server's address reaches the app through the server_base
 * system property, which @After clears after stopping the server. The alarms work in the
 * background, so each test waits on the newest id the alarm stores in SupermarketApp.prefs. It
 * then checks the text and tap target of the single notification.
 */
package tools.notifection

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import app.account.AccountManager
import app.solberio.SolbeRioReceiver
import com.google.gson.JsonObject
import ir.zallemex.supermarket.SupermarketApp
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.Account
import stubserver.Row
import stubserver.StubServer
import tools.notifection.check_new_sell.OnlineShopAlarm
import java.nio.file.Files

/** The shop's alarms tell of new online sales and of orders other users added, once for each newest id. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewSaleAndOrderAlarmsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server in a new temp
     * folder.
     */
    private val server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()
    private val account = Account().apply { userName = "corner_1"; password = "secret1"; shopCode = "1001" }
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val notes get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    /**
     * The account is put on the server, and the same user name, password and shop code are set in
     * AccountManager, so the alarms' requests match it.
     */
    @Before fun login() {
        server.store.state.accounts.add(account)
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
        AccountManager.setUserName("corner_1"); AccountManager.setPassword("secret1"); AccountManager.setShopCode("1001")
    }

    @After fun stop() { server.stop(); System.clearProperty("server_base") }

    /**
     * Polls every 20 ms while draining the main looper. Called as waitFor(2_000) { false }, it is
     * a plain 2 s wait in which a late notification could still arrive.
     */
    private fun waitFor(ms: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /**
     * Reads the body text of the one posted notification; single() fails if none or more than one
     * was posted.
     */
    private fun shownText() = notes.allNotifications.single().extras.getCharSequence("android.text").toString()

    @Test
    fun twoNewOnlineSalesAreToldOnce() {
        // Two new sales, ids 7 and 9. The alarm is done once it stores the highest id, 9, and its
        // text starts with the count 2.
        for (id in listOf("7", "9")) account.sales.add(JsonObject().apply { addProperty("buy_sell_id", id) })
        OnlineShopAlarm().onReceive(ctx, Intent())
        waitFor { SupermarketApp.prefs.getLong("lastCheckOnlineShopId", 0L) == 9L }
        assertTrue(shownText().startsWith("2 "))
        assertEquals("tools.activity.onlineshop.ActivityOnlineSellList", shadowOf(notes.allNotifications.single().contentIntent).savedIntent.component!!.className)

        // After clearing, a second run finds nothing newer than 9, and nothing is posted.
        ctx.getSystemService(NotificationManager::class.java).cancelAll()
        OnlineShopAlarm().onReceive(ctx, Intent())
        waitFor(2_000) { false }
        assertEquals(0, notes.size())
    }

    @Test
    fun anOrderAnotherUserAddedIsTold() {
        // An order whose insert_by_user differs from the signed-in user; the alarm stores its id,
        // 31.
        account.tables["orderr"] = mutableMapOf("31" to Row().apply {
            data.addProperty("orderr_id", "31"); data.addProperty("insert_by_user", "marketer_2") })
        SolbeRioReceiver().onReceive(ctx, Intent())
        waitFor { SupermarketApp.prefs.getLong("lastCheckOrderId", 0L) == 31L }
        // The text must start with the expected Persian lead word, and tapping must open the order
        // list.
        assertTrue(shownText().startsWith("یک "))
        assertEquals("ir.zallemex.supermarket.order.ActivityOrderList", shadowOf(notes.allNotifications.single().contentIntent).savedIntent.component!!.className)
    }
}
