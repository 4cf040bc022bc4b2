package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.content.Intent
import android.view.View
import app.person.balance.PersonDao
import inventory.StockTable
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.person.buy_sell.Shop
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ItemEntryTest {
    @Test
    fun aPickedProductTakesTheTypedCountAndPriceAndAFreeTextItemNeedsAPrice() {
        Shop.open()
        val s = Robolectric.buildActivity(ActivityAddOrEditBuySell::class.java, Intent().putExtra("seller_id", Shop.ali)).setup().get()
        val e = s.listMaker
        val add = s.findViewById<View>(R.id.bse_btn_sum)
        e.edtName.autoEditText.setText("Ri")
        Shop.idleFor(3_000) { e.edtName.autoEditText.adapter.count > 0 }
        e.edtName.autoEditText.onItemClickListener.onItemClick(null, null, 0, 0L)
        e.edtQty.setText("4"); e.edtPrice.setText("900")
        add.performClick()

        e.edtName.setText("Bag"); e.edtQty.setText("1")
        add.performClick()
        assertEquals(listOf("Rice" to 4.0), e.listMaker.map { it.name to it.count })
        e.edtPrice.setText("50")
        add.performClick()
        assertEquals(listOf("Rice" to 900.0, "Bag" to 50.0), e.listMaker.map { it.name to it.fee })

        s.btnSave.performClick()
        Shop.idleFor(3_000) { s.isFinishing }
        StockTable.refresh(Shop.rice)
        assertEquals(4.0, StockTable.getProductStock(Shop.rice).balance, 0.0)
        assertEquals(-3650.0, PersonDao.getBalance(Shop.ali), 0.0)
    }
}
