package app.media

/**
 * One pick of the product search: a product, an SKU, a service or an invoice cost (the id of its
 * kind is set, the others stay 0), with its name, barcode and code.
 */
class ProductItem {
    var productId: Long = 0
    var skuId: Long = 0
    var serviceId: Long = 0
    var obneTecId: Long = 0
    var name: String = ""
    var barCode: String = ""
    var productCode: String = ""
}
