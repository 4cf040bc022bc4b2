/*
 * Robolectric tests of the drawer and back handling on ActivityCounter: each test logs in as shop1
 * and creates the database, then builds the screen and drains the main looper before asserting.
 * The drawer test checks the account header, menu navigation, the theme toggle and the rate
 * dialog; the back test checks the rating prompt and the two-press exit; the account test switches
 * to a second saved account.
 */
package app.chart

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.person.ActivityListPerson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowToast
import tools.activity.ActivityCounter

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawerTest {
    /**
     * Credentials are saved before the database is created, so the screen opens as the shop1
     * account.
     */
    @Before fun login() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
    }

    /**
     * Idling the main looper after setup runs work the screen posted while starting, so its views
     * hold their final text.
     */
    private fun counter() = Robolectric.buildActivity(ActivityCounter::class.java).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun theDrawerShowsTheAccountOpensTheMainScreensAndTogglesTheTheme() {
        val screen = counter()
        assertTrue(screen.txtShopName.text.contains("shop1"))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.txtPremiumStatus).visibility)
        // The back key opens the drawer, which slides in as the screen draws.
        screen.txtBack.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        screen.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        assertTrue(screen.drawerLayout.isDrawerVisible(Gravity.RIGHT))

        screen.lytPishkhan.performClick()
        // This entry starts no new activity, unlike the persons entry below.
        assertNull(shadowOf(screen).nextStartedActivity)
        screen.lytPersons.performClick()
        assertEquals(ActivityListPerson::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        val theme = screen.findViewById<TextView>(R.id.txtThemeName)
        theme.performClick()
        // The default of 2 would show the key was never written; the first tap stores 0 and the
        // second 1.
        assertEquals(0, SupermarketApp.prefs.getInt("app_theme", 2))
        theme.performClick()
        assertEquals(1, SupermarketApp.prefs.getInt("app_theme", 2))

        screen.findViewById<View>(R.id.menuRate).performClick()
        assertEquals(screen.getString(R.string.rate_app_title), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textview_buy_card_title).text.toString())
    }

    @Test
    fun backAsksForARatingOnceThenExitsOnASecondQuickPress() {
        val screen = counter()
        screen.onBackPressed()
        // Declining the rating dialog must leave the screen open.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.textview_buy_card_negative_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(screen.isFinishing)

        screen.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // After the rating prompt, a back press shows the press-again toast, and only a second
        // quick press finishes the activity.
        assertEquals(screen.getString(R.string.two_press_to_exit), ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_text).text.toString())
        assertFalse(screen.isFinishing)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun anotherSavedAccountIsSwitchedToFromTheDrawer() {
        AccountManager.addAccount("shop1", "First shop", "secret", "1", "t1", false)
        AccountManager.addAccount("shop2", "Second shop", "pw2", "2", "t2", false)
        val screen = counter()
        screen.txtExand.performClick()
        val others = screen.findViewById<android.view.ViewGroup>(R.id.lytOtherAccounts)
        // Picks the row of the other-accounts list whose info text names shop2; rows without
        // txtInfo are skipped.
        val row = (0 until others.childCount).map { others.getChildAt(it) }.first { it.findViewById<TextView>(R.id.txtInfo)?.text?.contains("shop2") == true }
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("shop2", AccountManager.getUserName())
        assertEquals("pw2", AccountManager.getPassword())
        // Switching replaces the saved credentials and opens the account view screen.
        assertEquals(tools.activity.login.ActivityViewAccount::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
