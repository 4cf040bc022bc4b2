package tools

import android.app.Activity
import app.media.BackgroundJob
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao

/**
 * Profit (or loss) of a product or SKU: what its outputs were sold for, less what the same
 * quantity cost at its average buy price. Return rows (back_buy_sell_id) and transfers
 * (from_store_id) are left out, as in ProductDao's averages. Runs in the background; work gets the
 * result on the UI thread.
 */
class ProfitCalculator {

    fun calculate(activity: Activity, table: String = "product", productId: Long, work: (Double) -> Unit) {
        var profit = 0.0
        BackgroundJob({
            val averageBuy = ProductDao.getAverageInputPrice(table, productId)
            val column = if (table == "sku") "sku_id" else "product_id"
            val c = SupermarketApp.database.rawQuery(
                "SELECT price, output FROM in_out WHERE $column = ? AND remove = 0 AND output > 0 " +
                        "AND IFNULL(back_buy_sell_id, 0) = 0 AND IFNULL(from_store_id, 0) = 0",
                arrayOf(productId.toString())
            )
            while (c.moveToNext()) {
                val price = Extensions.getCursorDouble(c, "price")
                val output = Extensions.getCursorDouble(c, "output")
                profit = AppUtils.sumPrecise(profit, AppUtils.multiplyMoney(price - averageBuy, output))
            }
            c.close()
        }, { if (!activity.isFinishing) work(profit) }).start()
    }

    /**
     * Profit of one sale (buy_sell_id): each of its output rows sold for, less what the same
     * quantity cost (Calculations.getTotalBuyPrice); service rows have no buy cost.
     */
    fun loadBalance(activity: Activity, buySellId: Long, work: (Double) -> Unit) {
        var profit = 0.0
        BackgroundJob({
            val c = SupermarketApp.database.rawQuery(
                "SELECT in_out_id, service_id, price, output FROM in_out WHERE buy_sell_id = ? AND remove = 0 AND output > 0",
                arrayOf(buySellId.toString())
            )
            while (c.moveToNext()) {
                val sold = AppUtils.multiplyMoney(Extensions.getCursorDouble(c, "price"), Extensions.getCursorDouble(c, "output"))
                val cost = if (Extensions.getCursorLong(c, "service_id") > 0) 0.0
                else Calculations().getTotalBuyPrice(Extensions.getCursorLong(c, "in_out_id"))
                profit = AppUtils.sumPrecise(profit, sold, -cost)
            }
            c.close()
        }, { if (!activity.isFinishing) work(profit) }).start()
    }
}
