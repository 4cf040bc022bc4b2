package tools.activity

import android.content.Intent
import android.view.View
import ir.zallemex.supermarket.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The image screen: the profile photo and the invoice theme previews are shown without sharing; a theme's icon shows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShowImageTest {
    private fun open(address: String, name: String) = Robolectric.buildActivity(ActivityShowImage::class.java,
        Intent(RuntimeEnvironment.getApplication(), ActivityShowImage::class.java)
            .putExtra("address", address).putExtra("imgName", name).putExtra("timeMilli", 1L)).setup().get()

    @Test
    fun profileAndThemePreviewsHideSharingAndAThemeIconShows() {
        assertEquals(View.GONE, open("", "profile").findViewById<View>(R.id.share).visibility)
        val app = RuntimeEnvironment.getApplication()
        val theme = open("android.resource://" + app.packageName + "/" + R.drawable.ic_classic_theme, "")
        assertEquals(View.GONE, theme.findViewById<View>(R.id.share).visibility)
        assertNotNull(theme.img.drawable)
    }
}
