/*
 * Keeps product categories in the product_category table as a two-level tree: type 1 rows are
 * roots, and type 2 rows are children that store their root's id in parent. Inserts and renames go
 * through TableOps, and each insert returns its id by reading the table's last row id straight
 * afterwards. The list queries run raw SQL on SupermarketApp.database, keep only rows with REMOVE
 * = 0, and map product_category_id and name into ProductCategoryItem. existsName checks against
 * those lists, and deleteCategory also flags a root's children.
 */
package ir.zallemex.supermarket.product.category

import database.ColumnDef
import database.DatabaseSetup
import database.KeyValue
import database.LedgerQueries
import database.TableOps
import database.TableSchema
import ir.zallemex.supermarket.SupermarketApp
import tools.Extensions

/**
 * Table: product_category — category tree (root → sub)
 */
object ProductCategory : TableSchema() {
    val instance get() = this

    /**
     * Row holder filled by the list queries below; id comes from product_category_id, not from the
     * primary key column.
     */
    class ProductCategoryItem {
        var id: Long = 0
        var name: String = ""
        var amount: Long = 0
            private set
    }

    val tableColumns: List<ColumnDef>
        get() = listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("product_category_id", integerType),
            ColumnDef("type", integerType),      // 1=root, 2=sub
            ColumnDef("name", textType),
            ColumnDef("parent", integerType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType)
        )

    /**
     * The id is read with getLastInsertId right after the insert, so nothing else may insert into
     * product_category between the two calls.
     */
    fun insertRootCategory(name: String): Long {
        TableOps.insertRow("product_category", arrayListOf(KeyValue("name", name), KeyValue("type", "1")), true)
        return getLastInsertId()
    }

    /**
     * The parent id is stored as text in the parent column, which getSubCategories then matches
     * against.
     */
    fun insertChildCategory(parentId: Long, name: String): Long {
        TableOps.insertRow("product_category", arrayListOf(KeyValue("name", name), KeyValue("type", "2"), KeyValue("parent", "$parentId")), true)
        return getLastInsertId()
    }

    /**
     * Example: mainGroup names "Dairy" and subGroup names "Milk", giving "Dairy > Milk"; with no
     * sub name the result is "Dairy". An empty main name gives "" even when the sub name is
     * present.
     */
    fun getCategoryPath(productId: Long): String {
        val record: LedgerQueries.Product = LedgerQueries.loadProduct(productId)
        val categoryName = getStringValue("product_category", "name", record.mainGroup)
        val subCategoryName = getStringValue("product_category", "name", record.subGroup)
        return when {
            categoryName.isEmpty() -> ""
            subCategoryName.isEmpty() -> categoryName
            else -> "$categoryName > $subCategoryName"
        }
    }

    fun rename(categoryId: Long, newName: String) {
        TableOps.updateOneRow("product_category", KeyValue("name", newName), KeyValue("product_category_id", "$categoryId"), true)
    }

    fun getCategoryType(categoryId: Long): Int = getIntValue("product_category", "type", categoryId)

    fun getLastInsertId(): Long = DatabaseSetup.lastRowId("product_category")

    fun getName(categoryId: Long): String = getStringValue("product_category", "name", categoryId)

    /**
     * Compares the exact name only with live siblings of the same level: all roots for type 1, or
     * the children of parentId for type 2. Any other type gives false.
     */
    fun existsName(name: String, parentId: Long, type: Int): Boolean {
        return when (type) {
            1 -> getRootCategories().any { it.name == name }
            2 -> getSubCategories(parentId).any { it.name == name }
            else -> false
        }
    }

    /**
     * Returns the live rows whose type is 3.
     */
    fun getLeafCategories(): ArrayList<ProductCategoryItem> {
        val list = ArrayList<ProductCategoryItem>()
        val cursor = SupermarketApp.database
            .rawQuery("SELECT * FROM product_category WHERE type = '3' AND REMOVE = 0", null)
        while (cursor.moveToNext()) {
            list.add(ProductCategoryItem().apply {
                id = Extensions.getCursorLong(cursor, "product_category_id")
                name = Extensions.getCursorString(cursor, "name")
            })
        }
        cursor.close()
        return list
    }

    fun getRootCategories(): ArrayList<ProductCategoryItem> {
        val list = ArrayList<ProductCategoryItem>()
        val cursor = SupermarketApp.database
            .rawQuery("SELECT * FROM product_category WHERE type = '1' AND REMOVE = 0", null)
        while (cursor.moveToNext()) {
            list.add(ProductCategoryItem().apply {
                id = Extensions.getCursorLong(cursor, "product_category_id")
                name = Extensions.getCursorString(cursor, "name")
            })
        }
        cursor.close()
        return list
    }

    /**
     * parentId is put straight into the SQL text; for a parent with no live children the list
     * comes back empty.
     */
    fun getSubCategories(parentId: Long): ArrayList<ProductCategoryItem> {
        val list = ArrayList<ProductCategoryItem>()
        val cursor = SupermarketApp.database
            .rawQuery("SELECT * FROM product_category WHERE type = '2' AND parent = $parentId AND REMOVE = 0 ", null)
        while (cursor.moveToNext()) {
            list.add(ProductCategoryItem().apply {
                id = Extensions.getCursorLong(cursor, "product_category_id")
                name = Extensions.getCursorString(cursor, "name")
            })
        }
        cursor.close()
        return list
    }

    /**
     * The category row is flagged first. If it is a root, every row whose parent equals its id is
     * flagged next, so the root's children leave the lists along with it.
     */
    fun deleteCategory(categoryId: Long) {
        TableOps.markDeletedOne("product_category", KeyValue("product_category_id", "$categoryId"), true)
        if (getCategoryType(categoryId) == 1) {
            TableOps.markDeletedOne("product_category", KeyValue("parent", "$categoryId"), true)
        }
    }
}
