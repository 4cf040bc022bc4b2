/*
 * Tests the screen that adds and edits a colour attribute, type 1 in the intent, together with the
 * attribute list. A too-short name is refused first. Then one value row gets its colour from a
 * text colour, and a second row is added with a hex code. The saved rows are joined across
 * sku_value and sku_attribute. The list's comma-free valuesText is then split to compare value
 * names, before and after an edit that adds a third value.
 */
package ir.zallemex.supermarket.product.product.attributes

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tools.activity.ScreenRows
import tools.custom_views.MyEditText

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AttributeJobTest {
    /**
     * Polls the main looper every 20 ms for up to 10 s and returns on timeout without failing.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        do { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    /**
     * The cast fails if the child at i is not a MyEditText.
     */
    private fun row(screen: ActivityAddOrEditAttrValue, i: Int) = screen.lytValues.getChildAt(i) as MyEditText

    @Test
    fun aColourAttributeIsSavedWithItsValuesAndColoursAndListed() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val app = RuntimeEnvironment.getApplication()

        val screen = Robolectric.buildActivity(ActivityAddOrEditAttrValue::class.java, Intent(app, ActivityAddOrEditAttrValue::class.java).putExtra("type", 1)).setup().get()
        // "Co" is refused: the name error becomes visible and the screen stays open.
        screen.edtName.setText("Co")
        screen.bottomView.cardView.performClick()
        idleUntil { screen.edtName.txtError.visibility == View.VISIBLE }
        assertFalse(screen.isFinishing)

        screen.edtName.setText("Colour")
        row(screen, 0).setText("Red")
        // The colour is read from this view's text colour; Color.RED is stored as "FF0000", as the
        // query below checks.
        row(screen, 0).findViewById<TextView>(R.id.commonColor).setTextColor(Color.RED)
        // The second value's colour is given directly as hex text.
        screen.addValueRow(0L, "Blue", "0000FF")
        screen.bottomView.cardView.performClick()
        idleUntil { screen.isFinishing }

        // Values are tied to the attribute through sku_attribute_id, and the filter on type = 1
        // matches the type in the intent.
        SupermarketApp.database.rawQuery("SELECT v.name, v.color_code FROM sku_value v JOIN sku_attribute a ON a.sku_attribute_id = v.sku_attribute_id WHERE a.name = 'Colour' AND a.type = 1 ORDER BY v.name", null).use {
            val rows = ArrayList<String>(); while (it.moveToNext()) rows.add(it.getString(0) + ":" + it.getString(1))
            assertEquals(listOf("Blue:0000FF", "Red:FF0000"), rows)
        }

        val list = Robolectric.buildActivity(ActivityAttributeList::class.java).setup().get()
        idleUntil { list.items.isNotEmpty() }
        val colour = list.items.first { it.name == "Colour" }
        assertEquals(1L, colour.type)
        // valuesText joins value names with " - "; empty pieces are dropped and the names are
        // compared as a set.
        assertEquals(setOf("Red", "Blue"), colour.valuesText.split(" - ").filter { it.isNotEmpty() }.toSet())

        // Tapping the list row returns the intent that opens the edit screen, which loads both
        // stored values as rows.
        val edit = Robolectric.buildActivity(ActivityAddOrEditAttrValue::class.java, ScreenRows.click(list, "Colour")).setup().get()
        assertEquals(2, edit.lytValues.childCount)
        edit.addValueRow(0L, "Green", "00FF00")
        edit.bottomView.cardView.performClick()
        idleUntil { edit.isFinishing }
        // reloadItems re-reads the list in place, so the same activity shows the third value.
        list.reloadItems()
        assertEquals(setOf("Red", "Blue", "Green"), list.items.first { it.id == colour.id }.valuesText.split(" - ").filter { it.isNotEmpty() }.toSet())
    }
}
