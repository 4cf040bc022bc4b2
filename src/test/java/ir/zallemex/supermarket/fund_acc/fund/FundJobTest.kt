/*
 * Creates a fund with an opening balance on the add screen, then looks up its id by name in the
 * database. It opens the view screen with that id and checks the balance text in the bottom bar.
 * It also checks how the bar draws: it must be opaque and in another colour than the title text,
 * and its side label must fit its width. Saving finishes asynchronously, so the test pumps the
 * main looper until the add screen is finishing.
 */
package ir.zallemex.supermarket.fund_acc.fund

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.SupermarketApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FundJobTest {

    @Test
    fun aNewFundWithAnOpeningBalanceShowsThatBalance() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val add = Robolectric.buildActivity(ActivityAddOrEditFund::class.java).setup().get()
        add.fundName.setText("Safe two")
        add.fundBalance.setText("2500")
        add.bottomView.cardView.performClick()
        val end = System.currentTimeMillis() + 10_000
        // Idles the main looper every 20 ms for up to ten seconds; the assert on the next line
        // catches a save that never finished.
        while (!add.isFinishing && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(add.isFinishing)
        // The add screen hands back no id, so the new row is found by its name, which only this
        // test uses.
        val c = SupermarketApp.database.rawQuery("SELECT fund_acc_id FROM fund_acc WHERE name = ?", arrayOf("Safe two"))
        c.moveToFirst(); val id = c.getLong(0); c.close()
        val view = Robolectric.buildActivity(ActivityViewFund::class.java, Intent().putExtra("fund_acc_id", id)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The expected text has a grouping comma, so 2500 must be shown as 2,500. The actual text
        // is passed as the failure message.
        assertTrue(view.bottomView.txtTitleBottom.text.toString(), view.bottomView.txtTitleBottom.text.contains("2,500"))
        // The balance reads on the bar: the bar is painted opaque in another colour than the title's, and its side word fits its box.
        val bar = view.bottomView
        // Draws the laid-out bar into an offscreen ARGB bitmap and samples the pixel at x = 1 on
        // the bottom row, near the corner, to read the bar's own paint there.
        val under = Bitmap.createBitmap(bar.width, bar.height, Bitmap.Config.ARGB_8888).also { bar.draw(Canvas(it)) }.getPixel(1, bar.height - 1)
        assertTrue(Color.alpha(under) == 255 && under != bar.txtTitleBottom.currentTextColor)
        // The measured text width must not exceed the view's width, which means the label is not
        // clipped.
        assertTrue(bar.txtRight.paint.measureText(bar.txtRight.text.toString()) <= bar.txtRight.width)
    }
}
