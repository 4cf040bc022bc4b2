/*
 * Tests services end to end. Services are added, and a save with an empty name is refused. The
 * list is searched, a row is opened, a service is renamed and one is deleted. `save` fills the
 * name, and the price only when one is given, then waits until the screen either finishes or shows
 * a name error. The list is opened from the main screen. Removal is checked through the remove
 * column, since deleted rows stay in the table.
 */
package ir.zallemex.supermarket.product.product.service

import android.content.Intent
import android.os.Looper
import android.view.View
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.R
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
import org.robolectric.shadows.ShadowDialog
import tools.activity.ScreenRows

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServiceJobTest {
    /**
     * Polls the main looper every 20 ms for up to 10 s and returns on timeout without failing.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        do { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    /**
     * With the default empty price the price field is left as the screen set it.
     */
    private fun save(intent: Intent, name: String, price: String = ""): ActivityAddOrEditService {
        val screen = Robolectric.buildActivity(ActivityAddOrEditService::class.java, intent).setup().get()
        screen.edtName.setText(name); if (price.isNotEmpty()) screen.edt_price.setText(price)
        screen.bottomView.cardView.performClick()
        idleUntil { screen.isFinishing || screen.edtName.txtError.visibility == View.VISIBLE }
        return screen
    }

    @Test
    fun servicesAddedAreListedFoundBySearchAndEditedFromTheList() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val app = RuntimeEnvironment.getApplication()

        // A save with an empty name is refused, and the screen stays open.
        assertFalse(save(Intent(app, ActivityAddOrEditService::class.java), "").isFinishing)
        save(Intent(app, ActivityAddOrEditService::class.java), "Car wash", "150")
        save(Intent(app, ActivityAddOrEditService::class.java), "Tyre repair", "90")

        val list = ScreenRows.fromMainScreen<ActivityListService>(R.string.services).setup().get()
        idleUntil { list.displayedServices.size == 2 }
        assertEquals(setOf("Car wash", "Tyre repair"), list.displayedServices.map { it.name }.toSet())
        // Lower-case "tyre" finds "Tyre repair", so this search ignores case.
        list.searchBar.editText.setText("tyre")
        idleUntil { list.displayedServices.size == 1 }
        val tyre = list.displayedServices.single()
        assertEquals("Tyre repair", tyre.name)
        assertEquals(90.0, tyre.price, 0.001)

        val opened = ScreenRows.click(list, "Tyre repair")!!
        // Tapping the row starts the view screen with the tapped service's id under service_id.
        assertEquals(ActivityViewService::class.java.name to tyre.id, opened.component!!.className to opened.getLongExtra("service_id", 0))
        // Checks that the list's add_service entry opens the add screen.
        ScreenRows.opens<ActivityAddOrEditService>(list, R.string.add_service)
        // Only the name is changed; the service_id extra makes the save update this row.
        save(Intent(app, ActivityAddOrEditService::class.java).putExtra("service_id", tyre.id), "Tyre change")
        assertEquals("Tyre change", SupermarketApp.database.rawQuery("SELECT name FROM service WHERE service_id = ?", arrayOf("${tyre.id}")).use { it.moveToFirst(); it.getString(0) })
        // Still two live rows: the edit updated the service rather than inserting a new one.
        assertEquals(2, SupermarketApp.database.rawQuery("SELECT * FROM service WHERE remove = 0", null).use { it.count })

        val view = Robolectric.buildActivity(ActivityViewService::class.java, Intent(app, ActivityViewService::class.java).putExtra("service_id", tyre.id)).setup().get()
        idleUntil { view.lytAll.childCount > 0 }
        assertFalse(view.isFinishing)
        // confirmDelete shows a dialog; its positive button performs the delete, after which the
        // view screen finishes.
        ActivityViewService.confirmDelete(view, null, tyre.id); idleUntil { true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.textview_buy_card_positive_button).performClick()
        idleUntil { view.isFinishing }
        // Only Car wash keeps remove = 0 after Tyre change is deleted.
        assertEquals(listOf("Car wash"), SupermarketApp.database.rawQuery("SELECT name FROM service WHERE remove = 0", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() })
    }
}
