package ir.zallemex.supermarket.person.person

import android.os.Looper
import android.view.View
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.SupermarketApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AddPersonTest {
    private fun save(screen: ActivityAddOrEditPerson, name: String) {
        screen.edtName.editText.setText(name)
        screen.bottomView.cardView.performClick()
        val end = System.currentTimeMillis() + 10_000
        do { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } while (!screen.isFinishing && System.currentTimeMillis() < end && screen.edtName.txtError.visibility != View.VISIBLE)
    }

    @Test
    fun aPersonAddedOnTheAddScreenShowsInThePersonList() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())

        val empty = Robolectric.buildActivity(ActivityAddOrEditPerson::class.java).setup().get()
        save(empty, "")
        assertTrue(!empty.isFinishing && empty.edtName.txtError.visibility == View.VISIBLE)
        assertEquals(0, SupermarketApp.database.rawQuery("SELECT * FROM person WHERE name = ''", null).use { it.count })

        val screen = Robolectric.buildActivity(ActivityAddOrEditPerson::class.java).setup().get()
        save(screen, "Ali Rezaei")
        assertTrue(screen.isFinishing)

        val list = Robolectric.buildActivity(ActivityListPerson::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Ali Rezaei"), list.visiblePersons.map { it.name })
    }
}
