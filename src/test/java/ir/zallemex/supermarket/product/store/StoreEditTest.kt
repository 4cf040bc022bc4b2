/*
 * Renames the default store through the list, view and edit screens, then checks the name wherever
 * it shows. The list is built first and its single row, the current store, is tapped by its label;
 * the view screen's button then starts the edit screen, which is built from that intent. A
 * rejected empty name is tried before the valid save. Neither earlier screen is rebuilt: the view
 * is refreshed by pausing and resuming its controller, and the list by calling loadStores
 * directly.
 */
package ir.zallemex.supermarket.product.store

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.account.AccountManager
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
import store.StoreTable
import tools.activity.ScreenRows

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoreEditTest {
    /**
     * Sleeps 50 ms and drains the main looper each round until done() holds or 5 seconds pass; it
     * never fails by itself.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        do { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    /**
     * Joins the text of every TextView under v, depth first, with spaces; other leaves add empty
     * strings, so the result can hold extra spaces, which is why callers use contains.
     */
    private fun texts(v: View): String =
        if (v is ViewGroup) (0 until v.childCount).joinToString(" ") { texts(v.getChildAt(it)) } else (v as? TextView)?.text?.toString() ?: ""

    @Test
    fun theDefaultStoreIsRenamedFromItsViewAndShowsSoInTheListAndTheView() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())

        val list = Robolectric.buildActivity(ActivityListStore::class.java).setup().get()
        assertEquals(listOf(true), list.storeList.map { it.current })
        // The current store's row label is its name, then " (", the selected string and ") " with
        // a trailing space, and the tap must match it exactly.
        val name = list.storeList[0].name + " (" + list.getString(ir.zallemex.supermarket.R.string.selected) + ") "
        val viewController = Robolectric.buildActivity(ActivityViewStore::class.java, ScreenRows.click(list, name)).setup()
        val view = viewController.get()
        view.bottomView.cardView.performClick()
        val edit = Robolectric.buildActivity(ActivityAddOrEditStore::class.java, shadowOf(view).nextStartedActivity).setup().get()

        edit.edt_name.setText("")
        edit.bottomView.cardView.performClick()
        // A blank name shows the field error and keeps the screen open.
        idleUntil { edit.edt_name.txtError.visibility == View.VISIBLE }
        assertFalse(edit.isFinishing)
        edit.edt_name.setText("North depot")
        edit.edt_phone.setText("0211234")
        edit.bottomView.cardView.performClick()
        idleUntil { edit.isFinishing }
        assertTrue(edit.isFinishing)

        assertEquals("North depot", StoreTable.getStoreName(StoreTable.getDefaultStoreId()))
        assertEquals(1, StoreTable.countStores)
        // Pausing and resuming makes the still-open view screen show the saved name.
        viewController.pause().resume()
        assertTrue(texts(view.lytAll).contains("North depot"))
        list.loadStores()
        assertEquals(listOf("North depot"), list.storeList.map { it.name })
    }
}
