/*
 * Provides the base for table schema classes: shared column names and SQL type strings, a columns
 * list that subclasses override, and companion helpers that create or extend a table, delete rows,
 * and set the must_update column on rows keyed by "<table>_id". deleteRecordWithRelations restores
 * a row by zeroing its remove and send_to_server columns, then sets must_update on the buy_sell,
 * back_buy_sell, person, product or fund_acc rows tied to it. showRecord reads one row's audit
 * columns and renders them as text views. When that row is marked removed, it adds a tap target
 * that opens a recover dialog, runs that restore and recreates the activity. The getXValue helpers
 * read one column of one row and fall back to fixed defaults.
 */
package database

import android.app.Activity
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import belvara.BelvaRaRepository
import buysell.BuySellRepository
import fundacc.FundAccFieldNames
import app.inout.InOutTable
import app.inventory.InventoryDao
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import kotlin.math.max
import app.person.balance.PersonDao
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.custom_views.BottomView
import widgets.TextFactory
import app.year.YearTable

/**
 * Open so that each table class can inherit these column-name and type constants and override
 * columns with its own definitions.
 */
open class TableSchema {

    val idColumn = "id"
    val infoColumn = "info"
    val sendToServerColumn = "send_to_server"

    val insertTimeColumn = "insert_time_milli"
    val updateTimeColumn = "update_time_milli"
    val insertByUserColumn = "insert_by_user"
    val updateByUserColumn = "update_by_user"

    val removeColumn = "remove"
    val dateTimeColumn = "date_time"
    val yearColumn = "year"


    /**
     * The trailing space is harmless inside the generated SQL, because createTable places a comma
     * directly after each type.
     */
    val primaryKeyType = "INTEGER PRIMARY KEY AUTOINCREMENT "
    val integerType = "INTEGER"
    val integerDefaultZeroType = "INTEGER DEFAULT 0"
    val textType = "TEXT"

    // The table's column definitions, used by DatabaseSetup to create the table
    open val columns: List<ColumnDef>
        get() = listOf()

    /**
     * These helpers are static and are called as TableSchema.x. None of them depends on the
     * instance constants above.
     */
    companion object {
        // This column name is the one setMustUpdateFlag writes to. Other code reads it through
        // getMustUpdateKeyName, since the field itself is private.
        private var mustUpdateKey = "must_update"

        // Creates the table, or adds the columns it is missing when it already exists
        fun createTable(TABLE: String, array: List<ColumnDef>) {
            // A new table gets a single CREATE statement. An existing table is only extended:
            // columns already present are never altered or dropped, so changing a column's
            // dataType has no effect on installed databases.
            if (!DatabaseSetup.tableExists(TABLE)) {
                var create_query = "create table if not exists $TABLE ("
                array.forEach { column ->
                    val name = column.columeName
                    val type = column.dataType
                    // Each column is added as "'name' TYPE,". For example, columns id and info
                    // give "create table if not exists t ('id' INTEGER PRIMARY KEY AUTOINCREMENT
                    // ,'info' TEXT,".
                    create_query += "'$name' $type,"
                }
                // Cuts the comma left behind by the last column, so the example above ends with
                // "...'info' TEXT" and then gets ");" appended.
                create_query = create_query.substring(0, create_query.length - 1)
                create_query += ");"

                SupermarketApp.database.execSQL(create_query)
            } else {
                array.forEach { column ->
                    if (!DatabaseSetup.columnExists(TABLE, column.columeName)) {
                        DatabaseSetup.addColumn(TABLE, column.columeName, column.dataType)
                    }
                }
            }
        }


        fun getMustUpdateKeyName(): String {
            return mustUpdateKey
        }

        // Runs five passes in a fixed sequence, covering buy/sell, back buy/sell, inventory,
        // person and fund-account data. The Log.i tag and message are only a trace marker.
        fun applyUpdates() {
            Log.i("efswdfve234234qw3fg3efw","mustUpdate")
            BuySellRepository.recalculateAllPending()
            BelvaRaRepository.clearFlaggedRecords()
            InventoryDao.syncProductFlags()
            PersonDao.updateFlaggedPersons()
            FundAccFieldNames.updateFlaggedFundAccounts()
        }

        fun setMustUpdateFlag(table: String, rowId: Long) {
            // A zero id means there is no linked row. Callers such as the deposit and withdrawal
            // branches pass ids straight through without checking them, and this return skips
            // those ids.
            if (rowId == 0L) return
            SupermarketApp.database.execSQL(
                "UPDATE $table SET ${getMustUpdateKeyName()} = 1 WHERE ${table}_id = $rowId"
            )
        }

        fun deleteRecord(
            table_name: String,
            record_id: Long,
        ) {
            SupermarketApp.database
                .execSQL("DELETE FROM $table_name WHERE ${table_name}_id= $record_id")
        }

        // Clears the remove and send-to-server flags of the row and marks related rows for update
        fun deleteRecordWithRelations(table_name: String, record_id: Long) {

            val updateKeyValues = ArrayList<KeyValue>()
            updateKeyValues.add(KeyValue(ProductDao.removeColumn, "0"))
            updateKeyValues.add(KeyValue(ProductDao.sendToServerColumn, "0"))
            // Only the row whose "<table>_id" equals record_id is updated. The trailing true is
            // passed through to TableOps.updateRowsWhere.
            TableOps.updateRowsWhere(
                table_name,
                updateKeyValues,
                KeyValue("${table_name}_id", record_id.toString()),
                true
            )

            // Only in_out, deposit and withdrawal rows have dependents flagged here. For any other
            // table, only the two flag columns change.
            if (table_name == "in_out") {
                val inOut = LedgerQueries.loadInOut(record_id)
                val buyId = inOut.buySellId
                val backBuyId = inOut.belvaRaId
                if (buyId > 0L) {
                    setMustUpdateFlag("buy_sell", buyId)
                    // Takes the larger of the buyer id and the seller id. For example, buyer 0 and
                    // seller 17 give 17, so person 17 is flagged. If both are 0, setMustUpdateFlag
                    // skips the call.
                    val buyerId = max(
                        BuySellRepository.getBuyerIdValue(buyId),
                        BuySellRepository.getSellerId(buyId),
                    )
                    setMustUpdateFlag("person", buyerId)
                }
                if (backBuyId > 0L) {
                    setMustUpdateFlag("back_buy_sell", backBuyId)
                    val buyerId = max(
                        BelvaRaRepository.getBuyerId(backBuyId),
                        BelvaRaRepository.getSellerId(backBuyId),
                    )
                    setMustUpdateFlag("person", buyerId)
                }
                // A product is flagged only when the in_out row references one, that is, when
                // productId is positive.
                if (inOut.productId > 0L) {
                    setMustUpdateFlag("product", inOut.productId)
                }
            }

            if (table_name == "deposit") {
                val deposit = LedgerQueries.loadDeposit(record_id)
                setMustUpdateFlag("person", deposit.personId)
                setMustUpdateFlag("fund_acc", deposit.fundAccId)
            }

            if (table_name == "withdrawal") {
                val withdrawal = LedgerQueries.loadWithdrawal(record_id)
                setMustUpdateFlag("person", withdrawal.personId)
                setMustUpdateFlag("fund_acc", withdrawal.fundAccId)
            }

        }

        // Runs five passes in the same sequence as applyUpdates, but through different entry
        // points on the first four repositories.
        fun revertUpdates() {
            BuySellRepository.recalculateAll()
            BelvaRaRepository.recalculateAllAmounts()
            InventoryDao.syncAllProducts()
            PersonDao.updateAllBalances()
            FundAccFieldNames.revertFlaggedFundAccounts()
        }

    }

    // Adds the record's id, creation/update info, sync status and removed mark to wraper
    fun showRecord(
        activity: Activity,
        wraper: ViewGroup,
        tableName: String,
        rowId: Long
    ) {
        // These defaults stay in place when no row matches. The times then both stay 0, so only
        // the created line is shown, and sendToServer 0 shows the not-sent status.
        var removed = 0
        var inserted_by = ""
        var updated_by = ""
        var updated_time: Long = 0
        var inserted_time: Long = 0
        var sendToServer = 0
        var yearIdText = ""

        val sql = "SELECT * FROM $tableName WHERE ${tableName}_id = $rowId limit 1"
        val appState = SupermarketApp
        val cursor =
            appState.database.rawQuery(sql, null)
        if (cursor.moveToFirst()) {
            inserted_time =
                Extensions.getCursorLong(cursor, ProductDao.insertTimeColumn)
            updated_time =
                Extensions.getCursorLong(cursor, ProductDao.updateTimeColumn)

            inserted_by =
                Extensions.getCursorString(cursor, ProductDao.insertByUserColumn)
            updated_by =
                Extensions.getCursorString(cursor, ProductDao.updateByUserColumn)
            sendToServer = Extensions.getCursorInt(cursor, ProductDao.sendToServerColumn)
            removed = Extensions.getCursorInt(cursor, ProductDao.removeColumn)
            val durationTableNames = YearTable.getTransactionTypes()
            // Only tables listed by YearTable.getTransactionTypes have a year column, so only
            // those get the year name added after the id.
            if (durationTableNames.contains(tableName)) {

                val yearId = Extensions.getCursorInt(
                    cursor,
                    InOutTable.yearColumn
                )
                yearIdText = "  -  \u062f\u0648\u0631\u0647 \u0645\u0627\u0644\u06cc: " + YearTable.getYearName(yearId)
            }
        }
        cursor.close()

        // blank spacer lines
        val textFactory = TextFactory
        textFactory.createTextView(activity, wraper, "" )
        textFactory.createTextView(activity, wraper, "" )
        textFactory.createTextView(activity, wraper, "" )

        val persian_date = appState.context.getString(R.string.persian_date)

        val idText = textFactory.createTextView(
            activity,
            wraper,
            activity.getString(R.string.id) + ": $rowId" + yearIdText,
            bold = true,
            gravity = Gravity.CENTER,
            color = R.color.secondaryColorDark
        )
        // Makes the id line selectable so that the user can select and copy the id.
        idText.setTextIsSelectable(true)


        val created = activity.getString(R.string.created_num)
        textFactory.createTextView(
            activity,
            wraper,
            "$created: $inserted_by $persian_date " + AppUtils.wrapSmallFont(
                AppUtils.formatPersianDateTime(
                    inserted_time,
                    true
                )
            ),
            gravity = Gravity.CENTER,
            color = R.color.secondaryColorDark
        )

        // Rows that were never edited keep equal insert and update times, so the updated line is
        // left out.
        if (updated_time != inserted_time) {

            textFactory.createTextView(
                activity,
                wraper,
                activity.getString(R.string.updated_num) + ": $updated_by $persian_date " + AppUtils.wrapSmallFont(
                    AppUtils.formatPersianDateTime(
                        updated_time,
                        true
                    )
                ),
                gravity = Gravity.CENTER,
                color = R.color.secondaryColorDark
            )
        }

        // The status label and its icon share one centred horizontal row, so the icon sits next to
        // its text.
        val statusParent = LinearLayout(activity)
        statusParent.gravity = Gravity.CENTER
        wraper.addView(statusParent)

        if (sendToServer == 1) {
            val sentToServer = activity.getString(R.string.sent_to_server_colon)
            textFactory.createTextView(
                activity,
                statusParent,
                sentToServer,
                color = R.color.secondaryColorDark,
            )
            val check_icon = activity.getString(R.string.check_icon_single)
            textFactory.createTextView(
                activity,
                statusParent,
                check_icon,
                color = R.color.success,
            ).tag = "icon"
        } else {
            val sentToServer = activity.getString(R.string.not_sent_to_server_colon)
            textFactory.createTextView(
                activity,
                statusParent,
                sentToServer,
                color = R.color.secondaryColorDark,
            )
            val warning_icon = activity.getString(R.string.alert_icon_single)
            textFactory.createTextView(
                activity,
                statusParent,
                warning_icon,
                color = R.color.error,
            ).tag = "icon"
        }

        if (removed == 1) {
            val deleted = activity.getString(R.string.deleted_exclamation)
            // Index 0 puts the removed notice above every line added earlier. Tapping it starts
            // the recover flow for this same table and row.
            wraper.addView(
                textFactory.createTextView(
                    activity,
                    text = deleted,
                    gravity = Gravity.CENTER,
                    color = R.color.error,
                    onClick = { view ->
                        showDeleteConfirm(activity, activity, tableName, rowId, view)
                    }
                ), 0
            )
            // Some layouts have no bottom view, so this null check keeps a removed record's screen
            // from failing there.
            if (activity.findViewById<BottomView>(R.id.bottomView) != null) {

                activity.findViewById<BottomView>(R.id.bottomView).hide()
                activity.findViewById<BottomView>(R.id.bottomView).visibility = View.GONE
                // The bottom view is hidden right away and then hidden again through post, once
                // the UI thread gets to the queued task.
                activity.findViewById<BottomView>(R.id.bottomView)
                    .post { hideBottomView(activity) }
            }
        }
        //two space down
        textFactory.createTextView(activity, wraper, "" )
        textFactory.createTextView(activity, wraper, "" )
    }

    fun getDoubleValue(tableName: String, columeName: String, rowId: Long): Double {
        if (columeName.isNotEmpty()) {
            // Returns 0.0 both for an empty column name and for a row that does not exist.
            val sql = "SELECT $columeName FROM $tableName WHERE ${tableName}_id = $rowId LIMIT 1"
            val cursor = SupermarketApp.database.rawQuery(sql, null)
            var result: Double = 0.0
            if (cursor.moveToFirst()) {
                result = Extensions.getCursorDouble(cursor, columeName)
            }
            cursor.close()
            return result
        }
        return 0.0
    }

    fun getIntValue(tableName: String, columeName: String, rowId: Long): Int {
        if (columeName.isNotEmpty()) {
            val sql = "SELECT $columeName FROM $tableName WHERE ${tableName}_id = $rowId LIMIT 1"
            val cursor = SupermarketApp.database.rawQuery(sql, null)
            var result: Int = -1
            if (cursor.moveToFirst()) {
                result = Extensions.getCursorInt(cursor, columeName)
            }
            cursor.close()
            return result
        }
        return 0
    }

    /**
     * Returns 0 both for a missing row and for an empty column name, in the same way as
     * getDoubleValue.
     */
    fun getLongValue(tableName: String, columeName: String, rowId: Long): Long {
        if (columeName.isNotEmpty()) {
            val sql = "SELECT $columeName FROM  $tableName WHERE ${tableName}_id = $rowId LIMIT 1"
            val cursor = SupermarketApp.database.rawQuery(sql, null)
            var result: Long = 0
            if (cursor.moveToFirst()) {
                result = Extensions.getCursorLong(cursor, columeName)
            }
            cursor.close()
            return result
        }
        return 0
    }

    /**
     * Returns an empty string both when the row is missing and when the column name is empty.
     */
    fun getStringValue(tableName: String, columeName: String, rowId: Long): String {
        if (columeName.isNotEmpty()) {
            val sql = "SELECT $columeName FROM  $tableName WHERE ${tableName}_id = $rowId LIMIT 1"
            val database = SupermarketApp.database
            val cursor = database.rawQuery(sql, null)
            var result = ""
            if (cursor.moveToFirst()) {
                result = Extensions.getCursorString(cursor, columeName)
            }
            cursor.close()
            return result
        }
        return ""
    }

}

/**
 * The dialog is built on activity, while the strings and the restore use hostActivity. The only
 * caller in this file passes the same activity for both.
 */
private fun showDeleteConfirm(activity: Activity,hostActivity: Activity, tableName: String, rowId: Long, view: View) {
    val title = hostActivity.getString(R.string.recover)
    val question = hostActivity.getString(R.string.are_you_sure_to_recover)

    AppDialogs.showTwoButtonDialogWithDefaults(
        activity,
        title = title,
        message = question,
        onYes = {
            deleteAndRecreate(tableName,rowId, hostActivity)
        },
    )
}

// Delete AndRecreate
private fun deleteAndRecreate(tableName: String, rowId: Long, activity: Activity) {
    // Restores the row and flags its dependents first. Recreating the activity afterwards rebuilds
    // the screen from the updated row, so the removed notice no longer appears.
    TableSchema.deleteRecordWithRelations(tableName, rowId)
    activity.recreate()
}

/**
 * Sets the view to GONE before calling hide, which is the reverse of the order used in showRecord.
 * This is the deferred second pass queued there.
 */
private fun hideBottomView(activity: Activity) {
    activity.findViewById<BottomView>(R.id.bottomView).visibility = View.GONE
    activity.findViewById<BottomView>(R.id.bottomView).hide()
}
