package database

/**
 * The records of Models read through functions, as the stock in/out screen calls them.
 */
object Loader {

    fun loadProduct(id: Long) = Product(Models.loadProduct(id))

    fun loadSku(id: Long) = Sku(Models.loadSku(id))

    class Product(private val p: Models.Product) {
        fun name() = p.productName
        fun hasSku() = p.hasSku
        fun mainName() = p.mainUnitName
        fun subName() = p.subUnitName
        /**
         * Sub units in one main unit. The screen shows its main/sub unit switch when this is above
         * 0, as the transfer screen does with Models.Product.conversionRate.
         */
        fun stock(): Double = p.conversionRate
        fun buyPrice() = p.buyPrice
        fun sellPrice() = p.sellPrice
        fun buyPriceSub() = p.buyPriceSub
        fun sellPriceSub() = p.sellPriceSub
    }

    class Sku(private val s: Models.Sku) {
        fun name() = s.name
        fun buyPrice() = s.buyPrice
        fun sellPrice() = s.sellPrice
    }
}
