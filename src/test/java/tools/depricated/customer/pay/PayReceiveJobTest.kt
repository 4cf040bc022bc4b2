/*
 * Checks the add-or-edit pay/receive screen against the local database only. Each test signs in
 * through AccountManager, creates the database and a person row with a generated id, and opens the
 * screen. Payer and receiver extras open a new entry; a pay_recive_id extra edits an existing one.
 * The bottom card saves. The results are read back from the deposit, withdrawal and pay_recive
 * tables, and from PersonDao.
 */
package tools.depricated.customer.pay

import android.content.Intent
import android.os.Looper
import android.view.View
import app.account.AccountManager
import app.person.balance.PersonDao
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import ir.zallemex.supermarket.SupermarketApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PayReceiveJobTest {

    /**
     * Clicks the bottom card, then idles the looper in 20 ms steps for up to 10 seconds until
     * done() holds. It does not assert, so the caller's next checks decide.
     */
    private fun save(a: ActivityAddOrEditPayRecive, done: () -> Boolean) {
        a.bottomView.cardView.performClick()
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    @Test
    fun aReceiptFromAPersonChangesTheirBalanceAndNeedsAnAmount() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val personId = TableOps.generateId("person")
        TableOps.insertRow("person", arrayListOf(KeyValue("person_id", "$personId"), KeyValue("name", "Ali")), true)
        // The person is the payer and receiver_id is -1. The test expects this case to write one
        // deposit row for the person.
        val i = Intent().putExtra("payer_id", personId).putExtra("receiver_id", -1L)
        val pay = Robolectric.buildActivity(ActivityAddOrEditPayRecive::class.java, i).setup().get()
        // With no amount, the field's error shows and the screen stays open.
        save(pay) { pay.edtPay.txtError.visibility == View.VISIBLE }
        assertFalse(pay.isFinishing)

        pay.edtPay.setText("700")
        save(pay) { pay.isFinishing }
        assertEquals(1, SupermarketApp.database.rawQuery("SELECT * FROM deposit WHERE person_id = ?", arrayOf("$personId")).use { it.count })
        // A 700 receipt leaves the person's balance at -700.0.
        assertEquals(-700.0, PersonDao.getBalance(personId), 0.001)
    }

    @Test
    fun editingAReceiptUpdatesItsOneDeposit() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val personId = TableOps.generateId("person")
        TableOps.insertRow("person", arrayListOf(KeyValue("person_id", "$personId"), KeyValue("name", "Ali")), true)
        val add = Robolectric.buildActivity(ActivityAddOrEditPayRecive::class.java, Intent().putExtra("payer_id", personId).putExtra("receiver_id", -1L)).setup().get()
        add.edtPay.setText("700")
        save(add) { add.isFinishing }
        // Only one pay_recive row exists at this point, so the first row is the one just saved.
        val payId = SupermarketApp.database.rawQuery("SELECT pay_recive_id FROM pay_recive", null).use { it.moveToFirst(); it.getLong(0) }

        // Editing by id from 700 to 900 must change the existing deposit's price. The count of 1
        // shows no second deposit is added.
        val edit = Robolectric.buildActivity(ActivityAddOrEditPayRecive::class.java, Intent().putExtra("pay_recive_id", payId)).setup().get()
        edit.edtPay.setText("900")
        save(edit) { edit.isFinishing }
        SupermarketApp.database.rawQuery("SELECT price FROM deposit WHERE pay_recive_id = ?", arrayOf("$payId")).use {
            assertEquals(1, it.count); it.moveToFirst(); assertEquals(900.0, it.getDouble(0), 0.001)
        }
    }

    @Test
    fun editingAPaymentWithoutWithdrawalLinksTheNewOne() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val personId = TableOps.generateId("person")
        TableOps.insertRow("person", arrayListOf(KeyValue("person_id", "$personId"), KeyValue("name", "Ali")), true)
        // This row is inserted directly, with payer -1 and the person as receiver, and no
        // withdrawal row. Saving it unchanged through the edit screen must create a withdrawal
        // tied to both the pay_recive id and the person.
        val payId = TableOps.generateId("pay_recive")
        TableOps.insertRow("pay_recive", arrayListOf(KeyValue("pay_recive_id", "$payId"), KeyValue("payer_id", "-1"),
            KeyValue("receiver_id", "$personId"), KeyValue("amount", "500")), true)

        val edit = Robolectric.buildActivity(ActivityAddOrEditPayRecive::class.java, Intent().putExtra("pay_recive_id", payId)).setup().get()
        save(edit) { edit.isFinishing }
        assertEquals(1, SupermarketApp.database.rawQuery("SELECT * FROM withdrawal WHERE pay_recive_id = ? AND person_id = ?", arrayOf("$payId", "$personId")).use { it.count })
    }
}
