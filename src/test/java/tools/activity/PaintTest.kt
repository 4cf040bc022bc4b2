/*
 * Checks the drawing screen's three tools on one horizontal line. Each step sends the same touch
 * stroke and then renders the view into a bitmap. The test reads the alpha of one pixel on the
 * stroke's path. Alpha 255 means ink is there and 0 means the pixel is empty. The pen, the eraser,
 * the pen again and then remove-all must toggle that pixel on, off, on and off.
 */
package tools.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Drawing on the paint screen: the pen draws, the eraser rubs out, and "remove all" clears the page. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaintTest {
    /**
     * One gesture at y = 50: down at x = 20, move to x = 100, up at x = 180, all stamped with the
     * same time t, so the probed x = 100 lies on the drawn segment.
     */
    private fun stroke(screen: ActivityPaint) {
        val t = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_UP to 180f))
            // Arguments are down time, event time, action, x, y and meta state; events go to the
            // view directly, not through the window.
            screen.paintView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 50f, 0))
    }

    /**
     * Draws the view as it stands into a new transparent ARGB_8888 bitmap and returns the alpha at
     * (x, 50), the row every stroke follows.
     */
    private fun inkAt(screen: ActivityPaint, x: Int): Int {
        val v = screen.paintView
        // createBitmap needs a non-zero width and height, so the test lays the view out before the
        // first call.
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        return Color.alpha(bmp.getPixel(x, 50))
    }

    @Test
    fun thePenDrawsTheEraserRubsOutAndRemoveAllClears() {
        val screen = Robolectric.buildActivity(ActivityPaint::class.java).setup().get()
        assertFalse(screen.bottomView.isShown) // its own Save card saves; no bar button that nothing handles
        // Fixes the view at 320 by 300 so the bitmap can be made and both x = 100 and y = 50 fall
        // inside it.
        screen.paintView.layout(0, 0, 320, 300)
        stroke(screen)
        assertEquals(255, inkAt(screen, 100))

        screen.txtEraser.performClick()
        stroke(screen)
        // After the eraser is chosen, the same stroke over the inked pixel must leave alpha 0
        // there.
        assertEquals(0, inkAt(screen, 100))

        screen.txtPen.performClick()
        stroke(screen)
        assertEquals(255, inkAt(screen, 100))
        // Ink is put back first, so this proves remove-all clears a page that has something on it.
        screen.removeAll.performClick()
        assertEquals(0, inkAt(screen, 100))
    }
}
