/*
 * Keeps the person table and each person's running totals. getBalance first calls updateBalance,
 * which sums the non-removed buy_sell, pay_recive and back_buy_sell rows that name the person and
 * writes those sums into the person row. It then reads them back through LedgerQueries.loadPerson
 * and combines them with the person's cheque balance. The must_update column is shared state:
 * updateBalance clears it and updateFlaggedPersons recomputes only the rows where it is set.
 * Removal is soft, done through the remove column, and can spread to linked trades, payments,
 * returns and cheques. Constants.SELF_PERSON_ID is treated apart throughout: it has no balance, no
 * stored name and no detail screen.
 */
package app.person.balance

import android.app.Activity
import android.content.Intent
import belvara.BelvaRaRepository
import buysell.BuySellRepository
import app.cheque.ChequeRepository
import database.ColumnDef
import database.KeyValue
import database.LedgerQueries
import database.TableOps
import database.TableSchema
import database.TableStats
import app.inout.InOutTable
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.person.ActivityViewPerson
import app.media.BackgroundThenUi
import app.media.Constants
import payment.PayReceiveTable
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions

object PersonDao : TableSchema() {
    /**
     * Returns the object itself, so callers using PersonDao.instance and PersonDao reach the same
     * state.
     */
    val instance get() = this

    fun getAddress(personId: Long): String =
        getStringValue("person", "address", personId)

    /**
     * The self id returns 0 without touching the database.
     */
    fun getBalance(personId: Long): Double {
        if (personId == Constants.SELF_PERSON_ID) return 0.0
        // Recomputes and stores the totals first, so loadPerson on the next line reads values that
        // match the current rows and not an older stored total.
        updateBalance(personId)
        val bs = LedgerQueries.loadPerson(personId)
        // Amounts the shop gains from the person (sell, pay, backFromBuy) add, and the opposite
        // ones subtract. For example sell 100, receive 60, cheques 0 and all else 0 gives 100 − 60
        // = 40.
        return AppUtils.sumPrecise(
            -bs.buy,
            bs.pay,
            bs.sell,
            -bs.receive,
            bs.backFromBuy,
            -bs.backFromSell,
            ChequeRepository.getBalanceForAccount(personId)
        )
    }

    fun getPhone(personId: Long): String =
        getStringValue("person", "phone", personId)

    fun getPersonGroup(personId: Long): String =
        getStringValue("person", "person_group", personId)

    /**
     * Read each time it is accessed, so it follows rows inserted after the object was first used.
     */
    val tableId: Long
        get() = TableStats.lastRowId("person")

    fun getName(personId: Long): String {
        // The self person has no stored name, so a localized default string is returned.
        if (personId == Constants.SELF_PERSON_ID) {
            return SupermarketApp.context.getString(R.string.default_person_name)
        }
        return getStringValue("person", "name", personId)
    }

    /**
     * A personId of 0 (the default) or less lists every non-removed trade that passes sqlFilter. A
     * positive id keeps only the rows where that person is buyer or seller.
     */
    fun getBuySellList(personId: Long = 0): ArrayList<LedgerQueries.BuySell> {
        val result = ArrayList<LedgerQueries.BuySell>()
        var sql =
            "SELECT ${BuySellRepository.dateTimeColumn},buyer_id,seller_id FROM buy_sell " +
                "WHERE remove = 0 ${SupermarketApp.sqlFilter}"
        if (personId > 0) {
            // Only this filtered query selects buy_sell_id, which is why the loop reads that
            // column only when personId > 0.
            sql =
                "SELECT buy_sell_id,${BuySellRepository.dateTimeColumn},buyer_id,seller_id FROM buy_sell " +
                    "WHERE remove = 0 ${SupermarketApp.sqlFilter} and " +
                    "(buyer_id = $personId OR seller_id = $personId)"
        }
        val cursor = SupermarketApp.database.rawQuery(sql, null)
        while (cursor.moveToNext()) {
            val bs = LedgerQueries.BuySell()
            // In the unfiltered list buySellId keeps whatever default BuySell gives it, because
            // the column was not selected.
            if (personId > 0) bs.buySellId = Extensions.getCursorLong(cursor, "buy_sell_id")
            bs.dateTime = Extensions.getCursorString(cursor, BuySellRepository.dateTimeColumn)
            bs.buyerId = Extensions.getCursorLong(cursor, "buyer_id")
            bs.sellerId = Extensions.getCursorLong(cursor, "seller_id")
            // dateNumber is derived from the dateTime text through AppUtils.parseDigitsToLong.
            bs.dateNumber = AppUtils.parseDigitsToLong(bs.dateTime)
            result.add(bs)
        }
        cursor.close()
        return result
    }

    /**
     * Works like getBuySellList but on pay_recive. A positive personId matches rows where the
     * person is payer or receiver and also fills the row id.
     */
    fun getPayReceiveList(personId: Long = 0): ArrayList<LedgerQueries.PayReceive> {
        val result = ArrayList<LedgerQueries.PayReceive>()
        var sql =
            "SELECT ${PayReceiveTable.dateTimeColumn},payer_id,receiver_id FROM pay_recive " +
                "WHERE remove = 0 ${SupermarketApp.sqlFilter}"
        if (personId > 0) {
            sql =
                "SELECT pay_recive_id,${PayReceiveTable.dateTimeColumn},payer_id,receiver_id FROM pay_recive " +
                    "WHERE remove = 0 ${SupermarketApp.sqlFilter} and " +
                    "(receiver_id = $personId OR payer_id = $personId)"
        }
        val cursor = SupermarketApp.database.rawQuery(sql, null)
        while (cursor.moveToNext()) {
            val pr = LedgerQueries.PayReceive()
            // pay_recive_id is only present in the filtered query, so the id is read only in that
            // case.
            if (personId > 0) pr.id = Extensions.getCursorLong(cursor, "pay_recive_id")
            pr.dateTime = Extensions.getCursorString(cursor, PayReceiveTable.dateTimeColumn)
            pr.payerId = Extensions.getCursorLong(cursor, "payer_id")
            pr.receiverId = Extensions.getCursorLong(cursor, "receiver_id")
            pr.dateNumber = AppUtils.parseDigitsToLong(pr.dateTime)
            result.add(pr)
        }
        cursor.close()
        return result
    }

    /**
     * Rows with remove = 1 count as absent, so a soft-deleted person returns false.
     */
    fun existsPerson(personId: Long): Boolean {
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT name FROM person WHERE person_id = $personId AND remove = 0 LIMIT 1",
            null
        )
        val exists = cursor.count > 0
        cursor.close()
        return exists
    }

    fun requestCallByNumber(activity: Activity, number: String) {
        // The phone scan runs as the background step and the UI step is empty. Any dialogs are
        // posted from inside the scan with runOnUiThread.
        BackgroundThenUi(activity, { showPersonsMatchingPhone(number, activity) }, { })
    }

    private fun showPersonsMatchingPhone(phone: String, activity: Activity) {
        // For example "+98 912 345" becomes "98912345". The trim then also drops control
        // characters at either end, since they are <= ' '.
        val normalizedPhone = phone.replace("+", "").replace(" ", "")
        val trimmedPhone = normalizedPhone.trim { it <= ' ' }
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT phone , name FROM person WHERE remove = 0",
            null
        )
        while (cursor.moveToNext()) {
            // Stored phones are normalized the same way, so spacing and a leading plus do not
            // block a match.
            val candidate = Extensions.getCursorString(cursor, "phone").replace(" ", "").replace("+", "")
                .trim { it <= ' ' }
            // The match is by substring, so a stored "0098912345" matches the input "98912345".
            // Each matching person opens its own dialog. If the normalized input is empty, every
            // non-empty stored phone matches.
            if (candidate.isNotEmpty() && candidate.contains(trimmedPhone)) {
                val personName = Extensions.getCursorString(cursor, "name")
                // The dialog is created on the UI thread because this loop runs in the background.
                activity.runOnUiThread { showMatchingPersonDialog(activity, personName) }
            }
        }
        cursor.close()
    }

    private fun showMatchingPersonDialog(activity: Activity, personName: String) {
        AppDialogs.showTwoButtonDialogWithDefaults(
            activity,
            activity.getString(R.string.contact),
            """
     ${activity.getString(R.string.matched)}
     ${activity.getString(R.string.person)}: $personName     
            """.trimIndent()
        )
    }

    /**
     * Only persons flagged through the must_update column are recomputed, and updateBalance clears each
     * flag as it goes.
     */
    fun updateFlaggedPersons() {
        // Removed persons are skipped even when their flag is set.
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT person_id FROM person WHERE ${getMustUpdateKeyName()} = 1 and remove = 0",
            null
        )
        while (cursor.moveToNext()) {
            updateBalance(Extensions.getCursorLong(cursor, "person_id"))
        }
        cursor.close()
    }

    /**
     * Names come back in query order, and duplicate names are kept.
     */
    fun getAllNames(): ArrayList<String> {
        val result = ArrayList<String>()
        val cursor = SupermarketApp.database.rawQuery("SELECT name FROM person WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            result.add(Extensions.getCursorString(cursor, "name"))
        }
        cursor.close()
        return result
    }

    /**
     * The person row is marked first. Then each linked back_buy_sell, buy_sell, pay_recive and
     * cheque row that still has remove = 0 is passed to its own repository's delete method, so
     * that method's own side effects run for each row.
     */
    fun removePerson(personId: Long, recover: Boolean) {
        TableOps.markDeletedOne("person", KeyValue("person_id", personId.toString()), recover)
        var cursor = SupermarketApp.database.rawQuery(
            "SELECT back_buy_sell_id FROM back_buy_sell WHERE (buyer_id = $personId OR seller_id = $personId) AND remove = 0",
            null
        )
        while (cursor.moveToNext()) {
            // Linked returns are handled first, before the trades.
            BelvaRaRepository.deleteBelvaRa(Extensions.getCursorLong(cursor, "back_buy_sell_id"), recover)
        }
        cursor.close()

        cursor = SupermarketApp.database.rawQuery(
            "SELECT buy_sell_id FROM buy_sell WHERE (buyer_id = $personId OR seller_id = $personId) AND remove = 0",
            null
        )
        while (cursor.moveToNext()) {
            BuySellRepository.deleteBuySell(Extensions.getCursorLong(cursor, "buy_sell_id"), false)
        }
        cursor.close()

        cursor = SupermarketApp.database.rawQuery(
            "SELECT pay_recive_id FROM pay_recive WHERE (payer_id = $personId OR receiver_id = $personId) AND remove = 0",
            null
        )
        while (cursor.moveToNext()) {
            PayReceiveTable.deleteTransaction(Extensions.getCursorLong(cursor, "pay_recive_id"), true)
        }
        cursor.close()

        cursor = SupermarketApp.database.rawQuery(
            "SELECT cheque_id FROM cheque where (payer_id = $personId or receiver_id = $personId) AND  remove = 0 ",
            null
        )
        while (cursor.moveToNext()) {
            ChequeRepository.deleteCheque(Extensions.getCursorLong(cursor, "cheque_id"), recover)
        }
        cursor.close()
    }

    /**
     * Only flags the person row. Linked records and stored totals are left as they are.
     */
    fun setPersonRemoved(personId: Long, removed: Boolean) {
        TableOps.markDeletedOne("person", KeyValue("person_id", personId.toString()), removed)
    }

    /**
     * Marks the person's trades, payments and returns as deleted, on either side of each row. Only
     * rows in the current year column (from SupermarketApp.getCurrentYearId) are touched. Cheques
     * received by the person are deleted the same way, cheques paid by the person are handled row
     * by row below, and the totals are recomputed at the end.
     */
    fun removePersonRelations(personId: Long) {
        TableOps.markDeleted(
            "buy_sell",
            arrayListOf(
                KeyValue("buyer_id", personId.toString()),
                KeyValue(InOutTable.yearColumn, SupermarketApp.getCurrentYearId().toString())
            ),
            true
        )
        TableOps.markDeleted(
            "buy_sell",
            arrayListOf(
                KeyValue("seller_id", personId.toString()),
                KeyValue(InOutTable.yearColumn, SupermarketApp.getCurrentYearId().toString())
            ),
            true
        )
        TableOps.markDeleted(
            "pay_recive",
            arrayListOf(
                KeyValue("payer_id", personId.toString()),
                KeyValue(InOutTable.yearColumn, SupermarketApp.getCurrentYearId().toString())
            ),
            true
        )
        TableOps.markDeleted(
            "pay_recive",
            arrayListOf(
                KeyValue("receiver_id", personId.toString()),
                KeyValue(InOutTable.yearColumn, SupermarketApp.getCurrentYearId().toString())
            ),
            true
        )
        TableOps.markDeleted(
            "back_buy_sell",
            arrayListOf(
                KeyValue("buyer_id", personId.toString()),
                KeyValue(InOutTable.yearColumn, SupermarketApp.getCurrentYearId().toString())
            ),
            true
        )
        TableOps.markDeleted(
            "back_buy_sell",
            arrayListOf(
                KeyValue("seller_id", personId.toString()),
                KeyValue(InOutTable.yearColumn, SupermarketApp.getCurrentYearId().toString())
            ),
            true
        )
        // Only cheques where the person is receiver are bulk-marked. Cheques the person paid need
        // the per-row check below.
        TableOps.markDeleted(
            "cheque",
            arrayListOf(
                KeyValue("receiver_id", personId.toString()),
                KeyValue(InOutTable.yearColumn, SupermarketApp.getCurrentYearId().toString())
            ),
            true
        )
        // This query filters by sqlFilter and not by the year column used in the bulk updates
        // above.
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM cheque WHERE $removeColumn = 0 AND payer_id = $personId ${SupermarketApp.sqlFilter}",
            null
        )
        while (cursor.moveToNext()) {
            // Transferred cheques are kept, only detached from this person
            if (Extensions.getCursorLong(cursor, "transfer_to_id") > 0) {
                // Setting payer_id to 0 detaches the cheque. Resetting the send-to-server flag
                // marks the row as changed, and copying the name keeps the payer's name readable
                // on the cheque once the id is gone.
                val changes = ArrayList<KeyValue>()
                changes.add(KeyValue("payer_id", "0"))
                changes.add(KeyValue(ChequeRepository.sendToServerColumn, "0"))
                changes.add(KeyValue("name", getName(personId)))
                TableOps.updateRowsWhere(
                    "cheque",
                    changes,
                    KeyValue("cheque_id", Extensions.getCursorLong(cursor, "cheque_id").toString()),
                    true
                )
            } else {
                TableOps.markDeletedOne(
                    "cheque",
                    KeyValue("cheque_id", Extensions.getCursorLong(cursor, "cheque_id").toString()),
                    true
                )
            }
        }
        cursor.close()
        // Recomputes so the stored totals no longer include the rows just removed, and clears the
        // must_update flag.
        updateBalance(personId)
    }

    /**
     * Returns false without writing for the self person and for id 0. Otherwise it returns whether
     * any of the six stored totals changed.
     */
    fun updateBalance(personId: Long, deepUpdate: Boolean = false): Boolean {
        if (personId == Constants.SELF_PERSON_ID) return false
        if (personId == 0L) return false
        // With deepUpdate, each related trade is recalculated through BuySellRepository before its
        // amount is summed below.
        if (deepUpdate) {
            val cursor = SupermarketApp.database.rawQuery(
                "SELECT buy_sell_id , buyer_id , seller_id FROM buy_sell " +
                    "WHERE ${BuySellRepository.removeColumn} = 0 ${SupermarketApp.sqlFilter} " +
                    "AND (buyer_id = $personId OR seller_id = $personId)",
                null
            )
            while (cursor.moveToNext()) {
                // A row where the person is both buyer and seller matches both checks and is
                // recalculated twice.
                if (Extensions.getCursorLong(cursor, "buyer_id") == personId) {
                    BuySellRepository.recalculateBuySell(Extensions.getCursorLong(cursor, "buy_sell_id"))
                }
                if (Extensions.getCursorLong(cursor, "seller_id") == personId) {
                    BuySellRepository.recalculateBuySell(Extensions.getCursorLong(cursor, "buy_sell_id"))
                }
            }
            cursor.close()
        }

        // Totals are stored from the shop's side: the person buying is a sale
        var sell = 0.0
        var buy = 0.0
        var cursor = SupermarketApp.database.rawQuery(
            "SELECT amount ,buyer_id ,seller_id FROM buy_sell " +
                "WHERE ${BuySellRepository.removeColumn} = 0 ${SupermarketApp.sqlFilter} " +
                "AND (buyer_id = $personId OR seller_id = $personId)",
            null
        )
        while (cursor.moveToNext()) {
            val amount = Extensions.getCursorDouble(cursor, "amount")
            // The checks are else-if, so a row with the person on both sides counts once, as sell.
            // For example two purchases of 100 and 50 give sell = 150.
            if (Extensions.getCursorLong(cursor, "buyer_id") == personId) {
                sell = AppUtils.sumPrecise(sell, amount)
            } else if (Extensions.getCursorLong(cursor, "seller_id") == personId) {
                buy = AppUtils.sumPrecise(buy, amount)
            }
        }
        cursor.close()

        var pay = 0.0
        var receive = 0.0
        cursor = SupermarketApp.database.rawQuery(
            "SELECT amount ,payer_id ,receiver_id FROM pay_recive " +
                "WHERE ${PayReceiveTable.removeColumn} = 0 ${SupermarketApp.sqlFilter} " +
                "AND ( payer_id = $personId OR receiver_id = $personId )",
            null
        )
        while (cursor.moveToNext()) {
            val amount = Extensions.getCursorDouble(cursor, "amount")
            // A payment made by the person is money the shop received, so it adds to receive. For
            // example a person who paid 120 gets receive = 120.
            if (Extensions.getCursorLong(cursor, "payer_id") == personId) {
                receive = AppUtils.sumPrecise(receive, amount)
            } else if (Extensions.getCursorLong(cursor, "receiver_id") == personId) {
                pay = AppUtils.sumPrecise(pay, amount)
            }
        }
        cursor.close()

        var backFromSell = 0.0
        var backFromBuy = 0.0
        cursor = SupermarketApp.database.rawQuery(
            "SELECT  amount ,buyer_id ,seller_id FROM back_buy_sell " +
                "WHERE ${BelvaRaRepository.removeColumn} = 0 ${SupermarketApp.sqlFilter} " +
                "AND ( buyer_id = $personId OR seller_id = $personId )",
            null
        )
        while (cursor.moveToNext()) {
            val amount = Extensions.getCursorDouble(cursor, "amount")
            // When the person is buyer on a return, it adds to backFromSell. When the person is
            // seller, it adds to backFromBuy.
            if (Extensions.getCursorLong(cursor, "buyer_id") == personId) {
                backFromSell = AppUtils.sumPrecise(backFromSell, amount)
            } else if (Extensions.getCursorLong(cursor, "seller_id") == personId) {
                backFromBuy = AppUtils.sumPrecise(backFromBuy, amount)
            }
        }
        cursor.close()

        // The old totals are read before the UPDATE so the return value can compare old against
        // new.
        val previous = LedgerQueries.loadPerson(personId)
        // Values are written as quoted text to match the text columns, and the must_update flag is
        // cleared in the same statement.
        SupermarketApp.database.execSQL(
            "UPDATE person SET pay = '$pay', receive = '$receive', buy = '$buy', sell = '$sell', " +
                "back_from_buy = '$backFromBuy', back_from_sell = '$backFromSell' , ${getMustUpdateKeyName()} = 0 " +
                "WHERE person_id = $personId"
        )

        // Uses exact double comparison, so any change in the summed value counts as a change.
        return previous.buy != buy || previous.pay != pay || previous.sell != sell ||
            previous.receive != receive || previous.backFromBuy != backFromBuy || previous.backFromSell != backFromSell
    }

    /**
     * Runs a shallow update for every non-removed person and ignores whether each total changed.
     */
    fun updateAllBalances() {
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT person_id FROM person WHERE $removeColumn = 0",
            null
        )
        while (cursor.moveToNext()) {
            updateBalance(Extensions.getCursorLong(cursor, "person_id"))
        }
        cursor.close()
    }

    fun openPersonView(activity: Activity, personId: Long) {
        // The self person has no detail screen, so nothing is started.
        if (personId == Constants.SELF_PERSON_ID) return
        val intent = Intent(activity, ActivityViewPerson::class.java)
        // ActivityViewPerson receives the id under the "person_id" extra.
        intent.putExtra("person_id", personId)
        activity.startActivity(intent)
    }

    // The national code the Excel import writes beside the other person codes
    val nationalCodeColumn = "national_code"

    /**
     * Built on each access. The balance totals are stored in text columns, which matches the
     * quoted values updateBalance writes. The row has both idColumn as primary key and a separate
     * person_id, which the queries use to find a person. The last entry is the must_update flag
     * read by updateFlaggedPersons.
     */
    override val columns: List<ColumnDef>
        get() = listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("person_id", integerType),
            ColumnDef("name", textType),
            ColumnDef("sell", textType),
            ColumnDef("buy", textType),
            ColumnDef("pay", textType),
            ColumnDef("receive", textType),
            ColumnDef("back_from_sell", textType),
            ColumnDef("back_from_buy", textType),
            ColumnDef("phone", textType),
            ColumnDef("address", textType),
            ColumnDef("postal_code", textType),
            ColumnDef(infoColumn, textType),
            ColumnDef("person_group", textType),
            ColumnDef("birthday", textType),
            ColumnDef("code_shenase_meli", textType),
            ColumnDef("code_eghtesadi", textType),
            ColumnDef(nationalCodeColumn, textType),
            ColumnDef("location", textType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType),
            ColumnDef(getMustUpdateKeyName(), integerDefaultZeroType)
        )
}
