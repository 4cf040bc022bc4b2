/*
 * Robolectric tests of returns: a customer giving back part of a sale, and goods sent back to the
 * supplier they were bought from. Shop builds the sample data, a purchase from ali and a sale to
 * sara. giveBack fills the return screen opened for a person with one row tied to an in_out row
 * and saves it. The tests then check stock, person balances and the stored return.
 */
package ir.zallemex.supermarket.back_from_buy_sale

import android.content.Intent
import app.person.balance.PersonDao
import inventory.StockTable
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.person.buy_sell.Shop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import tools.activity.ScreenRows

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReturnJobTest {
    private fun giveBack(saleRow: Long, count: Double, row: Int = R.string.add_back_sell, id: Long = Shop.sara): ActivityAddOrEditProductBack {
        val s = Robolectric.buildActivity(ActivityAddOrEditProductBack::class.java, ScreenRows.fromPersonView<ActivityAddOrEditProductBack>(id, row)).setup().get()
        s.listMaker.addProductRow("", saleRow).let { s.listMaker.listMaker.last().count = count }
        s.bottomView.cardView.performClick()
        // A saved return closes the screen within three seconds; a refused one leaves it open,
        // which the caller checks.
        Shop.idleFor(3_000) { s.isFinishing }
        return s
    }

    @Test
    fun aCustomerReturnsPartOfASaleButNotMoreThanWasSold() {
        Shop.open()
        Shop.invoice(Intent().putExtra("seller_id", Shop.ali), 3)
        Shop.invoice(Intent().putExtra("buyer_id", Shop.sara), 2)
        val saleRow = Shop.id("SELECT in_out_id FROM in_out WHERE output > 0")

        // Only 2 were sold, so returning 3 must be refused.
        val refused = giveBack(saleRow, 3.0)
        assertFalse(refused.isFinishing)
        assertEquals(listOf(refused.getString(R.string.seller), refused.getString(R.string.buyer)), listOf(refused.edtSeller.txtDesc.text.toString(), refused.edtBuyer.txtDesc.text.toString()))
        val byName = Robolectric.buildActivity(ActivityAddOrEditProductBack::class.java, ScreenRows.fromPersonView<ActivityAddOrEditProductBack>(Shop.sara, R.string.add_back_sell)).setup().get()
        byName.listMaker.addProductRow("product" + Shop.rice)
        // A row added by product code rather than by sale row also gets the fee of 1500.
        assertEquals(1500.0, byName.listMaker.listMaker.last().fee, 0.0) // a customer's return takes the sale price
        assertTrue(giveBack(saleRow, 1.0).isFinishing)
        StockTable.refresh(Shop.rice)
        // Stock worked through: 3 bought, 2 sold and 1 returned leave 2.
        assertEquals(2.0, StockTable.getProductStock(Shop.rice).balance, 0.0)
        assertEquals(1500.0, PersonDao.getBalance(Shop.sara), 0.0)
        assertEquals(1500L, Shop.id("SELECT amount FROM back_buy_sell"))
        val back = Shop.id("SELECT back_buy_sell_id FROM back_buy_sell")
        // Opening the saved return by its id must not close the view screen at once.
        assertFalse(Robolectric.buildActivity(ActivityViewBackFromBuySell::class.java, Intent().putExtra("back_buy_sell_id", back)).setup().get().isFinishing)
    }

    @Test
    fun goodsBoughtAreSentBackToTheSupplier() {
        Shop.open()
        Shop.invoice(Intent().putExtra("seller_id", Shop.ali), 3)
        val buyRow = Shop.id("SELECT in_out_id FROM in_out WHERE input > 0")
        assertTrue(giveBack(buyRow, 2.0, R.string.add_back_buy, Shop.ali).isFinishing)
        StockTable.refresh(Shop.rice)
        // 3 bought and 2 sent back leave 1 in stock.
        assertEquals(1.0, StockTable.getProductStock(Shop.rice).balance, 0.0)
        assertEquals(-1000.0, PersonDao.getBalance(Shop.ali), 0.0)
    }
}
