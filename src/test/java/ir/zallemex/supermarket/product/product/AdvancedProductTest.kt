/*
 * Tests the advanced product screen. The first test saves a product with a variable attribute,
 * then adds an SKU that picks a value for that attribute. The second test saves a copy of a
 * product beside the original. Each activity is built directly: intents that a screen starts are
 * taken from its shadow and handed to the next build, as in pickFirst for the selection lists.
 * Results are checked through ProductDao and raw SQL on SupermarketApp.database, so every test
 * sets the account and creates the database first.
 */
package ir.zallemex.supermarket.product.product

import android.content.Intent
import android.os.Looper
import android.view.View
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.sku.ActivityAddOrEditSKU
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tools.my_selector.other.ActivitySelectList

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdvancedProductTest {
    /**
     * Polls the main looper every 20 ms for at most 10 s. It does not fail on timeout; the asserts
     * that follow catch that case.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        do { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    /** Opens the list the screen started and taps its first row; returns the row's id. */
    private fun pickFirst(intent: Intent, confirm: Boolean): Long {
        val list = Robolectric.buildActivity(ActivitySelectList::class.java, intent).setup().get()
        idleUntil { list.items.isNotEmpty() }
        // The RecyclerView is measured and laid out in a fixed 1000x3000 box so the adapter binds
        // its holders. Without this, findViewHolderForAdapterPosition(0) would find nothing to
        // click.
        val rows = list.recyclerView.recycleView; rows.measure(0, 0); rows.layout(0, 0, 1000, 3000)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.row).performClick()
        // When confirm is true the back text is also tapped after the row. The product's variable
        // pick passes true; the SKU's value pick passes false.
        if (confirm) list.txtBack.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Index 0 is the same row that was tapped, so the returned id belongs to the picked item.
        return list.items[0].id
    }

    @Test
    fun anAdvancedProductWithAColourVariableGetsASkuWithAPickedColour() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())

        val product = Robolectric.buildActivity(ActivityAddOrEditProductAdvanced::class.java).setup().get()
        product.edt_name.setText("Shoe")
        product.edt_variable.performClick()
        // Tapping edt_variable starts the selection screen; nextStartedActivity takes that intent,
        // so a second read would not return it again.
        val attributeId = pickFirst(shadowOf(product).nextStartedActivity, true)
        product.bottomView.cardView.performClick()
        idleUntil { product.isFinishing }
        // After saving, the screen starts another activity that carries the new product_id. The
        // value falls back to 0 when the extra is absent.
        val productId = shadowOf(product).nextStartedActivity.getLongExtra("product_id", 0)
        assertEquals(listOf(attributeId), ProductDao.getVariableIds(productId))

        val sku = Robolectric.buildActivity(ActivityAddOrEditSKU::class.java, Intent().putExtra("product_id", productId)).setup().get()
        sku.edt_name.setText("Shoe white")
        // The first child of the expandable body is the row for the product's one variable, and
        // tapping it starts the value picker.
        sku.expandableLayout.lytBody.getChildAt(0).performClick()
        val valueId = pickFirst(shadowOf(sku).nextStartedActivity, false)
        sku.bottomView.cardView.performClick()
        idleUntil { sku.isFinishing }
        // Only the stored attributes text is read here. The assert below checks that it contains
        // both ids, not its exact format.
        val stored = SupermarketApp.database.rawQuery("SELECT attributes FROM sku WHERE product_id = $productId", null).use { it.moveToFirst(); it.getString(0) }
        assertTrue(stored, stored.contains("$attributeId") && stored.contains("$valueId"))
    }

    @Test
    fun aCopiedAdvancedProductIsSavedBesideTheOriginal() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val product = Robolectric.buildActivity(ActivityAddOrEditProductAdvanced::class.java).setup().get()
        product.edt_name.setText("Shoe")
        product.bottomView.cardView.performClick()
        idleUntil { product.isFinishing }
        val productId = shadowOf(product).nextStartedActivity.getLongExtra("product_id", 0)

        val copy = Robolectric.buildActivity(ActivityAddOrEditProductAdvanced::class.java,
            Intent().putExtra("copyMode", true).putExtra("product_id", productId)).setup().get()
        copy.edt_name.setText("Boot")
        copy.bottomView.cardView.performClick()
        idleUntil { copy.isFinishing }
        // Reads every name with remove = 0 in name order. Two rows show that the copy did not
        // overwrite the original.
        val names = SupermarketApp.database.rawQuery("SELECT name FROM product WHERE remove = 0 ORDER BY name", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        assertEquals(listOf("Boot", "Shoe"), names)
    }
}
