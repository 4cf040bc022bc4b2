/*
 * Checks the price-to-words tool opened from the Tools sheet. Typing 1250 into the first field
 * must show its Persian words and make the copy button put the same text on the clipboard.
 * Clearing the field must hide the copy button.
 */
package tools.activity

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tools.custom_views.MyEditText

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PriceToWordTest {
    @Test
    fun aTypedPriceIsWrittenInWordsAndItsCopyButtonPutsThemOnTheClipboard() {
        // Sets a user and a fresh database before the screen opens, as the other Tools sheet tests
        // here do.
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val screen = ScreenRows.fromToolsSheet<ActivityPriceToWord>(R.string.price_to_word).setup().get()
        // Assumes the input is the first child of lytAll; the cast fails the test if the layout
        // changes.
        val price = screen.lytAll.getChildAt(0) as MyEditText

        // The result is checked only after the looper runs, so updates posted by the text change
        // have taken effect.
        price.setText("1250"); shadowOf(Looper.getMainLooper()).idle()
        assertEquals("یک هزار و دویست و پنجاه", screen.txtResult.text.toString())
        screen.btnCopy.performClick()
        val clipboard = screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard's first item must hold exactly the words shown on screen.
        assertEquals("یک هزار و دویست و پنجاه", clipboard.primaryClip!!.getItemAt(0).text.toString())

        price.setText(""); shadowOf(Looper.getMainLooper()).idle()
        // An empty price must hide the copy button entirely (GONE), not just disable it.
        assertEquals(View.GONE, screen.btnCopy.visibility)
    }
}
