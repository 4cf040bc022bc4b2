/*
 * Checks what creating a new fiscal year carries into year 1. Soap has two units, box and piece,
 * with 12 pieces to a box, and starts with 2 boxes and 6 pieces. Salt has no stock and sells 3. A
 * person starts with a debit of 700. After saveYear, the test reads each product's year-1 in_out
 * row and compares the person's balance before and after.
 */
package tools.DB.year

import android.content.Intent
import app.person.balance.PersonDao
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.person.ActivityAddOrEditPerson
import ir.zallemex.supermarket.product.input_output.ActivityAddOrEditInputOutput
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductNormal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import tools.DB.year.YearScreens.idleUntil

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class YearCarryTest {
    /**
     * Builds the product screen, lets [fill] set its fields, saves it and waits for it to close.
     * It returns the new product's id.
     */
    private fun product(fill: (ActivityAddOrEditProductNormal) -> Unit): Long {
        val screen = Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java).setup().get()
        fill(screen)
        screen.bottomView.cardView.performClick(); idleUntil { screen.isFinishing }
        // Ordering by id in descending order puts the product just saved first.
        return SupermarketApp.database.rawQuery("SELECT product_id FROM product ORDER BY id DESC", null).use { it.moveToFirst(); it.getLong(0) }
    }

    /**
     * Reads the input, output and no_benefit columns of the product's first year-1 in_out row.
     */
    private fun carried(productId: Long) = SupermarketApp.database.rawQuery(
        "SELECT input, output, no_benefit FROM in_out WHERE year = 1 AND product_id = ?", arrayOf("$productId")
    ).use { it.moveToFirst(); listOf(it.getDouble(0), it.getDouble(1), it.getDouble(2)) }

    @Test
    fun aNewYearKeepsPersonBalancesCarriesSubUnitsAsAFractionOfTheMainUnitAndAShortageAsAnOutputWithoutProfit() {
        YearScreens.openShop()
        val person = Robolectric.buildActivity(ActivityAddOrEditPerson::class.java).setup().get()
        person.edtName.setText("Ali"); person.edtDebit.setText("700")
        person.bottomView.cardView.performClick(); idleUntil { person.isFinishing }
        val ali = SupermarketApp.database.rawQuery("SELECT person_id FROM person WHERE name = 'Ali'", null).use { it.moveToFirst(); it.getLong(0) }
        // The balance is read before the new year so it can be compared afterwards.
        val owed = PersonDao.getBalance(ali)
        val soap = product {
            it.edtName.editText.setText("Soap"); it.chkMutliUnit.isChecked = true
            it.edt_unit.setText("box"); it.edt_unit_sub.setText("piece"); it.edt_zarib.setText("12")
            // Two boxes and 6 pieces at 12 pieces per box are expected to carry as 2 + 6/12 = 2.5
            // boxes.
            it.edt_input.setText("2"); it.edt_input_sub.setText("6"); it.edt_buy_price.setText("120")
        }
        val salt = product { it.edtName.editText.setText("Salt") }
        val sale = Robolectric.buildActivity(ActivityAddOrEditInputOutput::class.java, Intent(RuntimeEnvironment.getApplication(),
            ActivityAddOrEditInputOutput::class.java).putExtra("product_id", salt).putExtra("type", "output")).setup().get()
        sale.edt_count.setText("3"); sale.bottomView.cardView.performClick(); idleUntil { sale.isFinishing }

        val year = Robolectric.buildActivity(ActivityAddYear::class.java).setup().get()
        year.edtName.setText("1406")
        year.saveYear()

        // Soap's carried stock is the single input of 2.5 main units, with no output.
        assertEquals(listOf(2.5, 0.0, 0.0), carried(soap))
        // Salt sold 3 with nothing in stock, so its shortage of 3 carries as an output with
        // no_benefit set to 1.
        assertEquals(listOf(0.0, 3.0, 1.0), carried(salt))
        // Only the size of the 700 debit is checked, not the sign PersonDao gives it.
        assertEquals(700.0, Math.abs(owed), 0.001)
        // The person's balance is unchanged by the new year.
        assertEquals(owed, PersonDao.getBalance(ali), 0.001)
    }
}
