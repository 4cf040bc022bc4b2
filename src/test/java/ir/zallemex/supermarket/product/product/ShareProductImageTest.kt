/*
 * Saves a product, opens its view screen and shares it as an image. The test then checks the send
 * intent and the image written to MediaStore. showShareDialog is called directly on the view
 * activity. The description option in the dialog starts the share asynchronously, so the test
 * polls until an activity has been started. Afterwards the shadow content resolver's recorded
 * inserts are inspected.
 */
package ir.zallemex.supermarket.product.product

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.TextView
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareProductImageTest {
    /**
     * Polls the main looper every 20 ms for up to 10 s and returns on timeout without failing.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        do { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    @Test
    fun aProductIsSharedAsAnImageCard() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val app = RuntimeEnvironment.getApplication()
        val add = Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java).setup().get()
        add.edtName.editText.setText("Basmati rice"); add.edt_sell_price.setText("1250")
        add.bottomView.cardView.performClick(); idleUntil { add.isFinishing }
        // Only one product exists, so the first row's product_id is the one just saved.
        val id = SupermarketApp.database.rawQuery("SELECT product_id FROM product", null).use { it.moveToFirst(); it.getLong(0) }

        val view = Robolectric.buildActivity(ActivityViewProduct::class.java, Intent(app, ActivityViewProduct::class.java).putExtra("product_id", id)).setup().get()
        // The view screen fills lytAll asynchronously, so children are awaited before the share
        // dialog is shown.
        idleUntil { view.lytAll.childCount > 0 }
        ActivityViewProduct.showShareDialog(view, id, 0L)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.productShareDescription).performClick()
        // peek leaves the intent in place, so the nextStartedActivity call below can still take
        // it.
        idleUntil { shadowOf(view).peekNextStartedActivity() != null }
        // The started intent wraps the real send intent under EXTRA_INTENT, as a chooser intent
        // does.
        val send = shadowOf(view).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "image/jpeg", send.action to send.type)
        // single() fails unless exactly one insert was made through the content resolver.
        val saved = shadowOf(app.contentResolver).insertStatements.single()
        // The image is named after the product id; for example, id 1 is saved as "1.jpg" under the
        // external images URI.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI to "$id.jpg", saved.uri to saved.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals(true, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) != null)
    }
}
