/*
 * Tests the product view screen and the normal add screen in copy mode. `save` builds the add
 * screen from a caller-supplied intent, so the same helper can add a product or copy one. The view
 * screen's rows are found by walking its views for TitleDescRow instances. Sharing as text goes
 * through a MySelector in the share dialog. Stored names and prices are then read back with SQL.
 */
package ir.zallemex.supermarket.product.product

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.R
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
import org.robolectric.shadows.ShadowDialog
import tools.custom_views.my_selector.MySelector
import widgets.TitleDescRow

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewProductTest {
    /**
     * Polls the main looper every 20 ms for up to 10 s and returns on timeout without failing.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        do { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    /**
     * The intent decides the mode: a plain intent adds a product, and one with copyMode and
     * product_id copies it.
     */
    private fun save(intent: Intent, name: String, sellPrice: String) {
        val screen = Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java, intent).setup().get()
        screen.edtName.editText.setText(name); screen.edt_sell_price.setText(sellPrice)
        screen.bottomView.cardView.performClick()
        idleUntil { screen.isFinishing }
    }

    /**
     * Walks the tree depth first in child order and does not look inside a TitleDescRow once one
     * is found.
     */
    private fun rows(v: View): List<TitleDescRow> = if (v is TitleDescRow) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { rows(v.getChildAt(it)) } else emptyList()

    @Test
    fun aProductIsSharedAsTextWithItsSellPriceAndCopiedUnderANewName() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val app = RuntimeEnvironment.getApplication()
        save(Intent(app, ActivityAddOrEditProductNormal::class.java), "Basmati rice", "1250")
        val id = SupermarketApp.database.rawQuery("SELECT product_id FROM product", null).use { it.moveToFirst(); it.getLong(0) }

        val view = Robolectric.buildActivity(ActivityViewProduct::class.java, Intent(app, ActivityViewProduct::class.java).putExtra("product_id", id)).setup().get()
        idleUntil { view.lytAll.childCount > 0 }
        // The dimensions row is found by the start of its title, since its title has more text
        // after that prefix.
        val dims = rows(view.lytAll).first { it.txtTitle.text.startsWith(view.getString(R.string.dimensions_in_millimeters)) }
        // For example, a description ending in "mm" needs "(mm)" somewhere in the title.
        assertTrue(dims.txtTitle.text.contains("(" + dims.txtDesc.text.toString().trim().substringAfterLast(' ') + ")")) // the title names the value's unit
        ActivityViewProduct.showShareDialog(view, id, 0L)
        val dialog = ShadowDialog.getLatestDialog()
        val rows = dialog.findViewById<LinearLayout>(R.id.lytAll)
        (0 until rows.childCount).map { rows.getChildAt(it) }.filterIsInstance<MySelector>().single().selectItemAt(1, false)
        dialog.findViewById<TextView>(R.id.productShareShareButton).performClick()
        idleUntil { shadowOf(view).peekNextStartedActivity() != null }
        val text = shadowOf(view).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The sell price 1250 shows as "1,250", with a grouping separator.
        assertTrue(text, text.contains("Basmati rice") && text.contains("1,250"))

        save(Intent(app, ActivityAddOrEditProductNormal::class.java).putExtra("copyMode", true).putExtra("product_id", id), "Brown rice", "1250")
        SupermarketApp.database.rawQuery("SELECT name, sell_price FROM product WHERE remove = 0 ORDER BY name", null).use {
            val rowsSaved = ArrayList<String>(); while (it.moveToNext()) rowsSaved.add(it.getString(0) + ":" + it.getDouble(1))
            // Both products remain with remove = 0, and the copy keeps the sell price that was
            // entered.
            assertEquals(listOf("Basmati rice:1250.0", "Brown rice:1250.0"), rowsSaved)
        }
    }
}
