/*
 * Checks that the payment view labels a record by its direction. saveAndView saves an amount
 * through the add screen with a payer and a receiver, finds the new row by amount, and opens the
 * view activity on its id. The test inserts one person straight into the table and saves a record
 * in each direction, passing -1L for the side that is not that person.
 */
package ir.zallemex.supermarket.person.pay_recive

import android.content.Intent
import android.os.Looper
import app.account.AccountManager
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewPayReceiveJobTest {

    /** Saves a payment between [payer] and [receiver] through the add screen and opens its view. */
    private fun saveAndView(payer: Long, receiver: Long, amount: String): ActivityViewPayResive {
        val pay = Robolectric.buildActivity(ActivityAddOrEditPayRecive::class.java,
            Intent().putExtra("payer_id", payer).putExtra("receiver_id", receiver)).setup().get()
        pay.edtPay.setText(amount)
        pay.bottomView.cardView.performClick()
        val end = System.currentTimeMillis() + 10_000
        // Alternates running main-looper tasks with 20 ms sleeps until the screen finishes or 10 s
        // pass.
        while (!pay.isFinishing && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // Amounts are compared as numbers through CAST. The first matching row is taken, so each
        // amount within a test must differ, as 700 and 300 do.
        val id = SupermarketApp.database.rawQuery("SELECT pay_recive_id FROM pay_recive WHERE CAST(amount AS REAL) = $amount", null).use { it.moveToFirst(); it.getLong(0) }
        return Robolectric.buildActivity(ActivityViewPayResive::class.java, Intent().putExtra("pay_recive_id", id)).setup().get()
    }

    @Test
    fun aReceiptShowsAsAReceiptAndAPaymentAsAPayment() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val person = TableOps.generateId("person")
        // The person row is written directly with a generated id instead of through the person
        // screen.
        TableOps.insertRow("person", arrayListOf(KeyValue("person_id", "$person"), KeyValue("name", "Ali")), true)

        val receipt = saveAndView(person, -1L, "700")
        val shown = receipt.bottomView.txtTitleBottom.text.toString()
        // With the person as payer, the view's title starts with the received amount.
        assertTrue(shown, shown.startsWith("Receive: 700"))

        val payment = saveAndView(-1L, person, "300")
        val shown2 = payment.bottomView.txtTitleBottom.text.toString()
        // The reverse direction starts with the msg_pay string and includes the amount.
        assertTrue(shown2, shown2.startsWith(payment.getString(R.string.msg_pay)) && shown2.contains("300"))
    }
}
