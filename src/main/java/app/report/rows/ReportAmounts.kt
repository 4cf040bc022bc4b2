package app.report.rows

import app.inventory.InventoryDao
import buysell.BuySellRepository
import database.LedgerQueries
import database.Records
import tools.AppUtils

/**
 * Money values the report loaders add up: one in_out row, and the stock value of one product or
 * SKU key ("product12", "sku5").
 */
object ReportAmounts {

    // The row's fee less its discount (a percent wins), plus tax when its invoice has tax, times the count
    fun inOutAmount(inOutId: Long): Double {
        val row = LedgerQueries.loadInOut(inOutId)
        val off = if (row.offPercent > 0.0) row.fee * row.offPercent / 100 else row.off
        val onePrice = AppUtils.sumPrecise(row.fee, -off)
        val withTax = row.buySellId > 0L && BuySellRepository.hasTax(row.buySellId) && row.tax > 0.0
        val price = AppUtils.sumPrecise(onePrice, if (withTax) row.tax * onePrice / 100 else 0.0)
        return price * Math.max(row.input, row.output)
    }

    // Remaining stock at the buy price; sub units count as a share of the main unit, and no stock gives 0
    fun keyValue(key: String): Double {
        if (key.startsWith("sku")) {
            val skuId = key.removePrefix("sku").toLongOrNull() ?: return 0.0
            val remaining = InventoryDao.getSkuRow(skuId).balance
            return if (remaining > 0.0) Records.sku(skuId).price() * remaining else 0.0
        }
        val productId = key.removePrefix("product").toLongOrNull() ?: return 0.0
        val totals = InventoryDao.getProductTotalsRow(productId)
        val product = Records.product(productId)
        var remaining = totals.balance
        if (product.conversion() != 0.0) remaining += totals.subBalance / product.conversion()
        return if (remaining > 0.0) product.price() * remaining else 0.0
    }
}
