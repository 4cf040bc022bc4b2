/*
 * Builds the figures and rows of the report screens: inventory counts, in/out totals, low-stock
 * and expiry lists, and fund totals. It reads the app database and writes into shared state
 * reached through ActivityReportRoot and the shared ActivityReportDetails.items list. Most
 * builders take the calling activity and branch on its type. For ActivityReportRoot they only bump
 * counters and sums. For ActivityReportDetails they append a ReportItem to
 * ActivityReportDetails.items, or an ExcelRow to ActivityReportRoot.excelArray when exportExcel is
 * set. In export mode a builder ends by inserting a header row at index 0, above the data rows
 * already added, and calling finish() on the details activity. Filtering depends on the selection
 * fields (chkProducts, the "product<id>" and "sku<id>" keys in selectedProducts) and the date
 * range fields being set before a builder runs.
 */
package app.report.rows

import android.app.Activity
import android.database.Cursor
import app.inout.InOutTable
import app.inventory.InventoryDao
import app.media.Constants
import app.person.balance.PersonDao
import database.LedgerQueries
import database.Models
import export.ExcelRow
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.category.ProductCategory
import ir.zallemex.supermarket.product.input_output.ActivityViewInOut
import ir.zallemex.supermarket.product.product.ActivityViewProduct
import ir.zallemex.supermarket.product.product.ProductDao
import ir.zallemex.supermarket.product.product.sku.ActivityViewSKU
import ir.zallemex.supermarket.report.report_all.ActivityReportDetails
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import payment.PayReceiveTable
import report.ReportKeys
import sku.SkuRepo
import tools.AppUtils
import tools.Extensions.Companion.getCursorDouble
import tools.Extensions.Companion.getCursorInt
import tools.Extensions.Companion.getCursorLong
import tools.Extensions.Companion.getCursorString
import tools.PriceFormatter
import tools.custom_views.MyDateView
import java.util.Collections

object ReportBuilder {

    /**
     * Walks every product id and works out its stock from the store inventory rows. On the root
     * screen it counts the product as positive or negative stock; on the details screen it lists
     * the product for the inventory or no-inventory report.
     */
    fun buildProductSummary(activity: Activity) {
        val data = ProductDao.getAllProductIds()
        val inventory = InventoryDao.loadStoreInventory()

        for (productId in data) {
            // Converted to Long so it matches Totals.productId and forms the "product<id>"
            // selection key.
            val productId = productId.toLong()
            // check if product selected or not
            val state = ActivityReportRoot
            // A product passes when all products are chosen through chkProducts, or when its own
            // "product<id>" key is in selectedProducts.
            if (!state.chkProducts.isChecked && !state.selectedProducts.contains("product$productId")) {
                continue
            }

            // This is a linear scan over every inventory row for each product, and the last
            // matching row wins. A product with no row keeps a freshly built Models.Totals().
            var totals = Models.Totals()
            for (inventoryTotals in inventory) {
                if (inventoryTotals.productId == productId) {
                    totals = inventoryTotals
                }
            }

            var stock = totals.balance
            val zarib = ProductDao.getZarib(productId)
            // The sub-unit balance divided by zarib is added to stock only when zarib is nonzero,
            // subBalance is positive and the quotient is positive, so a negative sub-unit balance
            // never lowers the stock here.
            if (zarib != 0.0) {
                if (totals.subBalance > 0.0) {
                    if (AppUtils.divideMoney(totals.subBalance, zarib) > 0.0) {
                        stock = AppUtils.sumPrecise(stock, AppUtils.divideMoney(totals.subBalance, zarib))
                    }
                }
            }

            // Stock above zero raises positiveStockCount and adds to stockSum. Stock of exactly
            // zero or below raises negativeStockCount.
            if (activity is ActivityReportRoot) {
                if (stock > 0) {
                    state.positiveStockCount++
                    state.stockSum = AppUtils.sumPrecise(state.stockSum, stock)
                } else {
                    state.negativeStockCount++
                }
            }

            // Only the details screen goes on to list rows; any other activity just gets the
            // counters above.
            if (activity !is ActivityReportDetails) {
                continue
            }

            val details = activity

            // GOODS_BY_INVENTORY lists products with stock above zero. GOODS_BY_NO_INVENTORY lists
            // those at zero or below. Any other report key lists nothing from this method.
            if (details.reportKey == ReportKeys.GOODS_BY_INVENTORY) {
                if (stock > 0) {
                    addProductEntry(activity, productId)
                }
                continue
            }

            if (details.reportKey == ReportKeys.GOODS_BY_NO_INVENTORY && stock <= 0) {
                addProductEntry(activity, productId)
            }
        }

        // addProductDetail(0) builds the header row and inserts it at index 0, so it sits above
        // the data rows added in the loop; the details activity is then closed.
        if (activity is ActivityReportDetails) {
            val details = activity
            if (details.exportExcel) {
                addProductDetail(0)
                details.finish()
            }
        }
    }

    /**
     * Reads non-removed products, optionally limited to the date range, and either counts the
     * selected ones for the root screen or lists them on the details screen.
     */
    fun buildProductReport(activity: Activity) {
        val state = ActivityReportRoot

        // With no date range every non-removed product is read. With one, the product date column
        // must lie between startDate and endDate, which are written straight into the SQL text.
        val sql = if (!state.hasDateRange) {
            "SELECT * FROM product where remove = 0"
        } else {
            "SELECT * FROM product where remove = 0 AND ${ProductDao.dateTimeColumn} between ${state.startDate} AND ${state.endDate}"
        }

        val cursor =
            SupermarketApp.database.rawQuery(sql, null)
        while (cursor.moveToNext()) {

            // The root screen only counts products that are selected, and never builds rows.
            if (activity is ActivityReportRoot) {
                // check if product selected or not
                if (state.chkProducts.isChecked || state.selectedProducts.contains("product${getCursorLong(cursor, "product_id")}")) {
                    state.productCount++
                }
                continue
            }

            if (activity !is ActivityReportDetails) {
                continue
            }

            val details = activity
            // With includeSummary set, every product from the query is listed; otherwise only
            // products whose "product<id>" key is selected.
            if (details.includeSummary || state.selectedProducts.contains("product${getCursorLong(cursor, "product_id")}")) {
                if (details.exportExcel) {
                    addProductDetail(getCursorLong(cursor, "product_id"))
                } else {
                    buildProductRow(getCursorLong(cursor, "product_id"))
                }
            }
        }
        cursor.close()

        if (activity is ActivityReportDetails) {
            val details = activity
            if (details.exportExcel) {
                addProductDetail(0)
                details.finish()
            }
        }
    }

    /**
     * Sends one product to an Excel row or to a screen row depending on exportExcel.
     */
    private fun addProductEntry(details: ActivityReportDetails, productId: Long) {
        if (details.exportExcel) {
            addProductDetail(productId)
        } else {
            buildProductRow(productId)
        }
    }

    /**
     * Builds one screen row for a product and appends it to the shared items list as well as
     * returning it. The row shows the category path as title, the name plus the formatted
     * remaining quantity as subtitle, and links to ActivityViewProduct through product_id.
     */
    fun buildProductRow(productId: Long): ActivityReportDetails.ReportItem {
        val product = LedgerQueries.loadProduct(productId)

        val item = ActivityReportDetails.ReportItem()

        item.extraValue = productId
        item.title = ProductCategory.getCategoryPath(productId)

        // Remaining quantity comes from this product's own totals row, formatted in main and sub
        // units by formatQuantity.
        val totals = InventoryDao.getProductTotalsRow(
            productId
        )
        val remain: String = formatQuantity(
            totals.balance,
            totals.subBalance,
            product.unit,
            product.unitSub,
            product.zarib
        )

        item.subtitle = product.name +
                "<br>" +
                AppUtils.wrapSmallFont(
                    "(" + SupermarketApp.context.getString(R.string.amount) + " : " + remain + ")"
                )

        item.tag = "product_"
        item.targetActivity = ActivityViewProduct::class.java
        item.extraKey = "product_id"
        item.note = SupermarketApp.context.getString(R.string.view)
        // timestamp holds the product id here, not a time value.
        item.timestamp = product.id
        ActivityReportDetails.items.add(item)
        return item
    }

    /**
     * Builds one screen row from the current in_out cursor position and appends it to the shared
     * items list. The caller must have moved the cursor onto a valid row.
     */
    fun buildInOutRow(cursor: Cursor): ActivityReportDetails.ReportItem {
        val productId = getCursorLong(cursor, "product_id")
        val skuId = getCursorLong(cursor, "sku_id")
        // The row's amount is the larger of its input and output columns.
        val amount = Math.max(getCursorDouble(cursor, "input"), getCursorDouble(cursor, "output"))

        // When is_sub is 1 the amount is in the product's sub unit, otherwise in its main unit.
        val unit = if (getCursorInt(cursor, "is_sub") == 1) {
            ProductDao.getUnitSub(productId)
        } else {
            ProductDao.getUnit(productId)
        }

        val item = ActivityReportDetails.ReportItem()
        item.extraValue = getCursorLong(cursor, "in_out_id")

        // The title is the product name in bold, followed by " - " and the SKU name when the row
        // has a SKU.
        var s = AppUtils.wrapBold(if (skuId > 0) ProductDao.getProductName(productId) + " - " + SkuRepo.getName(skuId) else ProductDao.getProductName(productId))
        item.title =
            s +
                    " " +
                    SupermarketApp.context.getString(R.string.value) +
                    " : " +
                    PriceFormatter.format2(
                        amount
                    ) +
                    " " +
                    unit

        item.subtitle =
            SupermarketApp.context.getString(R.string.selling_price) +
                    " : " +
                    PriceFormatter.formatPlain(
                        getCursorDouble(cursor, "price")
                    ) +
                    " " +
                    SupermarketApp.currency

        item.detail =
            SupermarketApp.context.getString(R.string.date) + " : " +
                    getCursorString(cursor, InOutTable.instance.dateTimeColumn)
        item.tag = "in_out_"
        item.targetActivity = ActivityViewInOut::class.java
        item.extraKey = "in_out_id"
        // A row with input above zero is labelled purchase. Any other row, including one with zero
        // input, is labelled sale.
        s = if (getCursorDouble(cursor, "input") > 0) {
            SupermarketApp.context.getString(R.string.purchase)
        } else {
            SupermarketApp.context.getString(R.string.sale)
        }
        item.note = s
        // count carries the in/out date as a number rather than a quantity.
        item.count = AppUtils.parseNumericDate(
            getCursorString(cursor, InOutTable.instance.dateTimeColumn)
        )
        // timestamp is read from the in_out cursor using PersonDao.idColumn as the column name.
        item.timestamp = getCursorLong(cursor, PersonDao.idColumn)
        ActivityReportDetails.items.add(item)
        return item
    }

    /**
     * For every product, adds sub-unit movement to main-unit movement and keeps the product with
     * the largest total input and the one with the largest total output in ActivityReportRoot.
     */
    fun updateMaxima(activity: Activity) {
        for (productIds in ProductDao.getAllProductIds()) {
            val productId = productIds.toLong()
            val stockState = ProductDao.getStockLevels(
                productId,
                ActivityReportRoot.endDate, ActivityReportRoot.startDate
            )
            val zarib = ProductDao.getZarib(productId)

            var totalInput = stockState.input
            var totalOutput = stockState.output

            // Sub amounts are converted only when zarib is positive. For example, input 3 with
            // subInput 6 and zarib 12 gives totalInput 3 + 6/12 = 3.5.
            if (zarib > 0.0) {
                totalInput += stockState.subInput / zarib
            }
            if (zarib > 0.0) {
                totalOutput += stockState.subOutput / zarib
            }

            // Because the test is strictly greater, the earlier product wins on a tie. The
            // comparison is against values already stored on ActivityReportRoot, so stale maxima
            // from a previous run stay unless those fields are reset first.
            if (totalInput > ActivityReportRoot.mostInputAmount) {
                ActivityReportRoot.mostInputAmount = totalInput
                ActivityReportRoot.mostInputProductId = productId
            }

            if (totalOutput > ActivityReportRoot.mostOutputAmount) {
                ActivityReportRoot.mostOutputAmount = totalOutput
                ActivityReportRoot.mostOutputProductId = productId
            }
        }
    }

    /**
     * Scans non-removed in_out rows under the app-wide sqlFilter and feeds each selected row into
     * the root totals, a details list row, or an Excel row.
     */
    fun addInOutTotals(activity: Activity) {
        val inOutCursor =
            SupermarketApp.database
                .rawQuery(
                    "SELECT * FROM in_out where remove = 0 " + SupermarketApp.sqlFilter,
                    null
                )
        while (inOutCursor.moveToNext()) {
            // Rows with a from_store_id above zero are left out of every total and list.
            if (getCursorLong(inOutCursor, "from_store_id") > 0) {
                continue
            }

            val id = getCursorLong(inOutCursor, "product_id")
            val skuId = getCursorLong(inOutCursor, "sku_id")

            // A row is kept only when its product or SKU id is nonzero and ProductDao.isColumnZero
            // returns true for its product id.
            val isValid = (skuId != 0L || id != 0L) && ProductDao.isColumnZero(id)
            if (!isValid) {
                continue
            }

            // check if product selected or not
            if (skuId > 0) {
                val state = ActivityReportRoot
                // SKU rows are matched by their "sku<id>" key, product rows by their "product<id>"
                // key.
                if (!state.chkProducts.isChecked && !state.selectedProducts.contains("sku$skuId")) {
                    continue
                }
            } else {
                val state = ActivityReportRoot
                if (!state.chkProducts.isChecked && !state.selectedProducts.contains("product$id")) {
                    continue
                }
            }

            val date = getCursorString(inOutCursor, InOutTable.instance.dateTimeColumn)
            // The stored date text is turned into milliseconds so it can be compared with
            // startDate and endDate.
            val dateLong = AppUtils.parseTimeToMillis(date)

            val input = getCursorDouble(inOutCursor, "input")
            val output = getCursorDouble(inOutCursor, "output")
            val price = getCursorDouble(inOutCursor, "price")

            // With no date range, every row adds to the root totals, and on the details screen
            // also gets a list entry. With a date range, rows outside it are skipped. Rows inside
            // it go to the list on the details screen and to the totals anywhere else.
            if (!(ActivityReportRoot.hasDateRange && ActivityReportRoot.startDate <= dateLong && ActivityReportRoot.endDate >= dateLong)) {
                if (ActivityReportRoot.hasDateRange) {
                    continue
                }

                addStockTotals(
                    inOutCursor,
                    id,
                    price,
                    input,
                    output
                )

                if (activity is ActivityReportDetails) {
                    addInOutEntry(
                        input,
                        output,
                        inOutCursor,
                        activity
                    )
                }
                continue
            }

            if (activity is ActivityReportDetails) {
                addInOutEntry(input, output, inOutCursor, activity)
            } else {
                addStockTotals(
                    inOutCursor,
                    id,
                    price,
                    input, output
                )
            }
        }
        inOutCursor.close()

        if (activity is ActivityReportDetails) {
            val details = activity

            // The header row goes in at index 0, ahead of the data rows already exported, and the
            // details activity is then closed.
            if (details.exportExcel) {
                addInOutDetail(0)
                details.finish()
            }
        }
    }

    /**
     * Adds one in/out row to the root quantity sums and money totals. The quantity is turned into
     * main units, but the money total uses the raw input or output. Example: input 24 sub units,
     * zarib 12, price 10 adds 2 to inputSum and 240 to inputTotal.
     */
    private fun addStockTotals(
        cursor: Cursor, id: Long,
        price: Double, input: Double, output: Double
    ) {
        var amount = Math.max(
            getCursorDouble(cursor, "input"), getCursorDouble(
                cursor, "output"
            )
        )

        // The division happens only for sub-unit rows with a positive zarib; ProductDao.getZarib
        // is called twice for the same id.
        if (getCursorInt(cursor, "is_sub") == 1) {
            if (ProductDao.getZarib(id) > 0) {
                amount /= ProductDao.getZarib(id)
            }
        }
        // A row with input above zero counts only as input, even if output is also set. A row with
        // both at zero adds nothing.
        if (input > 0) {
            ActivityReportRoot.inputSum += amount
            ActivityReportRoot.inputTotal += input * price
        } else if (output > 0) {
            ActivityReportRoot.outputSum += amount
            ActivityReportRoot.outputTotal += output * price
        }
    }

    /**
     * Sends one in/out row to the list or the export, filtered by report key. The INPUT report
     * drops rows with zero input and the OUTPUT report drops rows with zero output; other keys
     * keep every row.
     */
    private fun addInOutEntry(
        input: Double,
        output: Double,
        cursor: Cursor,
        details: ActivityReportDetails
    ) {
        if (input == 0.0 && details.reportKey == ReportKeys.INPUT) {
            return
        }
        if (output == 0.0 && details.reportKey == ReportKeys.OUTPUT) {
            return
        }
        if (details.exportExcel) {
            addInOutDetail(getCursorLong(cursor, "in_out_id"))
        } else {
            buildInOutRow(cursor)
        }
    }

    /**
     * Finds products and SKUs whose stock has fallen to or below their min_inventory. It runs in
     * two passes, products then SKUs, over the same shared items list and excelArray, then sorts
     * the list by stock.
     */
    fun buildLowInventoryReport(activity: Activity) {
        val state = ActivityReportRoot
        val inventoryRows = InventoryDao.loadStoreInventory()

        // 1. Products that are not advanced
        var cursor =
            SupermarketApp.database
                .rawQuery(
                    "SELECT * FROM product WHERE " + ProductDao.removeColumn + " =0",
                    null
                )

        while (cursor.moveToNext()) {
            // Rows flagged as advanced products are skipped in this pass.
            val isAdvanced = getCursorInt(cursor, "is_advanced_product") == 1
            if (isAdvanced) {
                continue
            }

            val productId = getCursorLong(cursor, "product_id")
            val minInventory = getCursorDouble(cursor, "min_inventory")
            val zarib = getCursorDouble(cursor, "zarib")

            // A min_inventory of zero means no threshold is set, so the product is never reported
            // as low.
            if (minInventory == 0.0) {
                continue
            }

            // This is the same last-match scan as buildProductSummary; a product with no inventory
            // row keeps a fresh Totals.
            var totals = Models.Totals()
            for (inventoryTotals in inventoryRows) {
                if (inventoryTotals.productId == productId) {
                    totals = inventoryTotals
                }
            }

            var stock = totals.balance
            if (zarib != 0.0) {
                // Unlike buildProductSummary, the sub-unit share is added even when negative.
                // Example: balance 5, subBalance 6, zarib 12 gives stock 5 + 0.5 = 5.5.
                stock = totals.balance + (totals.subBalance / zarib)
            }
            // Stock equal to min_inventory still counts as low; only stock strictly above it is
            // skipped.
            if (stock > minInventory) {
                continue
            }

            // Outside the details screen each low item only raises lowInventoryCount.
            if (activity !is ActivityReportDetails) {
                state.lowInventoryCount++
                continue
            }

            val details = activity
            // If the selection check throws, the exception is swallowed and the product falls
            // through to being listed.
            try {
                if (!details.includeSummary && !state.selectedProducts.contains("product$productId")) {
                    continue
                }
            } catch (ignore: Exception) {
            }

            if (details.exportExcel) {
                // Export cells are name, stock, barcode and unit, in the order the header at the
                // end of this method labels them.
                val row = ExcelRow()

                row.addCell(getCursorString(cursor, "name"))
                val stockStr: String = PriceFormatter.format2(stock)
                row.addCell(stockStr)
                row.addCell(getCursorString(cursor, "bar_code"))
                row.addCell(getCursorString(cursor, "unit"))

                state.excelArray.add(row)
                continue
            }

            val item = ActivityReportDetails.ReportItem()
            item.extraValue = productId
            item.title = getCursorString(cursor, "name")

            var unit = getCursorString(cursor, "unit")
            item.subtitle =
                activity.getString(R.string.amount) + " : " + PriceFormatter.formatPlain(
                    stock
                ) + " " + unit
            item.tag = "product_"
            item.targetActivity = ActivityViewProduct::class.java
            item.extraKey = "product_id"
            item.note = SupermarketApp.context.getString(R.string.view)
            item.timestamp = getCursorLong(cursor, ProductDao.idColumn)
            // value holds the numeric stock so the list can be sorted by it below.
            item.value = stock
            ActivityReportDetails.items.add(item)
        }
        cursor.close()

        // 2. Check SKUs
        cursor =
            SupermarketApp.database
                .rawQuery(
                    "SELECT * FROM sku WHERE " + SkuRepo.removeColumn + " =0",
                    null
                )
        // In the second pass SKUs are checked against their own min_inventory; a zero threshold
        // again means never low.
        while (cursor.moveToNext()) {
            val skuId = getCursorLong(cursor, "sku_id")
            val productId = getCursorLong(cursor, "product_id")
            val minInventory = getCursorDouble(cursor, "min_inventory")
            if (minInventory == 0.0) {
                continue
            }

            // SKU stock is only the balance of its own inventory row, with no sub-unit conversion.
            val totals = InventoryDao.getSkuRow(
                skuId
            )

            val stock: Double = totals.balance
            if (stock > minInventory) {
                continue
            }

            if (activity !is ActivityReportDetails) {
                state.lowInventoryCount++
                continue
            }
            val details = activity
            try {
                if (!details.includeSummary && !state.selectedProducts.contains("sku$skuId")) {
                    continue
                }
            } catch (ignore: Exception) {
            }

            if (details.exportExcel) {
                val row = ExcelRow()

                row.addCell(getCursorString(cursor, "name"))
                val stockStr: String = PriceFormatter.format2(stock)
                row.addCell(stockStr)
                row.addCell(getCursorString(cursor, "bar_code"))
                // The unit cell for a SKU is its parent product's main unit.
                row.addCell(ProductDao.getUnit(getCursorLong(cursor, "product_id")))

                state.excelArray.add(row)
                continue
            }

            val mainUnit = ProductDao.getUnit(productId)
            val item = ActivityReportDetails.ReportItem()
            item.extraValue = skuId
            item.title = getCursorString(cursor, "name")
            item.subtitle =
                activity.getString(R.string.amount) + " : " + PriceFormatter.formatPlain(
                    stock
                ) + " " + mainUnit
            item.tag = "product_"
            item.targetActivity = ActivityViewSKU::class.java
            item.extraKey = "sku_id"
            item.note =
                SupermarketApp.context.getString(R.string.view)

            item.timestamp = getCursorLong(cursor, SkuRepo.idColumn)
            item.value = stock
            ActivityReportDetails.items.add(item)
        }
        cursor.close()

        // Sorts the whole shared items list in ascending order of value, so the lowest stock comes
        // first. The sort also covers rows added before this method ran, and it runs whichever
        // activity called.
        Collections.sort(
            ActivityReportDetails.items,
            Comparator { o1: ActivityReportDetails.ReportItem, o2: ActivityReportDetails.ReportItem ->
                o1.value.compareTo(o2.value)
            })


        if (activity !is ActivityReportDetails) {
            return
        }

        val details = activity
        if (details.exportExcel) {
            val row = ExcelRow()

            row.addCell(
                SupermarketApp.context.getString(R.string.product_name)
            )
            row.addCell(
                SupermarketApp.context.getString(R.string.amount)
            )
            row.addCell(
                SupermarketApp.context
                    .getString(R.string.bar_code_product)
            )
            row.addCell(
                SupermarketApp.context.getString(R.string.description)
            )

            // The header is inserted at index 0 after all data rows are in, then the details
            // activity is closed.
            state.excelArray.add(0, row)
            details.finish()
        }
    }

    /**
     * Lists stock-in rows whose expiry falls within each product's or SKU's warning window. On the
     * root screen it counts distinct ids; on the details screen it lists or exports the rows,
     * sorted by expiry.
     */
    fun buildExpiryReport(activity: Activity) {
        val state = ActivityReportRoot
        val inOutCursor =
            SupermarketApp.database
                .rawQuery(
                    "SELECT * FROM in_out WHERE remove = 0 " + SupermarketApp.sqlFilter, null
                )
        // Holds the distinct SKU or product ids already counted, so repeated rows count once
        // toward expiryCount.
        val countedList = ArrayList<Long>()

        while (inOutCursor.moveToNext()) {
            val input = getCursorDouble(inOutCursor, "input")
            // Only rows that still hold unfinished incoming stock, with a product id and a
            // non-empty expiry_date, go on.
            if (input == 0.0) {
                continue
            }

            val isFinish = getCursorInt(inOutCursor, "is_finish")
            if (isFinish == 1) {
                continue
            }

            if (getCursorLong(inOutCursor, "product_id") == 0L) {
                continue
            }

            val expiry = getCursorString(inOutCursor, "expiry_date")
            if (expiry.length == 0) {
                continue
            }

            val productId = getCursorLong(inOutCursor, "product_id")
            // The same ProductDao.isColumnZero test as addInOutTotals must pass for the row's
            // product.
            if (!ProductDao.isColumnZero(productId)) {
                continue
            }


            val skuId = getCursorLong(inOutCursor, "sku_id")
            val expiryType =
                getCursorInt(inOutCursor, "expiry_date_type")

            var expireDate = ""
            var expireOffset: Long = 0
            // The warning offset comes from the SKU when there is one, skipping inactive SKUs, and
            // from the product otherwise. With neither, it stays at 0.
            if (skuId > 0) {
                if (!SkuRepo.isActive(skuId)) {
                    continue
                }
                expireOffset = SkuRepo.getMinExpire(skuId)
            } else if (productId > 0) {
                expireOffset = ProductDao.getMinExpire(productId)
            }

            // The row's expiry_date_type picks which calendar's today is shifted forward by the
            // offset to give the warning cut-off.
            if (expiryType == MyDateView.typePersian) {
                val persianDate = AppUtils.getPersianDate()
                expireDate =
                    AppUtils.shiftPersianDateNumber(
                        persianDate,
                        expireOffset.toInt()
                    ).toString()
            } else {
                val gregorianDate = AppUtils.getTodayGregorian()
                expireDate =
                    AppUtils.shiftPersianDateNumber(
                        gregorianDate,
                        expireOffset.toInt()
                    ).toString()
            }

            // A row is skipped when its expiry date number is later than the cut-off, so only rows
            // expiring on or before it remain.
            if (expireDate.toInt() < AppUtils.parseNumericDate(expiry)) {
                continue
            }

            if (activity !is ActivityReportDetails) {
                // A SKU row counts its SKU id; a row without a SKU counts its product id.
                if (skuId > 0 && !countedList.contains(skuId)) {
                    countedList.add(skuId)
                }
                if (skuId == 0L && productId > 0 && !countedList.contains(productId)) {
                    countedList.add(productId)
                }
                continue
            }

            // A SKU row must pass both the product key and the SKU key when includeSummary is off.
            // Any exception from these checks is swallowed and the row is listed.
            try {
                val details = activity
                if (!details.includeSummary && !state.selectedProducts.contains("product$productId")) {
                    continue
                }
                if (skuId > 0 && !details.includeSummary && !state.selectedProducts.contains("sku$skuId")) {
                    continue
                }
            } catch (ignore: Exception) {
            }

            val details = activity
            if (details.exportExcel) {
                val row = ExcelRow()
                // SKU rows export name, SKU stock, barcode and SKU code; product rows export name,
                // product stock, info and invoiceInfo.
                if (skuId > 0) {
                    val skuEntity = LedgerQueries.loadSku(skuId)
                    row.addCell(skuEntity.name)
                    val stockStr: String =
                        PriceFormatter.format2(
                            InventoryDao.getSkuRow(
                                skuId
                            ).balance
                        )
                    row.addCell(stockStr)
                    row.addCell(skuEntity.barCode)
                    row.addCell(skuEntity.skuCode)
                } else {
                    val product = LedgerQueries.loadProduct(productId)
                    row.addCell(product.name)
                    val stockStr: String =
                        PriceFormatter.format2(
                            InventoryDao.getProductTotalsRow(
                                productId
                            ).balance
                        )
                    row.addCell(stockStr)
                    row.addCell(product.info)
                    row.addCell(product.invoiceInfo)
                }
                state.excelArray.add(row)
                continue
            }

            // The screen row always shows the product, even for a SKU row, and opens the in/out
            // record through in_out_id.
            val product = LedgerQueries.loadProduct(productId)
            val item = ActivityReportDetails.ReportItem()
            item.extraValue = getCursorLong(
                inOutCursor, "in_out_id"
            )
            item.title =
                product.name + " (" + AppUtils.wrapSmallFont(
                    ("" + activity.getString(R.string.expiry_date) + " " + getCursorString(
                        inOutCursor,
                        "expiry_date"
                    ))
                ) + ")"
            item.subtitle = (activity.getString(R.string.inventory) + " : " + PriceFormatter.formatPlain(
                InventoryDao.getProductTotalsRow(
                    productId
                ).balance
            ) + " " + product.unit)

            item.tag = "product_"
            item.targetActivity = ActivityViewInOut::class.java
            item.extraKey = "in_out_id"
            item.note = SupermarketApp.context.getString(R.string.view)

            item.timestamp = product.id
            // count holds the expiry date as a number, which the sort below uses to put the
            // earliest expiry first.
            item.count =
                AppUtils.parseNumericDate(getCursorString(inOutCursor, "expiry_date"))
            ActivityReportDetails.items.add(item)
        }
        inOutCursor.close()

        // expiryCount is set on every call, including from the details screen, where countedList
        // stays empty.
        state.expiryCount = countedList.size

        Collections.sort(
            ActivityReportDetails.items,
            Comparator { o1: ActivityReportDetails.ReportItem, o2: ActivityReportDetails.ReportItem ->
                o1.count.compareTo(o2.count)
            })

        if (activity !is ActivityReportDetails) {
            return
        }
        val details = activity
        if (details.exportExcel) {
            val row = ExcelRow()

            row.addCell(
                SupermarketApp.context.getString(R.string.product_name)
            )
            row.addCell(
                SupermarketApp.context.getString(R.string.amount)
            )
            row.addCell(
                SupermarketApp.context.getString(R.string.bar_code_product)
            )
            row.addCell(
                SupermarketApp.context.getString(R.string.description)
            )

            // The header goes in at index 0 above the exported rows, then the details activity is
            // closed.
            state.excelArray.add(0, row)
            details.finish()
        }
    }

    /**
     * Passing 0 inserts the product export header at index 0 of excelArray. Any other id appends
     * that product's data row. Callers add data rows first and the header last.
     */
    fun addProductDetail(productId: Long) {
        if (productId == 0L) {
            // header
            val row = ExcelRow()

            row.addCell(
                SupermarketApp.context.getString(R.string.row_number)
            )
            row.addCell(
                SupermarketApp.context
                    .getString(R.string.product_name)
            )
            row.addCell(
                SupermarketApp.context.getString(R.string.barcode)
            )
            row.addCell(
                SupermarketApp.context.getString(R.string.category)
            )
            row.addCell(
                SupermarketApp.context
                    .getString(R.string.start_inventory)
            )
            row.addCell(
                SupermarketApp.context.getString(R.string.input_value)
            )
            row.addCell(
                SupermarketApp.context
                    .getString(R.string.output_value)
            )
            row.addCell(
                SupermarketApp.context.getString(R.string.final_inventory)
            )
            row.addCell(
                SupermarketApp.context.getString(R.string.purchase_price) + " (" + SupermarketApp
                    .currency + ")"
            )
            row.addCell(
                SupermarketApp.context.getString(R.string.sale_price) + " (" + SupermarketApp
                    .currency + ")"
            )
            row.addCell(
                SupermarketApp.context.getString(R.string.secondary_sale_price) + " (" + SupermarketApp
                    .currency + ")"
            )
            row.addCell(
                SupermarketApp.context.getString(R.string.bar_code_product)
            )
            row.addCell(
                SupermarketApp.context.getString(R.string.description)
            )
            ActivityReportRoot.excelArray.add(0, row)
        } else {
            val product = LedgerQueries.loadProduct(productId)

            val row = ExcelRow()
            // The first cell holds the product id.
            row.addCell(product.id.toString() + "")
            row.addCell(product.name)
            row.addCell(product.barCode)
            row.addCell(ProductCategory.getCategoryPath(productId))
            // The product's totals row feeds three quantity cells, and each is formatted by
            // formatQuantity so main and sub units share one cell.
            val ts = InventoryDao.getProductTotalsRow(
                productId
            )
            row.addCell(
                formatQuantity(
                    ts.input,
                    ts.subInput,
                    product.unit,
                    product.unitSub,
                    product.zarib
                )
            )
            row.addCell(
                formatQuantity(
                    ts.output,
                    ts.subOutput,
                    product.unit,
                    product.unitSub,
                    product.zarib
                )
            )
            row.addCell(
                formatQuantity(
                    ts.balance,
                    ts.subBalance,
                    product.unit,
                    product.unitSub,
                    product.zarib
                )
            )
            row.addCell(product.unit)
            row.addCell(product.buyPrice.toString() + "")
            row.addCell(product.sellPrice.toString() + "")
            row.addCell(product.tax.toString() + "")
            row.addCell(product.info)
            row.addCell(product.invoiceInfo)
            ActivityReportRoot.excelArray.add(row)
        }
    }

    /**
     * Passing 0 inserts the in/out export header at index 0 of excelArray. Any other id loads that
     * in/out record and appends its row.
     */
    fun addInOutDetail(inOutId: Long) {
        if (inOutId == 0L) {
            // header
            val row = ExcelRow()

            row.addCell(
                SupermarketApp.context.getString(R.string.row_number)
            )
            row.addCell(
                SupermarketApp.context
                    .getString(R.string.product)
            )
            row.addCell(
                SupermarketApp.context.getString(R.string.selling_price) + " (" + SupermarketApp
                    .currency + ")"
            )
            row.addCell(
                SupermarketApp.context.getString(R.string.value)
            )
            row.addCell(
                SupermarketApp.context.getString(R.string.unit)
            )
            row.addCell(
                SupermarketApp.context.getString(R.string.date)
            )
            row.addCell(
                SupermarketApp.context.getString(R.string.description)
            )
            row.addCell(
                SupermarketApp.context.getString(R.string.paid)
            )
            row.addCell(
                SupermarketApp.context.getString(R.string.expiry_date)
            )
            row.addCell(
                SupermarketApp.context.getString(R.string.warehouse)
            )

            ActivityReportRoot.excelArray.add(0, row)
        } else {
            val inOut = LedgerQueries.loadInOut(inOutId)
            val row = ExcelRow()
            val productId = inOut.productId
            val skuId = inOut.skuId
            val isSub = inOut.isSub == 1
            row.addCell("" + inOut.id)
            // The product cell holds the product name, followed by " - " and the SKU name when the
            // record has a SKU.
            row.addCell("" + (if (skuId > 0) ProductDao.getProductName(productId) + " - " + SkuRepo.getName(skuId) else ProductDao.getProductName(productId)))
            row.addCell("" + inOut.fee)
            // The quantity cell is the larger of input and output, and its unit follows isSub.
            row.addCell("" + Math.max(inOut.input, inOut.output))
            if (isSub) {
                row.addCell("" + ProductDao.getUnitSub(productId))
            } else {
                row.addCell("" + ProductDao.getUnit(productId))
            }
            row.addCell("" + inOut.price)
            row.addCell("" + inOut.off)
            row.addCell(inOut.info)
            row.addCell(inOut.expiryDate)
            // The last cell holds the name of the record's person.
            row.addCell(PersonDao.getName(inOut.personId))
            ActivityReportRoot.excelArray.add(row)
        }
    }

    /**
     * Renders a main-unit and sub-unit quantity pair as text. It splits the pair through
     * ProductDao.splitByUnit and shows only the nonzero parts.
     */
    fun formatQuantity(
        qty: Double,
        subQty: Double,
        unit: String,
        subUnit: String,
        zarib: Double
    ): String {
        // A zarib of zero means no sub unit is used, so qty is printed in the main unit and subQty
        // is ignored.
        if (zarib == 0.0) {
            return PriceFormatter.format2(qty) + " " + unit
        }
        val split = ProductDao.splitByUnit(qty, subQty, zarib)
        // If both parts are zero the text is "0 " plus the main unit. If only one part is nonzero,
        // only that part is shown with its unit. If both are nonzero they are joined by the
        // localized "and", for example format2 of the balance, the unit, "and", then format2 of
        // the sub balance and the sub unit.
        return if (split.balance == 0.0 || split.subBalance == 0.0) {
            if (split.balance == 0.0) {
                if (split.subBalance == 0.0) {
                    "0 $unit"
                } else {
                    PriceFormatter.format2(split.subBalance) + " " + subUnit
                }
            } else {
                PriceFormatter.format2(split.balance) + " " + unit
            }
        } else PriceFormatter.format2(split.balance) + " " + unit + " " + SupermarketApp.context
            .getString(R.string.and) + " " + PriceFormatter.format2(split.subBalance) + " " + subUnit
    }

    /**
     * Amounts of the period's pay_recive rows whose given side (receiver_id or payer_id) is self,
     * with the same period test as ReportRowLoader2.loadPayRecives. The four fund-section loaders
     * below count or sum them into the shared state.
     */
    private fun selfPayReciveAmounts(selfColumn: String): ArrayList<Double> {
        val root = ActivityReportRoot
        val amounts = ArrayList<Double>()
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM pay_recive WHERE remove = 0 AND $selfColumn = ? " + SupermarketApp.sqlFilter,
            arrayOf("${Constants.SELF_PERSON_ID}")
        )
        while (cursor.moveToNext()) {
            val time = AppUtils.parseTimeToMillis(getCursorString(cursor, PayReceiveTable.dateTimeColumn))
            // Rows outside the date range are dropped only when a range is set; with no range
            // every row is kept.
            if (root.hasDateRange && !(root.startDate <= time && root.endDate >= time)) continue
            amounts.add(getCursorDouble(cursor, "amount"))
        }
        cursor.close()
        return amounts
    }

    /**
     * Each of the four loaders below runs its own query through selfPayReciveAmounts. Counts come
     * from the list size, and amounts come from a sumPrecise fold that gives 0.0 for an empty
     * list.
     */
    fun loadReceiveCount(activity: Activity) {
        ActivityReportRoot.receivedCount = selfPayReciveAmounts("receiver_id").size.toLong()
    }

    fun loadPayCount(activity: Activity) {
        ActivityReportRoot.payedCount = selfPayReciveAmounts("payer_id").size.toLong()
    }

    fun loadReceivedAmount(activity: Activity) {
        ActivityReportRoot.receivedAmount = selfPayReciveAmounts("receiver_id").fold(0.0) { sum, a -> AppUtils.sumPrecise(sum, a) }
    }

    fun loadPayedAmount(activity: Activity) {
        ActivityReportRoot.payedAmount = selfPayReciveAmounts("payer_id").fold(0.0) { sum, a -> AppUtils.sumPrecise(sum, a) }
    }
}
