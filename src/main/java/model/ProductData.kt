package model

import database.LedgerQueries

/**
 * One product as its view screen shows it. The view names the main unit `code`, the sub unit
 * `skuCode` and the number of sub units in one main unit `discountPercent`; it passes them on to
 * formatQuantity as (unit, subUnit, zarib).
 */
object ProductData {

    fun getProduct(productId: Long): Product {
        val p = LedgerQueries.loadProduct(productId)
        val rr = Product()
        rr.name = p.name
        rr.isAdvanced = p.isAdvanced
        rr.code = p.unit
        rr.skuCode = p.unitSub
        rr.discountPercent = p.zarib
        // The image key's version, passed to ImageLoader like every other screen's update time.
        rr.imagePath = p.updateTime
        rr.taxPercent = p.tax
        rr.sellPrice = p.sellPrice
        rr.sellPriceSub = p.sellPriceSub
        rr.sellPrice2 = p.sellPrice2
        rr.sellPriceSub2 = p.sellPriceSub2
        rr.barCode = p.barCode
        rr.info = p.info
        rr.invoiceInfo = p.invoiceInfo
        rr.attributes = p.tags
        rr.minInventory = p.minInventory
        rr.buyPrice = p.buyPrice
        rr.weight = p.weight
        rr.length = p.length
        rr.width = p.width
        rr.height = p.height
        // The online-shop fields: sale flag, discount percent, description and key/value list.
        rr.unitType = p.isOnline
        rr.taxRate = p.onlineOff
        rr.specifications = p.onlineInfo
        rr.attributesJson = p.onlineKeyValue
        return rr
    }

    class Product {
        var name: String = ""
        var isAdvanced: Boolean = false
        var code: String = ""
        var skuCode: String = ""
        var discountPercent: Double = 0.0
        var imagePath: Long = 0
        var taxPercent: Double = 0.0
        var sellPrice: Double = 0.0
        var sellPriceSub: Double = 0.0
        var sellPrice2: Double = 0.0
        var sellPriceSub2: Double = 0.0
        /** No column of the product table holds a special discount, so these stay 0. */
        var discount: Double = 0.0
        var discountSub: Double = 0.0
        var barCode: String = ""
        var info: String = ""
        var invoiceInfo: String = ""
        var attributes: String = ""
        var minInventory: Double = 0.0
        var buyPrice: Double = 0.0
        var weight: Double = 0.0
        var length: Double = 0.0
        var width: Double = 0.0
        var height: Double = 0.0
        var unitType: Int = 0
        var taxRate: Double = 0.0
        var specifications: String = ""
        var attributesJson: String = ""
    }
}
