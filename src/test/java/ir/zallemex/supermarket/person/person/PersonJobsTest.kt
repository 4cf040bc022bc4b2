/*
 * Exercises the person add, list, view and edit screens, with a new login and database made before
 * each test. add fills name, phone, opening balance and the seller checkbox and saves; save waits
 * until the screen finishes or shows the name error. idOf reads a person's id by name, and find
 * walks a view tree for a text. The tests cover list balances and search, opening a person from
 * the list, editing under the name rule, the five-person limit and a name containing a question
 * mark.
 */
package ir.zallemex.supermarket.person.person

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.account.AccountManager
import app.person.balance.PersonDao
import database.DatabaseSetup
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PersonJobsTest {
    @Before fun login() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
    }

    private fun save(screen: ActivityAddOrEditPerson) {
        screen.bottomView.cardView.performClick()
        val end = System.currentTimeMillis() + 10_000
        // Stops at the first of three: the screen finished, the name error shown, or 10 s elapsed.
        do { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } while (!screen.isFinishing && System.currentTimeMillis() < end && screen.edtName.txtError.visibility != View.VISIBLE)
    }

    private fun add(name: String, phone: String, balance: String = "", seller: Boolean = false) {
        val s = Robolectric.buildActivity(ActivityAddOrEditPerson::class.java).setup().get()
        s.edtName.editText.setText(name); s.edtPhone.editText.setText(phone)
        // The opening balance goes into edtDebit; the checkbox marks the person as a seller.
        s.edtDebit.editText.setText(balance); s.checkBox.isChecked = seller
        save(s)
    }

    /**
     * Expects the name to exist; on an empty cursor getLong throws.
     */
    private fun idOf(name: String) = SupermarketApp.database.rawQuery("SELECT person_id FROM person WHERE name = ?", arrayOf(name)).use { it.moveToFirst(); it.getLong(0) }

    /**
     * Depth-first search that returns the first TextView whose text contains the given text, or
     * null.
     */
    private fun find(v: View, text: String): View? = if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) } else if (v is TextView && v.text.contains(text)) v else null

    @Test
    fun openingBalancesShowInTheListWhichSearchesAndOpensThePerson() {
        add("Reza", "0912", "5000")
        add("Sara", "0935", "2000", seller = true)
        val list = Robolectric.buildActivity(ActivityListPerson::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // A non-seller's opening balance shows as positive.
        assertEquals(5000.0, list.visiblePersons.first { it.name == "Reza" }.balance, 0.001)
        val rows = list.recyclerView // rows take the list's width; "No person" is hidden with them
        assertTrue(!rows.txtView.isShown && rows.recycleView.getChildAt(0).width == rows.width)
        // "093" matches the phone 0935 and not 0912, so the search covers phone numbers.
        list.searchBar.editText.setText("093")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Sara"), list.visiblePersons.map { it.name })
        // The seller's opening 2000 shows as -2000.
        assertEquals(-2000.0, list.visiblePersons[0].balance, 0.001)

        // Lays the list out at 1080 × 1920 so its rows exist as views that find can reach.
        list.recyclerView.measure(1080, 1920); list.recyclerView.layout(0, 0, 1080, 1920)
        find(list.window.decorView, "Sara")!!.performClick()
        val opened = shadowOf(list).nextStartedActivity
        // Tapping the row starts the view screen with the person's id as person_id.
        assertEquals(idOf("Sara"), opened.getLongExtra("person_id", 0))
        val view = Robolectric.buildActivity(ActivityViewPerson::class.java, opened).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(find(view.window.decorView, "0935") != null)
        // Passes both when no icon_ok text exists and when it is hidden.
        assertTrue(find(view.window.decorView, view.getString(R.string.icon_ok))?.isShown != true) // no dead Options on its bar
    }

    @Test
    fun anEditedPersonKeepsTheNameRuleAndSavesTheNewPhone() {
        add("Reza", "0912")
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityAddOrEditPerson::class.java).putExtra("person_id", idOf("Reza"))
        val edit = Robolectric.buildActivity(ActivityAddOrEditPerson::class.java, intent).setup().get()
        // The edit screen loads the stored phone.
        assertEquals("0912", edit.edtPhone.string)
        edit.edtName.editText.setText(""); edit.edtPhone.editText.setText("0999")
        save(edit)
        // Clearing the name on edit is refused just as on add.
        assertTrue(!edit.isFinishing && edit.edtName.txtError.visibility == View.VISIBLE)
        edit.edtName.editText.setText("Reza Karimi")
        save(edit)
        assertTrue(edit.isFinishing)
        // The new phone is saved against the renamed person.
        assertEquals("0999", PersonDao.getPhone(idOf("Reza Karimi")))
    }

    @Test
    fun theFreePlanStopsAtFivePersons() {
        for (i in 1..5) add("P$i", "")
        // Only create() is driven; with five persons already stored, the sixth add screen must
        // already be finishing.
        val sixth = Robolectric.buildActivity(ActivityAddOrEditPerson::class.java).create().get()
        assertTrue(sixth.isFinishing)
        // No sixth row is written.
        assertEquals(5, SupermarketApp.database.rawQuery("SELECT * FROM person WHERE name LIKE 'P%'", null).use { it.count })
    }

    @Test
    fun aNameWithAQuestionMarkIsSavedAsTyped() {
        add("Who? Ali", "0912")
        // The parameterized query compares the exact text, question mark included.
        assertEquals(1, SupermarketApp.database.rawQuery("SELECT * FROM person WHERE name = ?", arrayOf("Who? Ali")).use { it.count })
    }
}
