/*
 * Checks that the splash opens the start screen chosen by the intro_activity preference, for each
 * stored value from 0 to 4.
 */
package ir.zallemex.supermarket

import android.os.Looper
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.product.product.ActivityListProduct
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tools.activity.ActivityCounter

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenChoiceTest {
    @Test
    fun theSplashOpensTheMainScreenChosenInTheSettings() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        // Index is the stored value: 0 the counter, 1 persons, 2 products, 3 financial, and 4
        // again the counter.
        val expected = listOf(ActivityCounter::class.java, ActivityListPerson::class.java, ActivityListProduct::class.java, ActivityFinancial::class.java, ActivityCounter::class.java)
        for ((step, screen) in expected.withIndex()) {
            SupermarketApp.prefs.edit().putInt("intro_activity", step).apply()
            val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
            var next = shadowOf(splash).nextStartedActivity
            val end = System.currentTimeMillis() + 10_000
            // The splash may start the next screen only after its own work, so the loop idles and
            // re-reads for up to ten seconds.
            while (next == null && System.currentTimeMillis() < end) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); next = shadowOf(splash).nextStartedActivity }
            // A timeout leaves next null and fails here.
            assertEquals(screen.name, next.component!!.className)
        }
    }
}
