/*
 * Makes, lists, views and edits an SMS draft. The list is reached through the main screen's
 * headerSmsDrafts entry and kept as a controller, so it can be paused and resumed to reload; its
 * bottom button starts the maker. save() is called directly on the maker, first without a title
 * and then with one. The new draft's dataId from the list opens both the view screen and a second
 * maker, whose save must rewrite that same extraDate row.
 */
package ir.zallemex.supermarket.sms

import android.os.Looper
import android.view.View
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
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
import tools.activity.ScreenRows

/** A draft is made from the draft list (title and text both required), listed, then edited from its id. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SmsDraftJobTest {

    @Test
    fun aDraftIsMadeListedAndEdited() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        phoneWithSms()
        val controller = ScreenRows.fromMainScreen<ActivitySmsDraftList>(R.string.headerSmsDrafts).setup()
        val list = controller.get()
        list.bottomView.cardView.performClick()
        val maker = Robolectric.buildActivity(ActivitySmsDraftMaker::class.java, shadowOf(list).nextStartedActivity).setup().get()

        maker.edtCountent.setText("Hello " + ActivitySmsDraftMaker.secondTag)
        maker.save()
        // Content alone is refused: the title field shows its error and the maker stays open.
        assertEquals(View.VISIBLE, maker.edtTitle.txtError.visibility)
        assertFalse(maker.isFinishing)
        maker.edtTitle.setText("Greeting")
        maker.save()
        assertTrue(maker.isFinishing)

        // Pausing and resuming the list reloads it, and the looper drain lets the load finish.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Greeting"), list.items.map { it.title })
        val id = list.items[0].dataId
        val view = Robolectric.buildActivity(ActivitySmsDraftView::class.java, android.content.Intent().putExtra("sms_draft_id", id)).setup().get()
        assertEquals("Greeting", view.txtTitle.getEditText().text.toString())
        assertFalse(view.bottomView.isShown) // the bar it never uses

        // Opening the maker with sms_draft_id loads the stored draft for editing.
        val edit = Robolectric.buildActivity(ActivitySmsDraftMaker::class.java,
            android.content.Intent().putExtra("sms_draft_id", id)).setup().get()
        assertEquals("Greeting", edit.edtTitle.string)
        edit.edtCountent.setText("Your order is ready")
        edit.save()
        // The row keeps its title and holds the new text, and the id query yields a single row.
        SupermarketApp.database.rawQuery("SELECT title, value FROM extraDate WHERE data_id = ?", arrayOf("$id")).use {
            it.moveToFirst()
            assertEquals("Greeting", it.getString(0)); assertEquals("Your order is ready", it.getString(1))
            assertEquals(1, it.count)
        }
    }
}
