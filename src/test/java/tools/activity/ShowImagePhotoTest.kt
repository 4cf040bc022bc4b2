package tools.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import ir.zallemex.supermarket.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tools.AppUtils

/** A tapped photo opens full size and can be shared; the profile photo and the invoice theme previews are not shared. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShowImagePhotoTest {
    private fun open(address: String, name: String) = Robolectric.buildActivity(ActivityShowImage::class.java,
        Intent(RuntimeEnvironment.getApplication(), ActivityShowImage::class.java)
            .putExtra("address", address).putExtra("imgName", name).putExtra("timeMilli", 1L)).setup().get()

    @Test
    fun aSavedPhotoIsShownAndSharedThroughTheAppsFileProvider() {
        AppUtils.saveBitmapToFile(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), "shelf7.jpg")
        val screen = open(ir.zallemex.supermarket.SupermarketApp.imageDir + "shelf7.jpg", "shelf7")
        assertEquals(40, (screen.imageView.drawable as BitmapDrawable).bitmap.width)
        screen.findViewById<View>(R.id.share).performClick()
        val send = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("ir.zallemex.supermarket.provider", stream.authority)
        assertEquals("shelf7.jpg", stream.lastPathSegment)
    }
}
