/*
 * Creates a catalog of two picked products through the add screen and follows it to the catalog
 * list and view. The test logs in, creates the database and adds Rice and Tea, then picks both in
 * the product selector. It checks that saving without a title stores nothing. It then saves with a
 * title and checks the stored content, the list row, the intent that row starts and the rows of
 * the catalog view.
 */
package ir.zallemex.supermarket.order.catalog

import android.os.Looper
import android.view.View
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductNormal
import ir.zallemex.supermarket.product.product.ActivityViewProduct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tools.activity.ScreenRows
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.my_selector.product.ActivityProductSelect

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CatalogJobTest {
    /**
     * Unlike the shared helper, each round runs all queued main-looper tasks instead of moving the
     * clock by a fixed step; it stops when done holds or ms of real time pass, and always runs at
     * least once.
     */
    private fun idle(ms: Long = 300, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        do { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    /**
     * Saves one product with the given name and barcode and an empty product code, waiting up to 5
     * s for the screen to close.
     */
    private fun product(name: String, barcode: String) {
        val p = Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java).setup().get()
        p.edtName.editText.setText(name); p.edt_product_code.editText.setText(""); p.edt_barcode_view.editText.setText(barcode)
        p.bottomView.cardView.performClick(); idle(5_000) { p.isFinishing }
    }

    @Test
    fun aCatalogOfPickedProductsIsSavedAndShownAndNeedsATitle() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        product("Rice", "111"); product("Tea", "222")

        val add = Robolectric.buildActivity(ActivityAddOrEditCatalog::class.java).setup().get()
        val form = add.findViewById<android.view.ViewGroup>(R.id.container)
        (0 until form.childCount).map { form.getChildAt(it) }.first { it is MyBtn }.performClick()
        val picker = Robolectric.buildActivity(ActivityProductSelect::class.java, shadowOf(add).nextStartedActivity).setup().get()
        // Measuring and laying out the list gives it child rows to click; each click picks one
        // product.
        val rows = picker.recyclerView; rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        for (i in 0 until rows.childCount) rows.getChildAt(i).performClick()
        picker.txtBack.performClick(); idle()

        // No title is given yet, so saving must leave the screen open and the table empty.
        add.bottomView.cardView.performClick(); idle(1_000)
        assertFalse(add.isFinishing)
        assertEquals(0, SupermarketApp.database.rawQuery("SELECT * FROM catalog", null).use { it.count })

        (0 until form.childCount).map { form.getChildAt(it) }.first { it is MyEditText }.let { (it as MyEditText).editText.setText("Summer") }
        add.bottomView.cardView.performClick(); idle(3_000) { add.isFinishing }
        val (id, content) = SupermarketApp.database.rawQuery("SELECT catalog_id, content FROM catalog WHERE title = 'Summer'", null)
            .use { it.moveToFirst(); it.getLong(0) to it.getString(1) }
        // The content holds parts split by "#"; two of them start with "product", one for each
        // picked product.
        assertEquals(2, content.split("#").count { it.startsWith("product") })

        val list = ScreenRows.fromMainScreen<ActivityCatalogList>(R.string.catalog).setup().get(); idle()
        assertEquals(listOf("Summer"), list.visibleCatalogs.map { it.title })
        // The list row shows the title with its product count, and the intent it returns carries
        // the row's catalog_id.
        val open = ScreenRows.click(list, "Summer (2 Product)")!!
        assertEquals(id, open.getLongExtra("catalog_id", 0))
        val view = Robolectric.buildActivity(ActivityViewCatalog::class.java, open).setup().get(); idle()
        assertEquals(2, view.items.size)
        // Clicking a product in the view leads to the product screen.
        assertEquals(ActivityViewProduct::class.java.name, ScreenRows.click(view, "Rice")!!.component!!.className)
    }
}
