/*
 * Checks the person picker in buyer mode. A person list screen launches ActivitySelectList with a
 * callback, and the test builds the Intent that the list screen started into the picker. The two
 * people inserted through TableOps then have to load. The add button has to open the person
 * editor, and a search by phone prefix has to narrow the list. Tapping a row has to pass that
 * row's id to the callback and finish the picker.
 */
package tools.my_selector.other

import android.os.Looper
import app.account.AccountManager
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import ir.zallemex.supermarket.person.person.ActivityAddOrEditPerson
import ir.zallemex.supermarket.person.person.ActivityListPerson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tools.activity.ScreenRows

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SelectPersonTest {
    @Test
    fun theBuyerPickerSearchesAndHandsBackTheTappedPerson() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        for ((name, phone) in listOf("Reza" to "0912", "Sara" to "0935"))
            TableOps.insertRow("person", arrayListOf(KeyValue("name", name), KeyValue("phone", phone)), true)
        val host = Robolectric.buildActivity(ActivityListPerson::class.java).setup().get()
        var picked = 0L
        // The callback only records the id it receives; its value is checked after the row tap.
        ActivitySelectList.launch(host, ActivitySelectList.buyersType) { id -> picked = id }
        val picker = Robolectric.buildActivity(ActivitySelectList::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val end = System.currentTimeMillis() + 10_000
        // Rows load asynchronously, so the test polls for up to 10 s, running main-looper tasks,
        // until both people are listed.
        while (picker.filteredItems.size < 2 && System.currentTimeMillis() < end) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(setOf("Reza", "Sara"), picker.filteredItems.map { it.name }.toSet())

        picker.btnAdd.performClick()
        assertEquals(ActivityAddOrEditPerson::class.java.name, shadowOf(picker).nextStartedActivity.component!!.className)

        // "093" matches only the phone 0935, so the search also filters on phone numbers. It takes
        // effect at once, because the list is checked before the looper is idled.
        picker.edtSearch.editText.setText("093")
        assertEquals(listOf("Sara"), picker.filteredItems.map { it.name })
        shadowOf(Looper.getMainLooper()).idle()
        ScreenRows.click(picker, "Sara")
        // The callback got the tapped row's id, which has to be a real id above 0, and the picker
        // has closed itself.
        assertEquals(picker.filteredItems[0].id, picked)
        assertTrue(picked > 0 && picker.isFinishing)
    }
}
