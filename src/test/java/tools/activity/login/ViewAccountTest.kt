/*
 * Builds the account view twice. The first time, no credentials have been set, and the screen must
 * finish during setup. The second time, after user name, password and store name are set, its
 * txtInfo text must contain the store name, the user name and the free_plan string.
 */
package tools.activity.login

import app.account.AccountManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** "My account" shows the signed-in shop, user and the free plan; without a sign-in it closes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewAccountTest {
    @Test
    fun showsTheSignedInAccountAndClosesWhenSignedOut() {
        val out = Robolectric.buildActivity(ActivityViewAccount::class.java).setup().get()
        assertTrue(out.isFinishing)

        AccountManager.setUserName("corner_1"); AccountManager.setPassword("secret1"); AccountManager.setStoreName("Corner Shop")
        val screen = Robolectric.buildActivity(ActivityViewAccount::class.java).setup().get()
        val info = screen.txtInfo.text.toString()
        // Passing info as the message shows the actual text when a check fails.
        assertTrue(info, info.contains("Corner Shop") && info.contains("corner_1"))
        assertTrue(info, info.contains(screen.getString(ir.zallemex.supermarket.R.string.free_plan)))
    }
}
