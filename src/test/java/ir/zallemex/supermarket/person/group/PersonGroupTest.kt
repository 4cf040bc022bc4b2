/*
 * Covers person groups: creating one from its screen, picking it for a new person and renaming an
 * existing one. The first test rejects a blank name and saves a group. It then opens the group
 * picker from the person screen by replaying its started intent, selects the group and checks how
 * it is stored on the person row. The second test opens the edit screen for group id 1, which the
 * new database already holds, and renames it.
 */
package ir.zallemex.supermarket.person.group

import android.content.Intent
import android.os.Looper
import android.view.View
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.person.ActivityAddOrEditPerson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tools.activity.ScreenRows
import tools.my_selector.other.ActivitySelectList

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PersonGroupTest {
    /**
     * Sleeps 50 ms, then runs pending main-looper tasks until done() holds or 10 s pass; it does
     * not fail on timeout.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        do { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    /**
     * Matches only groups not marked removed, and returns 0 when none has that name.
     */
    private fun groupId(name: String) = SupermarketApp.database.rawQuery("SELECT person_group_id FROM person_group WHERE name = ? AND remove = 0", arrayOf(name)).use { if (it.moveToFirst()) it.getLong(0) else 0L }

    @Test
    fun aNewGroupIsPickedForANewPerson() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val group = ScreenRows.fromMainScreen<ActivityAddOrEditPersonGroup>(R.string.person_group).setup().get()
        // Spaces only; the screen must show the name error and stay open.
        group.edtName.editText.setText("   ")
        group.bottomView.cardView.performClick()
        waitFor { group.edtName.txtError.visibility == View.VISIBLE }
        assertTrue(!group.isFinishing)
        group.edtName.editText.setText("Wholesale")
        group.bottomView.cardView.performClick()
        waitFor { group.isFinishing }
        val id = groupId("Wholesale")
        assertTrue(id > 0)

        val person = Robolectric.buildActivity(ActivityAddOrEditPerson::class.java).setup().get()
        person.edtName.editText.setText("Reza")
        person.txtGroup.performClick()
        val picker = Robolectric.buildActivity(ActivitySelectList::class.java, shadowOf(person).nextStartedActivity).setup().get()
        // The picker fills its items asynchronously, so the click waits until the new group is
        // among them.
        waitFor { picker.filteredItems.any { it.id == id } }
        ScreenRows.click(picker, "Wholesale")
        picker.txtBack.performClick()
        assertTrue(picker.isFinishing)
        // The picker's selection is handed back to the person screen.
        assertEquals(listOf(id), person.person_group_array)

        person.bottomView.cardView.performClick()
        waitFor { person.isFinishing }
        val stored = SupermarketApp.database.rawQuery("SELECT person_group FROM person WHERE name = 'Reza'", null).use { it.moveToFirst(); it.getString(0) }
        // Group ids are stored each followed by '#', so a single group with id 7 becomes "7#".
        assertEquals("$id#", stored)
    }

    @Test
    fun aGroupIsRenamedFromItsEditScreen() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityAddOrEditPersonGroup::class.java).putExtra("person_group_id", 1L)
        // Loading id 1 fills the name field, showing that the group exists before the rename.
        val edit = Robolectric.buildActivity(ActivityAddOrEditPersonGroup::class.java, intent).setup().get()
        assertTrue(edit.edtName.string.isNotEmpty())
        edit.edtName.editText.setText("Retail")
        edit.bottomView.cardView.performClick()
        waitFor { edit.isFinishing }
        // The rename keeps id 1 rather than adding a new group.
        assertEquals(1L, groupId("Retail"))
    }
}
