/*
 * Describes the fund_acc table's columns to TableSchema and keeps each account's deposit and
 * withdrawal totals as sums of the live rows in the deposit and withdrawal tables. Totals are
 * written by updateBalance, either for one account, for every flagged account or for every live
 * account. Other code sets the must-update flag to mark an account for recomputing. Fund 1 is
 * created by refresh(), falls back as the default fund, and is refused by isBlocked. Deletion
 * marks the account and then its deposits and withdrawals.
 */
package fundacc

import android.app.Activity
import android.content.Intent
import database.ColumnDef
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import database.TableSchema
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.fund_acc.account.ActivityViewBankAccount
import ir.zallemex.supermarket.fund_acc.fund.ActivityViewFund
import tools.AppUtils
import tools.SettingTable
import tools.Extensions.Companion.getCursorDouble
import tools.Extensions.Companion.getCursorLong

/**
 * The fund_acc table: the shop's cash funds (type 1) and bank accounts (type 2). The deposit and
 * withdrawal columns hold the account's totals, kept up to date from the deposit and withdrawal
 * tables.
 */
object FundAccFieldNames : TableSchema() {
    val instance get() = this

    // Types of the type column: a fund (deposits to it are receipts) and a bank account (payments in)
    const val receiveType = 1
    const val payType = 2

    /**
     * fund_acc_id is the key every helper matches on. The deposit and withdrawal totals are stored
     * as text.
     */
    override val columns: List<ColumnDef>
        get() = listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("fund_acc_id", integerType),
            ColumnDef("type", integerType),
            ColumnDef("bank_id", integerType),
            ColumnDef("name", textType),
            ColumnDef("owner_name", textType),
            ColumnDef("account_number", textType),
            ColumnDef("card_number", textType),
            ColumnDef("shaba_number", textType),
            ColumnDef("bank_branch", textType),
            ColumnDef("deposit", textType),
            ColumnDef("withdrawal", textType),
            ColumnDef(dateTimeColumn, textType),
            ColumnDef(infoColumn, textType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType),
            ColumnDef(getMustUpdateKeyName(), integerDefaultZeroType)
        )

    fun getImageColumn() = "fund_acc_id"
    fun getLastIdColumn() = "fund_acc_id"

    fun lastId(): Long = DatabaseSetup.lastRowId("fund_acc")

    fun getFundAccName(fundAccId: Long): String = getStringValue("fund_acc", "name", fundAccId)

    fun getType(fundAccId: Long): Int = getIntValue("fund_acc", "type", fundAccId)

    /**
     * The name with the kind (fund or bank account) after it, in HTML.
     */
    fun getFundAccountLabel(fundAccId: Long): String {
        val context = SupermarketApp.context
        val kind = context.getString(if (getType(fundAccId) == payType) R.string.bank_acc else R.string.fund)
        return getFundAccName(fundAccId) + " " + AppUtils.wrapGrayFont("($kind)")
    }

    // Balance: deposits minus withdrawals
    fun getFundBalance(fundAccId: Long): Double {
        // The totals are recomputed before they are read, so the balance never depends on a stale
        // flag. With deposits of 500 and 200 and one withdrawal of 300, it stores 700 and 300 and
        // returns 400.
        updateBalance(fundAccId)
        return AppUtils.sumPrecise(getDoubleValue("fund_acc", "deposit", fundAccId), -getDoubleValue("fund_acc", "withdrawal", fundAccId))
    }

    // Sum of the live withdrawals of the account
    fun sumByWithdrawal(fundAccId: Long): Double = sumPrice("withdrawal", fundAccId)

    /**
     * Only rows not marked removed are counted, with SupermarketApp.sqlFilter appended to the
     * WHERE clause. Prices are added through sumPrecise. No rows give 0.0.
     */
    private fun sumPrice(table: String, fundAccId: Long): Double {
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT price FROM $table WHERE fund_acc_id = ? AND $removeColumn = 0" + SupermarketApp.sqlFilter, arrayOf("$fundAccId")
        )
        var sum = 0.0
        while (cursor.moveToNext()) sum = AppUtils.sumPrecise(sum, cursor.getCursorDouble("price"))
        cursor.close()
        return sum
    }

    /**
     * Stores the deposit and withdrawal totals of the account and clears its update flag.
     */
    fun updateBalance(fundAccId: Long) {
        // Id 0 is skipped and nothing is written for it.
        if (fundAccId == 0L) return
        // Both sums are written as their string forms into the text columns. The must-update flag
        // is cleared in the same statement.
        SupermarketApp.database.execSQL(
            "UPDATE fund_acc SET deposit = ?, withdrawal = ?, ${getMustUpdateKeyName()} = 0 WHERE fund_acc_id = ?",
            arrayOf<Any>("${sumPrice("deposit", fundAccId)}", "${sumPrice("withdrawal", fundAccId)}", fundAccId)
        )
    }

    private fun updateWhere(where: String) {
        // The cursor stays open while updateBalance runs its own queries and updates for each id
        // it returns.
        val cursor = SupermarketApp.database.rawQuery("SELECT fund_acc_id FROM fund_acc WHERE $where", null)
        while (cursor.moveToNext()) updateBalance(cursor.getCursorLong("fund_acc_id"))
        cursor.close()
    }

    /**
     * Only live accounts that have their flag set, for example by DepositRepository.delete or
     * markChanged, are recomputed.
     */
    fun updateFlaggedFundAccounts() = updateWhere("${getMustUpdateKeyName()} = 1 AND $removeColumn = 0")
    /**
     * Recomputes every live account whether it is flagged or not.
     */
    fun revertFlaggedFundAccounts() = updateWhere("$removeColumn = 0")

    fun markChanged(fundAccId: Long) = setMustUpdateFlag("fund_acc", fundAccId)
    fun markAllChanged() {
        // Flags every row, removed ones included. updateFlaggedFundAccounts then recomputes only
        // the live ones.
        SupermarketApp.database.execSQL("UPDATE fund_acc SET ${getMustUpdateKeyName()} = 1")
    }

    /**
     * The shop starts with one cash fund, id 1, which is the default fund and can't be deleted.
     */
    fun refresh() {
        // The insert runs only when no row with fund_acc_id 1 exists, so calling refresh again
        // does not add a second copy.
        if (!TableOps.exists("fund_acc", arrayListOf(KeyValue("fund_acc_id", "1")))) {
            TableOps.insertRow(
                "fund_acc",
                arrayListOf(
                    KeyValue("fund_acc_id", "1"),
                    KeyValue("type", "$receiveType"),
                    KeyValue("name", SupermarketApp.context.getString(R.string.fund))
                ),
                false
            )
        }
    }

    /**
     * When no fund_def setting is available, the default falls back to fund 1.
     */
    fun getDefaultFundId(): Long = SettingTable.getLongSettingOr("fund_def", 1L)
    fun setDefault(fundAccId: Long) = SettingTable.putStringSetting("fund_def", "$fundAccId")

    fun isBlocked(activity: Activity, fundAccId: Long): Boolean {
        // Any id but 1 passes. For fund 1 a message is shown and true is returned, which tells the
        // caller to stop.
        if (fundAccId != 1L) return false
        AppUtils.showMessage(activity, R.string.main_fund_cannot_be_deleted)
        return true
    }

    fun setDeleted(fundAccId: Long, sendUpdate: Boolean) {
        TableOps.markDeletedOne("fund_acc", KeyValue("fund_acc_id", "$fundAccId"), sendUpdate)
    }

    // Soft-deletes the account's deposits and withdrawals
    fun deleteTransactions(fundAccId: Long) {
        // Every deposit and withdrawal row with this fund_acc_id is passed to markDeletedOne with
        // true, whatever sendUpdate the account itself was given.
        TableOps.markDeletedOne("deposit", KeyValue("fund_acc_id", "$fundAccId"), true)
        TableOps.markDeletedOne("withdrawal", KeyValue("fund_acc_id", "$fundAccId"), true)
    }

    fun deleteAccount(fundAccId: Long, sendUpdate: Boolean) {
        // The account is marked first, and then its deposits and withdrawals.
        setDeleted(fundAccId, sendUpdate)
        deleteTransactions(fundAccId)
    }

    fun openFundAccount(activity: Activity, fundAccId: Long) {
        // Type 2 opens the bank account screen, and every other type opens the fund screen. Both
        // get the id under the extra "fund_acc_id".
        val screen = if (getType(fundAccId) == payType) ActivityViewBankAccount::class.java else ActivityViewFund::class.java
        activity.startActivity(Intent(activity, screen).putExtra("fund_acc_id", fundAccId))
    }
}
