/*
 * Builds the figures behind the report screens from the in_out and inventory tables. Each public
 * method either adds totals into the static fields of ActivityReportRoot or, when called from
 * ActivityReportDetails, turns each matching record into a list item or an Excel row. All filter
 * state comes from ActivityReportRoot: the three "all" check boxes, the selected person, product
 * and service sets, and the date range. Export runs follow a fixed order: data rows are appended
 * first, then a header is inserted at index 0, then the details activity is finished.
 */
package app.report.rows

import android.app.Activity
import buysell.BuySellRepository
import database.Records
import export.ExcelRow
import app.inout.InOutTable
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.input_output.ActivityViewInOut
import ir.zallemex.supermarket.product.product.ActivityViewProduct
import ir.zallemex.supermarket.product.product.ProductDao
import ir.zallemex.supermarket.product.product.sku.ActivityViewSKU
import ir.zallemex.supermarket.report.report_all.ActivityReportDetails
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import app.person.balance.PersonDao
import service.ServiceRepo
import sku.SkuRepo
import tools.AppUtils

import tools.Extensions as CursorUtils
import tools.PriceFormatter
import kotlin.math.abs

/**
 * Holds no fields of its own; every total and list it fills lives on ActivityReportRoot or
 * ActivityReportDetails.
 */
object ReportLoader {

    /**
     * Works in two passes. The first pass collects the in_out_id of every row that passes the
     * filters and the date range. The second pass either adds benefit and discount totals (root
     * activity) or builds one detail item or export row per id (details activity). Activities of
     * any other type collect ids but produce nothing.
     */
    fun loadReport(activity: Activity) {
        // ReportAmounts supplies the per-row amount through inOutAmount, which both passes use for
        // each collected id.
        val activityManager = ReportAmounts
        // Ids keep the cursor order, which is by product_id, so detail items and export rows come
        // out grouped by product.
        val invoiceList = ArrayList<Long>()
        // Holds each buy_sell id already counted, so an invoice with several in_out rows adds its
        // discount only once.
        val buySellIds = ArrayList<Long>()

        val report = ActivityReportRoot

        // All persons, products and services selected: only availability and date range are checked
        if (report.chkPersons.isChecked &&
            report.chkProducts.isChecked &&
            report.chkServices.isChecked
        ) {
            // SupermarketApp.sqlFilter is joined directly after the remove = 0 condition, so its
            // text has to read as a continuation of that WHERE clause.
            val columnDateTime = InOutTable.instance.dateTimeColumn
            val query = "SELECT in_out_id , product_id , sku_id , service_id , output, " +
                    columnDateTime + " FROM in_out where remove = 0 " + SupermarketApp.sqlFilter +
                    " order by product_id"
            val cursor = SupermarketApp.database.rawQuery(query, null)

            while (cursor.moveToNext()) {
                val output = CursorUtils.getCursorDouble(cursor, "output")
                // Rows with zero output are skipped, so they never reach the totals or the detail
                // list.
                if (output == 0.0) continue
                val productId = CursorUtils.getCursorLong(cursor, "product_id")
                val skuId = CursorUtils.getCursorLong(cursor, "sku_id")
                val serviceId = CursorUtils.getCursorLong(cursor, "service_id")

                // The SKU id is checked first, then the product id, then the service id, so a row
                // carrying both a SKU and a product is judged by the SKU alone. A row with none of
                // the three ids is dropped.
                val isAvailable = when {
                    skuId > 0L -> SkuRepo.isActive(skuId)
                    productId > 0L -> ProductDao.isColumnZero(productId)
                    serviceId > 0L -> ServiceRepo.isActive(serviceId)
                    else -> false
                }
                if (!isAvailable) continue

                val dateTime = CursorUtils.getCursorString(cursor, InOutTable.instance.dateTimeColumn)
                // The stored date-time text is turned into milliseconds so it can be compared with
                // startDate and endDate.
                val timestamp = AppUtils.parseTimeToMillis(dateTime)

                // Both range ends are inclusive. When hasDateRange is false every row is kept;
                // when it is true, rows outside the range are dropped.
                if (report.hasDateRange &&
                    report.startDate <= timestamp &&
                    report.endDate >= timestamp
                ) {
                    invoiceList.add(CursorUtils.getCursorLong(cursor, "in_out_id"))
                } else if (!report.hasDateRange) {
                    invoiceList.add(CursorUtils.getCursorLong(cursor, "in_out_id"))
                }
            }
            // The cursor is closed only after the loop ends, so an exception thrown inside the
            // loop leaves it open.
            cursor.close()

        } else {
            // Detailed filtering mode
            val allPersons = report.chkPersons.isChecked
            // Each "all" flag skips its selection check below, but the active checks for SKUs,
            // products and services still apply.
            val allProducts = report.chkProducts.isChecked
            val allServices = report.chkServices.isChecked

            val columnDateTime = InOutTable.instance.dateTimeColumn
            val query = "SELECT in_out_id , product_id , sku_id , service_id , output, " +
                    columnDateTime + ", person_id FROM in_out where remove = 0 " +
                    SupermarketApp.sqlFilter + " order by product_id"
            // This query also reads person_id, because the person filter needs it.
            val cursor = SupermarketApp.database.rawQuery(query, null)

            while (cursor.moveToNext()) {
                val output = CursorUtils.getCursorDouble(cursor, "output")
                if (output == 0.0) continue

                val productId = CursorUtils.getCursorLong(cursor, "product_id")
                val skuId = CursorUtils.getCursorLong(cursor, "sku_id")
                val serviceId = CursorUtils.getCursorLong(cursor, "service_id")
                val personId = CursorUtils.getCursorLong(cursor, "person_id")

                // With person filtering on, a row is kept only if its person_id is in
                // selectedPersons.
                if (!allPersons && !report.selectedPersons.contains(personId)) continue

                // Selected products are matched by string keys of the form "sku<id>" and
                // "product<id>", for example "sku7" or "product12". Services are matched by their
                // numeric id.
                val isFiltered = when {
                    skuId > 0L -> (allProducts || report.selectedProducts.contains("sku$skuId")) &&
                            SkuRepo.isActive(skuId)
                    // Unlike the first branch, a row with no SKU or product id is kept only if it
                    // has a service id that is selected (or all services are checked) and active.
                    productId > 0L -> (allProducts || report.selectedProducts.contains("product$productId")) &&
                            ProductDao.isColumnZero(productId)
                    else -> serviceId > 0L &&
                            (allServices || report.selectedServices.contains(serviceId)) &&
                            ServiceRepo.isActive(serviceId)
                }
                if (!isFiltered) continue

                val dateTime = CursorUtils.getCursorString(cursor, InOutTable.instance.dateTimeColumn)
                val timestamp = AppUtils.parseTimeToMillis(dateTime)

                if (report.hasDateRange &&
                    report.startDate <= timestamp &&
                    report.endDate >= timestamp
                ) {
                    invoiceList.add(CursorUtils.getCursorLong(cursor, "in_out_id"))
                } else if (!report.hasDateRange) {
                    invoiceList.add(CursorUtils.getCursorLong(cursor, "in_out_id"))
                }
            }
            cursor.close()
        }

        // Only deductAmount is reset here. benefitTotal is only added to, so its starting value
        // comes from the state before this call.
        report.deductAmount = 0.0

        for (listId in invoiceList) {
            when (activity) {
                is ActivityReportRoot -> {
                    // sumPrecise is used for every running money total so that repeated additions
                    // go through the same helper.
                    report.benefitTotal = AppUtils.sumPrecise(report.benefitTotal, activityManager.inOutAmount(listId))
                    // Reads the buy_sell_id column of the in_out row to find the invoice the row
                    // belongs to.
                    val buySellId = InOutTable.instance.getLongValue(
                        "in_out",
                        "buy_sell_id",
                        listId
                    )
                    // Each invoice discount is counted only once
                    if (!buySellIds.contains(buySellId)) {
                        buySellIds.add(buySellId)
                        val discountPercent = BuySellRepository.instance.getDoubleValue(
                            "buy_sell",
                            "off_percent",
                            buySellId
                        )
                        // A positive off_percent takes priority; otherwise the flat off value of
                        // the invoice is added as is.
                        if (discountPercent > 0) {
                            val baseAmount = BuySellRepository.instance.getDoubleValue(
                                "buy_sell",
                                "amount",
                                buySellId
                            )
                            // The stored amount is treated as the price after the percentage was
                            // taken off, and the removed part is rebuilt from it. For example,
                            // amount 90 with 10 percent gives 9000 / 90 = 100, minus 90 = 10.
                            val discount = AppUtils.divideMoney(
                                100 * baseAmount,
                                AppUtils.sumPrecise(100.0, -discountPercent)
                            ) - baseAmount
                            report.deductAmount = AppUtils.sumPrecise(report.deductAmount, discount)
                        } else {
                            val discount = BuySellRepository.instance.getDoubleValue(
                                "buy_sell",
                                "off",
                                buySellId
                            )
                            report.deductAmount = AppUtils.sumPrecise(report.deductAmount, discount)
                        }
                    }
                }
                is ActivityReportDetails -> {
                    // The exportExcel flag on the details activity chooses between spreadsheet
                    // rows and on-screen items for the same ids.
                    if (activity.exportExcel) {
                        addDetailRow(listId, activityManager.inOutAmount(listId))
                    } else {
                        createInOutItem(listId, activityManager.inOutAmount(listId))
                    }
                }
            }
        }
        buySellIds.clear()
        // The header is written last but inserted at index 0, so it ends up above the data rows.
        // The activity is then closed once the export list is complete.
        if (activity is ActivityReportDetails && activity.exportExcel) {
            addDetailRow(0L, 0.0)
            activity.finish()
        }
    }

    /**
     * Write one invoice item, or the header row for id 0, to the Excel export list.
     */
    fun addDetailRow(inOutId: Long, inOutAmount: Double) {
        // An id of 0 stands for the header row, whose nine cells line up with the nine data cells
        // written below.
        if (inOutId == 0L) {
            val row = ExcelRow()
            row.addCell(SupermarketApp.context.getString(R.string.work_face_in_out))
            row.addCell(SupermarketApp.context.getString(R.string.name))
            row.addCell(SupermarketApp.context.getString(R.string.output))
            row.addCell(SupermarketApp.context.getString(R.string.product_service_label))
            row.addCell(SupermarketApp.context.getString(R.string.price))
            row.addCell(SupermarketApp.context.getString(R.string.settlement))
            row.addCell(SupermarketApp.context.getString(R.string.person))
            row.addCell(SupermarketApp.context.getString(R.string.date))
            row.addCell(SupermarketApp.context.getString(R.string.note))
            // Inserting at index 0 lets callers add the header after all data rows and still have
            // it first.
            ActivityReportRoot.excelArray.add(0, row)
        } else {
            val row = ExcelRow()
            // The id is a Long joined into the SQL text, so only a number can end up in the query.
            val cursor = SupermarketApp.database.rawQuery(
                "SELECT * FROM in_out WHERE in_out_id = " + inOutId,
                null
            )
            // If no in_out row matches, an empty ExcelRow is still appended at the end.
            if (cursor.moveToFirst()) {
                val personId = CursorUtils.getCursorLong(cursor, "person_id")
                val productId = CursorUtils.getCursorLong(cursor, "product_id")
                val skuId = CursorUtils.getCursorLong(cursor, "sku_id")
                val serviceId = CursorUtils.getCursorLong(cursor, "service_id")
                val isMultiUnit = CursorUtils.getCursorInt(cursor, "is_sub") == 1

                val itemName: String
                val itemUnit: String

                // A SKU row takes its name from SkuRepo but its unit from the parent product's
                // main unit. A product row uses the sub unit only when is_sub equals 1.
                when {
                    skuId > 0L -> {
                        itemName = SkuRepo.getName(skuId)
                        itemUnit = ProductDao.getUnit(productId)
                    }
                    productId > 0L -> {
                        itemName = ProductDao.getProductName(productId)
                        itemUnit = if (isMultiUnit) ProductDao.getUnitSub(productId)
                        else ProductDao.getUnit(productId)
                    }
                    else -> {
                        itemName = ServiceRepo.getName(serviceId)
                        itemUnit = ServiceRepo.getUnit(serviceId)
                    }
                }

                row.addCell("" + CursorUtils.getCursorLong(cursor, "in_out_id"))
                row.addCell(itemName)
                row.addCell("" + CursorUtils.getCursorDouble(cursor, "output"))
                row.addCell(itemUnit)
                row.addCell("" + CursorUtils.getCursorDouble(cursor, "price"))
                // The amount from ReportAmounts goes into the column headed settlement, not a
                // value read from the in_out row.
                row.addCell("" + inOutAmount)
                row.addCell(PersonDao.getName(personId))
                row.addCell(CursorUtils.getCursorString(cursor, InOutTable.instance.dateTimeColumn))
                // The last two cells read the date-time and info columns named by InOutTable,
                // matching the date and note header cells.
                row.addCell(CursorUtils.getCursorString(cursor, InOutTable.instance.infoColumn))
            }
            cursor.close()
            ActivityReportRoot.excelArray.add(row)
        }
    }

    // ------------------------------------------------------------------
    // Detail view item creator
    // ------------------------------------------------------------------

    /**
     * Create one invoice item row for [ActivityReportDetails].
     */
    fun createInOutItem(inOutId: Long, inOutAmount: Double): ActivityReportDetails.ReportItem {
        // The item is created before the lookup, so the caller always gets an item back, even when
        // no row matches.
        val item = ActivityReportDetails.ReportItem()
        // app refers to the SupermarketApp companion, which provides the database, context and
        // currency used below.
        val app = SupermarketApp.Companion
        val cursor = app.database.rawQuery(
            "SELECT * FROM in_out WHERE in_out_id = " + inOutId,
            null
        )
        // The item is added to items even when no row matches, in which case its fields keep
        // their defaults.
        if (cursor.moveToFirst()) {
            val productId = CursorUtils.getCursorLong(cursor, "product_id")
            val skuId = CursorUtils.getCursorLong(cursor, "sku_id")
            val serviceId = CursorUtils.getCursorLong(cursor, "service_id")
            val isMultiUnit = CursorUtils.getCursorInt(cursor, "is_sub") == 1

            val itemName: String
            val utl: String

            // In this method itemName ends up holding the unit and utl holds the display name, the
            // reverse of what the names suggest; the title shows utl and the subtitle ends with
            // itemName.
            when {
                skuId > 0L -> {
                    itemName = ProductDao.getUnit(productId)
                    utl = SkuRepo.getName(skuId)
                }
                productId > 0L -> {
                    itemName = if (isMultiUnit) ProductDao.getUnitSub(productId)
                    else ProductDao.getUnit(productId)
                    utl = ProductDao.getProductName(productId)
                }
                else -> {
                    itemName = ServiceRepo.getUnit(serviceId)
                    utl = ServiceRepo.getName(serviceId)
                }
            }

            item.extraValue = CursorUtils.getCursorLong(cursor, "in_out_id")
            item.title = AppUtils.wrapBold(utl)
            // The subtitle shows the unit price with two decimals and the output quantity followed
            // by the unit, for example "unit price : 1,250.00 <currency> | quantity : 3 <unit>".
            item.subtitle = app.context.getString(R.string.unit_price) + " : " +
                    PriceFormatter.format2(CursorUtils.getCursorDouble(cursor, "price")) +
                    " " + app.currency + "  |  " +
                    app.context.getString(R.string.quantity) + " : " +
                    PriceFormatter.formatPlain(
                        CursorUtils.getCursorDouble(cursor, "output")
                    ) + " " + itemName
            // The sign of the amount picks the label. Zero or positive is shown as paid with plain
            // formatting; negative is shown under on_credit as its absolute value in compact
            // format, so -2500 is shown as 2500.
            if (inOutAmount >= 0.0) {
                item.detail = app.context.getString(R.string.paid_amount) + " : " +
                        PriceFormatter.formatPlain(inOutAmount) + " " + app.currency
            } else {
                item.detail = app.context.getString(R.string.on_credit) + " : " +
                        PriceFormatter.formatCompact(abs(inOutAmount)) + " " + app.currency
            }
            // These four fields point the item at ActivityViewInOut, passing the in_out_id under
            // the key "in_out_id".
            item.tag = "fund_acc_"
            item.targetActivity = ActivityViewInOut::class.java
            item.extraKey = "in_out_id"
            item.note = app.context.getString(R.string.plural_invoice)
            // The timestamp is read from the in_out cursor, using PersonDao.updateTimeColumn as
            // the column name.
            item.timestamp = AppUtils.getLongFromCursor(cursor, PersonDao.updateTimeColumn)
        }
        cursor.close()
        // The item is both added to the shared details list and returned, so callers that ignore
        // the return value still see it listed.
        ActivityReportDetails.items.add(item)
        return item
    }

    /**
     * Write one inventory row (product or SKU), or the header row for an empty id, to the Excel export list.
     */
    fun addSkuOrProductRow(productSkuId: String, skuValue: Double) {
        // An empty id stands for the header row, which has three cells: warehouse, name and value
        // with the currency in brackets.
        if (productSkuId.isEmpty()) {
            val row = ExcelRow()
            row.addCell(SupermarketApp.context.getString(R.string.warehouse))
            row.addCell(SupermarketApp.context.getString(R.string.name))
            row.addCell(
                SupermarketApp.context.getString(R.string.value) +
                        " (" + SupermarketApp.currency + ")"
            )
            ActivityReportRoot.excelArray.add(0, row)
        } else {
            val row = ExcelRow()
            var productId = 0L
            var skuId = 0L
            // Keys are decoded by removing the prefix, so "product12" gives productId 12 and
            // "sku7" gives skuId 7.
            if (productSkuId.contains("product")) {
                productId = CursorUtils.toLongValue(productSkuId.replace("product", ""))
            }
            if (productSkuId.contains("sku")) {
                skuId = CursorUtils.toLongValue(productSkuId.replace("sku", ""))
            }
            // A SKU id takes precedence over a product id. If neither parses above zero, an empty
            // row is still appended.
            if (skuId > 0L) {
                val sku = Records.sku(skuId)
                row.addCell("" + sku.id())
                row.addCell(sku.name())
                // The value is written as raw Double text, with no currency formatting, unlike the
                // on-screen items.
                row.addCell("" + skuValue)
            } else if (productId > 0L) {
                val product = Records.product(productId)
                row.addCell("" + product.id())
                row.addCell(product.name())
                row.addCell("" + skuValue)
            }
            ActivityReportRoot.excelArray.add(row)
        }
    }

    /**
     * Create one inventory item (product or SKU) for [ActivityReportDetails].
     */
    fun createProductOrSkuItem(productSkuId: String, skuValue: Double): ActivityReportDetails.ReportItem {
        // The item is returned in every case, but it is added to the details list only when a SKU
        // or product id is found.
        val item = ActivityReportDetails.ReportItem()
        val app = SupermarketApp.Companion
        var productId = 0L
        var skuId = 0L
        if (productSkuId.contains("product")) {
            productId = CursorUtils.toLongValue(productSkuId.replace("product", ""))
        }
        if (productSkuId.contains("sku")) {
            skuId = CursorUtils.toLongValue(productSkuId.replace("sku", ""))
        }
        if (skuId > 0L) {
            val sku = Records.sku(skuId)
            item.extraValue = skuId
            item.title = AppUtils.wrapBold(sku.name())
            // Negative values use the compact formatter on the absolute value, and the label stays
            // the same, so the minus sign is not shown.
            if (skuValue >= 0.0) {
                item.subtitle = app.context.getString(R.string.value) + " : " +
                        PriceFormatter.formatPlain(skuValue) + " " + app.currency
            } else {
                item.subtitle = app.context.getString(R.string.value) + " : " +
                        PriceFormatter.formatCompact(abs(skuValue)) + " " + app.currency
            }
            // The tag, target activity and extra key send SKU items to ActivityViewSKU with the
            // SKU id.
            item.tag = "sku_"
            item.targetActivity = ActivityViewSKU::class.java
            item.extraKey = "sku_id"
            item.note = app.context.getString(R.string.plural_sku)
            item.timestamp = sku.timestamp()
            ActivityReportDetails.items.add(item)
        } else if (productId > 0L) {
            val product = Records.product(productId)
            item.extraValue = productId
            item.title = AppUtils.wrapBold(product.name())
            if (skuValue >= 0.0) {
                item.subtitle = app.context.getString(R.string.value) + " : " +
                        PriceFormatter.formatPlain(skuValue) + " " + app.currency
            } else {
                item.subtitle = app.context.getString(R.string.value) + " : " +
                        PriceFormatter.formatCompact(abs(skuValue)) + " " + app.currency
            }
            // Product items go to ActivityViewProduct with the product id, and use the same
            // plural_sku note text as SKU items.
            item.tag = "product_"
            item.targetActivity = ActivityViewProduct::class.java
            item.extraKey = "product_id"
            item.note = app.context.getString(R.string.plural_sku)
            item.timestamp = product.timestamp()
            ActivityReportDetails.items.add(item)
        }
        return item
    }

    // ------------------------------------------------------------------
    // Inventory item collection
    // ------------------------------------------------------------------

    /**
     * Collect product / SKU entries that match the current report filter.
     * In summary mode values are summed; in detail mode each item is created/exported individually.
     */
    fun addProductEntries(activity: Activity, warehouseId: Long = 0L) {
        // ReportAmounts.keyValue gives the value of one product or SKU key; it is read once per
        // key in each branch below.
        val activityManager = ReportAmounts
        val report = ActivityReportRoot
        // Collects the keys that pass the filter, in the same "product<id>" and "sku<id>" forms
        // used by selectedProducts.
        val contactIds = ArrayList<String>()
        // The keys from getAllItemKeys are decoded the same way as in addSkuOrProductRow before
        // filtering.
        val allKeys = ProductDao.getAllItemKeys()
        val allProducts = report.chkProducts.isChecked

        for (key in allKeys) {
            var productId = 0L
            var skuId = 0L
            if (key.contains("product")) productId = CursorUtils.toLongValue(key.replace("product", ""))
            if (key.contains("sku")) skuId = CursorUtils.toLongValue(key.replace("sku", ""))

            // When all products are checked, every key is kept unchanged, advanced products
            // included. With a selection, products for which isAdvancedProduct returns true are
            // left out even if selected, while selected SKUs are always kept.
            when {
                allProducts -> contactIds.add(key)
                productId > 0L -> {
                    if (report.selectedProducts.contains(key) && !ProductDao.isAdvancedProduct(productId)) {
                        contactIds.add("product$productId")
                    }
                }
                skuId > 0L -> {
                    if (report.selectedProducts.contains(key)) {
                        contactIds.add("sku$skuId")
                    }
                }
            }
        }

        for (key in contactIds) {
            when (activity) {
                is ActivityReportRoot -> {
                    // capitalBuyTotal is only added to here, so it builds on whatever value it
                    // held before this call.
                    report.capitalBuyTotal = report.capitalBuyTotal + activityManager.keyValue(key)
                }
                is ActivityReportDetails -> {
                    val value = activityManager.keyValue(key)
                    // Zero-valued keys are left out of the details list and the export, but not
                    // out of the root total, where they add nothing anyway.
                    if (value == 0.0) continue
                    if (activity.exportExcel) {
                        addSkuOrProductRow(key, value)
                    } else {
                        createProductOrSkuItem(key, value)
                    }
                }
            }
        }

        // As in loadReport, the header is placed first and the activity is finished after all data
        // rows are written.
        if (activity is ActivityReportDetails && activity.exportExcel) {
            addSkuOrProductRow("", 0.0)
            activity.finish()
        }
    }

    /**
     * Calculate the inventory value, optionally limited to one store.
     * Without a store the total is stored in the report and 0.0 is returned;
     * for the details report each item is created or exported individually.
     */
    fun calculateProductValue(activity: Activity, warehouseId: Long = 0L): Double {
        val report = ActivityReportRoot
        val allProducts = report.chkProducts.isChecked
        // A warehouseId above zero limits the inventory rows to that store_id; zero reads every
        // inventory row.
        val query = if (warehouseId > 0L) {
            "SELECT * FROM inventory WHERE store_id = " + warehouseId
        } else {
            "SELECT * FROM inventory"
        }
        val cursor = SupermarketApp.database.rawQuery(query, null)
        var keyValue = 0.0

        while (cursor.moveToNext()) {
            val productId = CursorUtils.getCursorLong(cursor, "product_id")
            val skuId = CursorUtils.getCursorLong(cursor, "sku_id")
            // SKU rows are filtered by their SKU key, other rows by the product key.
            val rowKey = if (skuId > 0L) "sku$skuId" else "product$productId"
            if (!allProducts && !report.selectedProducts.contains(rowKey)) continue

            val inputQty = CursorUtils.getCursorDouble(cursor, "input")
            val outputQty = CursorUtils.getCursorDouble(cursor, "output")
            val subInput = CursorUtils.getCursorDouble(cursor, "sub_input")
            val subOutput = CursorUtils.getCursorDouble(cursor, "sub_output")
            // Remaining stock is input minus output in the main unit; the sub-unit balance is
            // worked out alongside it.
            var remaining = AppUtils.sumPrecise(inputQty, -outputQty)
            val subRemaining = AppUtils.sumPrecise(subInput, -subOutput)

            when {
                skuId > 0L -> {
                    val sku = Records.sku(skuId)
                    // Records whose type() is 1 are skipped without being valued.
                    if (sku.type() == 1) continue
                    // Only positive stock is valued, so zero or negative balances add nothing and
                    // create no item.
                    if (remaining > 0.0) {
                        if (activity is ActivityReportRoot) {
                            // The value of a line is the record's price times its remaining
                            // quantity, summed into keyValue only for the root activity.
                            keyValue = AppUtils.sumPrecise(keyValue, sku.price() * remaining)
                        } else if (activity is ActivityReportDetails) {
                            if (activity.exportExcel) {
                                addSkuOrProductRow("sku" + sku.id(), sku.price() * remaining)
                            } else {
                                createProductOrSkuItem("sku" + sku.id(), sku.price() * remaining)
                            }
                        }
                    }
                }
                productId > 0L -> {
                    val product = Records.product(productId)
                    if (product.type() == 1) continue
                    // Sub-unit stock is converted to whole units
                    if (product.conversion() != 0.0) {
                        // The sub-unit balance is turned into main units and added. For example, 3
                        // units plus 6 sub units with conversion 12 gives 3.5. A conversion of
                        // zero leaves the sub units out, and SKU rows never add sub units.
                        remaining += subRemaining / product.conversion()
                    }
                    if (remaining > 0.0) {
                        if (activity is ActivityReportRoot) {
                            keyValue = AppUtils.sumPrecise(keyValue, product.price() * remaining)
                        } else if (activity is ActivityReportDetails) {
                            if (activity.exportExcel) {
                                addSkuOrProductRow("product" + product.id(), product.price() * remaining)
                            } else {
                                createProductOrSkuItem("product" + product.id(), product.price() * remaining)
                            }
                        }
                    }
                }
            }
        }
        cursor.close()

        // With no store given, the total goes into capitalSellTotal and 0.0 is returned. With a
        // store, the sum is only returned, the report is left alone, and no header is added or
        // activity finished.
        if (warehouseId == 0L) {
            report.capitalSellTotal = keyValue
            if (activity is ActivityReportDetails && activity.exportExcel) {
                addSkuOrProductRow("", 0.0)
                activity.finish()
                return 0.0
            }
            return 0.0
        }
        return keyValue
    }
}
