package inventory

import app.inventory.InventoryDao
import database.Models.Totals

/**
 * The stock of a product or an SKU over all stores, read from the inventory table.
 */
object StockTable {

    // Rebuilds the product's inventory rows from its in_out rows
    fun refresh(productId: Long) = InventoryDao.syncProduct(productId)

    fun getProductStock(productId: Long): Totals = InventoryDao.getProductTotalsRow(productId)

    fun getSkuStock(skuId: Long): Totals = InventoryDao.getSkuRow(skuId)
}
