/*
 * One mutable row of a buy/sell invoice: ids linking it to a store, product, SKU, service and
 * stored records, plus count, discount, tax, fee, expiry and status flags.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import store.StoreTable

class ListStruct {
    /**
     * Evaluated for each new instance, so every row starts in the current default store.
     */
    var store_id: Long = StoreTable.getDefaultStoreId()
    var product_id: Long = 0
    var service_id: Long = 0
    var invoice_row_id: Int=0
    var invoice_cost_id: Long = 0
    var inout_id: Long = 0
    var back_attach_id: Long = 0
    var name: String=""
    var unit: String=""
    var sub_unit: String=""
    var haveSubProduct = false
    var sku_id: Long = 0

    var is_remove = false
    var invoice_info: String=""
    var count = 0.0
    var off = 0.0
    var tax = 0.0
    var fee = 0.0
    var service_fix_price = 0.0
    var off_percent = 0.0
    var expire_date_type = 0
    var expire_date: String=""
    var selectedPriceColumName: String=""

    var isSub = false

    var is_edited = false
}
