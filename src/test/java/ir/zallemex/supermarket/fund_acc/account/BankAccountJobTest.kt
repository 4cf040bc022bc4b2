/*
 * Adds a bank account through the add-or-edit screen, checking first that a missing name is
 * refused and then that the card number "1234" is refused. With the card cleared, the save
 * finishes. The new row's type must equal FundAccFieldNames.payType, and its balance must equal
 * the opening 5000.
 */
package ir.zallemex.supermarket.fund_acc.account

import android.os.Looper
import android.view.View
import app.account.AccountManager
import database.DatabaseSetup
import fundacc.FundAccFieldNames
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
import tools.custom_views.MyEditText

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BankAccountJobTest {

    /**
     * Clicks save, then pumps the main looper for up to ten seconds or until done() is true.
     */
    private fun save(a: ActivityAddOrEditAccount, done: () -> Boolean) {
        a.bottomView.cardView.performClick()
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /**
     * True while the field's error text is visible.
     */
    private fun shown(e: MyEditText) = e.txtError.visibility == View.VISIBLE

    @Test
    fun aNewBankAccountKeepsItsOpeningBalanceAndNeedsANameAndAValidCard() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val add = Robolectric.buildActivity(ActivityAddOrEditAccount::class.java).setup().get()
        add.accountBalance.setText("5000")
        // The balance alone is not enough; a missing name stops the save.
        save(add) { shown(add.accountName) }
        assertFalse(add.isFinishing)

        add.accountName.setText("Melli"); add.cardNumber.setText("1234")
        // The four-digit card number raises the card error, and the screen stays open.
        save(add) { shown(add.cardNumber) }
        assertFalse(add.isFinishing)

        // An empty card number is accepted, so the card is optional.
        add.cardNumber.setText("")
        save(add) { add.isFinishing }
        val id = SupermarketApp.database.rawQuery("SELECT fund_acc_id FROM fund_acc WHERE name = ?", arrayOf("Melli")).use { it.moveToFirst(); it.getLong(0) }
        assertEquals(FundAccFieldNames.payType, FundAccFieldNames.getType(id))
        // The opening balance typed on the form becomes the account's balance.
        assertEquals(5000.0, FundAccFieldNames.getFundBalance(id), 0.001)
    }
}
