package ir.zallemex.supermarket.marketer

import android.os.Looper
import android.view.View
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
import stubserver.StubServer
import tools.activity.ScreenRows
import tools.custom_views.my_selector.MySelector
import java.nio.file.Files

/** The shop owner adds a marketer with limited permissions from the marketer list; the free limit then stops a second one. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MarketerJobTest {
    private val server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()

    @After fun stop() { server.stop(); System.clearProperty("server_base") }

    @Test
    fun ownerAddsAMarketerWithPermissionsUpToTheLimit() {
        val owner = Account().apply { userName = "corner_1"; password = "secret1"; shopCode = "1001"; maxMarketers = 1 }
        server.store.state.accounts.add(owner)
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
        AccountManager.setUserName("corner_1"); AccountManager.setPassword("secret1")

        val controller = ScreenRows.fromMainScreen<ActivityMarketerList>(R.string.marketers).setup()
        val list = controller.get()
        waitUntil { list.lytAll.getChildAt(0) is TextView }
        list.bottomView.cardView.performClick()
        val started = shadowOf(list).nextStartedActivity
        assertEquals(ActivityAddOrEditMarketer::class.java.name, started.component!!.className)

        val add = Robolectric.buildActivity(ActivityAddOrEditMarketer::class.java, started).setup().get()
        add.edtName.setText("Ali Rezaei"); add.edtUserName.setText("ali"); add.edtPass.setText("12345")
        pick(add.admin, add.getString(R.string.no)); pick(add.addSell, add.getString(R.string.yes)); pick(add.viewSell, add.getString(R.string.view))
        add.bottomView.cardView.performClick()
        assertEquals(View.VISIBLE, add.edtUserName.txtError.visibility)
        assertTrue(owner.marketers.isEmpty())

        add.edtUserName.setText("ali_sales")
        add.bottomView.cardView.performClick()
        waitUntil { add.isFinishing }
        val m = owner.marketers.single()
        assertEquals("ali_sales", m.userName)
        val p = JSONObject(m.permissions)
        // Levels PermissionManager reads: add 1 allowed, view 1 own records only, admin 0 = not admin.
        assertEquals(1, p.getInt("add_sell")); assertEquals(1, p.getInt("view_sell")); assertEquals(0, p.getInt("admin"))
        assertEquals(0, p.getInt("add_buy"))

        controller.pause().resume()
        waitUntil { list.items.size == 1 }
        assertEquals("ali_sales", list.items[0].username)
        list.bottomView.cardView.performClick()
        assertNull(shadowOf(list).nextStartedActivity)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(owner.marketers.size > 1)
    }

    private fun pick(s: MySelector, label: String) = s.selectItemAt(
        (0 until s.lytAll.childCount).first { (s.lytAll.getChildAt(it) as MySelector.SelectorItem).title == label }, animate = false)

    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue("timed out", done())
    }
}
