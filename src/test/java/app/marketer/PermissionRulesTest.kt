/*
 * Checks PermissionManager's answers for the owner and for a marketer whose levels come from a
 * JSON object as the marketer screen stores them.
 */
package app.marketer

import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.SupermarketApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The checks the other screens make: the owner is never held back; a marketer only as the owner set on the marketer screen. */
@RunWith(RobolectricTestRunner::class)
class PermissionRulesTest {

    @Test
    fun aMarketerIsHeldToTheLevelsTheOwnerChose() {
        AccountManager.setUserName("ali_sales"); AccountManager.setPassword("12345")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        // Record 1 belongs to the logged-in user and record 2 to another user, so the own-records
        // level can tell them apart.
        SupermarketApp.database.execSQL("INSERT INTO buy_sell (buy_sell_id, insert_by_user) VALUES (1, ?), (2, ?)", arrayOf("ali_sales", "corner_1"))
        val pm = PermissionManager
        // Before the marketer flag is set, the account counts as admin and nothing checked here is
        // denied.
        assertTrue(pm.isAdmin())
        assertFalse(pm.isDenied(pm._ADD_BUY_PERMISSION, 0) || pm.isDenied(pm._EDIT_SELL_PERMISSION, 2))

        AccountManager.setIsMarketer(true)
        // As the marketer screen stores them: add 1 = yes, 0 = no; view/edit 0 none, 1 own records, 2 all.
        pm.loadPermissions(JSONObject().put("admin", 0).put("add_sell", 1).put("add_buy", 0)
            .put("view_sell", 1).put("edit_sell", 2).put("view_buy", 0))
        assertFalse(pm.isAdmin())
        assertFalse(pm.isDenied(pm._ADD_SELL_PERMISSION, 0)); assertTrue(pm.isDenied(pm._ADD_BUY_PERMISSION, 0))
        // view_sell 1 means own records only: record 1 is visible, record 2 is not.
        assertFalse(pm.isDenied(pm._VIEW_SELL_PERMISSION, 1)); assertTrue(pm.isDenied(pm._VIEW_SELL_PERMISSION, 2))
        assertFalse(pm.isDenied(pm._EDIT_SELL_PERMISSION, 2))
        assertTrue(pm.isDenied(pm._VIEW_BUY_PERMISSION, 1))

        // admin 1 lifts the limits checked below, even though the marketer flag is still set.
        pm.loadPermissions(JSONObject().put("admin", 1))
        assertTrue(pm.isAdmin())
        assertEquals(false, pm.isDenied(pm._ADD_BUY_PERMISSION, 0) || pm.isDenied(pm._VIEW_BUY_PERMISSION, 2))
    }
}
