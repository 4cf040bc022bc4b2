/*
 * Adds persons on a phone-sized screen and checks that the list shows them. save types a name,
 * waits for the Save card to be laid out, and asserts it is visible on screen. It then taps the
 * card and waits for either a finished screen or a name error. The test shows that an empty name
 * is refused and stored nowhere, then saves a valid name and opens the person list.
 */
package ir.zallemex.supermarket.person.person

import android.graphics.Rect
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * A 360 × 640 dp xhdpi configuration, so the Save card's visibility is checked at phone size.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AddPersonTest {
    private fun idleFor(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        do { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    private fun save(screen: ActivityAddOrEditPerson, name: String) {
        screen.edtName.editText.setText(name)
        // On a phone the Save card the user taps sits on screen, below the scrolling form.
        val card = screen.bottomView.cardView
        // Waits up to 2 s for layout to give the card a height.
        idleFor(2_000) { card.height > 0 }
        // getGlobalVisibleRect is true only when part of the card lies within the visible window.
        assertTrue(card.width > 0 && card.height > 0 && card.getGlobalVisibleRect(Rect()))
        card.performClick()
        // Stops on whichever outcome appears first, so both an accepted and a refused save return
        // here.
        idleFor(10_000) { screen.isFinishing || screen.edtName.txtError.visibility == View.VISIBLE }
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
        // The list must show exactly the one saved person, with no row for the refused empty name.
        assertEquals(listOf("Ali Rezaei"), list.visiblePersons.map { it.name })
    }
}
