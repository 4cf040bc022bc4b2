/*
 * Checks that saving the add-year screen, when it is opened with the current year's id, renames
 * that year instead of adding another.
 */
package tools.DB.year

import android.content.Intent
import app.year.YearTable
import ir.zallemex.supermarket.SupermarketApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditYearTest {
    @Test
    fun editingTheCurrentYearRenamesItWithoutOpeningANewOne() {
        YearScreens.openShop()
        // The year_id extra carries the id of the open year, which puts the screen in edit mode
        // for that year.
        val edit = Robolectric.buildActivity(ActivityAddYear::class.java, Intent(RuntimeEnvironment.getApplication(),
            ActivityAddYear::class.java).putExtra("year_id", SupermarketApp.getCurrentYearId().toLong())).setup().get()
        edit.edtName.setText("First year")
        YearScreens.click(edit, "ذخیره")
        assertTrue(edit.isFinishing)
        // Year 0 is the only year after openShop, so its stored name must now be the typed text.
        assertEquals("First year", YearTable.getYearName(0))
        // A single row in the year table shows that the save updated the year rather than
        // inserting one.
        assertEquals(1, SupermarketApp.database.rawQuery("SELECT * FROM year", null).use { it.count })
    }
}
