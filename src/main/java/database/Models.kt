package database

/**
 * Plain holders of computed values.
 */
object Models {

    // Stock totals of a product (or SKU) in a store; balance = input - output
    class Totals {
        var productId: Long = 0
        var storeId: Long = 0
        var input: Double = 0.0
        var output: Double = 0.0
        var subInput: Double = 0.0
        var subOutput: Double = 0.0
        var balance: Double = 0.0
        var subBalance: Double = 0.0
    }

    // Short records of a product and of one of its SKUs, as the stock screens need them: the names
    // of the two units and the number of sub units in one main unit. Read through LedgerQueries.
    fun loadProduct(id: Long): Product {
        val p = LedgerQueries.loadProduct(id)
        val rr = Product()
        rr.id = p.id
        rr.productName = p.name
        rr.conversionRate = p.zarib
        // An advanced product is the one that keeps its stock in SKUs.
        rr.hasSku = p.isAdvanced
        rr.mainUnitName = p.unit
        rr.subUnitName = p.unitSub
        rr.buyPrice = p.buyPrice
        rr.sellPrice = p.sellPrice
        rr.buyPriceSub = p.buyPriceSub
        rr.sellPriceSub = p.sellPriceSub
        return rr
    }

    fun loadSku(id: Long): Sku {
        val s = LedgerQueries.loadSku(id)
        val rr = Sku()
        rr.id = s.id
        rr.productId = s.productId
        rr.name = s.name
        rr.buyPrice = s.buyPrice
        rr.sellPrice = s.sellPrice
        return rr
    }

    class Product {
        var id: Long = 0
        var productName: String = ""
        /** Sub units in one main unit (the product's zarib); 0 when the product has no sub unit. */
        var conversionRate: Double = 0.0
        var hasSku: Boolean = false
        var mainUnitName: String = ""
        var subUnitName: String = ""
        var buyPrice: Double = 0.0
        var sellPrice: Double = 0.0
        var buyPriceSub: Double = 0.0
        var sellPriceSub: Double = 0.0
    }

    class Sku {
        var id: Long = 0
        var productId: Long = 0
        var name: String = ""
        var buyPrice: Double = 0.0
        var sellPrice: Double = 0.0
    }
}
