/*
 * Describes the columns of the year table and reads and repairs its rows through the shared
 * database. Callers of getLastYearId need no setup, because an empty result makes it create the
 * default year_id 0 row and query again.
 */
package app.year

import database.ColumnDef
import database.KeyValue
import database.TableOps
import database.TableSchema
import ir.zallemex.supermarket.SupermarketApp
import tools.AppUtils
import tools.Extensions

object YearTable : TableSchema() {
    val instance get() = this

    /**
     * Aims at one live row with year_id 0; a missing one is inserted with the current Persian year
     * and SYSTEM as author.
     */
    fun ensureDefaultYear() {
        val cursor = SupermarketApp.database.rawQuery("SELECT year_id FROM year WHERE year_id = 0 and remove = 0", null)
        if (cursor.count == 0) {
            val values = arrayListOf<KeyValue>()
            values.add(KeyValue("year_id", "0"))
            values.add(KeyValue("name", AppUtils.getPersianYear()))
            values.add(KeyValue(dateTimeColumn, AppUtils.getPersianDateTime()))
            values.add(KeyValue(updateByUserColumn, "SYSTEM"))
            values.add(KeyValue(insertByUserColumn, "SYSTEM"))
            TableOps.insertRow("year", values, false)
        } else if (cursor.count > 1) {
            // Duplicate default rows: clear them and insert a single one again
            SupermarketApp.database.execSQL("DELETE FROM year WHERE year_id = 0")
            // The DELETE also drops year_id 0 rows marked removed, so this pass counts zero and
            // inserts one row; the outer cursor stays open meanwhile.
            ensureDefaultYear()
        }
        cursor.close()
    }


    override val columns: List<ColumnDef> get() = listOf(
        ColumnDef(idColumn, primaryKeyType),
        ColumnDef("year_id", integerType),
        ColumnDef("name", textType),
        ColumnDef(infoColumn, textType),
        ColumnDef(dateTimeColumn, textType),

        ColumnDef(sendToServerColumn, integerDefaultZeroType),
        ColumnDef(updateTimeColumn, textType),
        ColumnDef(insertTimeColumn, textType),
        ColumnDef(updateByUserColumn, textType),
        ColumnDef(insertByUserColumn, textType),
        ColumnDef(removeColumn, integerDefaultZeroType)
    )

    fun getLastYearId(): Int {
        val cursor = SupermarketApp.database.rawQuery("SELECT year_id FROM year WHERE remove = 0 order by $idColumn desc limit 1", null)
        // With no live rows the default row is created and the query repeats, so an empty table
        // yields 0; otherwise the highest primary key wins.
        val result = if (cursor.count == 0) {
            ensureDefaultYear()
            getLastYearId()
        } else if (cursor.moveToFirst()) {
            Extensions.getCursorInt(cursor, "year_id")
        } else {
            0
        }
        cursor.close()
        return result
    }

    fun getYearName(yearId: Int): String =
        getStringValue("year", "name", yearId.toLong())


    /**
     * Builds a new list of the eight type keys on each call.
     */
    fun getTransactionTypes(): ArrayList<String> {
        return arrayListOf(
            "in_out", "buy_sell", "pay_recive", "cheque", "back_buy_sell",
            "cost", "deposit", "withdrawal"
        )
    }
}
