/*
 * Checks that the delete-data button on the wrong-database screen wipes the app's stored data. A
 * logged-in user with an open database and one saved setting opens the screen and presses the
 * button. The screen must then finish, and both the database file and the setting must be gone.
 */
package tools.activity

import android.os.Looper
import android.widget.LinearLayout
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.logInAndOpenDatabase
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tools.custom_views.MyBtn
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IncorrectDbTest {
    @Test
    fun deletingTheDataOnTheWrongDatabaseScreenRemovesTheDatabaseAndTheSettings() {
        logInAndOpenDatabase()
        // Stores one known setting so the last assertion can show that deleting the data also
        // clears preferences.
        SupermarketApp.prefs.edit().putBoolean("chkShowGroup", false).apply()
        // The later check that the file is gone proves nothing unless the file exists before the
        // button is pressed.
        assertTrue(File(SupermarketApp.databasePath()).exists())
        val screen = Robolectric.buildActivity(ActivityIncorrectDB::class.java).setup().get()
        val content = screen.findViewById<LinearLayout>(R.id.viewContent)
        val buttons = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<MyBtn>()
        // Only direct children of viewContent that are MyBtn are searched, matched on mString
        // against the delete_data text; first throws if none matches.
        buttons.first { it.mString == screen.getString(R.string.delete_data) }.performClick()
        // Runs the work the click posted to the main looper before the results are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
        assertFalse(File(SupermarketApp.databasePath()).exists())
        assertFalse(SupermarketApp.prefs.contains("chkShowGroup"))
    }
}
