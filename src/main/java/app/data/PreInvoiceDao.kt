/*
 * Maps the pre_invoice table through TableSchema: the column list defines its schema, and small
 * getters each read one column of a row through the inherited value readers. setRemoved sets a
 * row's remove flag instead of deleting the row. migrateInvoiceContent rewrites old JSON content
 * in place, expanding single-letter keys into full names. openEditor passes a row id to the
 * pre-invoice editor activity through an Intent extra.
 */
package app.data

import android.app.Activity
import android.content.Intent
import android.database.Cursor

import database.ColumnDef
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import database.TableSchema

import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.invoice.preInvoice.ActivityPreInvoiceMaker

import tools.AppUtils

object PreInvoiceDao : TableSchema() {
    val instance get() = this

    val TABLE_NAME: String = "pre_invoice"
    val PRE_INVOICE_ID: String = "pre_invoice_id"

    /**
     * Passes the flag b to TableOps.markDeletedOne for the row whose pre_invoice_id equals
     * preInvoiceId.
     */
    fun setRemoved(preInvoiceId: Long, b: Boolean) {
        TableOps.markDeletedOne(TABLE_NAME, KeyValue(PRE_INVOICE_ID, preInvoiceId.toString() + ""), b)
    }

    /**
     * Each read builds a fresh list of eighteen column definitions. Besides the invoice fields, it
     * includes the shared bookkeeping columns from TableSchema, such as the remove flag that
     * migrateInvoiceContent filters on, and the send-to-server and must-update flags that default
     * to zero.
     */
    override val columns: List<ColumnDef> get() = listOf(
        ColumnDef(
            idColumn, primaryKeyType
        )
        , ColumnDef(PRE_INVOICE_ID, integerType)
        , ColumnDef("person_id", integerType)
        , ColumnDef("name", textType)
        , ColumnDef("phone", textType)
        , ColumnDef("address", textType)
        , ColumnDef("content", textType)
        , ColumnDef("sum", textType)
        , ColumnDef("have_tax", textType)
        , ColumnDef(dateTimeColumn, textType)
        , ColumnDef(infoColumn, textType)
        , ColumnDef(sendToServerColumn, integerDefaultZeroType)
        , ColumnDef(updateTimeColumn, textType)
        , ColumnDef(insertTimeColumn, textType)
        , ColumnDef(updateByUserColumn, textType)
        , ColumnDef(insertByUserColumn, textType)
        , ColumnDef(removeColumn, integerDefaultZeroType)
        , ColumnDef(getMustUpdateKeyName(), integerDefaultZeroType)
    )

    // Expands the single-letter keys of older stored content into the full key names
    fun migrateInvoiceContent() {
        // Only rows with remove = 0 are migrated, so soft-removed rows keep their old content.
        val cursor: Cursor = SupermarketApp.database.rawQuery("SELECT * FROM pre_invoice WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            // The row's pre_invoice_id is the key that each update below targets.
            val invoiceIdLong: Long = AppUtils.getLongFromCursor(cursor, PRE_INVOICE_ID)
            val contentStr: String = AppUtils.getCursorValue(cursor, "content")
            // Two short-key layouts exist. Content with the uppercase key "A" uses the 31-key
            // layout (a to z, then A to E), and otherwise content with "a" uses the 25-key layout
            // (a to y). The uppercase check must come first because the longer layout also
            // contains "a". For example, "b" becomes defPriceColumNameSub here but invoice_row_id
            // in the second branch. Matching is case-sensitive and only hits a quoted single
            // letter, so full names are left unchanged.
            if (contentStr.contains("\"A\"")) {
                TableOps.updateOneRow(
                    "pre_invoice"
                    ,
                    KeyValue("content", contentStr.replace("\"a\"", "\"defPriceColumName\"").replace("\"b\"", "\"defPriceColumNameSub\"").replace("\"c\"", "\"invoice_row_id\"").replace("\"d\"", "\"product_id\"").replace("\"e\"", "\"sku_id\"").replace("\"f\"", "\"store_id\"").replace("\"g\"", "\"name\"").replace("\"h\"", "\"isAdvancedProduct\"").replace("\"i\"", "\"tax\"").replace("\"j\"", "\"orginal_price\"").replace("\"k\"", "\"orginal_price_sub\"").replace("\"l\"", "\"fee\"").replace("\"m\"", "\"count\"").replace("\"n\"", "\"zarib\"").replace("\"o\"", "\"haveSubProduct\"").replace("\"p\"", "\"isSub\"").replace("\"q\"", "\"off\"").replace("\"r\"", "\"off_percent\"").replace("\"s\"", "\"invoice_info\"").replace("\"t\"", "\"unit\"").replace("\"u\"", "\"sub_unit\"").replace("\"v\"", "\"expire_date\"").replace("\"w\"", "\"expire_date_type\"").replace("\"x\"", "\"inout_id\"").replace("\"y\"", "\"is_remove\"").replace("\"z\"", "\"price_colume_name\"").replace(
                        "\"A\"", "\"service_id\""
                    ).replace("\"B\"", "\"service_fix_price\"").replace("\"C\"", "\"invoice_cost_id\"").replace("\"D\"", "\"back_attach_id\"").replace("\"E\"", "\"is_edited\"")),
                    KeyValue(PRE_INVOICE_ID, invoiceIdLong.toString() + "")
                    , true)
            } else if (contentStr.contains("\"a\"")) {
                // In the shorter layout, "a" maps to selectedPriceColumName instead of
                // defPriceColumName, and there are no keys such as isAdvancedProduct,
                // orginal_price or zarib.
                TableOps.updateOneRow(
                    "pre_invoice"
                    ,
                    KeyValue("content", contentStr.replace("\"a\"", "\"selectedPriceColumName\"").replace("\"b\"", "\"invoice_row_id\"").replace("\"c\"", "\"product_id\"").replace("\"d\"", "\"sku_id\"").replace("\"e\"", "\"store_id\"").replace("\"f\"", "\"name\"").replace("\"g\"", "\"tax\"").replace("\"h\"", "\"fee\"").replace("\"i\"", "\"count\"").replace("\"j\"", "\"haveSubProduct\"").replace("\"k\"", "\"isSub\"").replace("\"l\"", "\"off\"").replace("\"m\"", "\"off_percent\"").replace("\"n\"", "\"invoice_info\"").replace("\"o\"", "\"unit\"").replace("\"p\"", "\"sub_unit\"").replace("\"q\"", "\"expire_date\"").replace("\"r\"", "\"expire_date_type\"").replace("\"s\"", "\"inout_id\"").replace("\"t\"", "\"is_remove\"").replace("\"u\"", "\"service_id\"").replace(
                        "\"v\"", "\"service_fix_price\""
                    ).replace("\"w\"", "\"invoice_cost_id\"").replace("\"x\"", "\"back_attach_id\"").replace("\"y\"", "\"is_edited\"")),
                    KeyValue(PRE_INVOICE_ID, invoiceIdLong.toString() + "")
                    , true)
            }
        }
        // The updates above run through TableOps while this cursor is still open; it is closed
        // only after every row has been visited.
        cursor.close()
    }

    fun getContent(id: Long): String {
        return getStringValue(TABLE_NAME, "content", id)
    }

    fun getInfo(id: Long): String {
        return getStringValue(TABLE_NAME, dateTimeColumn, id)
    }

    val count: Long
        get() = DatabaseSetup.lastRowId(TABLE_NAME)

    fun getAddress(id: Long): String {
        return getStringValue(TABLE_NAME, "address", id)
    }

    fun getPersonId(id: Long): Long {
        return getLongValue(TABLE_NAME, "person_id", id)
    }

    fun getName(id: Long): String {
        return getStringValue(TABLE_NAME, "name", id)
    }

    fun getPhone(id: Long): String {
        return getStringValue(TABLE_NAME, "phone", id)
    }

    /**
     * Returns true only when have_tax reads as 1; 0 or any other value gives false.
     */
    fun hasTax(id: Long): Boolean {
        return getIntValue(TABLE_NAME, "have_tax", id) == 1
    }

    /**
     * The id goes in as a Long extra under the key "pre_invoice_id", so the editor must read it as
     * a long under that same key.
     */
    fun openEditor(activity: Activity, id: Long) {
        activity.startActivity(
            Intent(activity, ActivityPreInvoiceMaker::class.java).putExtra(
                PRE_INVOICE_ID.toString() + ""
                , id
            )
        )
    }
}
