/*
 * Checks the image screen with two kinds of source. A bitmap is saved as the user's profile photo
 * and opened by name with an empty address. A drawable resource is opened by an android.resource
 * address. Both must hide the share button. The profile case must show the saved 40 by 30 bitmap,
 * and the theme case must show some drawable.
 */
package tools.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import app.account.AccountManager
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import tools.AppUtils
import java.io.File

/** The image screen: the profile photo and the invoice theme previews are shown without sharing; a theme's icon shows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShowImageTest {
    /**
     * Builds and sets up the screen with the address and image name extras, plus timeMilli fixed
     * at 1.
     */
    private fun open(address: String, name: String) = Robolectric.buildActivity(ActivityShowImage::class.java,
        Intent(RuntimeEnvironment.getApplication(), ActivityShowImage::class.java)
            .putExtra("address", address).putExtra("imgName", name).putExtra("timeMilli", 1L)).setup().get()

    @Test
    fun profileAndThemePreviewsHideSharingAndAThemeIconShows() {
        AccountManager.setUserName("shop1") // the photo as the account edit keeps it, where the login's avatar and this screen read it
        // Saves a 40 by 30 bitmap under SupermarketApp.imageFileName, which makes it the profile
        // photo.
        AppUtils.saveBitmapToFile(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), SupermarketApp.imageFileName)
        // The saved file must sit at basePath plus fileName, the path the test expects the screen
        // to read from.
        assertTrue(File(SupermarketApp.basePath + SupermarketApp.fileName).exists())
        val profile = open("", "profile")
        // A width of 40 shows the screen loaded the saved bitmap, not a placeholder.
        assertEquals(40, (profile.img.drawable as BitmapDrawable).bitmap.width)
        assertEquals(View.GONE, profile.findViewById<View>(R.id.share).visibility)
        val app = RuntimeEnvironment.getApplication()
        val theme = open("android.resource://" + app.packageName + "/" + R.drawable.ic_classic_theme, "")
        assertEquals(View.GONE, theme.findViewById<View>(R.id.share).visibility)
        assertNotNull(theme.img.drawable)
    }
}
