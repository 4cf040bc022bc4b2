/*
 * Runs the marketer screens against a local StubServer on a free port. The app is pointed at the
 * server through the server_base system property and logged in as the seeded owner. The first test
 * adds a marketer. A first user name is refused and nothing is stored; a second is accepted, and
 * its permissions are read back as JSON. The list then shows the new marketer and opens its view,
 * and at a limit of 1 the add button shows a dialog. The second test holds the server's answer
 * until the first frame callback, so the loaded data arrives during the first redraws; a loaded
 * add_buy level must survive into the save.
 */
package ir.zallemex.supermarket.marketer

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.Choreographer
import android.widget.TextView
import app.account.AccountManager
import ir.zallemex.supermarket.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.Account
import stubserver.Marketer
import stubserver.StubServer
import tools.activity.ScreenRows
import tools.custom_views.my_selector.MySelector
import java.nio.file.Files
import java.util.concurrent.CountDownLatch

/** The shop owner adds a marketer with limited permissions from the marketer list; the free limit then stops a second one. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MarketerJobTest {
    /**
     * JUnit creates the class once per test, so each test gets its own server. Port 0 lets the
     * system choose a free port, which is read back through server.port.
     */
    private val server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()

    /**
     * Clearing the property stops later tests from reaching a stopped server.
     */
    @After fun stop() { server.stop(); System.clearProperty("server_base") }

    @Test
    fun ownerAddsAMarketerWithPermissionsUpToTheLimit() {
        val owner = Account().apply { userName = "corner_1"; password = "secret1"; shopCode = "1001"; maxMarketers = 1 }
        server.store.state.accounts.add(owner)
        // Set after the port is known and before any screen is built.
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
        AccountManager.setUserName("corner_1"); AccountManager.setPassword("secret1")

        val controller = ScreenRows.fromMainScreen<ActivityMarketerList>(R.string.marketers).setup()
        val list = controller.get()
        waitUntil { list.lytAll.getChildAt(0) is TextView }
        // The header text must end in ": 1", matching the owner's maxMarketers of 1.
        assertTrue((list.lytAll.getChildAt(0) as TextView).text.endsWith(": 1"))
        list.bottomView.cardView.performClick()
        val started = shadowOf(list).nextStartedActivity
        assertEquals(ActivityAddOrEditMarketer::class.java.name, started.component!!.className)

        val add = Robolectric.buildActivity(ActivityAddOrEditMarketer::class.java, started).setup().get()
        add.edtName.setText("Ali Rezaei"); add.edtUserName.setText("ali"); add.edtPass.setText("12345")
        // pick selects by title without animation, so each choice takes effect at once.
        pick(add.admin, add.getString(R.string.no)); pick(add.addSell, add.getString(R.string.yes)); pick(add.viewSell, add.getString(R.string.view))
        add.bottomView.cardView.performClick()
        // The user name "ali" is expected to be refused, with the field error shown and nothing
        // stored on the server.
        assertEquals(View.VISIBLE, add.edtUserName.txtError.visibility)
        assertTrue(owner.marketers.isEmpty())

        add.edtUserName.setText("ali_sales")
        add.bottomView.cardView.performClick()
        waitUntil { add.isFinishing }
        // single() fails if the save created no marketer or more than one.
        val m = owner.marketers.single()
        assertEquals("ali_sales", m.userName)
        val p = JSONObject(m.permissions)
        // Levels PermissionManager reads: add 1 allowed, view 1 own records only, admin 0 = not admin.
        assertEquals(1, p.getInt("add_sell")); assertEquals(1, p.getInt("view_sell")); assertEquals(0, p.getInt("admin"))
        // add_buy was never set on the screen and is expected to be stored as 0.
        assertEquals(0, p.getInt("add_buy"))

        // Cycling the list through pause and resume is expected to reload it from the server.
        controller.pause().resume()
        waitUntil { list.items.size == 1 }
        assertEquals("ali_sales", list.items[0].username)
        // Rows are matched by their shown text: the customer-name label, " : " and the marketer's
        // name.
        val ali = ScreenRows.click(list, list.getString(R.string.customerName) + " : Ali Rezaei")!!
        assertEquals(ActivityViewMarketer::class.java.name, ali.component!!.className)
        list.bottomView.cardView.performClick()
        // At the limit no screen is started; the dialog shows the limit instead.
        assertNull(shadowOf(list).nextStartedActivity)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textview_buy_card_description).text.endsWith(": 1"))
        assertFalse(owner.marketers.size > 1)
    }

    @Test
    fun theEditScreenShowsAndSavesTheGivenPermissionsWhenTheAnswerComesWithItsFirstFrame() {
        val owner = Account().apply { userName = "corner_1"; password = "secret1"; shopCode = "1001" }
        val ali = Marketer().apply { id = 7; userName = "ali_sales"; pass = "12345"; name = "Ali Rezaei"; permissions = """{"add_sell":0,"add_buy":1}""" }
        val answer = CountDownLatch(1) // the stand-in answers readMarketer once let go
        // Overriding iterator makes every walk of this list on the server block until the latch
        // opens. The server's answer for the marketer is therefore held back until the frame
        // callback counts down.
        owner.marketers = object : ArrayList<Marketer>(listOf(ali)) { override fun iterator() = super.iterator().also { answer.await() } }
        server.store.state.accounts.add(owner)
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
        AccountManager.setUserName("corner_1"); AccountManager.setPassword("secret1")
        // Built only up to resume and not made visible, so no frame has run when the callback is
        // posted.
        val opening = Robolectric.buildActivity(ActivityAddOrEditMarketer::class.java, Intent().putExtra("marketer_id", 7L)).create().start().resume()
        Choreographer.getInstance().postFrameCallback { answer.countDown(); Thread.sleep(1_000) } // the answer lands while the selectors' first redraws wait
        val edit = opening.visible().get()
        waitUntil { edit.edtUserName.string == "ali_sales" }
        // Index 1 of the add_buy selector matches the 1 the server sent for add_buy.
        assertEquals(1, edit.addBuy.getCurrentSelectedItem())
        edit.bottomView.cardView.performClick()
        waitUntil { edit.isFinishing }
        // The saved permissions are read from the server's own marketer object.
        assertEquals(1, JSONObject(ali.permissions).getInt("add_buy"))
    }

    /**
     * Finds the index of the item whose title equals the label; first throws
     * NoSuchElementException if none matches.
     */
    private fun pick(s: MySelector, label: String) = s.selectItemAt(
        (0 until s.lytAll.childCount).first { (s.lytAll.getChildAt(it) as MySelector.SelectorItem).title == label }, animate = false)

    /**
     * Idles up to 15 seconds and then asserts the condition, so a timeout fails here with "timed
     * out".
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue("timed out", done())
    }
}
