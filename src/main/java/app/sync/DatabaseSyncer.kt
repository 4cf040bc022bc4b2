/*
 * Writes batches of JSON records into local database tables, with one save method per table. Every
 * save method walks its array and reads each record's key and incoming update time. It asks
 * TableOps.findUpdateTime for the stored value and skips the record when the two match. Otherwise
 * it updates the existing row or inserts a new one, except that a record already marked removed is
 * never inserted. Some methods group the batch in one transaction on SupermarketApp.database, and
 * some mark related rows in other tables through TableSchema.setMustUpdateFlag. All column values
 * pass through toFieldPair, which pairs each column name with the value AppUtils.getOptString
 * reads for it.
 */
package app.sync

import app.person.balance.PersonDao
import app.inout.InOutTable
import app.sku.ItemNameFormatter
import app.sku.SkuAttributeTable
import app.cheque.ChequeRepository
import app.catalog.CatalogRepository
import app.year.YearTable
import app.data.PreInvoiceDao
import app.withdrawal.WithdrawalTable
import payment.PayReceiveTable
import obnetec.ObneTecRepo
import service.ServiceRepo
import sku.SkuRepo
import store.StoreTable
import belvara.BelvaRaRepository
import buysell.BuySellRepository
import deposit.DepositRepository
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.category.ProductCategory
import ir.zallemex.supermarket.product.product.ProductDao
import cost.CostDateField
import costgroup.CostTypes
import fundacc.FundAccFieldNames
import ui.order.OrderTableView
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import database.TableSchema
import tools.AppUtils
import tools.Extensions.Companion.getJsonLong
import tools.Extensions.Companion.getJsonString
import tools.SettingTable
import org.json.JSONArray
import org.json.JSONObject

object DatabaseSyncer {
    /**
     * Name of the JSON field that holds a record's id. Every save method except saveSettings reads
     * it, matches the local row on it, and writes the same value into the table's own id column on
     * insert, so local rows keep the id they arrive with.
     */
    private val localIdKey = "local_id"
    /**
     * Fixed at true, so in the methods that test it the begin and commit branches always run. If
     * it were false, those methods would issue their writes without the surrounding transaction
     * calls, like the methods that never test it.
     */
    private val useTransactions = true

    /**
     * Applies back_buy_sell records without a surrounding transaction. It is the first of the save
     * methods, and the steps commented here (cast, lookup, equality skip, removed-record skip,
     * update-or-insert) are repeated in the same order by the methods after it. After each write
     * it flags one person row.
     */
    fun saveBackBuySells(jsonArray: JSONArray) {
        // Only the shared column names (update time, remove flag, info, date-time, year, insert
        // and update user, insert time) come from this structure object. The table name and id
        // column are literal strings in the method.
        val tableStructure = BelvaRaRepository.instance
        for (i in 0 until jsonArray.length()) {
            // The cast throws ClassCastException if an element is not a JSON object, which stops
            // the loop and leaves the remaining elements unapplied.
            val ob = jsonArray.get(i) as JSONObject
            // The same localId is used both to find the existing row and, on insert, as the value
            // of the id column.
            val localId: Long = ob.getJsonLong(localIdKey)
            // sellerId holds the incoming record's update time, read from the update-time column.
            // It is the value compared against the stored one, not a person id.
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            // Looks up the row whose back_buy_sell_id equals localId. The result is compared with
            // sellerId, and its sign picks update or insert, so a result of 0 is handled as "no
            // such row".
            var dbId: Long = TableOps.findUpdateTime(
                "back_buy_sell",
                arrayListOf(KeyValue("back_buy_sell_id", "$localId"))
            )
            // Equal values mean the local row already holds this version, so the record is
            // skipped. For example, stored 500 and incoming 500 write nothing. Any difference,
            // whether the incoming value is older or newer, leads to a write.
            if (dbId == sellerId) continue
            // getInt throws JSONException when the remove column is absent or not numeric. A
            // record flagged removed (1) with no local row is dropped instead of inserted. A
            // removed record whose row exists is still written, so its remove flag reaches the
            // table.
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                // Holds every column except the id and insert time. Each value is a string from
                // toFieldPair, so a field missing from the record is written as whatever
                // getOptString returns for it.
                val fieldsList = arrayListOf(
                    ob.toFieldPair("buyer_id"),
                    ob.toFieldPair("seller_id"),
                    ob.toFieldPair("amount"),
                    ob.toFieldPair(tableStructure.infoColumn),
                    ob.toFieldPair(tableStructure.dateTimeColumn),
                    ob.toFieldPair(tableStructure.yearColumn),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                // A positive dbId means a stored row was found. Only the listed columns are
                // overwritten, so the row's original insert time is left unchanged.
                if (dbId > 0L) {
                    val criteria = KeyValue("back_buy_sell_id", "$localId")
                    TableOps.updateRowsWhere("back_buy_sell", fieldsList, criteria, false)
                } else {
                    // On insert, the id column is set to localId and the insert time is copied
                    // from the record, so the new row carries the sender's id and creation time.
                    fieldsList.add(KeyValue("back_buy_sell_id", "$localId"))
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("back_buy_sell", fieldsList, false)
                }
                // Only one person row is flagged, the one with the larger of the two ids. For
                // example, buyer_id 12 and seller_id 7 flag person 12, and person 7 is not flagged
                // here.
                TableSchema.setMustUpdateFlag("person", maxOf(
                    ob.getJsonLong("buyer_id"),
                    ob.getJsonLong("seller_id")
                ))
            }
        }
    }

    /**
     * Applies buy_sell records inside one transaction covering the whole batch. Besides the row
     * itself, it flags the buy_sell row and one person row for every record it writes.
     */
    fun saveBuySells(jsonArray: JSONArray) {
        val tableStructure = BuySellRepository.instance
        if (useTransactions)
            // Opened before the loop, so every insert and update in this batch belongs to the same
            // transaction.
            SupermarketApp.database.beginTransaction()
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray.get(i) as JSONObject
            val localId: Long = ob.getJsonLong(localIdKey)
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            var dbId: Long = TableOps.findUpdateTime(
                "buy_sell",
                arrayListOf(KeyValue("buy_sell_id", "$localId"))
            )
            // Skipping with continue does not leave the transaction. The loop moves to the next
            // element and the commit after the loop still runs.
            if (dbId == sellerId) continue
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                val fieldsList = arrayListOf(
                    ob.toFieldPair("seller_id"),
                    ob.toFieldPair("buyer_id"),
                    ob.toFieldPair("amount"),
                    ob.toFieldPair("off"),
                    ob.toFieldPair("off_percent"),
                    ob.toFieldPair("name"),
                    ob.toFieldPair(tableStructure.infoColumn),
                    ob.toFieldPair(tableStructure.dateTimeColumn),
                    ob.toFieldPair("invoice_number"),
                    ob.toFieldPair("send_status"),
                    ob.toFieldPair("have_tax"),
                    ob.toFieldPair(tableStructure.yearColumn),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                if (dbId > 0L) {
                    val criteria = KeyValue("buy_sell_id", "$localId")
                    TableOps.updateRowsWhere("buy_sell", fieldsList, criteria, false)
                } else {
                    fieldsList.add(KeyValue("buy_sell_id", "$localId"))
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("buy_sell", fieldsList, false)
                }
                // The buy_sell row just written is flagged by its own id, localId, whether it was
                // inserted or updated.
                TableSchema.setMustUpdateFlag("buy_sell", localId)
                // As in saveBackBuySells, only the larger of the two person ids is flagged. For
                // example, seller_id 3 and buyer_id 40 flag person 40 only.
                TableSchema.setMustUpdateFlag("person", maxOf(
                    ob.getJsonLong("seller_id"),
                    ob.getJsonLong("buyer_id")
                ))
            }
        }
        if (useTransactions) {
            // setTransactionSuccessful must come before endTransaction. In this
            // begin/successful/end protocol, ending without it discards the batch's writes.
            SupermarketApp.database.setTransactionSuccessful()
            SupermarketApp.database.endTransaction()
        }
    }

    /**
     * Applies catalog records without a transaction and without setting any must-update flags.
     * Unlike the money tables, its column list has no year column but does carry is_online.
     */
    fun saveCatalogs(jsonArray: JSONArray) {
        val tableStructure = CatalogRepository.instance
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray.get(i) as JSONObject
            val localId: Long = ob.getJsonLong(localIdKey)
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            var dbId: Long = TableOps.findUpdateTime(
                "catalog",
                arrayListOf(KeyValue("catalog_id", "$localId"))
            )
            if (dbId == sellerId) continue
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                val fieldsList = arrayListOf(
                    ob.toFieldPair("title"),
                    ob.toFieldPair("content"),
                    ob.toFieldPair(tableStructure.infoColumn),
                    ob.toFieldPair("is_online"),
                    ob.toFieldPair(tableStructure.dateTimeColumn),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                if (dbId > 0L) {
                    val criteria = KeyValue("catalog_id", "$localId")
                    TableOps.updateRowsWhere("catalog", fieldsList, criteria, false)
                } else {
                    fieldsList.add(KeyValue("catalog_id", "$localId"))
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("catalog", fieldsList, false)
                }
            }
        }
    }

    /**
     * Applies cheque records inside one batch transaction. The row carries links such as
     * fund_acc_id, buy_sell_id, payer_id and receiver_id, but this method sets no must-update
     * flags for them.
     */
    fun saveCheques(jsonArray: JSONArray) {
        val tableStructure = ChequeRepository.instance
        if (useTransactions)
            SupermarketApp.database.beginTransaction()
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray.get(i) as JSONObject
            val localId: Long = ob.getJsonLong(localIdKey)
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            var dbId: Long = TableOps.findUpdateTime(
                "cheque",
                arrayListOf(KeyValue("cheque_id", "$localId"))
            )
            // A cheque whose stored and incoming update times match is left untouched, even if
            // other fields differ between the two.
            if (dbId == sellerId) continue
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                val fieldsList = arrayListOf(
                    ob.toFieldPair("fund_acc_id"),
                    ob.toFieldPair("buy_sell_id"),
                    ob.toFieldPair("cheque_number"),
                    ob.toFieldPair("bank_name"),
                    ob.toFieldPair("payer_id"),
                    ob.toFieldPair("receiver_id"),
                    ob.toFieldPair("transfer_to_id"),
                    ob.toFieldPair("pay_for"),
                    ob.toFieldPair("amount"),
                    ob.toFieldPair("transfer_date_time"),
                    ob.toFieldPair("due_date"),
                    ob.toFieldPair("is_passed"),
                    ob.toFieldPair(tableStructure.dateTimeColumn),
                    ob.toFieldPair(tableStructure.yearColumn),
                    ob.toFieldPair(tableStructure.infoColumn),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                // On update, the criteria match on cheque_id alone, so at most the row with that
                // id is changed.
                if (dbId > 0L) {
                    val criteria = KeyValue("cheque_id", "$localId")
                    TableOps.updateRowsWhere("cheque", fieldsList, criteria, false)
                } else {
                    fieldsList.add(KeyValue("cheque_id", "$localId"))
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("cheque", fieldsList, false)
                }
            }
        }
        if (useTransactions) {
            SupermarketApp.database.setTransactionSuccessful()
            SupermarketApp.database.endTransaction()
        }
    }

    /**
     * Applies cost records inside one batch transaction. The columns include the from_date and
     * to_date range, pay_from_id and cost_group_id, which are copied as given without checking
     * that the referenced rows exist.
     */
    fun saveCosts(jsonArray: JSONArray) {
        val tableStructure = CostDateField.instance
        if (useTransactions)
            SupermarketApp.database.beginTransaction()
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray.get(i) as JSONObject
            val localId: Long = ob.getJsonLong(localIdKey)
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            var dbId: Long = TableOps.findUpdateTime(
                "cost",
                arrayListOf(KeyValue("cost_id", "$localId"))
            )
            // Skips the record when the stored update time equals the incoming one. For example,
            // stored 810 and incoming 810 leave the cost row unchanged.
            if (dbId == sellerId) continue
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                val fieldsList = arrayListOf(
                    ob.toFieldPair("name"),
                    ob.toFieldPair("price"),
                    ob.toFieldPair(tableStructure.dateTimeColumn),
                    ob.toFieldPair("from_date"),
                    ob.toFieldPair("to_date"),
                    ob.toFieldPair("pay_from_id"),
                    ob.toFieldPair(tableStructure.infoColumn),
                    ob.toFieldPair("cost_group_id"),
                    ob.toFieldPair(tableStructure.yearColumn),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                // Existing cost rows keep their insert time, because the insert-time column is
                // added to the list only on the insert branch.
                if (dbId > 0L) {
                    val criteria = KeyValue("cost_id", "$localId")
                    TableOps.updateRowsWhere("cost", fieldsList, criteria, false)
                } else {
                    fieldsList.add(KeyValue("cost_id", "$localId"))
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("cost", fieldsList, false)
                }
            }
        }
        if (useTransactions) {
            SupermarketApp.database.setTransactionSuccessful()
            SupermarketApp.database.endTransaction()
        }
    }

    /**
     * Applies cost_group records inside one batch transaction. Only the name and info columns sit
     * beside the shared bookkeeping columns, and no flags are set.
     */
    fun saveCostGroups(jsonArray: JSONArray) {
        val tableStructure = CostTypes.instance
        if (useTransactions)
            SupermarketApp.database.beginTransaction()
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray.get(i) as JSONObject
            val localId: Long = ob.getJsonLong(localIdKey)
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            var dbId: Long = TableOps.findUpdateTime(
                "cost_group",
                arrayListOf(KeyValue("cost_group_id", "$localId"))
            )
            if (dbId == sellerId) continue
            // A cost group that arrives removed and is absent locally is never created.
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                val fieldsList = arrayListOf(
                    ob.toFieldPair("name"),
                    ob.toFieldPair(tableStructure.infoColumn),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                if (dbId > 0L) {
                    val criteria = KeyValue("cost_group_id", "$localId")
                    TableOps.updateRowsWhere("cost_group", fieldsList, criteria, false)
                } else {
                    fieldsList.add(KeyValue("cost_group_id", "$localId"))
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("cost_group", fieldsList, false)
                }
            }
        }
        if (useTransactions) {
            SupermarketApp.database.setTransactionSuccessful()
            SupermarketApp.database.endTransaction()
        }
    }

    /**
     * Applies deposit records inside one batch transaction. For each record written, it flags the
     * fund account the deposit pointed to before the write and the one it points to afterwards.
     */
    fun saveDeposits(jsonArray: JSONArray) {
        val tableStructure = DepositRepository.instance
        if (useTransactions)
            SupermarketApp.database.beginTransaction()
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray.get(i) as JSONObject
            val localId: Long = ob.getJsonLong(localIdKey)
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            var dbId: Long = TableOps.findUpdateTime(
                "deposit",
                arrayListOf(KeyValue("deposit_id", "$localId"))
            )
            if (dbId == sellerId) continue
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                val fieldsList = arrayListOf(
                    ob.toFieldPair("fund_acc_id"),
                    ob.toFieldPair("pay_recive_id"),
                    ob.toFieldPair("person_id"),
                    ob.toFieldPair("withdrawal_id"),
                    ob.toFieldPair("cheque_id"),
                    ob.toFieldPair("price"),
                    ob.toFieldPair(tableStructure.dateTimeColumn),
                    ob.toFieldPair(tableStructure.infoColumn),
                    ob.toFieldPair(tableStructure.yearColumn),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                // Starts at 0 and stays 0 on the insert path, because a new deposit has no
                // previous fund account.
                var dbFundAccId = 0L
                if (dbId > 0L) {
                    // Read before updateRowsWhere runs, so it returns the stored fund account
                    // rather than the incoming one. Swapping these two lines would make both flag
                    // calls use the new account.
                    dbFundAccId = DepositRepository.instance.getFundAccId(localId)
                    val criteria = KeyValue("deposit_id", "$localId")
                    TableOps.updateRowsWhere("deposit", fieldsList, criteria, false)
                } else {
                    fieldsList.add(KeyValue("deposit_id", "$localId"))
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("deposit", fieldsList, false)
                }
                // Flags the previous account and then the new one. For example, a deposit moved
                // from fund account 3 to 5 flags both 3 and 5. A new deposit calls this first flag
                // with 0.
                TableSchema.setMustUpdateFlag("fund_acc", dbFundAccId)
                // The new account comes from the incoming record, so an update that keeps the same
                // account flags that id twice.
                TableSchema.setMustUpdateFlag("fund_acc", ob.getJsonLong("fund_acc_id"))
            }
        }
        if (useTransactions) {
            SupermarketApp.database.setTransactionSuccessful()
            SupermarketApp.database.endTransaction()
        }
    }

    /**
     * Applies fund_acc records without a transaction and without flags. The bank-related columns
     * (shaba_number, account_number, card_number, bank_branch) are copied as strings like every
     * other column.
     */
    fun saveFundAccounts(jsonArray: JSONArray) {
        val tableStructure = FundAccFieldNames.instance
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray.get(i) as JSONObject
            val localId: Long = ob.getJsonLong(localIdKey)
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            var dbId: Long = TableOps.findUpdateTime(
                "fund_acc",
                arrayListOf(KeyValue("fund_acc_id", "$localId"))
            )
            // An unchanged update time skips the account entirely. Flags that saveDeposits and
            // saveWithdrawals set on this table are not consulted here.
            if (dbId == sellerId) continue
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                val fieldsList = arrayListOf(
                    ob.toFieldPair("name"),
                    ob.toFieldPair("owner_name"),
                    ob.toFieldPair("type"),
                    ob.toFieldPair("bank_branch"),
                    ob.toFieldPair("shaba_number"),
                    ob.toFieldPair("account_number"),
                    ob.toFieldPair("card_number"),
                    ob.toFieldPair(tableStructure.infoColumn),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                if (dbId > 0L) {
                    val criteria = KeyValue("fund_acc_id", "$localId")
                    TableOps.updateRowsWhere("fund_acc", fieldsList, criteria, false)
                } else {
                    fieldsList.add(KeyValue("fund_acc_id", "$localId"))
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("fund_acc", fieldsList, false)
                }
            }
        }
    }

    /**
     * Applies in_out records inside one batch transaction. This method writes the widest column
     * list of the transactional save methods, and after every write it flags four related tables
     * using ids taken from the incoming record.
     */
    fun saveInOuts(jsonArray: JSONArray) {
        val tableStructure = InOutTable.instance
        if (useTransactions)
            SupermarketApp.database.beginTransaction()
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray.get(i) as JSONObject
            val localId: Long = ob.getJsonLong(localIdKey)
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            var dbId: Long = TableOps.findUpdateTime(
                "in_out",
                arrayListOf(KeyValue("in_out_id", "$localId"))
            )
            // Skips the row when its stored update time equals the incoming one, so none of the
            // four flags below is set for an unchanged row.
            if (dbId == sellerId) continue
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                val fieldsList = arrayListOf(
                    ob.toFieldPair("product_id"),
                    ob.toFieldPair("sku_id"),
                    ob.toFieldPair("store_id"),
                    ob.toFieldPair("from_store_id"),
                    ob.toFieldPair("buy_sell_id"),
                    ob.toFieldPair("person_id"),
                    ob.toFieldPair("name"),
                    ob.toFieldPair("invoice_row_id"),
                    ob.toFieldPair("input"),
                    ob.toFieldPair("output"),
                    ob.toFieldPair("fee"),
                    ob.toFieldPair("price"),
                    ob.toFieldPair("off"),
                    ob.toFieldPair("off_percent"),
                    ob.toFieldPair("tax"),
                    ob.toFieldPair("unit"),
                    ob.toFieldPair("is_sub"),
                    ob.toFieldPair("is_finish"),
                    ob.toFieldPair("no_benefit"),
                    ob.toFieldPair("expiry_date"),
                    ob.toFieldPair("invoice_info"),
                    ob.toFieldPair("expiry_date_type"),
                    ob.toFieldPair("service_id"),
                    ob.toFieldPair("service_fix_price"),
                    ob.toFieldPair("invoice_cost_id"),
                    ob.toFieldPair("back_buy_sell_id"),
                    ob.toFieldPair("back_attach_id"),
                    ob.toFieldPair(tableStructure.dateTimeColumn),
                    ob.toFieldPair(tableStructure.infoColumn),
                    ob.toFieldPair(tableStructure.yearColumn),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                // Updates match on in_out_id only, so stored links such as buy_sell_id or
                // product_id are replaced by the incoming ones.
                if (dbId > 0L) {
                    val criteria = KeyValue("in_out_id", "$localId")
                    TableOps.updateRowsWhere("in_out", fieldsList, criteria, false)
                } else {
                    fieldsList.add(KeyValue("in_out_id", "$localId"))
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("in_out", fieldsList, false)
                }
                // The buy_sell, back_buy_sell, product and person flags all use the incoming ids.
                // Ids the row held before an update are not flagged. A record without a
                // back_buy_sell_id still triggers the call, with whatever getJsonLong returns for
                // the missing field.
                TableSchema.setMustUpdateFlag("buy_sell", ob.getJsonLong("buy_sell_id"))
                TableSchema.setMustUpdateFlag("back_buy_sell", ob.getJsonLong("back_buy_sell_id"))
                TableSchema.setMustUpdateFlag("product", ob.getJsonLong("product_id"))
                TableSchema.setMustUpdateFlag("person", ob.getJsonLong("person_id"))
            }
        }
        if (useTransactions) {
            SupermarketApp.database.setTransactionSuccessful()
            SupermarketApp.database.endTransaction()
        }
    }

    /**
     * Applies invoice_cost records without a transaction and without flags. The shared column
     * names come from ObneTecRepo.instance.
     */
    fun saveInvoiceCosts(jsonArray: JSONArray) {
        val tableStructure = ObneTecRepo.instance
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray.get(i) as JSONObject
            val localId: Long = ob.getJsonLong(localIdKey)
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            var dbId: Long = TableOps.findUpdateTime(
                "invoice_cost",
                arrayListOf(KeyValue("invoice_cost_id", "$localId"))
            )
            // Equal update times skip the record, so a resend of the same version causes no write.
            if (dbId == sellerId) continue
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                val fieldsList = arrayListOf(
                    ob.toFieldPair("name"),
                    ob.toFieldPair("price"),
                    ob.toFieldPair("unit"),
                    ob.toFieldPair(tableStructure.infoColumn),
                    ob.toFieldPair("invoice_info"),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                // On the update branch, the stored insert time is kept, because it is not in
                // fieldsList.
                if (dbId > 0L) {
                    val criteria = KeyValue("invoice_cost_id", "$localId")
                    TableOps.updateRowsWhere("invoice_cost", fieldsList, criteria, false)
                } else {
                    fieldsList.add(KeyValue("invoice_cost_id", "$localId"))
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("invoice_cost", fieldsList, false)
                }
            }
        }
    }

    /**
     * Applies records to the table named orderr, keyed by orderr_id, without a transaction and
     * without flags. The person_id, address and mobile columns are copied as sent.
     */
    fun saveOrders(jsonArray: JSONArray) {
        val tableStructure = OrderTableView.instance
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray.get(i) as JSONObject
            val localId: Long = ob.getJsonLong(localIdKey)
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            var dbId: Long = TableOps.findUpdateTime(
                "orderr",
                arrayListOf(KeyValue("orderr_id", "$localId"))
            )
            // A matching update time skips the order.
            if (dbId == sellerId) continue
            // Removed orders that were never stored locally are not inserted.
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                val fieldsList = arrayListOf(
                    ob.toFieldPair("title"),
                    ob.toFieldPair("content"),
                    ob.toFieldPair("person_id"),
                    ob.toFieldPair("note"),
                    ob.toFieldPair("address"),
                    ob.toFieldPair("mobile"),
                    ob.toFieldPair(tableStructure.infoColumn),
                    ob.toFieldPair(tableStructure.dateTimeColumn),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                if (dbId > 0L) {
                    val criteria = KeyValue("orderr_id", "$localId")
                    TableOps.updateRowsWhere("orderr", fieldsList, criteria, false)
                } else {
                    fieldsList.add(KeyValue("orderr_id", "$localId"))
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("orderr", fieldsList, false)
                }
            }
        }
    }

    /**
     * Applies pay_recive records inside one batch transaction. After each write it flags a single
     * person row.
     */
    fun savePayReceives(jsonArray: JSONArray) {
        val tableStructure = PayReceiveTable.instance
        if (useTransactions)
            SupermarketApp.database.beginTransaction()
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray.get(i) as JSONObject
            val localId: Long = ob.getJsonLong(localIdKey)
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            var dbId: Long = TableOps.findUpdateTime(
                "pay_recive",
                arrayListOf(KeyValue("pay_recive_id", "$localId"))
            )
            // Skipping inside the transaction leaves it open for the remaining records. It is
            // closed once after the loop.
            if (dbId == sellerId) continue
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                val fieldsList = arrayListOf(
                    ob.toFieldPair("buy_sell_id"),
                    ob.toFieldPair("fund_acc_id"),
                    ob.toFieldPair("payer_id"),
                    ob.toFieldPair("receiver_id"),
                    ob.toFieldPair("amount"),
                    ob.toFieldPair("off"),
                    ob.toFieldPair("method"),
                    ob.toFieldPair("is_marketer"),
                    ob.toFieldPair(tableStructure.infoColumn),
                    ob.toFieldPair(tableStructure.dateTimeColumn),
                    ob.toFieldPair(tableStructure.yearColumn),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                // The match is on pay_recive_id alone. A payment that moved to a different
                // buy_sell_id or fund_acc_id gets no flags for either table here.
                if (dbId > 0L) {
                    val criteria = KeyValue("pay_recive_id", "$localId")
                    TableOps.updateRowsWhere("pay_recive", fieldsList, criteria, false)
                } else {
                    fieldsList.add(KeyValue("pay_recive_id", "$localId"))
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("pay_recive", fieldsList, false)
                }
                // Only the larger of payer_id and receiver_id is flagged. For example, payer 9 and
                // receiver 21 flag person 21 only.
                TableSchema.setMustUpdateFlag("person", maxOf(
                    ob.getJsonLong("payer_id"),
                    ob.getJsonLong("receiver_id")
                ))
            }
        }
        if (useTransactions) {
            SupermarketApp.database.setTransactionSuccessful()
            SupermarketApp.database.endTransaction()
        }
    }

    /**
     * Applies person records inside one batch transaction. The person_group and identification
     * columns are stored as strings, and no other tables are flagged.
     */
    fun savePersons(jsonArray: JSONArray) {
        val tableStructure = PersonDao.instance
        if (useTransactions)
            SupermarketApp.database.beginTransaction()
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray.get(i) as JSONObject
            val localId: Long = ob.getJsonLong(localIdKey)
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            var dbId: Long = TableOps.findUpdateTime(
                "person",
                arrayListOf(KeyValue("person_id", "$localId"))
            )
            // A person whose stored and incoming update times match is skipped, even inside the
            // open transaction.
            if (dbId == sellerId) continue
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                val fieldsList = arrayListOf(
                    ob.toFieldPair("name"),
                    ob.toFieldPair("phone"),
                    ob.toFieldPair("address"),
                    ob.toFieldPair("postal_code"),
                    ob.toFieldPair("code_eghtesadi"),
                    ob.toFieldPair("code_shenase_meli"),
                    ob.toFieldPair("location"),
                    ob.toFieldPair("birthday"),
                    ob.toFieldPair(tableStructure.infoColumn),
                    ob.toFieldPair("person_group"),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                // Updates rewrite every listed column of the matching person_id row but leave its
                // insert time alone.
                if (dbId > 0L) {
                    val criteria = KeyValue("person_id", "$localId")
                    TableOps.updateRowsWhere("person", fieldsList, criteria, false)
                } else {
                    fieldsList.add(KeyValue("person_id", "$localId"))
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("person", fieldsList, false)
                }
            }
        }
        if (useTransactions) {
            SupermarketApp.database.setTransactionSuccessful()
            SupermarketApp.database.endTransaction()
        }
    }

    /**
     * Applies pre_invoice records without a transaction and without flags. The row holds its own
     * name, phone and address copies beside person_id, and all of them are written as sent.
     */
    fun savePreInvoices(jsonArray: JSONArray) {
        val tableStructure = PreInvoiceDao.instance
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray.get(i) as JSONObject
            val localId: Long = ob.getJsonLong(localIdKey)
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            var dbId: Long = TableOps.findUpdateTime(
                "pre_invoice",
                arrayListOf(KeyValue("pre_invoice_id", "$localId"))
            )
            // Identical update times skip the pre-invoice.
            if (dbId == sellerId) continue
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                val fieldsList = arrayListOf(
                    ob.toFieldPair("content"),
                    ob.toFieldPair("sum"),
                    ob.toFieldPair("person_id"),
                    ob.toFieldPair(tableStructure.dateTimeColumn),
                    ob.toFieldPair("have_tax"),
                    ob.toFieldPair("name"),
                    ob.toFieldPair("phone"),
                    ob.toFieldPair("address"),
                    ob.toFieldPair(tableStructure.infoColumn),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                if (dbId > 0L) {
                    val criteria = KeyValue("pre_invoice_id", "$localId")
                    TableOps.updateRowsWhere("pre_invoice", fieldsList, criteria, false)
                } else {
                    fieldsList.add(KeyValue("pre_invoice_id", "$localId"))
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("pre_invoice", fieldsList, false)
                }
            }
        }
    }

    /**
     * Applies product_category records without a transaction and without flags. Unlike most save
     * methods, it has no info column in its list. The parent and type values are stored as sent,
     * without checking that the parent exists.
     */
    fun saveProductCategories(jsonArray: JSONArray) {
        val tableStructure = ProductCategory.instance
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray.get(i) as JSONObject
            val localId: Long = ob.getJsonLong(localIdKey)
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            var dbId: Long = TableOps.findUpdateTime(
                "product_category",
                arrayListOf(KeyValue("product_category_id", "$localId"))
            )
            // A category with an unchanged update time is skipped.
            if (dbId == sellerId) continue
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                val fieldsList = arrayListOf(
                    ob.toFieldPair("name"),
                    ob.toFieldPair("parent"),
                    ob.toFieldPair("type"),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                if (dbId > 0L) {
                    val criteria = KeyValue("product_category_id", "$localId")
                    TableOps.updateRowsWhere("product_category", fieldsList, criteria, false)
                } else {
                    fieldsList.add(KeyValue("product_category_id", "$localId"))
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("product_category", fieldsList, false)
                }
            }
        }
    }

    /**
     * Applies product records inside one batch transaction. The large column list covers codes,
     * groups, units and sub-unit prices, dimensions and online fields, and no flags are set even
     * though in_out rows point at products.
     */
    fun saveProducts(jsonArray: JSONArray) {
        val tableStructure = ProductDao.instance
        if (useTransactions)
            SupermarketApp.database.beginTransaction()
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray.get(i) as JSONObject
            val localId: Long = ob.getJsonLong(localIdKey)
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            var dbId: Long = TableOps.findUpdateTime(
                "product",
                arrayListOf(KeyValue("product_id", "$localId"))
            )
            // An unchanged product is skipped, so its flag, set elsewhere by saveInOuts, is left
            // as it was.
            if (dbId == sellerId) continue
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                val fieldsList = arrayListOf(
                    ob.toFieldPair("product_code"),
                    ob.toFieldPair("is_advanced_product"),
                    ob.toFieldPair("name"),
                    ob.toFieldPair("main_group"),
                    ob.toFieldPair("sub_group"),
                    ob.toFieldPair("tags"),
                    ob.toFieldPair("unit"),
                    ob.toFieldPair("unit_sub"),
                    ob.toFieldPair("buy_price"),
                    ob.toFieldPair("sell_price"),
                    ob.toFieldPair("sell_price2"),
                    ob.toFieldPair("buy_price_sub"),
                    ob.toFieldPair("sell_price_sub"),
                    ob.toFieldPair("sell_price_sub2"),
                    ob.toFieldPair("zarib"),
                    ob.toFieldPair("invoice_info"),
                    ob.toFieldPair("variables"),
                    ob.toFieldPair("bar_code"),
                    ob.toFieldPair("min_expire"),
                    ob.toFieldPair("min_inventory"),
                    ob.toFieldPair("tax"),
                    ob.toFieldPair(tableStructure.infoColumn),
                    ob.toFieldPair("weight"),
                    ob.toFieldPair("height"),
                    ob.toFieldPair("width"),
                    ob.toFieldPair("length"),
                    ob.toFieldPair("is_online"),
                    ob.toFieldPair("online_off"),
                    ob.toFieldPair("online_info"),
                    ob.toFieldPair("online_key_value"),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                // An existing product keeps its insert time. Every listed column, including
                // bar_code and tax, is overwritten with the incoming strings.
                if (dbId > 0L) {
                    val criteria = KeyValue("product_id", "$localId")
                    TableOps.updateRowsWhere("product", fieldsList, criteria, false)
                } else {
                    fieldsList.add(KeyValue("product_id", "$localId"))
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("product", fieldsList, false)
                }
            }
        }
        if (useTransactions) {
            SupermarketApp.database.setTransactionSuccessful()
            SupermarketApp.database.endTransaction()
        }
    }

    /**
     * Applies sku records inside one batch transaction. Each sku row carries its product_id and
     * attributes as sent, and neither the product nor the attribute tables are flagged.
     */
    fun saveSkus(jsonArray: JSONArray) {
        val tableStructure = SkuRepo.instance
        if (useTransactions)
            SupermarketApp.database.beginTransaction()
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray.get(i) as JSONObject
            val localId: Long = ob.getJsonLong(localIdKey)
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            var dbId: Long = TableOps.findUpdateTime(
                "sku",
                arrayListOf(KeyValue("sku_id", "$localId"))
            )
            // Equal update times skip the sku.
            if (dbId == sellerId) continue
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                val fieldsList = arrayListOf(
                    ob.toFieldPair("name"),
                    ob.toFieldPair("product_id"),
                    ob.toFieldPair("sku_code"),
                    ob.toFieldPair("buy_price"),
                    ob.toFieldPair("sell_price"),
                    ob.toFieldPair("sell_price2"),
                    ob.toFieldPair("attributes"),
                    ob.toFieldPair("bar_code"),
                    ob.toFieldPair("min_expire"),
                    ob.toFieldPair("min_inventory"),
                    ob.toFieldPair(tableStructure.infoColumn),
                    ob.toFieldPair("invoice_info"),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                // The update matches on sku_id, so a sku moved to another product_id is rewritten
                // in place.
                if (dbId > 0L) {
                    val criteria = KeyValue("sku_id", "$localId")
                    TableOps.updateRowsWhere("sku", fieldsList, criteria, false)
                } else {
                    fieldsList.add(KeyValue("sku_id", "$localId"))
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("sku", fieldsList, false)
                }
            }
        }
        if (useTransactions) {
            SupermarketApp.database.setTransactionSuccessful()
            SupermarketApp.database.endTransaction()
        }
    }

    /**
     * Applies sku_attribute records without a transaction and without flags, with only name, type
     * and info beside the shared columns.
     */
    fun saveSkuAttributes(jsonArray: JSONArray) {
        val tableStructure = SkuAttributeTable.instance
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray.get(i) as JSONObject
            val localId: Long = ob.getJsonLong(localIdKey)
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            var dbId: Long = TableOps.findUpdateTime(
                "sku_attribute",
                arrayListOf(KeyValue("sku_attribute_id", "$localId"))
            )
            // An attribute whose update time matches the stored one is skipped.
            if (dbId == sellerId) continue
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                val fieldsList = arrayListOf(
                    ob.toFieldPair("name"),
                    ob.toFieldPair("type"),
                    ob.toFieldPair(tableStructure.infoColumn),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                if (dbId > 0L) {
                    val criteria = KeyValue("sku_attribute_id", "$localId")
                    TableOps.updateRowsWhere("sku_attribute", fieldsList, criteria, false)
                } else {
                    fieldsList.add(KeyValue("sku_attribute_id", "$localId"))
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("sku_attribute", fieldsList, false)
                }
            }
        }
    }

    /**
     * Applies sku_value records without a transaction and without flags, with the shared column
     * names taken from ItemNameFormatter.instance. Each value row stores its sku_attribute_id and
     * color_code as sent.
     */
    fun saveSkuValues(jsonArray: JSONArray) {
        val tableStructure = ItemNameFormatter.instance
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray.get(i) as JSONObject
            val localId: Long = ob.getJsonLong(localIdKey)
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            var dbId: Long = TableOps.findUpdateTime(
                "sku_value",
                arrayListOf(KeyValue("sku_value_id", "$localId"))
            )
            // Identical update times skip the value.
            if (dbId == sellerId) continue
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                val fieldsList = arrayListOf(
                    ob.toFieldPair("name"),
                    ob.toFieldPair("sku_attribute_id"),
                    ob.toFieldPair("color_code"),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                if (dbId > 0L) {
                    val criteria = KeyValue("sku_value_id", "$localId")
                    TableOps.updateRowsWhere("sku_value", fieldsList, criteria, false)
                } else {
                    fieldsList.add(KeyValue("sku_value_id", "$localId"))
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("sku_value", fieldsList, false)
                }
            }
        }
    }

    /**
     * Applies service records inside one batch transaction. The fix_price, price, tax and unit
     * columns are copied as strings, and no flags are set.
     */
    fun saveServices(jsonArray: JSONArray) {
        val tableStructure = ServiceRepo.instance
        if (useTransactions)
            SupermarketApp.database.beginTransaction()
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray.get(i) as JSONObject
            val localId: Long = ob.getJsonLong(localIdKey)
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            var dbId: Long = TableOps.findUpdateTime(
                "service",
                arrayListOf(KeyValue("service_id", "$localId"))
            )
            // A service that has not changed since it was stored is skipped.
            if (dbId == sellerId) continue
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                val fieldsList = arrayListOf(
                    ob.toFieldPair("name"),
                    ob.toFieldPair("fix_price"),
                    ob.toFieldPair("price"),
                    ob.toFieldPair("tax"),
                    ob.toFieldPair("unit"),
                    ob.toFieldPair(tableStructure.infoColumn),
                    ob.toFieldPair("invoice_info"),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                // Existing services keep their insert time. All other listed columns are replaced.
                if (dbId > 0L) {
                    val criteria = KeyValue("service_id", "$localId")
                    TableOps.updateRowsWhere("service", fieldsList, criteria, false)
                } else {
                    fieldsList.add(KeyValue("service_id", "$localId"))
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("service", fieldsList, false)
                }
            }
        }
        if (useTransactions) {
            SupermarketApp.database.setTransactionSuccessful()
            SupermarketApp.database.endTransaction()
        }
    }

    /**
     * Applies setting records, which are keyed by setting_key instead of local_id. It runs without
     * a transaction and sets no must-update flags.
     */
    fun saveSettings(jsonArray: JSONArray) {
        val tableStructure = SettingTable.instance
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray.get(i) as JSONObject
            // The key string serves as the lookup value, the update criteria, and one of the
            // written columns, so it identifies the setting row.
            val settingKey = ob.getJsonString("setting_key")
            // The currency setting also resets the currency held by SupermarketApp
            if (settingKey == "currency") {
                // Runs before the update-time comparison. A currency entry therefore clears the
                // held currency even when the row itself is then skipped as unchanged.
                SupermarketApp.setCurrency(null)
            }
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            // Looks up the stored update time by key. As in the other methods, a result of 0 leads
            // to the insert branch.
            var dbId: Long = TableOps.findUpdateTime(
                "setting",
                arrayListOf(KeyValue("setting_key", "$settingKey"))
            )
            if (dbId == sellerId) continue
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                val fieldsList = arrayListOf(
                    ob.toFieldPair("setting_key"),
                    ob.toFieldPair("setting_value"),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                // Matches on setting_key, so at most the row with this key is updated.
                if (dbId > 0L) {
                    val criteria = KeyValue("setting_key", "$settingKey")
                    TableOps.updateRowsWhere("setting", fieldsList, criteria, false)
                } else {
                    // No id column is added, because setting_key is already in fieldsList. Only
                    // the insert time is appended before inserting.
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("setting", fieldsList, false)
                }
            }
        }
    }

    /**
     * Applies store records without a transaction and without flags. Name, phone and address are
     * the only columns beside the shared ones.
     */
    fun saveStores(jsonArray: JSONArray) {
        val tableStructure = StoreTable.instance
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray.get(i) as JSONObject
            val localId: Long = ob.getJsonLong(localIdKey)
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            var dbId: Long = TableOps.findUpdateTime(
                "store",
                arrayListOf(KeyValue("store_id", "$localId"))
            )
            // An unchanged store is skipped.
            if (dbId == sellerId) continue
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                val fieldsList = arrayListOf(
                    ob.toFieldPair("name"),
                    ob.toFieldPair("phone"),
                    ob.toFieldPair("address"),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                if (dbId > 0L) {
                    val criteria = KeyValue("store_id", "$localId")
                    TableOps.updateRowsWhere("store", fieldsList, criteria, false)
                } else {
                    fieldsList.add(KeyValue("store_id", "$localId"))
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("store", fieldsList, false)
                }
            }
        }
    }

    /**
     * Applies withdrawal records inside one batch transaction. It follows the same
     * before-and-after fund account flagging as saveDeposits, and its column list adds cost_id and
     * deposit_id links.
     */
    fun saveWithdrawals(jsonArray: JSONArray) {
        val tableStructure = WithdrawalTable.instance
        if (useTransactions)
            SupermarketApp.database.beginTransaction()
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray.get(i) as JSONObject
            val localId: Long = ob.getJsonLong(localIdKey)
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            var dbId: Long = TableOps.findUpdateTime(
                "withdrawal",
                arrayListOf(KeyValue("withdrawal_id", "$localId"))
            )
            if (dbId == sellerId) continue
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                val fieldsList = arrayListOf(
                    ob.toFieldPair("fund_acc_id"),
                    ob.toFieldPair("pay_recive_id"),
                    ob.toFieldPair("person_id"),
                    ob.toFieldPair("deposit_id"),
                    ob.toFieldPair("cheque_id"),
                    ob.toFieldPair("cost_id"),
                    ob.toFieldPair("price"),
                    ob.toFieldPair(tableStructure.dateTimeColumn),
                    ob.toFieldPair(tableStructure.infoColumn),
                    ob.toFieldPair(tableStructure.yearColumn),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                // Stays 0 for a new withdrawal, so the first flag call below then receives 0.
                var dbFundAccId = 0L
                if (dbId > 0L) {
                    // Must run before the update so it returns the withdrawal's stored fund
                    // account. For example, an account changing from 8 to 2 yields 8 here.
                    dbFundAccId = WithdrawalTable.instance.getFundAccId(localId)
                    val criteria = KeyValue("withdrawal_id", "$localId")
                    TableOps.updateRowsWhere("withdrawal", fieldsList, criteria, false)
                } else {
                    fieldsList.add(KeyValue("withdrawal_id", "$localId"))
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("withdrawal", fieldsList, false)
                }
                // Flags the old account and then the new one. With the example above, both 8 and 2
                // are flagged.
                TableSchema.setMustUpdateFlag("fund_acc", dbFundAccId)
                TableSchema.setMustUpdateFlag("fund_acc", ob.getJsonLong("fund_acc_id"))
            }
        }
        if (useTransactions) {
            SupermarketApp.database.setTransactionSuccessful()
            SupermarketApp.database.endTransaction()
        }
    }

    /**
     * Applies year records without a transaction and without flags. The name, info and date-time
     * are the only non-shared columns.
     */
    fun saveYears(jsonArray: JSONArray) {
        val tableStructure = YearTable.instance
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray.get(i) as JSONObject
            val localId: Long = ob.getJsonLong(localIdKey)
            val sellerId: Long = ob.getJsonLong(tableStructure.updateTimeColumn)
            var dbId: Long = TableOps.findUpdateTime(
                "year",
                arrayListOf(KeyValue("year_id", "$localId"))
            )
            // A year with a matching update time is skipped.
            if (dbId == sellerId) continue
            if (!(ob.getInt(tableStructure.removeColumn) == 1 && dbId == 0L)) {
                val fieldsList = arrayListOf(
                    ob.toFieldPair("name"),
                    ob.toFieldPair(tableStructure.infoColumn),
                    ob.toFieldPair(tableStructure.dateTimeColumn),
                    ob.toFieldPair(tableStructure.removeColumn),
                    ob.toFieldPair(tableStructure.insertByUserColumn),
                    ob.toFieldPair(tableStructure.updateByUserColumn),
                    ob.toFieldPair(tableStructure.updateTimeColumn),
                )
                // An existing year row keeps its insert time and has the listed columns replaced.
                if (dbId > 0L) {
                    val criteria = KeyValue("year_id", "$localId")
                    TableOps.updateRowsWhere("year", fieldsList, criteria, false)
                } else {
                    fieldsList.add(KeyValue("year_id", "$localId"))
                    fieldsList.add(ob.toFieldPair(tableStructure.insertTimeColumn))
                    TableOps.insertRow("year", fieldsList, false)
                }
            }
        }
    }

    /**
     * Builds the column-and-value pair used by every save method. The value is whatever
     * AppUtils.getOptString returns for this key on the object, so every column, numeric or not,
     * is written from a string.
     */
    fun JSONObject.toFieldPair(key: String): KeyValue {
        return KeyValue(key, AppUtils.getOptString(this, key))
    }

    /**
     * Reports whether the object has a non-null entry keyed by any table name from
     * DatabaseSetup.tableNames(). It returns at the first such name and returns false when none
     * match or the list is empty.
     */
    fun JSONObject.hasAnyField(): Boolean {
        val tables = DatabaseSetup.tableNames()
        for (tableName in tables) {
            // In org.json, isNull is true both for a missing key and for an explicit JSON null, so
            // either case counts as having no field for that table.
            if (!isNull(tableName)) {
                return true
            }
        }
        return false
    }
}
