/*
 * Builds and runs the row-level SQL for the app's tables: insert, update, soft delete, lookups and
 * random id generation. Callers pass columns and conditions as lists of KeyValue. Each write also
 * sets bookkeeping columns whose names come from PersonDao: update and insert times, user names,
 * the remove flag and the send-to-server flag. Changes made by the user set that flag to 0 and
 * start a sync through SupermarketApp.syncController. Other changes set it to 1 and start no sync.
 */
package database

import app.account.AccountManager
import app.inout.InOutTable
import app.person.balance.PersonDao
import app.year.YearTable
import ir.zallemex.supermarket.SupermarketApp
import java.util.Random
import tools.Extensions

object TableOps {

    /**
     * Soft-deletes the matching rows by setting the remove column to 1 instead of deleting them.
     */
    fun markDeleted(tb_name: String, wheres: ArrayList<KeyValue>, sendToServer: Boolean) {
        var query = " WHERE "
        val whereArgs = ArrayList<Any>()
        for (kv in wheres) {
            // Every condition adds "key = ? AND " and binds its value. The final four characters,
            // "AND ", are cut off after the loop, so at least one condition is expected.
            query += kv.key + " = ? " + "AND "
            whereArgs.add(kv.value)
            // If any condition is id = "0", the call returns before anything is written.
            if (kv.key == "id" && kv.value == "0") {
                return
            }
        }
        query = query.substring(0, query.length - 4)
        var final = ""
        val args = ArrayList<Any>()
        if (sendToServer) {
            final = "UPDATE $tb_name SET ${PersonDao.instance.removeColumn} = 1" + " , " + PersonDao.instance.sendToServerColumn + " = 0" + " , " + PersonDao.instance.updateTimeColumn + " = ${System.currentTimeMillis()}" + " , " + PersonDao.instance.updateByUserColumn + " = ? " + query
            // The user name is the first bound argument because its placeholder comes before the
            // WHERE placeholders in the SQL text.
            args.add("" + AccountManager.getUserName())
        } else {
            final = "UPDATE " + tb_name + " SET " + PersonDao.instance.removeColumn + " = 1" + " , " + PersonDao.instance.sendToServerColumn + " = 1 " + query
        }
        args.addAll(whereArgs)
        val app = SupermarketApp
        app.database.execSQL(final, args.toTypedArray())
        if (sendToServer) app.syncController.start(null, forceSync = false) { }
    }

    fun markDeletedOne(tb_name: String, `where`: KeyValue, byUser: Boolean) {
        markDeleted(tb_name, arrayListOf(`where`), byUser)
    }

    fun generateId(tb_name: String): Long {
        // Draws a random long between 0 and 99999999999, then retries when the value is below 10
        // or already used as a <table>_id in this table. For example, a draw of 7 is always
        // rejected.
        val id = (Random().nextDouble() * 99999999999L).toLong()
        val query = "SELECT ${tb_name}_id FROM $tb_name WHERE ${tb_name}_id = $id;"
        val cursor = SupermarketApp.database.rawQuery(query, null)
        val count = cursor.count
        cursor.close()
        return if (id < 10) generateId(tb_name) else if (count > 0) generateId(tb_name) else id
    }

    /**
     * Returns the update-time column of the first matching row, or 0 when no row matches.
     * Conditions are bound as parameters and joined with AND.
     */
    fun findUpdateTime(tb_name: String, wheres: ArrayList<KeyValue>): Long {
        var long = 0L
        var query = "SELECT * FROM $tb_name WHERE "
        val args = ArrayList<String>()
        for (kv in wheres) {
            query += kv.key + "=?" + " AND "
            args.add(kv.value)
        }
        query = query.substring(0, query.length - 5)
        query += ";"
        val cursor = SupermarketApp.database.rawQuery(query, args.toTypedArray())
        if (cursor.moveToFirst()) {
            long = Extensions.getCursorLong(cursor, PersonDao.instance.updateTimeColumn)
        }
        cursor.close()
        return long
    }

    /**
     * Adds the missing bookkeeping columns to the caller's list, which is changed in place, then
     * inserts a single row. Insert and update time share one timestamp.
     */
    fun insertRow(tb_name: String, keyValues: ArrayList<KeyValue>, byUser: Boolean) {
        val time = System.currentTimeMillis()
        if (!KeyValue.containsKey(keyValues, tb_name + "_id")) keyValues.add(KeyValue(tb_name + "_id", "" + generateId(tb_name)))
        if (!KeyValue.containsKey(keyValues, PersonDao.instance.updateTimeColumn)) keyValues.add(KeyValue(PersonDao.instance.updateTimeColumn, "" + time))
        if (!KeyValue.containsKey(keyValues, PersonDao.instance.insertTimeColumn)) keyValues.add(KeyValue(PersonDao.instance.insertTimeColumn, "" + time))
        // Only the tables named by YearTable's transaction types get the current year id, and only
        // when the caller did not set one.
        if (YearTable.instance.getTransactionTypes().contains(tb_name) && !KeyValue.containsKey(keyValues, InOutTable.instance.yearColumn)) {
            keyValues.add(KeyValue(InOutTable.instance.yearColumn, "" + SupermarketApp.getCurrentYearId()))
        }
        if (!byUser) {
            keyValues.add(KeyValue(PersonDao.instance.sendToServerColumn, "1"))
        } else {
            keyValues.add(KeyValue(PersonDao.instance.insertByUserColumn, "" + AccountManager.getUserName()))
            keyValues.add(KeyValue(PersonDao.instance.updateByUserColumn, "" + AccountManager.getUserName()))
        }
        var query = ""
        var query2 = ""
        for (kv in keyValues) {
            // Every value is written as a quoted text literal, so single quotes are doubled first:
            // O'Neil becomes 'O''Neil'.
            if (kv.value.contains("'")) {
                kv.value = kv.value.replace("'", "''")
            }
            query += kv.key + ","
            query2 += "'" + kv.value + "',"
        }
        // Drops the trailing comma left by the loop from both the column list and the value list.
        val str: String = query.substring(0, query.length - 1)
        val str2: String = query2.substring(0, query2.length - 1)
        val query3 = "INSERT INTO $tb_name ($str)" + " VALUES " + "($str2)"
        val app = SupermarketApp
        app.database.execSQL(query3)
        if (byUser) {
            app.syncController.start(null, forceSync = false) { }
        }
    }

    fun exists(tb_name: String, wheres: ArrayList<KeyValue>): Boolean {
        var query = "SELECT * FROM $tb_name WHERE "
        val args = ArrayList<String>()
        for (kv in wheres) {
            query += kv.key + "=?" + " AND "
            args.add(kv.value)
        }
        query = query.substring(0, query.length - 5)
        query += ";"
        val cursor = SupermarketApp.database.rawQuery(query, args.toTypedArray())
        val count = cursor.count
        cursor.close()
        return count > 0
    }

    /**
     * Adds the sync-flag column to values every time, plus update time and user name for user
     * edits unless the caller already supplied them. The SET values are written as escaped
     * literals, while the WHERE values are bound as parameters.
     */
    fun updateRows(tb_name: String, values: ArrayList<KeyValue>, wheres: ArrayList<KeyValue>, byUser: Boolean) {
        if (byUser) {
            val time = System.currentTimeMillis()
            values.add(KeyValue(PersonDao.instance.sendToServerColumn, "0"))
            if (!KeyValue.containsKey(values, PersonDao.instance.updateTimeColumn)) values.add(KeyValue(PersonDao.instance.updateTimeColumn, "" + time))
            if (!KeyValue.containsKey(values, PersonDao.instance.updateByUserColumn)) values.add(KeyValue(PersonDao.instance.updateByUserColumn, "" + AccountManager.getUserName()))
        } else {
            values.add(KeyValue(PersonDao.instance.sendToServerColumn, "1"))
        }
        var query = "UPDATE $tb_name SET "
        for (kv2 in values) {
            if (kv2.value.contains("'")) kv2.value = kv2.value.replace("'", "''")
            query += kv2.key + " = " + "'" + kv2.value + "',"
        }
        query = query.substring(0, query.length - 1)
        var query2 = " WHERE "
        val args = ArrayList<Any>()
        for (kv in wheres) {
            query2 += kv.key + " = ? " + "AND "
            args.add(kv.value)
            // The id = "0" guard is checked only while the WHERE clause is being built, after the
            // caller's values list has already been extended, so that list is still changed even
            // though no SQL runs.
            if (kv.key == "id" && kv.value == "0") return
        }
        // Cutting five characters removes the trailing " AND " and leaves the last "= ?" in place.
        query2 = query2.substring(0, query2.length - 5)
        val q = query + query2
        val app = SupermarketApp
        app.database.execSQL(q, args.toTypedArray())
        if (byUser) {
            app.syncController.start(null, forceSync = false) { }
        }
    }

    /**
     * Shortcut for updateRows with a single WHERE condition.
     */
    fun updateRowsWhere(tb_name: String, values: ArrayList<KeyValue>, `where`: KeyValue, byUser: Boolean) {
        updateRows(tb_name, values, arrayListOf(`where`), byUser)
    }

    /**
     * Shortcut for updateRows with a single column and a single WHERE condition.
     */
    fun updateOneRow(tb_name: String, keyValue: KeyValue, `where`: KeyValue, byUser: Boolean) {
        updateRows(tb_name, arrayListOf(keyValue), arrayListOf(`where`), byUser)
    }
}
