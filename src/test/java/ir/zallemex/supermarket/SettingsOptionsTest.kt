/*
 * Robolectric tests of the settings screen. The first test flips each of the five option
 * checkboxes. It then checks that a fresh settings activity, the shared preferences and the
 * settings table all hold the flipped values. The second test opens the version row from the
 * counter screen's drawer and reads the dialog's text.
 */
package ir.zallemex.supermarket

import android.view.View
import com.rey.material.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import tools.SettingTable
import tools.activity.ActivityCounter

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsOptionsTest {
    /**
     * Order matters: index 0 (chkGroup) and index 4 (chkInventoryExpireAlarm) are the two values
     * checked against storage at the end.
     */
    private val boxes = listOf(R.id.chkGroup, R.id.chkBuyPrice, R.id.chkExpireDate, R.id.chkFaNumbers, R.id.chkInventoryExpireAlarm)

    @Test
    fun optionsTickedInSettingsAreKeptWhenSettingsOpensAgain() {
        logInAndOpenDatabase()
        val screen = Robolectric.buildActivity(ActivitySetting::class.java).setup().get()
        assertTrue(boxes.all { screen.findViewById<View>(it).isShown })
        val before = boxes.map { screen.findViewById<CheckBox>(it).isChecked }
        // Flipping each box, rather than setting it, lets the test pass whatever the stored
        // starting values are.
        boxes.forEach { screen.findViewById<CheckBox>(it).performClick() }

        val again = Robolectric.buildActivity(ActivitySetting::class.java).setup().get()
        assertEquals(before.map { !it }, boxes.map { again.findViewById<CheckBox>(it).isChecked })
        assertEquals(!before[0], SupermarketApp.prefs.getBoolean("chkShowGroup", true))
        assertEquals(!before[4], SettingTable.getBooleanSetting("show_product_inventory_expire_alarm"))
    }

    @Test
    fun theVersionRowOfTheDrawerListsTheChanges() {
        logInAndOpenDatabase()
        val counter = Robolectric.buildActivity(ActivityCounter::class.java).setup().get()
        counter.findViewById<View>(R.id.btnVersion).performClick()
        // The condition is never true, so the looper simply runs for the full second to let the
        // dialog appear.
        idleUntil(1_000) { false }
        val shown = textsOf(latestDialog().window!!.decorView)
        assertTrue(shown, shown.contains("1.7.0") && shown.contains("1.0.1"))
    }
}
