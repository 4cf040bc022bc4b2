package app.sku

import database.ColumnDef
import database.TableSchema

/**
 * The sku_value table: the values of an SKU attribute (for the colour attribute, a name and a
 * colour code).
 */
object ItemNameFormatter : TableSchema() {
    val instance get() = this

    override val columns: List<ColumnDef>
        get() = listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("sku_value_id", integerType),
            ColumnDef("sku_attribute_id", integerType),
            ColumnDef("name", textType),
            ColumnDef("color_code", textType),
            ColumnDef(infoColumn, textType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType)
        )

    fun format(skuValueId: Long): String = getStringValue("sku_value", "name", skuValueId)

    // The colour as hex digits, without '#'
    fun getColorValue(skuValueId: Long): String = getStringValue("sku_value", "color_code", skuValueId)
}
