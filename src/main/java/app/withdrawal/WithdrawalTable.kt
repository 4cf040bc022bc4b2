/*
 * Defines the withdrawal table and answers lookups on it. Each row ties an amount taken from a
 * fund account to the record that caused it: a pay/receive entry, a cheque, a cost or a deposit.
 * Every query skips rows whose remove column is set, so soft-deleted withdrawals are invisible
 * here. Deletion is soft as well: it cascades to a linked deposit and then flags the related fund
 * account and person for update.
 */
package app.withdrawal

import android.app.Activity
import android.content.Intent
import app.cheque.ChequeRepository
import app.person.balance.PersonDao
import database.ColumnDef
import database.KeyValue
import database.TableOps
import database.TableSchema
import deposit.DepositRepository
import fundacc.FundAccFieldNames
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.fund_acc.withdrawal.ActivityViewWithdrawal
import payment.PayReceiveTable
import tools.Extensions

object WithdrawalTable : TableSchema() {
    val instance get() = this
    fun getDepositId(id: Long): Long = getLongValue("withdrawal", "deposit_id", id)
    fun getFundAccId(id: Long): Long = getLongValue("withdrawal", "fund_acc_id", id)
    fun getPrice(id: Long): Double = getDoubleValue("withdrawal", "price", id)

    /**
     * Picks the label from the first non-zero link in the order pay/receive, cheque, cost,
     * deposit, so a row with cheque_id 7 and deposit_id 3 is labelled as a cheque. A missing or
     * soft-deleted withdrawal leaves every id at 0 and yields an empty string.
     */
    fun getPaymentLabel(wid: Long): String {
        val app = SupermarketApp
        val cursor =
            app.database.rawQuery("SELECT * FROM withdrawal WHERE withdrawal_id = $wid AND $removeColumn = 0", null)
        var personId: Long = 0
        var chequeId: Long = 0
        var payReciveId: Long = 0
        var depositId: Long = 0
        var cost_id: Long = 0
        if (cursor.moveToLast()) {
            personId = Extensions.getCursorLong(cursor, "person_id")
            payReciveId = Extensions.getCursorLong(cursor, "pay_recive_id")
            chequeId = Extensions.getCursorLong(cursor, "cheque_id")
            depositId = Extensions.getCursorLong(cursor, "deposit_id")
            cost_id = Extensions.getCursorLong(cursor, "cost_id")
        }
        cursor.close()
        val result = when {
            payReciveId > 0 -> app.context.getString(R.string.pay) + " " + app.context.getString(R.string.to) + " " + PersonDao.getName(
                PayReceiveTable.getReceiverIdOf(payReciveId))
            chequeId > 0 -> app.context.getString(R.string.cheque) + " " + app.context.getString(R.string.to) + " " +
                    PersonDao.getName(ChequeRepository.getFirstByReceiver(chequeId))
            (cost_id > 0) -> app.context.getString(R.string.present)
            depositId > 0 -> app.context.getString(R.string.deposit) + " " + app.context.getString(R.string.to) + " " +
                    FundAccFieldNames.getFundAccName(DepositRepository.getFundAccId(depositId))
            else -> ""
        }
        return result
    }

    /**
     * Returns the withdrawal_id of the last live row the query yields for the cheque, or 0 when
     * there is none. findIdByCostId and findIdByPayReciveId follow the same rule for their own
     * columns.
     */
    fun findIdByChequeId(chequeId: Long): Long {
        val app = SupermarketApp
        val cursor =
            app.database.rawQuery("SELECT withdrawal_id FROM withdrawal WHERE cheque_id = $chequeId AND $removeColumn = 0", null)
        val wid = if (cursor.moveToLast()) Extensions.getCursorLong(cursor, "withdrawal_id") else 0L
        cursor.close()
        return wid
    }

    fun findIdByCostId(costId: Long): Long {
        val app = SupermarketApp
        val cursor = app.database.rawQuery("SELECT * FROM withdrawal WHERE cost_id = $costId AND $removeColumn = 0", null)
        val wid = if (cursor.moveToLast()) Extensions.getCursorLong(cursor, "withdrawal_id") else 0L
        cursor.close()
        return wid
    }

    fun findIdByPayReciveId(payReciveId: Long): Long {
        val app = SupermarketApp
        val cursor =
            app.database.rawQuery("SELECT withdrawal_id FROM withdrawal WHERE pay_recive_id = $payReciveId AND $removeColumn = 0", null
            )
        val wid = if (cursor.moveToLast()) Extensions.getCursorLong(cursor, "withdrawal_id") else 0L
        cursor.close()
        return wid
    }

    fun delete(id: Long, commit: Boolean) {
        val app = SupermarketApp
        // The linked ids are read before the row is marked deleted, because this lookup filters on
        // the remove column and would find nothing afterwards.
        val cursor = app.database.rawQuery("SELECT * FROM withdrawal WHERE withdrawal_id = $id AND $removeColumn = 0", null)
        var fundAccId: Long = 0
        var depositId: Long = 0
        var personId: Long = 0
        if (cursor.moveToLast()) {
            fundAccId = Extensions.getCursorLong(cursor, "fund_acc_id")
            depositId = Extensions.getCursorLong(cursor, "deposit_id")
            personId = Extensions.getCursorLong(cursor, "person_id")
        }
        cursor.close()
        TableOps.markDeletedOne("withdrawal", KeyValue("withdrawal_id", id.toString() + ""), commit)
        // The linked deposit is deleted with commit set to true, whatever commit value was passed
        // in.
        if (depositId > 0) {
            DepositRepository.delete(depositId, true)
        }
        // Both flags are set even when no live withdrawal was found, in which case the ids passed
        // are 0.
        TableSchema.setMustUpdateFlag("fund_acc", fundAccId)
        TableSchema.setMustUpdateFlag("person", personId)
    }

    /**
     * A new list is built on every access. Besides the link columns, it holds the shared
     * bookkeeping columns for sync state, insert and update times and users, soft delete, the
     * must-update flag and the year.
     */
    override val columns: List<ColumnDef> get() {
        val list = mutableListOf<ColumnDef>()
        list.add(ColumnDef(idColumn, primaryKeyType))
        list.add(ColumnDef("withdrawal_id", integerType))
        list.add(ColumnDef("fund_acc_id", integerType))
        list.add(ColumnDef("price", textType))
        list.add(ColumnDef("person_id", integerType))
        list.add(ColumnDef("pay_recive_id", integerType))
        list.add(ColumnDef("cost_id", integerType))
        list.add(ColumnDef("cheque_id", integerType))
        list.add(ColumnDef("deposit_id", integerType))
        list.add(ColumnDef(dateTimeColumn, textType))
        list.add(ColumnDef(infoColumn, textType))
        list.add(ColumnDef(sendToServerColumn, integerDefaultZeroType))
        list.add(ColumnDef(updateTimeColumn, textType))
        list.add(ColumnDef(insertTimeColumn, textType))
        list.add(ColumnDef(updateByUserColumn, textType))
        list.add(ColumnDef(insertByUserColumn, textType))
        list.add(ColumnDef(removeColumn, integerDefaultZeroType))
        list.add(ColumnDef(getMustUpdateKeyName(), integerDefaultZeroType))
        list.add(ColumnDef(yearColumn, integerDefaultZeroType))
        return list
    }

    fun openDetails(activity: Activity, wid: Long) {
        // The details screen receives the id under the "withdrawal_id" extra.
        activity.startActivity(Intent(activity, ActivityViewWithdrawal::class.java).putExtra("withdrawal_id", wid))
    }
}
