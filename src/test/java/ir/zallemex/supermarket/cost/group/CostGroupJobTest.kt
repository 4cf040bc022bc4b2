/*
 * Adds a cost group through the add-or-edit screen and checks that an empty name is refused. It
 * then renames the group through the same screen opened in edit mode. Expected name lists are
 * built from the names present right after the database is created, so any groups setup already
 * put there do not break the comparison.
 */
package ir.zallemex.supermarket.cost.group

import android.content.Intent
import android.os.Looper
import android.view.View
import app.account.AccountManager
import database.DatabaseSetup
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CostGroupJobTest {

    /**
     * Clicks save, then pumps the main looper for up to ten seconds or until done() is true.
     */
    private fun save(a: ActivityAddOrEditCostGroup, done: () -> Boolean) {
        a.bottomView.cardView.performClick()
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /**
     * Returns the names of live groups in name order. generateSequence stops at the first null,
     * which moveToNext produces at the end of the cursor.
     */
    private fun names() = SupermarketApp.database.rawQuery("SELECT name FROM cost_group WHERE remove = 0 ORDER BY name", null)
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    @Test
    fun aCostGroupIsAddedThenRenamedAndNeedsAName() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        // A snapshot of whatever groups exist before the test adds its own.
        val before = names()
        val add = Robolectric.buildActivity(ActivityAddOrEditCostGroup::class.java).setup().get()
        // With no name, the save must show the name error and stay open.
        save(add) { add.costName.txtError.visibility == View.VISIBLE }
        assertFalse(add.isFinishing)
        add.costName.setText("Transport")
        save(add) { add.isFinishing }
        // Exactly one name was added.
        assertEquals((before + "Transport").sorted(), names())

        val id = SupermarketApp.database.rawQuery("SELECT cost_group_id FROM cost_group WHERE name = ?", arrayOf("Transport")).use { it.moveToFirst(); it.getLong(0) }
        // The cost_group_id extra opens the screen in edit mode on that group.
        val edit = Robolectric.buildActivity(ActivityAddOrEditCostGroup::class.java, Intent().putExtra("cost_group_id", id)).setup().get()
        // The edit screen loads the stored name into its field.
        assertEquals("Transport", edit.costName.string)
        edit.costName.setText("Fuel")
        save(edit) { edit.isFinishing }
        // The rename changes the same row: the added name is replaced and the number of groups
        // stays the same.
        assertEquals((before + "Fuel").sorted(), names())
    }
}
