/*
 * Reads and rebuilds the per-store stock figures kept in the inventory table. The read methods run
 * raw SQL over inventory rows and fold each row's input, output, sub_input and sub_output into
 * Totals objects through AppUtils.sumPrecise. In those objects, balance is input minus output, and
 * subBalance is sub_input minus sub_output. The rebuild methods recompute those columns from
 * in_out records: each product goes either to a per-SKU rebuild, for advanced products, or to a
 * whole-product rebuild. A rebuild sums movements per store over StoreTable.storeIds and then
 * inserts or updates one inventory row per store, all on the shared SupermarketApp.database
 * connection.
 */
package app.inventory

import database.ColumnDef
import database.Models.Totals
import database.TableSchema
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import sku.SkuRepo
import store.StoreTable
import tools.AppUtils
import tools.Extensions

/**
 * Singleton table definition built on TableSchema; instance hands back this same object.
 */
object InventoryDao : TableSchema() {
    val instance get() = this

    /**
     * idColumn, primaryKeyType and integerType come from TableSchema, and the last column's name
     * comes from getMustUpdateKeyName.
     */
    fun getTableSchema(): List<ColumnDef> = listOf(

        ColumnDef(columnName = idColumn, dataType = primaryKeyType),
        ColumnDef(columnName = "inventory_id", dataType =integerType),
        ColumnDef(columnName = "product_id", dataType =integerType),
        ColumnDef(columnName = "sku_id", dataType =integerType),
        ColumnDef(columnName = "store_id" , dataType =integerType),
        ColumnDef(columnName = "input", dataType =integerType),
        ColumnDef(columnName = "output", dataType =integerType),
        ColumnDef(columnName = "sub_input", dataType =integerType),
        ColumnDef(columnName = "sub_output", dataType =integerType),
        ColumnDef(columnName = getMustUpdateKeyName(), dataType =integerType)

    )



    /**
     * Builds one Totals per product by relying on ORDER BY product_id, which makes rows of the
     * same product adjacent. For example, rows (p5, in 10, out 2), (p5, in 3, out 0) and (p7, in
     * 4, out 1) give p5 input 13, output 2, balance 11, and p7 balance 3. A storeId of zero or
     * less reads every store.
     */
    fun loadStoreInventory(storeId: Long = 0L): ArrayList<Totals> {
        val list = ArrayList<Totals>()
        val sql: String
        if (storeId > 0L) {
            sql = "SELECT * FROM inventory WHERE store_id = $storeId ORDER BY product_id"
        } else {
            sql = "SELECT * FROM inventory ORDER BY product_id"
        }
        val cursor = SupermarketApp.database.rawQuery(sql, null)
        var current = Totals()
        while (cursor.moveToNext()) {
            val productId = Extensions.getCursorLong(cursor, "product_id")
            // Rows whose product_id is zero are skipped, so they neither open nor close a group.
            if (productId == 0L) continue
            // The first product read adopts the empty starting Totals instead of pushing it to the
            // list.
            if (current.productId == 0L) current.productId = productId
            if (current.productId == productId) {
                current.productId = productId
            } else {
                // A new product_id means the previous group is complete, so it is stored and a
                // fresh Totals is started.
                list.add(current)
                current = Totals()
                current.productId = productId
            }
            // storeId is overwritten on every row, so a group ends up with the store id of its
            // last row.
            current.storeId = Extensions.getCursorLong(cursor, "store_id")
            current.input = AppUtils.sumPrecise(current.input, Extensions.getCursorDouble(cursor, "input"))
            current.output = AppUtils.sumPrecise(current.output, Extensions.getCursorDouble(cursor, "output"))
            current.subInput = AppUtils.sumPrecise(current.subInput, Extensions.getCursorDouble(cursor, "sub_input"))
            current.subOutput = AppUtils.sumPrecise(current.subOutput, Extensions.getCursorDouble(cursor, "sub_output"))
            // The three-argument sumPrecise adds this row's input and subtracts its output in one
            // step, so balance grows row by row alongside input and output.
            current.balance = AppUtils.sumPrecise(current.balance,
                Extensions.getCursorDouble(cursor, "input"), -Extensions.getCursorDouble(cursor, "output"))
            current.subBalance = AppUtils.sumPrecise(current.subBalance,
                Extensions.getCursorDouble(cursor, "sub_input"), -Extensions.getCursorDouble(cursor, "sub_output"))
        }
        cursor.close()
        // The group still open when the cursor ends is added here; the productId check keeps the
        // result empty when no usable row was read.
        if (current.productId != 0L && !list.contains(current)) list.add(current)
        return list
    }

    /**
     * Runs the per-store load once for each id in StoreTable.storeIds, so a product stocked in
     * three stores appears three times, once per store.
     */
    fun loadAllInventory(): ArrayList<Totals> {
        val list = ArrayList<Totals>()
        for (id in StoreTable.storeIds) {
            list.addAll(loadStoreInventory(id))
        }
        return list
    }

    /**
     * Sums every inventory row of the product across all stores and SKUs, then derives balance and
     * subBalance once from the final sums rather than per row.
     */
    fun getProductTotalsRow(productId: Long): Totals {
        val totals = Totals()
        val cursor = SupermarketApp.database.rawQuery(
            "select input , output , sub_input , sub_output from inventory where product_id = $productId", null
        )
        while (cursor.moveToNext()) {
            totals.input = AppUtils.sumPrecise(totals.input, Extensions.getCursorDouble(cursor, "input"))
            totals.output = AppUtils.sumPrecise(totals.output, Extensions.getCursorDouble(cursor, "output"))
            totals.subInput = AppUtils.sumPrecise(totals.subInput, Extensions.getCursorDouble(cursor, "sub_input"))
            totals.subOutput = AppUtils.sumPrecise(totals.subOutput, Extensions.getCursorDouble(cursor, "sub_output"))
        }
        totals.balance = AppUtils.sumPrecise(totals.input, -totals.output)
        totals.subBalance = AppUtils.sumPrecise(totals.subInput, -totals.subOutput)
        cursor.close()
        return totals
    }

    /**
     * Searches the grouped result of all stores and returns the first group for the product. When
     * none exists, it returns a new Totals that carries only the productId.
     */
    fun findProductRow(productId: Long, storeId: Long = 0L): Totals {
        for (row in loadStoreInventory()) {
            if (row.productId == productId) return row
        }
        val empty = Totals()
        empty.productId = productId
        return empty
    }

    /**
     * Returns one Totals per store, holding only balance and subBalance. When skuId is positive it
     * selects by SKU; otherwise it selects by product.
     */
    fun loadProductStoreRows(productId: Long, skuId: Long): ArrayList<Totals> {
        var lastStoreId = 0L
        if (productId > 0L && skuId > 0L) {
            Throwable(IllegalArgumentException(" حتما حتما فقط یکی از آیدی ها ارسال بشه"))
        }
        val list = ArrayList<Totals>()
        val sql = when {
            skuId > 0L -> "SELECT * FROM inventory where sku_id = $skuId ORDER BY store_id"
            else -> "SELECT * FROM inventory where product_id = $productId ORDER BY store_id"
        }
        val cursor = SupermarketApp.database.rawQuery(sql, null)
        while (cursor.moveToNext()) {
            // ORDER BY store_id makes rows of the same store adjacent, so a store id equal to the
            // previous row's is merged into the last entry.
            if (lastStoreId == Extensions.getCursorLong(cursor, "store_id")) {
                val row = list[list.size - 1]
                if (row.storeId == lastStoreId) {
                    row.balance = AppUtils.sumPrecise(row.balance,
                        Extensions.getCursorDouble(cursor, "input"), -Extensions.getCursorDouble(cursor, "output"))
                    row.subBalance = AppUtils.sumPrecise(row.subBalance,
                        Extensions.getCursorDouble(cursor, "sub_input"), -Extensions.getCursorDouble(cursor, "sub_output"))
                }
            } else {
                // The first row of a store opens a new entry whose balances start from that row
                // alone.
                val row = Totals()
                row.storeId = Extensions.getCursorLong(cursor, "store_id")
                row.subBalance = AppUtils.sumPrecise(Extensions.getCursorDouble(cursor, "sub_input"), -Extensions.getCursorDouble(cursor, "sub_output"))
                row.balance = AppUtils.sumPrecise(Extensions.getCursorDouble(cursor, "input"), -Extensions.getCursorDouble(cursor, "output"))
                list.add(row)
            }
            // Remembered for the next row's comparison; it starts at zero before the first row.
            lastStoreId = Extensions.getCursorLong(cursor, "store_id")
        }
        cursor.close()
        return list
    }

    /**
     * Several rows can exist for one store and product, such as one per SKU, so all of them are
     * summed into a single Totals.
     */
    fun loadStoreProductRow(storeId: Long, productId: Long): Totals {
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM inventory WHERE store_id = $storeId and product_id = $productId", null
        )
        val row = Totals()
        while (cursor.moveToNext()) {
            row.storeId = Extensions.getCursorLong(cursor, "store_id")
            row.input = AppUtils.sumPrecise(row.input, Extensions.getCursorDouble(cursor, "input"))
            row.output = AppUtils.sumPrecise(row.output, Extensions.getCursorDouble(cursor, "output"))
            row.subInput = AppUtils.sumPrecise(row.subInput, Extensions.getCursorDouble(cursor, "sub_input"))
            row.subOutput = AppUtils.sumPrecise(row.subOutput, Extensions.getCursorDouble(cursor, "sub_output"))
            row.balance = AppUtils.sumPrecise(row.balance,
                Extensions.getCursorDouble(cursor, "input"), -Extensions.getCursorDouble(cursor, "output"))
            row.subBalance = AppUtils.sumPrecise(row.subBalance,
                Extensions.getCursorDouble(cursor, "sub_input"), -Extensions.getCursorDouble(cursor, "sub_output"))
        }
        cursor.close()
        return row
    }

    /**
     * Returns (balance, subBalance) for the product. With storeId zero the sums cover every store;
     * for example, rows with in 10 / out 4 and in 5 / out 1 give a balance of 10.
     */
    fun getProductTotals(productId: Long, storeId: Long = 0L): Pair<Double, Double> {
        var sql = "SELECT * FROM inventory where product_id = $productId"
        if (storeId > 0L) sql += " AND store_id = $storeId"
        val cursor = SupermarketApp.database.rawQuery(sql, null)
        var bal = 0.0
        var sub = 0.0
        while (cursor.moveToNext()) {
            bal = AppUtils.sumPrecise(bal,
                AppUtils.sumPrecise(Extensions.getCursorDouble(cursor, "input"), -Extensions.getCursorDouble(cursor, "output")))
            sub = AppUtils.sumPrecise(sub,
                AppUtils.sumPrecise(Extensions.getCursorDouble(cursor, "sub_input"), -Extensions.getCursorDouble(cursor, "sub_output")))
        }
        cursor.close()
        return Pair(bal, sub)
    }

    /**
     * Main-unit balance only, input minus output, for one SKU; it covers all stores unless a
     * positive storeId narrows the query.
     */
    fun getSkuTotal(skuId: Long, storeId: Long = 0L): Double {
        var sql = "SELECT * FROM inventory where sku_id = $skuId"
        if (storeId > 0L) sql += " AND store_id = $storeId"
        val cursor = SupermarketApp.database.rawQuery(sql, null)
        var bal = 0.0
        while (cursor.moveToNext()) {
            bal = AppUtils.sumPrecise(bal,
                AppUtils.sumPrecise(Extensions.getCursorDouble(cursor, "input"), -Extensions.getCursorDouble(cursor, "output")))
        }
        cursor.close()
        return bal
    }

    /**
     * Sums input and output of the SKU over all stores and derives balance from those two sums;
     * sub columns are not read.
     */
    fun getSkuRow(skuId: Long): Totals {
        val totals = Totals()
        val cursor = SupermarketApp.database.rawQuery(
            "select input , output from inventory where sku_id = $skuId", null
        )
        while (cursor.moveToNext()) {
            totals.input = AppUtils.sumPrecise(totals.input, Extensions.getCursorDouble(cursor, "input"))
            totals.output = AppUtils.sumPrecise(totals.output, Extensions.getCursorDouble(cursor, "output"))
        }
        totals.balance = AppUtils.sumPrecise(totals.input, -totals.output)
        cursor.close()
        return totals
    }

    // ═══════════════════════════════════════════════════════════════
    //  Inventory rebuild from in_out
    // ═══════════════════════════════════════════════════════════════

    fun syncProductFlags() {
        // Rebuilds every product whose must-update flag equals 1, choosing the SKU path when
        // is_advanced_product is 1 and the whole-product path otherwise.
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT product_id , is_advanced_product FROM product WHERE ${getMustUpdateKeyName()} = 1",
            null
        )
        while (cursor.moveToNext()) {
            if (Extensions.getCursorInt(cursor, "is_advanced_product") == 1) {
                syncProductSkus(Extensions.getCursorLong(cursor, "product_id"))
            } else {
                recalculateProductInventory(Extensions.getCursorLong(cursor, "product_id"))
            }
        }
        cursor.close()
        // Runs only after the loop, so the flags are cleared once the rebuilds are done; this
        // update clears the flag on every product row, not just the ones read.
        SupermarketApp.database.execSQL(
            "UPDATE product SET ${getMustUpdateKeyName()} = 0"
        )
        // Inventory rows belonging to SKUs marked by SkuRepo.removeColumn are deleted, because the
        // SKU rebuild only reads SKUs not marked removed and would leave those rows in place.
        val skus = SupermarketApp.database.rawQuery(
            "SELECT sku_id FROM sku where ${SkuRepo.removeColumn} = 1", null
        )
        while (skus.moveToNext()) {
            val skuId = Extensions.getCursorLong(skus, "sku_id")
            SupermarketApp.database.execSQL("Delete From inventory where sku_id = $skuId")
        }
        skus.close()
    }

    /**
     * Same routing as syncProductFlags, but for a single product chosen by the caller.
     */
    fun syncProduct(productId: Long) {
        if (ProductDao.isAdvancedProduct(productId)) syncProductSkus(productId)
        else recalculateProductInventory(productId)
    }

    fun syncProductSkus(productId: Long) {
        // The SKU ids are collected and the cursor closed before any rebuild runs its own queries.
        val skuIds = ArrayList<Long>()
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM sku where product_id = $productId AND ${SkuRepo.removeColumn} = 0",
            null
        )
        while (cursor.moveToNext()) {
            skuIds.add(Extensions.getCursorLong(cursor, "sku_id"))
        }
        cursor.close()
        for (skuId in skuIds) recalculateSkuInventory(productId, skuId)
    }

    fun syncAllProducts() {
        // Rebuilds every product id that ProductDao returns, using the same advanced/plain
        // routing.
        val ids = ProductDao.getAllProductIds()
        for (productId in ids) {
            if (ProductDao.isAdvancedProduct(productId)) syncProductSkus(productId)
            else recalculateProductInventory(productId)
        }
    }

    fun recalculateProductInventory(productId: Long) {
        // A zero product id is ignored. The in_out query skips rows flagged by removeColumn and
        // appends SupermarketApp.sqlFilter unchanged.
        if (productId == 0L) return
        val storeSums = ArrayList<StockEntry>()
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM in_out where product_id = $productId and ${removeColumn} = 0 " + SupermarketApp.sqlFilter,
            null
        )
        while (cursor.moveToNext()) {
            val targetStore = Extensions.getCursorLong(cursor, "store_id")
            val fromStore = Extensions.getCursorLong(cursor, "from_store_id")
            // Rows with is_sub set move their input and output into the sub columns, so each
            // in_out row feeds either the main pair or the sub pair, never both.
            val isSub = Extensions.getCursorInt(cursor, "is_sub") == 1
            val input = if (isSub) 0.0 else Extensions.getCursorDouble(cursor, "input")
            val output = if (isSub) 0.0 else Extensions.getCursorDouble(cursor, "output")
            val subInput = if (isSub) Extensions.getCursorDouble(cursor, "input") else 0.0
            val subOutput = if (isSub) Extensions.getCursorDouble(cursor, "output") else 0.0

            // A zero from_store_id marks a plain movement that counts only for its own store.
            if (fromStore == 0L) {
                storeSums.add(StockEntry(targetStore, input, output, subInput, subOutput))
                continue
            }
            // Transfer: add to the target store, subtract from the source store
            storeSums.add(StockEntry(targetStore, input, 0.0, subInput, 0.0, fromStore))
            // The source store receives the negated input, while output is ignored for transfers.
            // For example, moving 5 from store 2 to store 3 gives store 3 input +5 and store 2
            // input −5.
            storeSums.add(StockEntry(fromStore, -input, 0.0, -subInput, 0.0, fromStore))
        }
        cursor.close()

        val consolidated = ArrayList<StockEntry>()
        // Only ids listed in StoreTable.storeIds are totalled, so entries for any other store are
        // dropped. Every listed store gets an entry, with zeros when it has no movements.
        for (storeId in StoreTable.storeIds) {
            val rows = storeSums.filter { it.storeId == storeId }
            var input = 0.0; var output = 0.0; var subInput = 0.0; var subOutput = 0.0
            for (row in rows) {
                input = AppUtils.sumPrecise(input, row.input)
                output = AppUtils.sumPrecise(output, row.output)
                subInput = AppUtils.sumPrecise(subInput, row.subInput)
                subOutput = AppUtils.sumPrecise(subOutput, row.subOutput)
            }
            consolidated.add(StockEntry(storeId, input, output, subInput, subOutput))
        }

        // Upsert keyed on product_id and store_id. A new row gets sku_id 0, and an existing row
        // has all four amounts replaced rather than added to.
        for (row in consolidated) {
            val existing = SupermarketApp.database.rawQuery(
                "SELECT * FROM inventory WHERE product_id = $productId and store_id = ${row.storeId}",
                null
            )
            if (existing.count == 0) {
                SupermarketApp.database.execSQL(
                    "INSERT INTO inventory (product_id,sku_id,store_id,input,output,sub_input,sub_output) " +
                            "VALUES ( $productId, 0 , ${row.storeId}, ${row.input}, ${row.output}, ${row.subInput}, ${row.subOutput})"
                )
            } else {
                SupermarketApp.database.execSQL(
                    "UPDATE inventory SET input = ${row.input}, output = ${row.output}," +
                            "sub_input = ${row.subInput}, sub_output = ${row.subOutput} " +
                            " WHERE product_id = $productId and store_id = ${row.storeId}"
                )
            }
            existing.close()
        }
    }

    fun recalculateSkuInventory(productId: Long, skuId: Long) {
        // Both ids are required; a zero for either skips the rebuild.
        if (skuId == 0L) return
        if (productId == 0L) return
        val storeSums = ArrayList<StockEntry>()
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM in_out where sku_id = $skuId and ${removeColumn} = 0 " + SupermarketApp.sqlFilter,
            null
        )
        while (cursor.moveToNext()) {
            val targetStore = Extensions.getCursorLong(cursor, "store_id")
            val fromStore = Extensions.getCursorLong(cursor, "from_store_id")
            // SKU movements have no is_sub split, so only the main input and output are tracked,
            // and the sub amounts stay zero.
            val input = Extensions.getCursorDouble(cursor, "input")
            val output = Extensions.getCursorDouble(cursor, "output")
            if (fromStore == 0L) {
                storeSums.add(StockEntry(targetStore, input, output, 0.0, 0.0))
                continue
            }
            // Transfer: add to the target store, subtract from the source store
            storeSums.add(StockEntry(targetStore, input, 0.0, 0.0, 0.0, fromStore))
            // Same transfer rule as the product rebuild: the source store loses the transferred
            // input and output is ignored.
            storeSums.add(StockEntry(fromStore, -input, 0.0, 0.0, 0.0, fromStore))
        }
        cursor.close()

        val consolidated = ArrayList<StockEntry>()
        // As with products, every listed store gets an entry, zeros included, and other store ids
        // are dropped.
        for (storeId in StoreTable.storeIds) {
            val rows = storeSums.filter { it.storeId == storeId }
            var input = 0.0; var output = 0.0
            for (row in rows) {
                input = AppUtils.sumPrecise(input, row.input)
                output = AppUtils.sumPrecise(output, row.output)
            }
            consolidated.add(StockEntry(storeId, input, output, 0.0, 0.0))
        }

        // Rows are matched by sku_id and store_id. product_id is written only when a row is
        // inserted, and an update replaces input and output without touching the sub columns.
        for (row in consolidated) {
            val existing = SupermarketApp.database.rawQuery(
                "SELECT * FROM inventory WHERE sku_id = $skuId and store_id = ${row.storeId}",
                null
            )
            if (existing.count == 0) {
                SupermarketApp.database.execSQL(
                    "INSERT INTO inventory (product_id,sku_id , store_id , input , output) " +
                            "VALUES ( $productId, $skuId , ${row.storeId}, ${row.input}, ${row.output})"
                )
            } else {
                SupermarketApp.database.execSQL(
                    "UPDATE inventory SET input = ${row.input}, output = ${row.output}" +
                            " WHERE sku_id = $skuId and store_id = ${row.storeId}"
                )
            }
            existing.close()
        }
    }

    /**
     * One signed stock movement attributed to a store. Consolidation groups only by storeId;
     * fromStoreId is carried along but not read there.
     */
    private class StockEntry(
        val storeId: Long,
        val input: Double,
        val output: Double,
        val subInput: Double,
        val subOutput: Double,
        val fromStoreId: Long = 0L
    )
}
