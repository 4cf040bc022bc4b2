/*
 * Tests two online-shop screens that read from a StubServer. Before each test, the account is
 * stored on the server, AccountManager is signed in and the local database is created. The sales
 * test seeds two sales and checks that clicking a row opens the right sale and that typing in the
 * search box narrows arrayToShow. The comments test seeds one pending comment, approves it through
 * the holder's button and a confirmation dialog, and waits for the status change on the server and
 * on the screen.
 */
package tools.activity.onlineshop

import android.os.Looper
import android.view.View
import app.account.AccountManager
import com.google.gson.JsonParser
import database.DatabaseSetup
import ir.zallemex.supermarket.R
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
import org.robolectric.shadows.ShadowDialog
import stubserver.Account
import stubserver.StubServer
import tools.activity.ScreenRows
import java.nio.file.Files

/** The online sales list is searchable; a shopper's comment is approved on the server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OnlineShopSalesTest {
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
    fun salesAreListedAndSearchedByPayCode() {
        // Only sale 7 has a pay code; sale 8's pay_code is empty, so searching for PAY77 can match
        // only one row.
        account.sales.add(JsonParser.parseString("""{"buy_sell_id":7,"amount":25000,"add_date":"2026-12-01","pay_code":"PAY77","info":"Ali"}"""))
        account.sales.add(JsonParser.parseString("""{"buy_sell_id":8,"amount":9000,"add_date":"2026-12-02","pay_code":"","info":"Sara"}"""))
        val screen = Robolectric.buildActivity(ActivityOnlineSellList::class.java).setup().get()
        waitUntil { screen.arrayToShow.size == 2 }
        // ScreenRows.click finds the row by its visible text holding PAY77, clicks it and returns
        // the intent it started, whose buy_sell_id extra must be 7.
        assertEquals(7L, ScreenRows.click(screen, "کد پرداخت: PAY77")!!.getLongExtra("buy_sell_id", 0)) // the sale opens by its words
        // Filtering happens as the text changes, with no looper idle: arrayToShow holds only sale
        // 7 right after setText.
        screen.edtSearch.setText("PAY77")
        assertEquals(listOf(7L), screen.arrayToShow.map { it.id })
        // Clearing the search brings back both rows, which is checked through the adapter's item
        // count.
        screen.edtSearch.setText("")
        assertEquals(2, screen.mAdapter.itemCount)
    }

    @Test
    fun aCommentIsApprovedOnTheServer() {
        // The status is 0 before approval; the test later expects 1.
        account.comments.add(JsonParser.parseString("""{"id":3,"product_id":1,"name":"Ali","title":"Good","comment":"Fresh","add_date":"2026-12-01","status":0}"""))
        val screen = Robolectric.buildActivity(ActivityOnlineComments::class.java).setup().get()
        val list = screen.recyclerView.recycleView
        waitUntil { list.childCount == 1 }
        // The holder is cast to the screen's nested view holder to reach its title view and
        // approve button.
        val holder = list.findViewHolderForAdapterPosition(0) as ActivityOnlineComments.CommentAdapter.CommentViewHolder
        assertEquals("Good", holder.titleView.text.toString())
        holder.approveButton.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.textview_buy_card_positive_button).performClick()
        // The server's copy changes first. The screen's own list is awaited separately because it
        // updates after the reply.
        waitUntil { account.comments[0].asJsonObject["status"].asInt == 1 }
        waitUntil { screen.arrayToShow[0].status == 1 }
    }

    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue("timed out", done())
    }
}
