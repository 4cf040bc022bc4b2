package tools

import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao

/**
 * What the quantity of one stock row cost: its count times the average buy price of its SKU, or
 * of its product when it has no SKU.
 */
class Calculations {

    fun getTotalBuyPrice(inOutId: Long): Double {
        var total = 0.0
        val c = SupermarketApp.database.rawQuery(
            "SELECT product_id, sku_id, input, output FROM in_out WHERE in_out_id = ?",
            arrayOf(inOutId.toString())
        )
        if (c.moveToFirst()) {
            val skuId = Extensions.getCursorLong(c, "sku_id")
            val count = Extensions.getCursorDouble(c, "input") + Extensions.getCursorDouble(c, "output")
            val averageBuy = if (skuId > 0) ProductDao.getAverageInputPrice("sku", skuId)
            else ProductDao.getAverageInputPrice("product", Extensions.getCursorLong(c, "product_id"))
            total = AppUtils.multiplyMoney(averageBuy, count)
        }
        c.close()
        return total
    }
}
