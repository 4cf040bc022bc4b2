/*
 * Robolectric tests of the PIN stored under loginpass in PremiumManager.prefs. They cover setting
 * it from the settings dialog and turning on the lock at start only after typing it on the keypad
 * dialog. They also check that a splash screen stays open until the right four digits are typed.
 * enterPins drives the edit dialog, and each step waits with idleUntil so dialogs can settle.
 */
package ir.zallemex.supermarket

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import app.account.AccountManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import premium.PremiumManager
import tools.custom_views.MyEditText

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsPinTest {
    /**
     * An empty string means no PIN is stored, which the first test asserts after the mismatched
     * pair.
     */
    private fun pin() = PremiumManager.prefs.getString("loginpass", "")

    /** Opens the PIN dialog from its settings row and fills its shown fields (old, new, again) in order. */
    private fun enterPins(screen: ActivitySetting, vararg pins: String) {
        screen.findViewById<View>(R.id.btnEditPassword).performClick()
        idleUntil(500) { false }
        val dialog = latestDialog()
        val main = dialog.findViewById<LinearLayout>(R.id.mainLayout)
        // Only visible MyEditText children count, so the test relies on the old-PIN field being
        // hidden while no PIN exists; zip drops surplus pins or fields.
        val fields = (0 until main.childCount).map { main.getChildAt(it) }.filterIsInstance<MyEditText>().filter { it.visibility == View.VISIBLE }
        fields.zip(pins).forEach { (field, value) -> field.editText.setText(value) }
        dialog.findViewById<View>(R.id.rowsLblPositive).performClick()
        idleUntil(300) { false }
    }

    @Test
    fun aPinSetInSettingsMustBeEnteredToTurnOnTheLockAtStart() {
        logInAndOpenDatabase()
        val screen = Robolectric.buildActivity(ActivitySetting::class.java).setup().get()
        // While no PIN is set the two values fill the new and repeat fields; they differ, so
        // nothing may be saved.
        enterPins(screen, "1234", "1243")
        assertEquals("", pin())
        enterPins(screen, "1234", "1234")
        assertEquals("1234", pin())
        // With a PIN set, a wrong old PIN (9999) must leave 1234 stored even though new and repeat
        // match.
        enterPins(screen, "9999", "5678", "5678")
        assertEquals("1234", pin())

        screen.findViewById<SwitchCompat>(R.id.chkEnterPassAtStartApp).performClick()
        idleUntil(500) { false }
        val lock = latestDialog()
        listOf(R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4).forEach { lock.findViewById<View>(it).performClick() }
        idleUntil(3_000) { SupermarketApp.prefs.getBoolean("isAskPassOnOpenApp", false) }
        assertTrue(SupermarketApp.prefs.getBoolean("isAskPassOnOpenApp", false))
    }

    @Test
    fun theStartWaitsForTheRightPinWhenTheLockIsOn() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        SupermarketApp.setDatabase(null)  // a process that starts has no database open yet
        PremiumManager.prefs.edit().putString("loginpass", "2468").apply()
        SupermarketApp.prefs.edit().putBoolean("isAskPassOnOpenApp", true).apply()
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        idleUntil(20_000) { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.pintv) != null }
        // 1111 is wrong for the stored 2468; four clears empty the keypad, then 2, 4, 6 leave it
        // one digit short, so the splash must still be open until 8 is pressed.
        val keys = listOf(R.id.pin1, R.id.pin1, R.id.pin1, R.id.pin1, R.id.clear, R.id.clear, R.id.clear, R.id.clear, R.id.pin2, R.id.pin4, R.id.pin6)
        keys.forEach { latestDialog().findViewById<View>(it).performClick() }
        idleUntil(500) { false }
        assertFalse(splash.isFinishing)
        latestDialog().findViewById<View>(R.id.pin8).performClick()
        idleUntil(3_000) { splash.isFinishing }
        assertTrue(splash.isFinishing)
    }
}
