/*
 * Declares the sku_attribute table's columns and holds helpers that seed the table and read or
 * mark its rows by sku_attribute_id. seedAttributes inserts the color attribute with id 1, then
 * adds one sku_value row for each entry from getColors. It skips everything when attribute 1
 * already exists, so seeding takes effect only once. getAttributeName matches rows on
 * sku_attribute_id, not on the primary key column.
 */
package app.sku

import android.database.Cursor
import database.ColumnDef
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import database.TableSchema
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.Extensions

object SkuAttributeTable : TableSchema() {
    val instance get() = this

    /**
     * This is a getter, so the list is rebuilt on each access. The id column is the primary key,
     * while sku_attribute_id is a separate integer column that the queries below use.
     */
    override val columns get() = listOf(
        ColumnDef(idColumn, primaryKeyType),
        ColumnDef("sku_attribute_id", integerType),
        ColumnDef("name", textType),
        ColumnDef("type", textType),
        ColumnDef(infoColumn, textType),
        ColumnDef(sendToServerColumn, integerDefaultZeroType),
        ColumnDef(updateTimeColumn, textType),
        ColumnDef(insertTimeColumn, textType),
        ColumnDef(updateByUserColumn, textType),
        ColumnDef(insertByUserColumn, textType),
        ColumnDef(removeColumn, integerDefaultZeroType)
    )

    // -------- داده‌های اولیه --------
    fun lastAttributeId(): Long =
        DatabaseSetup.lastRowId("sku_attribute")

    /** درج ویژگی‌های پیش‌فرض (رنگ) برای اولین بار. */
    fun seedAttributes() {
        val mApp = SupermarketApp
        val c: Cursor = mApp.database.rawQuery(
            "SELECT * FROM sku_attribute WHERE sku_attribute_id = 1 LIMIT 1;", null
        )

        // If attribute 1 is already present, seeding has run before, so a second call adds no
        // duplicate rows.
        if (c.count > 0) {
            c.close(); return
        }

        c.close()
        mApp.database.execSQL(
            "INSERT INTO sku_attribute (sku_attribute_id , name , type) VALUES ( '1' , " +
                    "'" + mApp.context.getString(R.string.color) + "', '1')"
        )

        val keyValues = getColors()

        for (keyValue in keyValues) {
            val arr = ArrayList<KeyValue>()
            // Value ids start at 11 and follow list position: white gets 11, and silver, as the
            // twelfth entry, gets 22.
            arr.add(KeyValue("sku_value_id", "" + (keyValues.indexOf(keyValue) + 11)))
            arr.add(KeyValue("sku_attribute_id", "1"))
            arr.add(KeyValue("name", keyValue.key))
            arr.add(KeyValue("color_code", keyValue.value))
            TableOps.insertRow("sku_value", arr, false)
        }
    }

    /** فهرست رنگ‌های پیش‌فرض (نام فارسی → کد رنگ هگزا). */
    fun getColors(): java.util.ArrayList<KeyValue> {

        // Codes are six hex digits with no leading hash. The order here fixes each color's
        // sku_value_id in seedAttributes, so inserting or reordering entries changes those ids for
        // any later seeding.
        val keyValues = java.util.ArrayList<KeyValue>()

        keyValues.add(KeyValue("سفید", "FFFFFF"))
        keyValues.add(KeyValue("مشکی", "000000"))
        keyValues.add(KeyValue("قرمز", "FF0000"))
        keyValues.add(KeyValue("آبی", "0000FF"))
        keyValues.add(KeyValue("سبز", "00FF00"))
        keyValues.add(KeyValue("زرد", "FFFF00"))
        keyValues.add(KeyValue("نارنجی", "FFBF00"))

        keyValues.add(KeyValue("بنفش", "8b008b"))
        keyValues.add(KeyValue("خاکستری", "808080"))
        keyValues.add(KeyValue("قهوه\u200cای", "8b4513"))
        keyValues.add(KeyValue("طلایی", "ffd700"))
        keyValues.add(KeyValue("نقره\u200cای", "dcdcdc"))

        return keyValues
    }


    // -------- کوئری‌های خواندن ویژگی‌ها --------
    /** نام ویژگی با شناسه. */
    fun getAttributeName(skuAttributeId: Long): String {
        val mApp = SupermarketApp
        val c: Cursor = mApp.database.rawQuery(
            "SELECT name FROM sku_attribute WHERE " +
                    "sku_attribute_id = " + skuAttributeId + ';', null
        )
        // Returns an empty string when no row matches.
        val name = if (c.moveToFirst()) Extensions.getCursorString(c, "name") else ""
        c.close()
        return name
    }

    /** نوع ویژگی با شناسه. */
    fun getAttributeType(skuAttributeId: Long): Int {
        return getIntValue("sku_attribute", "type", skuAttributeId)
    }

    /** حذف ویژگی با شناسه. */
    fun deleteAttribute(attributeId: Long, sendToServer: Boolean) {
        // Targets only the sku_attribute row; sku_value rows that reference this attribute are not
        // touched here.
        TableOps.markDeletedOne(
            "sku_attribute",
            KeyValue("sku_attribute_id", "" + attributeId),
            sendToServer
        )
    }

    /** کلاس کوچک برای نگهداری یک جفت عدد. */
    class LongPair(
        val first: Long,
        var second: Long
    )
}
