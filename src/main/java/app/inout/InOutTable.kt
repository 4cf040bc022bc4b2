/*
 * Defines the columns of the in_out table and a set of queries and updates on it. Reads go through
 * raw SQL on SupermarketApp.database or through the inherited getDoubleValue and getIntValue
 * helpers, and every raw cursor opened here is closed before the method returns. Money totals
 * multiply a quantity column by price on each row and add the products with AppUtils.sumPrecise.
 * Removal is a flag rather than a delete: setRemove marks the row through TableOps and then flags
 * the rows it links to with setMustUpdateFlag. zeroOneSidedRows is a batch pass over every
 * non-removed row.
 */
package app.inout

import android.app.Activity
import android.content.Intent
import database.ColumnDef
import database.KeyValue
import database.TableOps
import database.TableSchema
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.input_output.ActivityViewInOut
import tools.AppUtils
import tools.Extensions.Companion.getCursorDouble
import tools.Extensions.Companion.getCursorLong

object InOutTable : TableSchema() {
    /**
     * Returns the object itself, so InOutTable.instance and InOutTable refer to the same schema.
     */
    val instance get() = this

    /**
     * A new list is built on every access, and the column order here is the order handed to
     * TableSchema.
     */
    override val columns: List<ColumnDef> get() {
        return listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("in_out_id", integerType),
            ColumnDef("product_id", integerType),
            ColumnDef("sku_id", integerType),
            ColumnDef("service_id", integerType),
            ColumnDef("invoice_cost_id", integerType),
            ColumnDef("store_id", integerType),
            ColumnDef("from_store_id", integerDefaultZeroType),
            ColumnDef("service_fix_price", textType),
            ColumnDef("invoice_row_id", integerType),
            ColumnDef("back_buy_sell_id", integerType),
            ColumnDef("back_attach_id", integerType),
            ColumnDef("name", textType),
            ColumnDef("buy_sell_id", integerType),
            ColumnDef("person_id", integerType),
            ColumnDef("input", textType),
            ColumnDef("output", textType),
            ColumnDef("is_sub", integerDefaultZeroType),
            ColumnDef("is_finish", integerDefaultZeroType),
            ColumnDef("no_benefit", integerDefaultZeroType),
            ColumnDef("fee", textType),
            ColumnDef("price", textType),
            ColumnDef("off", textType),
            ColumnDef("off_percent", textType),
            ColumnDef("tax", textType),
            ColumnDef("unit", textType),
            ColumnDef(infoColumn, textType),
            ColumnDef("invoice_info", textType),
            ColumnDef(dateTimeColumn, textType),
            ColumnDef("expiry_date", textType),
            ColumnDef("expiry_date_type", integerDefaultZeroType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType),
            ColumnDef(TableSchema.getMustUpdateKeyName(), integerDefaultZeroType),
            ColumnDef(yearColumn, integerDefaultZeroType)
        )
    }

    /**
     * Gives the larger of the two quantities. For example, input 0 and output 5 gives 5.0. Which
     * row the id selects is decided by getDoubleValue.
     */
    fun getMaxAmount(id: Long): Double {
        val input = getDoubleValue("in_out", "input", id)
        val output = getDoubleValue("in_out", "output", id)
        return Math.max(input, output)
    }

    /**
     * Any table_name other than "sku" filters on product_id. The result is the sum of output ×
     * price over non-removed rows. For example, rows (output 2, price 10) and (output 0, price 7)
     * give 20.0, and no matching rows gives 0.0.
     */
    fun sumOutputValue(table_name: String = "product", id: Long): Double {
        var sql = "SELECT * FROM in_out WHERE product_id = $id AND remove = 0 ${SupermarketApp.sqlFilter}"
        if (table_name == "sku")
            sql = "SELECT * FROM in_out WHERE sku_id = $id AND remove = 0 ${SupermarketApp.sqlFilter}"
        val cursor = SupermarketApp.database.rawQuery(sql, null)
        var value = 0.0
        while (cursor.moveToNext()) {
            val price = cursor.getCursorDouble("price")
            value = AppUtils.sumPrecise(value, AppUtils.multiplyMoney(cursor.getCursorDouble("output"), price))
        }
        cursor.close()
        return value
    }

    /**
     * Works like sumOutputValue but multiplies price by the input column. For example, a single
     * row with price 4 and input 3 gives 12.0.
     */
    fun sumInputValue(table_name: String = "product", id: Long): Double {
        var sql = "SELECT * FROM in_out WHERE product_id = '$id' AND remove = 0 ${SupermarketApp.sqlFilter} "
        if (table_name == "sku")
            sql = "SELECT * FROM in_out WHERE sku_id = '$id' AND remove = 0 ${SupermarketApp.sqlFilter}"
        val cursor = SupermarketApp.database.rawQuery(sql, null)
        var value = 0.0
        while (cursor.moveToNext()) {
            val price = cursor.getCursorDouble("price")
            value = AppUtils.sumPrecise(value, AppUtils.multiplyMoney(price, cursor.getCursorDouble("input")))
        }
        cursor.close()
        return value
    }

    fun getTax(id: Long) = getDoubleValue("in_out", "tax", id)

    /**
     * Only the first matching non-removed row is checked. The result is true only when its input
     * is above zero, and false when no row matches.
     */
    fun hasInput(id: Long): Boolean {
        val sql = "SELECT * FROM in_out WHERE in_out_id = '$id' AND remove = 0"
        val cursor = SupermarketApp.database.rawQuery(sql, null)
        val hasInput = if (cursor.moveToFirst()) {
            val res = cursor.getCursorDouble("input") > 0
            if (!res) {
                // the output value is read here but does not change the result
                cursor.getCursorDouble("output") > 0
            }
            res
        } else
            false
        cursor.close()
        return hasInput
    }

    fun isSub(id: Long) = getIntValue("in_out", "is_sub", id) > 0

    /**
     * The row is marked first and then read back without a remove filter, so it is still found
     * after being flagged as removed.
     */
    fun setRemove(id: Long, flag: Boolean) {
        TableOps.markDeletedOne("in_out", KeyValue("in_out_id", "$id"), flag)
        val sql = "SELECT * FROM in_out WHERE in_out_id = '$id'"
        val cursor = SupermarketApp.database.rawQuery(sql, null)
        if (cursor.moveToFirst()) {
            val productId = cursor.getCursorLong("product_id")
            val belvaRaId = cursor.getCursorLong("back_buy_sell_id")
            // product and back_buy_sell are flagged only for ids above zero. buy_sell and person
            // are flagged with whatever id the row holds.
            if (productId > 0)
                setMustUpdateFlag("product", productId)
            if (belvaRaId > 0)
                setMustUpdateFlag("back_buy_sell", belvaRaId)
            setMustUpdateFlag("buy_sell", cursor.getCursorLong("buy_sell_id"))
            setMustUpdateFlag("person", cursor.getCursorLong("person_id"))
        }
        cursor.close()
    }

    /**
     * For rows that have both input and output, zeroes the side that the linked
     * buy_sell row has no buyer or seller for.
     */
    fun zeroOneSidedRows() {
        val sql = "SELECT in_out_id , buy_sell_id , input , output FROM in_out WHERE remove = 0"
        val cursor = SupermarketApp.database.rawQuery(sql, null)
        while (cursor.moveToNext()) {
            // Rows where only one side is positive are skipped, as are rows with no buy_sell_id
            // above zero and rows whose buy_sell row is missing.
            if (cursor.getCursorDouble("input") > 0 && cursor.getCursorDouble("output") > 0) {
                val buySellId = cursor.getCursorLong("buy_sell_id")
                if (buySellId > 0) {
                    // A second cursor is opened for each qualifying row while the outer cursor is
                    // still open, and it is closed before the loop moves on.
                    val buySellCursor = SupermarketApp.database
                        .rawQuery("SELECT buyer_id , seller_id FROM buy_sell WHERE buy_sell_id = $buySellId", null)
                    if (buySellCursor.moveToFirst()) {
                        val buyerId = buySellCursor.getCursorLong("buyer_id")
                        val sellerId = buySellCursor.getCursorLong("seller_id")
                        // The buyer is checked first, so when both buyer_id and seller_id are -1,
                        // only output is set to zero.
                        if (buyerId == -1L) {
                            TableOps.updateOneRow("in_out", KeyValue("output", "0"), KeyValue("in_out_id", cursor.getCursorLong("in_out_id").toString()), true)
                        } else if (sellerId == -1L) {
                            TableOps.updateOneRow("in_out", KeyValue("input", "0"), KeyValue("in_out_id", cursor.getCursorLong("in_out_id").toString()), true)
                        }
                    }
                    buySellCursor.close()
                }
            }
        }
        cursor.close()
    }

    /**
     * finish is written as given, with no range check, for example 1 stores "1".
     */
    fun setFinished(id: Long, finish: Int) {
        TableOps.updateOneRow("in_out", KeyValue("is_finish", "$finish"), KeyValue("in_out_id", "$id"), true)
    }

    /**
     * The id goes in as a Long extra under "in_out_id", so the receiving activity must read it as
     * a long.
     */
    fun openInOutActivity(activity: Activity, id: Long) {
        activity.startActivity(
            Intent(activity, ActivityViewInOut::class.java)
                .putExtra("in_out_id", id)
        )
    }

}
