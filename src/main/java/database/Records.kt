/*
 * Reads one product or SKU row by its own id column into an immutable Record. Both tables share
 * one query path, which differs only in the conversion column.
 */
package database

import ir.zallemex.supermarket.SupermarketApp
import tools.Extensions.Companion.getCursorDouble
import tools.Extensions.Companion.getCursorInt
import tools.Extensions.Companion.getCursorLong
import tools.Extensions.Companion.getCursorString

/**
 * One product or SKU row, as the stock-value report reads it: price is the buy price, type is
 * the removed mark, conversion the product's sub-unit rate (zarib).
 */
object Records {

    /**
     * All fields are private and are read only through the accessor functions below.
     */
    class Record(
        private val id: Long,
        private val name: String,
        private val type: Int,
        private val price: Double,
        private val conversion: Double,
        private val timestamp: Long
    ) {
        fun id() = id
        fun name() = name
        fun type() = type
        fun price() = price
        fun conversion() = conversion
        fun timestamp() = timestamp
    }

    private fun load(table: String, id: Long, conversionColumn: String?): Record {
        // The table name is put into the SQL as given, so "sku" matches on sku_id and "product" on
        // product_id, while the id itself is bound as a parameter.
        val cursor = SupermarketApp.database.rawQuery("SELECT * FROM $table WHERE ${table}_id = ?", arrayOf("$id"))
        // When no row matches, the caller still gets a Record with the asked id, an empty name and
        // zeros.
        var record = Record(id, "", 0, 0.0, 0.0, 0L)
        if (cursor.moveToFirst()) {
            record = Record(
                id,
                cursor.getCursorString("name"),
                cursor.getCursorInt("remove"),
                cursor.getCursorDouble("buy_price"),
                if (conversionColumn == null) 0.0 else cursor.getCursorDouble(conversionColumn),
                cursor.getCursorLong("update_time_milli")
            )
        }
        cursor.close()
        return record
    }

    fun sku(id: Long): Record = load("sku", id, null)

    fun product(id: Long): Record = load("product", id, "zarib")
}
