/*
 * Describes the deposit table's columns to TableSchema and adds reads, lookups and deletion for
 * single deposits. A deposit is tied to at most one source: a pay_recive row, a cheque or a
 * withdrawal. getDepositTitle turns that source into a label. Deleting a deposit flags its account
 * and its person so that their totals are worked out again later.
 */
package deposit

import android.app.Activity
import android.content.Intent
import app.cheque.ChequeRepository
import app.person.balance.PersonDao
import database.ColumnDef
import database.KeyValue
import database.TableOps
import database.TableSchema
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.fund_acc.deposit.ActivityViewDeposit
import payment.PayReceiveTable
import tools.Extensions.Companion.getCursorLong

/**
 * The deposit table: money put into a fund or bank account, from a receipt, a cheque or a
 * withdrawal of another account.
 */
object DepositRepository : TableSchema() {
    val instance get() = this


    /**
     * deposit_id is the key every helper here matches on. It is a column of its own, apart from
     * the idColumn primary key. The price is kept as text and read back through getDoubleValue.
     */
    override val columns: List<ColumnDef>
        get() = listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("deposit_id", integerType),
            ColumnDef("fund_acc_id", integerType),
            ColumnDef("price", textType),
            ColumnDef("person_id", integerType),
            ColumnDef("pay_recive_id", integerType),
            ColumnDef("cheque_id", integerType),
            ColumnDef("withdrawal_id", integerType),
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

    // Images of a deposit are saved under its deposit_id
    fun getImageColumn() = "deposit_id"

    fun getPrice(depositId: Long): Double = getDoubleValue("deposit", "price", depositId)

    // The account the deposit went into
    fun getFundAccId(depositId: Long): Long = getLongValue("deposit", "fund_acc_id", depositId)

    // The withdrawal the deposit came from (a transfer between accounts)
    fun getWithdrawalId(depositId: Long): Long = getLongValue("deposit", "withdrawal_id", depositId)

    /**
     * Only rows not marked removed are searched. moveToLast takes the last matching row the cursor
     * returns, and there is no ORDER BY. The result is 0 when nothing matches, and callers can
     * treat that as "none".
     */
    private fun findIdBy(column: String, value: Long): Long {
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT deposit_id FROM deposit WHERE $column = ? AND $removeColumn = 0", arrayOf("$value")
        )
        val id = if (cursor.moveToLast()) cursor.getCursorLong("deposit_id") else 0L
        cursor.close()
        return id
    }

    fun getDepositIdByCheque(chequeId: Long): Long = findIdBy("cheque_id", chequeId)
    fun findByPayRecive(payReciveId: Long): Long = findIdBy("pay_recive_id", payReciveId)

    /**
     * Tells where the deposit came from: a receipt, a cheque or a transfer, with the person.
     */
    fun getDepositTitle(depositId: Long): String {
        val context = SupermarketApp.context
        // All three source ids are read first. The when below then picks the first one above 0, in
        // this order: receipt, cheque, withdrawal.
        val payReciveId = getLongValue("deposit", "pay_recive_id", depositId)
        val chequeId = getLongValue("deposit", "cheque_id", depositId)
        val withdrawalId = getWithdrawalId(depositId)
        return when {
            // For a deposit with pay_recive_id 12, the label is the receive string, then the from
            // string, then the name of the payer of pay_recive 12. Each part is joined by a space.
            payReciveId > 0 -> context.getString(R.string.receive) + " " + context.getString(R.string.from) + " " +
                    PersonDao.getName(PayReceiveTable.getPayerIdOf(payReciveId))
            chequeId > 0 -> context.getString(R.string.cheque) + " " + context.getString(R.string.from) + " " +
                    PersonDao.getName(ChequeRepository.getLongValue("cheque", "payer_id", chequeId))
            // A transfer gets only the withdrawal string, with no person. A deposit with no source
            // gives an empty string.
            withdrawalId > 0 -> context.getString(R.string.withdrawal)
            else -> ""
        }
    }

    fun delete(depositId: Long, sendUpdateFlag: Boolean) {
        // Both ids are read before the row is marked deleted, so the account and person flags
        // below still find them.
        val fundAccId = getFundAccId(depositId)
        val personId = getLongValue("deposit", "person_id", depositId)
        TableOps.markDeletedOne("deposit", KeyValue("deposit_id", "$depositId"), sendUpdateFlag)
        // Flags the account and the person through setMustUpdateFlag. Flagged accounts are
        // recomputed by FundAccFieldNames.updateFlaggedFundAccounts.
        setMustUpdateFlag("fund_acc", fundAccId)
        setMustUpdateFlag("person", personId)
    }

    fun openDeposit(activity: Activity, depositId: Long) {
        // ActivityViewDeposit gets the deposit as a Long under the extra "deposit_id".
        activity.startActivity(Intent(activity, ActivityViewDeposit::class.java).putExtra("deposit_id", depositId))
    }
}
