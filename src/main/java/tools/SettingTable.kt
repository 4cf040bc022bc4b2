/*
 * Stores app settings as text rows in the setting table, keyed by setting_key, with the table's
 * schema given by columns. Getters look up the row with the key bound as a query argument and fall
 * back to a default or zero-like value when no row exists. Setters count matching rows first, then
 * update them through TableOps or insert a new row. Booleans are stored as the text true or false
 * and read back by exact comparison with true.
 */
package tools

import android.database.CursorWindow
import database.ColumnDef
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import database.TableSchema
import ir.zallemex.supermarket.SupermarketApp
import tools.Extensions as CommonUtils

object SettingTable : TableSchema() {
    /**
     * Returns the object itself, for callers that expect an instance accessor.
     */
    val instance get() = this
    /**
     * Column list for the setting table; the id, sync, time, user, remove and info columns use
     * names and types inherited from TableSchema.
     */
    override val columns: List<ColumnDef> get() = listOf(
        ColumnDef(idColumn, primaryKeyType),
        ColumnDef("setting_id", integerType),
        ColumnDef("setting_key", textType),
        ColumnDef("setting_value", textType),
        ColumnDef(sendToServerColumn, integerDefaultZeroType),
        ColumnDef(updateTimeColumn, textType),
        ColumnDef(insertTimeColumn, textType),
        ColumnDef(updateByUserColumn, textType),
        ColumnDef(insertByUserColumn, textType),
        ColumnDef(removeColumn, integerDefaultZeroType),
        ColumnDef(infoColumn, integerDefaultZeroType))


    /**
     * Returns the stored value as text, or defValue when no row matches key.
     */
    fun getStringSetting(key: String, defValue: String): String {

        // For the sign, logo and stamp keys, the platform's CursorWindow size field is set by
        // reflection before the query; if that fails, the stack trace is printed and the query
        // still runs.
        when (key) {
            "sign", "logo", "stamp" -> try {
                val field = CursorWindow::class.java.getDeclaredField("sCursorWindowSize")
                field.isAccessible = true
                // these keys may hold large values, so the cursor window is raised to 10 MB
                field.set(null, 10 * 1024 * 1024)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val sql = "SELECT " + "setting_value" + " FROM " + "setting" + " WHERE " + "setting_key" + " = ?"
        val cursor = SupermarketApp.database.rawQuery(sql, arrayOf(key))
        var value: Any = defValue
        if (cursor.moveToFirst())
            value = AppUtils.getCursorValue(cursor, "setting_value")
        cursor.close()
        return value.toString() + ""
    }


    /**
     * Returns 0 when no row matches key, since this getter takes no default.
     */
    fun getIntSetting(key: String): Int {
        val sql = "SELECT * FROM " + "setting" + " WHERE " + "setting_key" + " = ?"
        val cursor = SupermarketApp.database.rawQuery(sql, arrayOf(key))
        var value = 0
        if (cursor.moveToFirst())
            value = AppUtils.getIntFromCursor(cursor, "setting_value")
        cursor.close()
        return value
    }


    fun getFloatSettingOr(key: String, dv: Float): Float {
        val sql = "SELECT * FROM " + "setting" + " WHERE " + "setting_key" + " = ?"
        val cursor = SupermarketApp.database.rawQuery(sql, arrayOf(key))
        var value = dv
        if (cursor.moveToFirst())
            value = AppUtils.getFloatFromCursor(cursor, "setting_value")
        cursor.close()
        return value
    }

    /**
     * Of these getters, only this one checks that the database is open and the setting table
     * exists before querying.
     */
    fun getIntSettingOr(key: String, dv: Int): Int {
        if (!SupermarketApp.isDatabaseOpen() || !DatabaseSetup.tableExists("setting")) return dv // none before login, and the splash makes it in the background: no row yet
        val sql = "SELECT * FROM " + "setting" + " WHERE " + "setting_key" + " = ?"
        val cursor = SupermarketApp.database.rawQuery(sql, arrayOf(key))
        var value = dv
        if (cursor.moveToFirst())
            value = AppUtils.getIntFromCursor(cursor, "setting_value")
        cursor.close()
        return value
    }

    fun getLongSettingOr(key: String, dv: Long): Long {
        val sql = "SELECT * FROM " + "setting" + " WHERE " + "setting_key" + " = ?"
        val cursor = SupermarketApp.database.rawQuery(sql, arrayOf(key))
        var value = dv
        if (cursor.moveToFirst())
            value = AppUtils.getLongFromCursor(cursor, "setting_value")
        cursor.close()
        return value
    }


    /**
     * Only the exact text true reads as true; any other stored value, such as 1 or TRUE, gives
     * false. dv is used only when no row exists.
     */
    fun getBooleanSettingOr(key: String, dv: Boolean): Boolean {
        val sql = "SELECT * FROM " + "setting" + " WHERE " + "setting_key" + " = ?"
        val cursor = SupermarketApp.database.rawQuery(sql, arrayOf(key))
        var value = dv
        if (cursor.moveToFirst())
            value = "true" == AppUtils.getCursorValue(cursor, "setting_value")
        cursor.close()

        return value
    }

    /**
     * With no row the value stays empty, so the result is false.
     */
    fun getBooleanSetting(key: String): Boolean {
        val sql = "SELECT * FROM " + "setting" + " WHERE " + "setting_key" + " = ?"
        val cursor = SupermarketApp.database.rawQuery(sql, arrayOf(key))
        var value: Any = ""
        if (cursor.moveToFirst())
            value = AppUtils.getCursorValue(cursor, "setting_value")
        cursor.close()
        return "true" == value.toString() + ""
    }

    /**
     * Gives each row whose setting_id is 0 a new id from TableOps.generateId, updating it by its
     * primary id while the cursor is still iterating.
     */
    fun backfillSettingIds() {
        val cursor = SupermarketApp.database.rawQuery("select $idColumn, setting_id from setting", null)
        while (cursor.moveToNext()) {
            if (CommonUtils.getCursorLong(cursor, "setting_id") == 0L) {
                val id = CommonUtils.getCursorLong(cursor, idColumn)
                val asId = TableOps.generateId("setting")
                SupermarketApp.database.execSQL("update setting set setting_id = $asId where $idColumn = $id")
            }
        }
        cursor.close()
    }

    /**
     * Updates every row with this key when one exists, otherwise inserts one. The last flag passed
     * to TableOps is false only for the lastBuySellDraft key.
     */
    fun putStringSetting(key: String, value: String) {
        var sql = "SELECT * FROM setting WHERE setting_key = ?"
        val cursor = SupermarketApp.database.rawQuery(sql, arrayOf(key))
        val criterionCount = cursor.count
        cursor.close()
        val visible = key != "lastBuySellDraft"
        if (criterionCount > 0) {
            TableOps.updateRowsWhere(
                "setting",
                arrayListOf(
                    KeyValue("setting_key", key), KeyValue("setting_value", value.replace("'", "''", false))
                ),
                 KeyValue("setting_key", key),
                 visible
            )
        } else if (criterionCount == 0) {
            TableOps.insertRow(
                "setting",
                arrayListOf(KeyValue("setting_key", key), KeyValue("setting_value", value)),
                visible
            )
        }
    }


    /**
     * Stores value as the text true or false, the form that getBooleanSetting and
     * getBooleanSettingOr compare against; the TableOps flag is always true here.
     */
    fun putBooleanSetting(key: String, value: Boolean) {
        var sql = "SELECT * FROM setting WHERE setting_key = ?"
        val cursor = SupermarketApp.database.rawQuery(sql, arrayOf(key))
        val criterionCount = cursor.count
        cursor.close()
        if (criterionCount > 0) {
            TableOps.updateRowsWhere(
                "setting",
                arrayListOf(KeyValue("setting_key", key), KeyValue("setting_value", "" + value)),
                KeyValue("setting_key", key),
                true
            )
        } else if (criterionCount == 0) {
            TableOps.insertRow("setting", arrayListOf(KeyValue("setting_key", key), KeyValue("setting_value", "" + value)), true)
        }
    }


}
