/*
 * A fresh database holds exactly one store; opening the store add screen on it must close the
 * screen at once without adding a row, so the store count is 1 both before and after.
 */
package ir.zallemex.supermarket.product.store

import app.account.AccountManager
import database.DatabaseSetup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import store.StoreTable

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AddStoreTest {
    @Test
    fun theFreePlanWithItsDefaultStoreMayAddNoOtherStore() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        assertEquals(1, StoreTable.countStores)

        val screen = Robolectric.buildActivity(ActivityAddOrEditStore::class.java).setup().get()
        // The screen closes during setup, with no user action.
        assertTrue(screen.isFinishing)
        assertEquals(1, StoreTable.countStores)
    }
}
