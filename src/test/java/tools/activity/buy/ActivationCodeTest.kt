/*
 * Checks that an activation code the server does not know is refused. A logged-in account is set
 * up against a stub server before each test. The test opens the activation screen and enters a
 * code in its dialog. It then waits for any showing dialog to contain the refusal text. Premium
 * state and the plan name must be as they were before the attempt.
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import premium.PremiumManager
import stubserver.Account
import stubserver.StubServer
import tools.custom_views.MyEditText
import java.nio.file.Files

/** A logged-in user types an activation code the server does not know: the app says so and stays on its plan. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ActivationCodeTest {
    /**
     * Set in startServer before each test and stopped after it.
     */
    private lateinit var server: StubServer

    @Before fun startServer() {
        server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()
        server.store.state.accounts.add(Account().apply { userName = "corner_1"; password = "secret1"; shopCode = "1001" })
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
        AccountManager.setUserName("corner_1"); AccountManager.setPassword("secret1")
    }

    @After fun stopServer() { server.stop(); System.clearProperty("server_base") }

    @Test
    fun unknownActivationCodeIsRefusedAndThePlanStays() {
        // Records the plan before the attempt so the final check compares against the real
        // starting value.
        val plan = PremiumManager.getPlanName()
        val screen = Robolectric.buildActivity(ActivityActivationNew::class.java).setup().get()
        // Lets setup work posted to the main looper run before the button is pressed.
        idle()
        screen.findViewById<View>(R.id.btnActivationCode).performClick()
        val codeDialog = ShadowDialog.getLatestDialog()
        val root = codeDialog.window!!.decorView
        (find(root) { it is MyEditText } as MyEditText).setText("ABCDE12345FGHIJ")
        root.findViewById<View>(R.id.btnOk).performClick()

        val refusal = screen.getString(R.string.codeIsNotValid)
        val end = System.currentTimeMillis() + 15_000
        // Looks through every dialog shown so far, not just the latest one, because the refusal
        // may come in a different dialog from the code entry; only dialogs still showing count.
        val refused = { ShadowDialog.getShownDialogs().any { d -> d.isShowing && find(d.window!!.decorView) { it is TextView && it.text.toString() == refusal } != null } }
        while (!refused() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        // Fails after 15 seconds if no refusal appeared.
        assertTrue(refused())
        assertFalse(PremiumManager.isPremium())
        assertEquals(plan, PremiumManager.getPlanName())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Pre-order depth-first search that returns the first view, itself included, matching the
     * predicate.
     */
    private fun find(v: View, p: (View) -> Boolean): View? = if (p(v)) v
        else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), p) } else null
}
