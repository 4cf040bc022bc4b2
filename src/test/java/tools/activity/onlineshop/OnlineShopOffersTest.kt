/*
 * Tests the online shop's sliders and off-code screens against a StubServer. Before each test, the
 * account is added to the store, AccountManager gets the credentials and shop code, and the local
 * database is created. Each test seeds one JSON row on the server, waits until the first fields
 * show it, fills later rows, and calls the screen's save method directly. It then reads the
 * account's JsonArray to see which rows the server kept.
 */
package tools.activity.onlineshop

import android.os.Looper
import app.account.AccountManager
import database.DatabaseSetup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.Account
import stubserver.StubServer
import java.nio.file.Files

/** The shop's sliders and off codes load from the server and only complete rows are saved back. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OnlineShopOffersTest {
    private val server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()
    private val account = Account().apply { userName = "corner_1"; password = "secret1"; shopCode = "1001" }

    @Before fun login() {
        server.store.state.accounts.add(account)
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
        AccountManager.setUserName("corner_1"); AccountManager.setPassword("secret1"); AccountManager.setShopCode("1001")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
    }

    @After fun stop() { server.stop(); System.clearProperty("server_base") }

    @Test
    fun slidersLoadAndOnlyCompleteRowsAreSaved() {
        account.sliders.add(com.google.gson.JsonParser.parseString("""{"img":"http://i/1.png","link":"http://l/1"}"""))
        val screen = Robolectric.buildActivity(ActivityOnlineSliders::class.java).setup().get()
        // The link field is checked because it is filled from the same loaded row as the image.
        waitUntil { screen.edtLink1.string == "http://l/1" }
        assertEquals("http://i/1.png", screen.edtImgLink1.string)
        // Row 2 gets only an image, so it is incomplete. Row 3 gets both an image and a link. The
        // save keeps rows 1 and 3, which is why two entries arrive and index 1 holds row 3's
        // image.
        screen.edtImgLink2.setText("http://i/2.png")
        screen.edtImgLink3.setText("http://i/3.png"); screen.edtLink3.setText("http://l/3")
        screen.saveSliders()
        waitUntil { account.sliders.size() == 2 }
        assertEquals("http://i/3.png", account.sliders[1].asJsonObject["img"].asString)
    }

    @Test
    fun offCodesLoadAndAPercentAbove100IsRefused() {
        account.offCodes.add(com.google.gson.JsonParser.parseString("""{"code":"NOWRUZ","percent":"10"}"""))
        val screen = Robolectric.buildActivity(ActivityOnlineOffCodes::class.java).setup().get()
        waitUntil { screen.edtCode1.string == "NOWRUZ" }
        assertEquals("10", screen.edtPercent1.string)
        // A percent of 150 is above 100, so this save is refused on the phone.
        screen.edtCode2.setText("BIG"); screen.edtPercent2.setText("150")
        screen.saveCodes()
        // A refused save gives nothing to wait for. The looper is idled around a 300 ms pause so
        // any request would have time to arrive before the count is checked to be still 1.
        idle(); Thread.sleep(300); idle()
        assertEquals(1, account.offCodes.size())
        // With 25 the second row is valid, and both rows are saved in screen order.
        screen.edtPercent2.setText("25")
        screen.saveCodes()
        waitUntil { account.offCodes.size() == 2 }
        assertEquals("BIG", account.offCodes[1].asJsonObject["code"].asString)
        assertEquals("25", account.offCodes[1].asJsonObject["percent"].asString)
    }

    /**
     * Runs every task queued on the main looper, including posted results of the screen's
     * requests.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        assertTrue("timed out", done())
    }
}
