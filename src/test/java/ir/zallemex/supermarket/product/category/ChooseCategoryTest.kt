/*
 * Creates product categories from the product screen's category chooser and checks that the
 * product row stores them. The chooser is opened by replaying the intent the product screen
 * starts. Main groups (type 1), sub groups (type 2) and tags (type 3) are added through a name
 * dialog and each is picked by clicking its chip. Done hands the choice back before the product is
 * saved.
 */
package ir.zallemex.supermarket.product.category

import android.os.Looper
import android.view.ViewGroup
import android.widget.LinearLayout
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductNormal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChooseCategoryTest {
    /**
     * Runs the tasks queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Types [name] into the open name dialog and presses its confirm button. */
    private fun enterInDialog(name: String) {
        idle()
        // Only direct children of lytMain are searched; the first edit text and the first button
        // found are used.
        val lyt = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.lytMain)
        val views = (0 until lyt.childCount).map { lyt.getChildAt(it) }
        views.filterIsInstance<MyEditText>().first().setText(name)
        views.filterIsInstance<MyBtn>().first().performClick(); idle()
    }

    /**
     * Counts category rows of one type that are not marked removed.
     */
    private fun count(type: Int) = SupermarketApp.database.rawQuery("SELECT * FROM product_category WHERE type = $type AND remove = 0", null).use { it.count }

    @Test
    fun groupsAndTagsMadeFromTheProductScreenAreSavedWithTheProduct() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())

        val product = Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java).setup().get()
        product.edtName.editText.setText("Milk 1l")
        product.txt_group.performClick()
        val chooser = Robolectric.buildActivity(ActivityChooseCategory::class.java, shadowOf(product).nextStartedActivity).setup().get()

        chooser.showAddDialog(1); enterInDialog("Dairy")
        // Adding the same main-group name twice must leave one row.
        chooser.showAddDialog(1); enterInDialog("Dairy")
        assertEquals(1, count(1))
        // The main group is picked before any sub group is added.
        chooser.lytMain.flex.getChildAt(0).performClick()
        // Adds a sub group; its chip, a ViewGroup, is then clicked as a whole.
        chooser.showAddDialog(2); enterInDialog("Milk")
        (chooser.lytSub.flex.getChildAt(0) as ViewGroup).performClick()
        chooser.showAddTagDialog(); enterInDialog("Fresh")
        chooser.lytTag.flex.getChildAt(0).performClick()
        assertEquals(listOf(1, 1), listOf(count(2), count(3)))
        // Done returns the picks to the product screen, and idling lets that result arrive.
        chooser.findViewById<android.view.View>(R.id.txtDone).performClick(); idle()

        product.bottomView.cardView.performClick()
        val end = System.currentTimeMillis() + 10_000
        // Sleeps 20 ms between main-looper runs until the product screen finishes or 10 s pass.
        while (!product.isFinishing && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
        // Takes the first row's id for each type; the counts above show one live row per type.
        val ids = listOf(1, 2, 3).map { t -> SupermarketApp.database.rawQuery("SELECT product_category_id FROM product_category WHERE type = $t", null).use { it.moveToFirst(); it.getLong(0) } }
        SupermarketApp.database.rawQuery("SELECT main_group, sub_group, tags FROM product WHERE name = 'Milk 1l'", null).use {
            it.moveToFirst()
            // Groups are stored as the bare id and tags each prefixed with '#', so a tag id of 3
            // is stored as "#3".
            assertEquals(listOf("${ids[0]}", "${ids[1]}", "#${ids[2]}"), listOf(it.getString(0), it.getString(1), it.getString(2)))
        }
    }
}
