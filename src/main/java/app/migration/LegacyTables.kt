package app.migration

import android.database.sqlite.SQLiteDatabase
import database.KeyValue
import database.TableOps
import tools.Extensions.Companion.getCursorLong
import tools.Extensions.Companion.getCursorString

/**
 * Look-ups in the old app's database (customer, product, category) that DataMigrator needs.
 */

// A seller linked to a customer (customer.connect_to_seller) is imported as that customer
object SellerMapper {
    fun getSellerId(oldDb: SQLiteDatabase, sellerId: Long): Long {
        val c = oldDb.rawQuery("SELECT customer_id FROM customer WHERE connect_to_seller = ?", arrayOf("$sellerId"))
        val id = if (c.moveToFirst()) c.getCursorLong("customer_id") else sellerId
        c.close()
        return id
    }
}

object AppConfig {
    fun getProductName(oldDb: SQLiteDatabase, productId: Long): String {
        val c = oldDb.rawQuery("SELECT name FROM product WHERE product_id = ?", arrayOf("$productId"))
        val name = if (c.moveToFirst()) c.getCursorString("name") else ""
        c.close()
        return name
    }
}

// Categories keep their old ids; one missing from the new product_category table is copied over
object CategoryMapper {
    fun getOrCreateGroupId(oldDb: SQLiteDatabase, categoryId: String): Long {
        val id = categoryId.trim().toLongOrNull() ?: return 0L
        if (!TableOps.exists("product_category", arrayListOf(KeyValue("product_category_id", "$id")))) {
            val c = oldDb.rawQuery("SELECT * FROM category WHERE category_id = ?", arrayOf("$id"))
            if (c.moveToFirst()) {
                var type = c.getCursorString("type")
                if (type == "0") type = "3"
                TableOps.insertRow(
                    "product_category", arrayListOf(
                        KeyValue("product_category_id", "$id"),
                        KeyValue("name", c.getCursorString("name")),
                        KeyValue("type", type),
                        KeyValue("parent", c.getCursorString("parent")),
                    ), true
                )
            }
            c.close()
        }
        return id
    }
}

// Keys of the old invoice JSON (content column of the invoice table)
object InvoiceKeys {
    const val dateObjectKey = "date_time"
    const val dateKey = "date"
    const val customerObjectKey = "customer"
    const val nameKey = "name"
    const val phoneKey = "phone"
    const val addressKey = "address"
}
