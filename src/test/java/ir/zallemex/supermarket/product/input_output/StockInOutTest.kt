/*
 * Moves stock in and out through the in/out screen and checks the product balance, then edits and
 * deletes a sale from its view screen. move opens the screen for a product with type "input" or
 * "output" and saves a count. save waits until the screen finishes or shows the count error, and
 * balance reads the first value of the product totals. product() sets up a new database with one
 * product, and viewSale opens the view of the first row whose output is positive.
 */
package ir.zallemex.supermarket.product.input_output

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.account.AccountManager
import app.inventory.InventoryDao
import database.DatabaseSetup
import database.TableSchema
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductNormal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StockInOutTest {
    /**
     * Sleeps 50 ms, then runs main-looper tasks at least once, until done() holds or 5 s pass.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        do { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    private fun save(screen: ActivityAddOrEditInputOutput, count: String): ActivityAddOrEditInputOutput {
        screen.edt_count.setText(count)
        screen.bottomView.cardView.performClick()
        // Either outcome ends the wait; callers tell them apart by isFinishing.
        idleUntil { screen.isFinishing || screen.edt_count.txtError.visibility == View.VISIBLE }
        return screen
    }

    private fun move(productId: Long, type: String, count: String) = save(Robolectric.buildActivity(ActivityAddOrEditInputOutput::class.java,
        Intent(RuntimeEnvironment.getApplication(), ActivityAddOrEditInputOutput::class.java)
            .putExtra("product_id", productId).putExtra("type", type)).setup().get(), count)

    private fun balance(productId: Long) = InventoryDao.getProductTotals(productId).first

    private fun product(): Long {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val product = Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java).setup().get()
        product.edtName.editText.setText("Tea")
        product.bottomView.cardView.performClick()
        idleUntil { product.isFinishing }
        // Takes the first product row, expected to be the one just saved.
        return SupermarketApp.database.rawQuery("SELECT product_id FROM product", null).use { it.moveToFirst(); it.getLong(0) }
    }

    /**
     * Opens the view of the first in_out row with a positive output, which in both tests is the
     * sale.
     */
    private fun viewSale() = Robolectric.buildActivity(ActivityViewInOut::class.java, Intent(RuntimeEnvironment.getApplication(), ActivityViewInOut::class.java)
        .putExtra("in_out_id", SupermarketApp.database.rawQuery("SELECT in_out_id FROM in_out WHERE output > 0", null).use { it.moveToFirst(); it.getLong(0) })).setup().get()

    /**
     * Unlike the contains-based find in PersonJobsTest, this one needs the whole text to equal the
     * given text.
     */
    private fun find(v: View, text: String): View? = if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else if (v is TextView && v.text.toString() == text) v else null

    @Test
    fun stockBoughtAndSoldOnTheInOutScreensMovesTheBalanceAndASaleIsEditedFromItsView() {
        val productId = product()
        // An empty count is refused and the screen stays open.
        assertFalse(move(productId, "input", "").isFinishing)
        move(productId, "input", "10")
        move(productId, "output", "4")
        // 10 in less 4 out leaves 6.
        assertEquals(6.0, balance(productId), 0.001)

        val view = viewSale()
        view.bottomView.cardView.performClick()
        val edit = Robolectric.buildActivity(ActivityAddOrEditInputOutput::class.java, shadowOf(view).nextStartedActivity).setup().get()
        // The edit screen opens with the sale's 4.
        assertEquals(4.0, edit.edt_count.double, 0.001)
        assertTrue(save(edit, "7").isFinishing)
        // Changing the sale to 7 gives 10 − 7 = 3.
        assertEquals(3.0, balance(productId), 0.001)
        // The edit rewrites the sale row rather than adding one, leaving one input and one output.
        assertEquals(2, SupermarketApp.database.rawQuery("SELECT * FROM in_out", null).use { it.count })
    }

    @Test
    fun aSaleDeletedFromItsViewGivesItsStockBackOnTheNextUpdate() {
        val productId = product()
        move(productId, "input", "5")
        move(productId, "output", "2")
        val view = viewSale()
        // Opens the options dialog; its delete entry is then found by its label.
        view.bottomView.txtRight.performClick()
        // The label's parent holds the clickable container; the following idle makes exactly one
        // pass, since its condition is already true.
        val label = find(ShadowDialog.getLatestDialog().window!!.decorView, view.getString(R.string.deleteOperation))!!
        (label.parent as View).findViewById<View>(R.id.container).performClick(); idleUntil { true }
        // Confirms the deletion in the next dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.textview_buy_card_positive_button).performClick()
        idleUntil { view.isFinishing }
        assertTrue(view.isFinishing)
        // The balance is checked only after applyUpdates runs, which the test relies on to return
        // the deleted sale's stock.
        TableSchema.applyUpdates()
        // 5 in with the sale of 2 removed leaves 5.
        assertEquals(5.0, balance(productId), 0.001)
    }
}
