/*
 * Runs the contact-us screen against a local stub server. The stub is started when the test
 * instance is created, and its address is passed to the app through the server_base system
 * property. The test first checks that the FAQ button starts ActivityFAQ. It then opens the
 * contact dialog, taps the Telegram row and waits for the VIEW intent carrying the support id the
 * stub serves.
 */
package tools.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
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
import stubserver.StubServer
import tools.custom_views.MyBtn
import java.nio.file.Files

/** Contact us: the FAQ button opens the FAQ, and the Telegram contact opens the support id the server names. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContactUsTest {
    /**
     * Port 0 lets the stub server take a free port, which is later read from server.port.
     */
    private val server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()

    /**
     * Clearing server_base after each test keeps the stub address from leaking into other tests.
     */
    @After fun stop() { server.stop(); System.clearProperty("server_base") }

    @Test
    fun theTelegramContactOpensTheSupportIdFromTheServer() {
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
        AccountManager.setUserName("corner_1"); AccountManager.setPassword("secret1")
        val screen = Robolectric.buildActivity(ActivityContactUs::class.java).setup().get()
        // Buttons are found by the title text of a MyBtn, not by view id.
        fun press(label: String) = find(screen.lytAll) { it is MyBtn && it.textViewTitle.text.toString() == label }!!.performClick()

        press(screen.getString(R.string.faq_button))
        assertEquals(ActivityFAQ::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        press(screen.getString(R.string.contact_us_title))
        val row = find(ShadowDialog.getLatestDialog().window!!.decorView) { it is TextView && it.text.toString() == screen.getString(R.string.contact_telegram) }!!
        // Walks up from the label to the first ancestor with a click listener, which is the view
        // that takes the tap.
        generateSequence(row) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        val end = System.currentTimeMillis() + 15_000
        var opened: Intent? = null
        // Polls for up to 15 s, because the support id is fetched from the server before the
        // intent is started.
        while (opened == null && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); opened = shadowOf(screen).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals("tg://resolve?domain=shop_support", opened.data.toString())
    }

    /**
     * Pre-order search that tests each view before its children, so a matching ViewGroup is
     * returned itself.
     */
    private fun find(v: View, p: (View) -> Boolean): View? = if (p(v)) v
        else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), p) } else null
}
