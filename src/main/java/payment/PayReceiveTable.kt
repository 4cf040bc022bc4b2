/*
 * Defines the pay_recive table and the actions that turn a payment record into ledger entries.
 * saveTransaction finalises a draft row and, when syncing, mirrors it as a withdrawal or deposit
 * depending on which side is the self person. deleteTransaction deletes the linked entries, marks
 * the payment deleted and flags the related buy_sell and person rows for update. The getters read
 * single columns by pay_recive id through TableSchema helpers.
 */
package payment

import android.app.Activity
import android.content.Intent
import app.media.Constants
import app.withdrawal.WithdrawalTable
import database.ColumnDef
import database.DatabaseSetup
import database.KeyValue
import database.LedgerQueries
import database.TableOps
import database.TableSchema
import deposit.DepositRepository
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.pay_recive.ActivityViewPayResive
import tools.Extensions

object PayReceiveTable : TableSchema() {
    val instance get() = this
    override val columns: List<ColumnDef> get() {
        return listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("pay_recive_id", integerType),
            ColumnDef("payer_id", integerType),
            ColumnDef("fund_acc_id", integerType),
            ColumnDef("receiver_id", integerType),
            ColumnDef("buy_sell_id", integerType),
            ColumnDef("amount", textType),
            ColumnDef("off", textType),
            ColumnDef("is_marketer", integerDefaultZeroType),
            ColumnDef("method", textType),
            ColumnDef("is_draft", integerDefaultZeroType),
            ColumnDef(infoColumn, textType),
            ColumnDef(dateTimeColumn, textType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType),
            ColumnDef(TableSchema.getMustUpdateKeyName(), integerDefaultZeroType),
            ColumnDef(yearColumn, integerDefaultZeroType)
        )
    }

    fun getTableId(): Long = DatabaseSetup.lastRowId("pay_recive")

    fun getPayerIdOf(payReciveId: Long): Long {
        return getLongValue("pay_recive", "payer_id", payReciveId)
    }

    fun getReceiverIdOf(payReciveId: Long): Long {
        return getLongValue("pay_recive", "receiver_id", payReciveId)
    }

    fun isPayerSelf(payReciveId: Long): Boolean {
        return getLongValue("pay_recive", "payer_id", payReciveId) == Constants.SELF_PERSON_ID
    }

    /**
     * Promotes a draft to a saved payment. The update matches only rows with is_draft 1, so a
     * second call for the same id changes nothing. The ledger side runs only when sendToServer is
     * true. If both sides are self, the record is deleted. A self payer adds a withdrawal for the
     * receiver, a self receiver adds a deposit from the payer, and if neither side is self nothing
     * is added.
     */
    fun saveTransaction(
        payReciveId: Long,
        newPayerId: Long,
        newReceiverId: Long,
        receiptDate: String,
        sendToServer: Boolean
    ) {
        val values = arrayListOf(
            KeyValue("payer_id", "$newPayerId"),
            KeyValue("receiver_id", "$newReceiverId"),
            KeyValue("is_draft", "0"),
            KeyValue(dateTimeColumn, "$receiptDate"),
            KeyValue(removeColumn, "0")
        )

        val whereValues = arrayListOf(
            KeyValue("is_draft", "1"),
            KeyValue("pay_recive_id", "$payReciveId")
        )

        TableOps.updateRows("pay_recive", values, whereValues, true)

        if (!sendToServer) {
            return
        }

        // Loaded before the branches, so the amount and fund account are still at hand after the
        // delete branch removes the record.
        val receive = LedgerQueries.loadPayReceive(payReciveId)
        val currentUserId = Constants.SELF_PERSON_ID

        if (newPayerId == currentUserId && newReceiverId == currentUserId) {
            TableSchema.deleteRecord("pay_recive", payReciveId)
        } else if (newPayerId == currentUserId) {
            val query = "SELECT * FROM withdrawal WHERE pay_recive_id = $payReciveId and ${removeColumn} = 0"
            val cursor = SupermarketApp.database.rawQuery(query, null)
            // Inserts only when no active withdrawal is linked yet, so repeating the save doesn't
            // add a second one.
            if (cursor.count == 0) {
                val data = arrayListOf(
                    KeyValue("price", "${receive.amount}"),
                    KeyValue("pay_recive_id", "$payReciveId"),
                    KeyValue("fund_acc_id", "${receive.fundAccId}"),
                    KeyValue(WithdrawalTable.dateTimeColumn, "$receiptDate"),
                    KeyValue("person_id", "$newReceiverId")
                )
                TableOps.insertRow("withdrawal", data, true)
            }
            cursor.close()
        } else if (newReceiverId == currentUserId) {
            val query = "SELECT * FROM deposit WHERE pay_recive_id = $payReciveId and ${removeColumn} = 0"
            val cursor = SupermarketApp.database.rawQuery(query, null)
            if (cursor.count == 0) {
                val data = arrayListOf(
                    KeyValue("price", "${receive.amount}"),
                    KeyValue("pay_recive_id", "$payReciveId"),
                    KeyValue("fund_acc_id", "${receive.fundAccId}"),
                    KeyValue(DepositRepository.dateTimeColumn, "$receiptDate"),
                    KeyValue("person_id", "$newPayerId")
                )
                TableOps.insertRow("deposit", data, true)
            }
            cursor.close()
        }

        // Runs after every branch, including the delete and neither-self cases.
        TableSchema.setMustUpdateFlag("fund_acc", receive.fundAccId)
    }

    /**
     * Undoes a payment in four steps. It deletes the first linked withdrawal and the first linked
     * deposit, then marks the pay_recive row deleted. It then flags that row's buy_sell and one
     * person for update. sqlFilter is appended to both link queries as given.
     */
    fun deleteTransaction(payReciveId: Long, sendToServer: Boolean) {
        val app = SupermarketApp

        val withdrawalCursor = app.database.rawQuery(
            "SELECT withdrawal_id FROM withdrawal WHERE pay_recive_id = $payReciveId ${app.sqlFilter} ",
            null
        )
        // Only the first matching withdrawal is deleted; the same holds for deposits below.
        if (withdrawalCursor.moveToFirst()) {
            WithdrawalTable.delete(Extensions.getCursorLong(withdrawalCursor, "withdrawal_id"), true)
        }
        withdrawalCursor.close()

        val depositCursor = app.database.rawQuery(
            "SELECT deposit_id FROM deposit WHERE pay_recive_id = $payReciveId ${app.sqlFilter}",
            null
        )
        if (depositCursor.moveToFirst()) {
            DepositRepository.delete(Extensions.getCursorLong(depositCursor, "deposit_id"), true)
        }
        depositCursor.close()

        TableOps.markDeletedOne(
            "pay_recive",
            KeyValue("pay_recive_id", "$payReciveId"),
            sendToServer
        )

        // Read after the marking step. This query has no remove-column filter.
        val receiveCursor = app.database.rawQuery(
            "SELECT * FROM pay_recive WHERE pay_recive_id = $payReciveId LIMIT 1",
            null
        )
        if (receiveCursor.moveToFirst()) {
            TableSchema.setMustUpdateFlag("buy_sell", Extensions.getCursorLong(receiveCursor, "buy_sell_id"))
            // Only one person is flagged, the larger of the two ids; for example, payer 3 and
            // receiver 12 flags person 12.
            TableSchema.setMustUpdateFlag(
                "person",
                Math.max(
                    Extensions.getCursorLong(receiveCursor, "payer_id"),
                    Extensions.getCursorLong(receiveCursor, "receiver_id")
                )
            )
        }
        receiveCursor.close()
    }

    /**
     * Opens the payment viewer, passing the id as the "pay_recive_id" extra.
     */
    fun openViewer(activity: Activity, payReciveId: Long) {
        activity.startActivity(
            Intent(activity, ActivityViewPayResive::class.java)
                .putExtra("pay_recive_id", payReciveId)
        )
    }
}
