/*
 * Defines the cheque table's columns and collects the queries the app runs on cheques. These
 * include text labels for type and status codes, totals per account and per deal, the ids of
 * parties named on cheques, deletes that carry over to the linked deposit and withdrawal, status
 * updates, and opening the cheque screen. Queries run raw SQL on SupermarketApp.database, read
 * columns by name through the cursor extensions, and close the cursor once the loop ends. The
 * account and deal totals skip removed rows and rows whose is_passed is 3.
 */
package app.cheque

import android.app.Activity
import android.content.Intent
import database.ColumnDef
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import database.TableSchema
import deposit.DepositRepository
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.cheque.ActivityViewCheque
import app.withdrawal.WithdrawalTable
import tools.AppUtils.sumPrecise
import tools.Extensions.Companion.getCursorDouble
import tools.Extensions.Companion.getCursorInt
import tools.Extensions.Companion.getCursorLong

object ChequeRepository : TableSchema() {
    /**
     * Both this property and instance return the object itself, so callers that use either name
     * reach the same table.
     */
    val chequeTable get() = this
    val instance get() = this

    /**
     * The list is rebuilt on every read. amount is a text column but is read with getCursorDouble,
     * and is_passed holds the status codes that getStatusLabel maps.
     */
    override val columns: List<ColumnDef> get() {
        return listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("cheque_id", integerType),
            ColumnDef("fund_acc_id", integerType),
            ColumnDef("receiver_id", integerType),
            ColumnDef("payer_id", integerType),
            ColumnDef("buy_sell_id", integerType),
            ColumnDef("amount", textType),
            ColumnDef("name", textType),
            ColumnDef("cheque_number", textType),
            ColumnDef("bank_name", textType),
            ColumnDef("pay_for", textType),
            ColumnDef("transfer_to_id", integerType),
            ColumnDef("transfer_date_time", textType),
            ColumnDef("due_date", textType),
            ColumnDef("is_passed", integerType),
            ColumnDef("is_draft", integerDefaultZeroType),
            ColumnDef(dateTimeColumn, textType),
            ColumnDef(infoColumn, textType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType),
            ColumnDef(getMustUpdateKeyName(), integerDefaultZeroType),
            ColumnDef(yearColumn, integerDefaultZeroType)
        )
    }

    fun tableId(): Long {
        return DatabaseSetup.lastRowId("cheque")
    }
    /**
     * Any code other than 1, 2 or 3 gives an empty string instead of an error.
     */
    fun getTypeLabel(type: Int) =
        when(type){
            1 -> SupermarketApp.context.getString(R.string.cheque_that_received_from_customer)
            2 -> SupermarketApp.context.getString(R.string.cheque_given_to_supplier)
            3 -> SupermarketApp.context.getString(R.string.fund_to_bank)
            else -> ""
        }

    /**
     * Any status other than 1, 2 or 3 gives an empty string.
     */
    fun getStatusLabel(status: Int):String{
        return when(status){
            1 ->
                SupermarketApp.context.getString(R.string.cheque_in_hand)

            2 ->
                SupermarketApp.context.getString(R.string.pass_cheque)
            3  ->
                SupermarketApp.context.getString(R.string.cheque_returned)
            else -> ""
        }
            }

    fun getBalanceForAccount(accountId: Long): Double {
        val adapter = SupermarketApp
        // A row matches if the account appears in any of the three party columns.
        // adapter.sqlFilter is appended without a connecting AND, so its text must supply its own.
        val cursor = adapter.database.rawQuery("SELECT * FROM cheque WHERE (payer_id = '$accountId' or receiver_id = '$accountId' or transfer_to_id = '$accountId') AND remove = 0 ${adapter.sqlFilter}", null)
        var total = 0.0
        while(cursor.moveToNext()){
            // returned cheques are skipped
            if(cursor.getCursorInt("is_passed") == 3)
                continue
            val payerId = cursor.getCursorLong("payer_id")
            val receiverID = cursor.getCursorLong("receiver_id")
            val transferToId = cursor.getCursorLong("transfer_to_id")
            // A transfer into this account always adds the amount, and the payer and receiver
            // checks below are skipped for that row.
            if(transferToId == accountId){
                total = sumPrecise(total, cursor.getCursorDouble("amount"))
                continue
            }
            // Only whether each id is positive is checked, not whether it equals accountId. For
            // amount 100: payer 5 and receiver 0 gives -100; payer 0 and receiver 7 gives +100;
            // both positive gives 0.
            if(payerId > 0)
                total = sumPrecise(total, -cursor.getCursorDouble("amount"))
            if(receiverID > 0)
                total = sumPrecise(total, cursor.getCursorDouble("amount"))
        }

        cursor.close()

        return total
    }
    fun getTotalForDeal(dealId: Long): Double {
        val adapter = SupermarketApp
        // The deal filter leaves out adapter.sqlFilter, unlike the account balance.
        val cursor = adapter.database.rawQuery("SELECT * FROM cheque WHERE " +
                " buy_sell_id = '$dealId' AND remove = 0", null)
        var total = 0.0
        while(cursor.moveToNext()){
            if(cursor.getCursorInt("is_passed") == 3)
                continue

            total = sumPrecise(total, cursor.getCursorDouble("amount"))
        }
        cursor.close()
        return total
    }
    /**
     * The list can hold the same id more than once, because each row adds one or two ids without
     * deduplication.
     */
    fun getAllPartyIds(): ArrayList<Long> {
        val ids = arrayListOf<Long>()
        // Rows with is_passed 3 are kept here, unlike the totals above.
        val cursor = SupermarketApp.database.rawQuery("SELECT payer_id , receiver_id, transfer_to_id FROM cheque WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            val transferToId = cursor.getCursorLong("transfer_to_id")
            val payerId = cursor.getCursorLong("payer_id")
            val receiverID = cursor.getCursorLong("receiver_id")
            // Only the larger of payer and receiver is kept, so a row that names both contributes
            // just one of them.
            ids.add(maxOf(payerId, receiverID))
            if (transferToId > 0)
                ids.add(transferToId)
        }
        cursor.close()


        return ids
    }
    fun getFirstByPayer(payerId: Long) = getLongValue("cheque", "payer_id", payerId)

    fun getFirstByReceiver(receiverId: Long) = getLongValue("cheque", "receiver_id", receiverId)
    /**
     * The cheque is marked by cheque_id, not by the row id. The linked deposit and withdrawal are
     * then looked up by the same id and deleted with the same hardDelete flag. A lookup result of
     * 0 or less means there is no link.
     */
    fun deleteCheque(id: Long, hardDelete: Boolean) {
        TableOps.markDeletedOne("cheque", KeyValue("cheque_id", "" + id), hardDelete)
        val depositId = DepositRepository.getDepositIdByCheque(id)
        val withdrawalId = WithdrawalTable.findIdByChequeId(id)
        if (depositId > 0) {
            DepositRepository.delete(depositId, hardDelete)
        }
        if (withdrawalId > 0) {
            WithdrawalTable.delete(withdrawalId, hardDelete)
        }
    }
    fun updateStatus(id: Long, status: Int) {
        // The update time is written in epoch milliseconds, and sendToServerColumn is reset to 0
        // on each status change.
        SupermarketApp.database.execSQL("UPDATE cheque SET is_passed = $status , $updateTimeColumn = ${System.currentTimeMillis()} ,$sendToServerColumn = 0 WHERE cheque_id = $id")
    }
    fun openCheque(activity: Activity, chequeId: Long) {
       // The id is passed under the key cheque_id.
       val intent =  Intent(activity, ActivityViewCheque::class.java).putExtra("cheque_id", chequeId)
        activity.startActivity(intent)
    }
}
