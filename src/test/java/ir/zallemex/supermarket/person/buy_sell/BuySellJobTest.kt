/*
 * Exercises purchase and sale invoices end to end on the data Shop.open sets up. A purchase and a
 * sale move Rice's stock and the two people's balances. A sale beyond stock is saved only after
 * its warning is answered, and a repeated invoice number is refused. The scanner panel and the
 * scan mode follow the camera button and the settings dialog. stock() refreshes StockTable before
 * reading, so each reading includes the invoices saved so far.
 */
package ir.zallemex.supermarket.person.buy_sell

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.person.balance.PersonDao
import fundacc.FundAccFieldNames
import inventory.StockTable
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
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
import tools.activity.ScreenRows
import tools.custom_views.MyBtn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BuySellJobTest {
    private fun stock(): Double { StockTable.refresh(Shop.rice); return StockTable.getProductStock(Shop.rice).balance }

    @Test
    fun aPurchaseThenASaleMoveStockAndBalancesAndTheSaleShowsWhatIsLeft() {
        Shop.open()
        val fund0 = FundAccFieldNames.getFundBalance(FundAccFieldNames.getDefaultFundId())
        // Buying 3 leaves stock at 3 and Ali's balance at -3000, which fits 1000 a unit; the
        // shop's debt to a seller shows as negative.
        assertTrue(Shop.invoice(Intent().putExtra("seller_id", Shop.ali), 3).isFinishing)
        assertEquals(3.0, stock(), 0.0)
        assertEquals(-3000.0, PersonDao.getBalance(Shop.ali), 0.0)

        // Selling 2 with 1000 paid drops stock to 1 and adds the 1000 to the default fund. At 1500
        // a unit, the price that BuySellRulesTest's 2700 after 10 % off implies, Sara owes 2 ×
        // 1500 − 1000 = 2000.
        assertTrue(Shop.invoice(Intent().putExtra("buyer_id", Shop.sara), 2, pay = "1000").isFinishing)
        assertEquals(1.0, stock(), 0.0)
        assertEquals(2000.0, PersonDao.getBalance(Shop.sara), 0.0)
        assertEquals(fund0 + 1000.0, FundAccFieldNames.getFundBalance(FundAccFieldNames.getDefaultFundId()), 0.0)

        val sale = Shop.id("SELECT buy_sell_id FROM buy_sell WHERE buyer_id = ${Shop.sara}")
        val view = Robolectric.buildActivity(ActivityViewBuySell::class.java, Intent().putExtra("buy_sell_id", sale)).setup().get()
        Shop.idleFor(300) { false }
        // The view's master text shows the 2,000 still owed, written with a thousands separator.
        assertTrue(view.findViewById<TextView>(R.id.txt_master).text.contains("2,000"))
    }

    @Test
    fun aSaleAboveStockWaitsForFinalSaveAndATakenInvoiceNumberIsRefused() {
        Shop.open()
        Shop.invoice(Intent().putExtra("seller_id", Shop.ali), 3)
        // Number 7 is still free, so this sale saves and the screen finishes.
        assertTrue(Shop.invoice(Intent().putExtra("buyer_id", Shop.sara), 1, number = "7").isFinishing)
        // The same number again is refused and the screen stays open.
        assertFalse(Shop.invoice(Intent().putExtra("buyer_id", Shop.sara), 1, number = "7").isFinishing)
        // Stock is 2 at this point (3 bought, 1 sold), so selling 4 stops at a warning that names
        // Rice.
        val over = Shop.invoice(Intent().putExtra("buyer_id", Shop.sara), 4)
        assertFalse(over.isFinishing)
        // While the warning is open, only the first sale is stored.
        assertEquals(1L, Shop.id("SELECT COUNT(*) FROM buy_sell WHERE buyer_id = ${Shop.sara}"))
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textview_buy_card_description).text.contains("Rice"))
        // A yes/no question shows no input box.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.edittext_buy_card).visibility)
        // The negative button goes ahead with the sale: two sales are then stored and stock ends
        // at 3 − 1 − 4 = −2.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.textview_buy_card_negative_button).performClick()
        Shop.idleFor(1_000) { over.isFinishing }
        assertEquals(2L, Shop.id("SELECT COUNT(*) FROM buy_sell WHERE buyer_id = ${Shop.sara}"))
        assertEquals(-2.0, stock(), 0.0)
    }

    @Test
    fun theScannerStaysHiddenTillTheCameraButtonOpensIt() {
        Shop.open()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val s = Robolectric.buildActivity(ActivityAddOrEditBuySell::class.java, Intent().putExtra("seller_id", Shop.ali)).setup().get()
        val camera = s.findViewById<View>(R.id.bse_camera_layout)
        assertEquals(View.GONE, camera.visibility)
        // Finds views showing the text of this resource id; the nearest MyBtn above the first
        // match is the button pressed next.
        val found = ArrayList<View>().also { s.window.decorView.findViewsWithText(it, s.getString(2131953782), View.FIND_VIEWS_WITH_TEXT) }
        (generateSequence(found[0].parent) { it.parent }.first { it is MyBtn } as View).performClick()
        // Answering the dialog that follows with its negative button leaves the scanner panel
        // shown.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.textview_buy_card_negative_button).performClick()
        Shop.idleFor(300) { false }
        assertEquals(View.VISIBLE, camera.visibility)

        s.findViewById<View>(R.id.bse_btn_setting).performClick() // the scan method: the volume key instead of the camera
        // The settings dialog's camera row leads to the choice of scan method, where the physical
        // key option is picked.
        ScreenRows.click(s, s.getString(R.string.camera), ShadowDialog.getLatestDialog().window!!.decorView)
        ScreenRows.click(s, s.getString(R.string.key_down_physical), ShadowDialog.getLatestDialog().window!!.decorView)
        assertEquals(s.getString(R.string.scan_by_volume_key), s.findViewById<TextView>(R.id.txtScanMode).text.toString())
        // The choice is kept in preferences under isScanByKeyVolumeDown.
        assertTrue(SupermarketApp.prefs.getBoolean("isScanByKeyVolumeDown", false))
    }
}
