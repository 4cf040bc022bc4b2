/*
 * Covers the invoice settings screen. The horizontal radio button must store paper size 2.
 * Checking two theme boxes must leave only the last one checked and stored as theme 2. The view
 * row must open the image viewer. A signature drawn on the pad is saved as base64 in the settings
 * table and must contain non-white pixels near the stroke. After a resume the screen must offer
 * deleting it, and a new instance must remember the horizontal choice. Opened from Settings there
 * is no document, and the bottom bar must not be shown.
 */
package ir.zallemex.supermarket.invoice.utils

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.rey.material.widget.CheckBox
import ir.zallemex.supermarket.ActivitySetting
import ir.zallemex.supermarket.R
import app.account.AccountManager
import app.data.PaperSizePrefs
import database.DatabaseSetup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tools.AppUtils
import tools.SettingTable
import tools.activity.ActivityShowImage
import tools.activity.ScreenRows
import tools.signaturepad.ActivitySign

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InvoiceSettingsJobTest {

    /**
     * Pumps the main looper every 20 ms for up to ten seconds and returns quietly on timeout.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /**
     * Sends one touch with equal down and event times and no meta state straight to the view's
     * dispatchTouchEvent.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) =
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))

    @Test
    fun aChosenPaperSizeThemeAndDrawnSignatureAreKeptForTheInvoice() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        // The controller is kept so the same activity can be paused and resumed later in the test.
        val ctl = Robolectric.buildActivity(ActivityInvoiceSettings::class.java, Intent().putExtra("buy_sell_id", 7L)).setup()
        val s = ctl.get()
        s.radioBtnHorizontal.performClick()
        assertEquals(2, PaperSizePrefs.getPaperSize())
        val themes = (0 until s.lytThemeAll.childCount).mapNotNull { s.lytThemeAll.getChildAt(it).findViewById<CheckBox>(R.id.chkSelected) }
        // The boxes act as a single choice: checking the third clears the first, and the stored
        // theme is its index, 2.
        themes[0].isChecked = true; themes[2].isChecked = true
        assertEquals(2, InvoiceThemes.getLastTheme())
        assertEquals(listOf(false, false, true), themes.map { it.isChecked })
        // The click returns the intent it started; only the target class is compared.
        assertEquals(ActivityShowImage::class.java.name, ScreenRows.click(s, s.getString(R.string.view))!!.component!!.className)

        s.imgSign.getChildAt(0).performClick()
        val sign = Robolectric.buildActivity(ActivitySign::class.java, shadowOf(s).nextStartedActivity).setup().get()
        // Down at (10,10), a move to (60,40) and up at (120,60) form one stroke for the pad to
        // draw.
        touch(sign.signPad, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(sign.signPad, MotionEvent.ACTION_MOVE, 60f, 40f)
        touch(sign.signPad, MotionEvent.ACTION_UP, 120f, 60f)
        sign.cardSave.performClick()
        idleUntil { sign.isFinishing }
        val ink = AppUtils.decodeBase64Image(SettingTable.getStringSetting("sign", ""))!!
        // For each column x it samples two lines near the stroke, y = 40x/60 and y = 10 + x/2. One
        // non-white pixel on either line is enough, so small shifts in how the pad draws still
        // pass.
        assertTrue((0 until ink.width).any { ink.getPixel(it, 40 * it / 60) != Color.WHITE || ink.getPixel(it, 10 + it / 2) != Color.WHITE })

        // Cycling through pause and resume is expected to make the screen pick up the signature
        // stored by the sign screen.
        ctl.pause().resume()
        assertEquals(View.VISIBLE, s.txtDeleteSign.visibility)
        val again = Robolectric.buildActivity(ActivityInvoiceSettings::class.java, Intent().putExtra("buy_sell_id", 7L)).setup().get()
        assertTrue(again.radioBtnHorizontal.isChecked)

        // Opened from Settings there is no document, so it offers no Save that would preview an empty invoice.
        val settings = Robolectric.buildActivity(ActivitySetting::class.java).setup().get()
        // The settings screen's started intent is reused, so the invoice settings get exactly the
        // extras Settings passes.
        settings.findViewById<View>(R.id.btnInvoiceSettings).performClick()
        assertFalse(Robolectric.buildActivity(ActivityInvoiceSettings::class.java, shadowOf(settings).nextStartedActivity).setup().get().bottomView.isShown)
    }
}
