/*
 * Walks the purchase screen against a stub server. The test waits for the price row, picks a tier
 * and an add-on, and checks the total. It tries a discount code and then taps the total to pay.
 * Refusals arrive as toasts whose text is read from the custom toast view. The plan name must stay
 * free.
 */
package tools.activity.buy

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.account.AccountManager
import ir.zallemex.supermarket.R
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
import org.robolectric.shadows.ShadowToast
import premium.PremiumManager
import stubserver.Account
import stubserver.StubServer
import tools.custom_views.MyEditText
import java.nio.file.Files

/** The user picks a tier and an add-on, tries a discount code and pays: the total follows the choice, the code and the payment are refused, the plan stays free. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ActivationPurchaseTest {
    private val server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()

    @After fun stop() { server.stop(); System.clearProperty("server_base") }

    @Test
    fun theTotalFollowsTheChoiceAndTheStandInTakesNoPayment() {
        server.store.state.accounts.add(Account().apply { userName = "corner_1"; password = "secret1"; shopCode = "1001" })
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
        // The shop code is set as well as the credentials, unlike the other tests here.
        AccountManager.setUserName("corner_1"); AccountManager.setPassword("secret1"); AccountManager.setShopCode("1001")

        val screen = Robolectric.buildActivity(ActivityActivationNew::class.java).setup().get()
        // The total row turns visible once the screen has what it needs to price the choices;
        // choosing earlier would be racing it.
        waitUntil { screen.findViewById<View>(R.id.ltyTotalPrice).visibility == View.VISIBLE }
        screen.chkAndroidSilver1.performClick(); screen.chkAndroidGold1.performClick()
        // Checking gold after silver must uncheck silver, so only one tier counts in the total.
        assertFalse(screen.chkAndroidSilver1.isChecked)
        screen.chkOnlineShop.performClick()
        // With one tier and the add-on chosen, the total must be the sum 900000.
        assertEquals(500000 + 400000, screen.getTotalPrice())

        screen.findViewById<View>(R.id.btnOffCode).performClick()
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        (find(root) { it is MyEditText } as MyEditText).setText("FRIEND10")
        root.findViewById<View>(R.id.btnOk).performClick()
        waitUntil { toast() == screen.getString(R.string.invalidOffCode) }
        // A refused code must leave no stored code and the total at 900000.
        assertEquals("", screen.getInventCode())
        assertEquals(900000, screen.getTotalPrice())

        screen.findViewById<View>(R.id.totalPriceOfBuy).performClick()
        // The server's refusal is shown as this toast text; nothing is started and the plan stays
        // free.
        waitUntil { toast() == "This server takes no payments." }
        assertNull(shadowOf(screen).nextStartedActivity)
        assertEquals("free", PremiumManager.getPlanName())
    }

    /**
     * Null if no toast has been shown or it has no custom view; otherwise the text of its
     * toast_text view.
     */
    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString()

    /**
     * Pre-order depth-first search that returns the first view matching the predicate.
     */
    private fun find(v: View, p: (View) -> Boolean): View? = if (p(v)) v
        else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), p) } else null

    /**
     * Polls every 20 ms for up to 15 seconds, idling the main looper between checks, then asserts
     * once more.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue("timed out", done())
    }
}
