/*
 * Drives the intro activity under Robolectric. It first checks that the pager reports six pages.
 * It then moves the pager to each page and idles the main looper so that page's fragment is
 * attached before the title text of every attached fragment is read. Last, it clicks the submit
 * card and checks which activity is started next and that the intro is finishing.
 */
package tools.activity.intro

import android.os.Looper
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import ir.zallemex.supermarket.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tools.activity.ActivityMustLogin

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IntroPagerTest {
    @Test
    fun theIntroShowsSixPagesAndItsButtonLeadsToTheLogin() {
        val intro = Robolectric.buildActivity(AppIntroViewPager::class.java).setup().get()
        val pager = intro.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(6, pager.adapter!!.count)
        // Each step reads the titles of all fragments the manager holds, which can include
        // neighbouring pages. The set removes repeats, so the test needs six different titles
        // across all pages, not six reads.
        val titles = (0 until 6).map { page ->
            pager.currentItem = page
            shadowOf(Looper.getMainLooper()).idle()
            intro.supportFragmentManager.fragments.map { it.requireView().findViewById<TextView>(R.id.txtTitle).text.toString() }
        }.flatten().toSet()
        assertEquals(6, titles.size)

        intro.findViewById<android.view.View>(R.id.cardViewSubmit).performClick()
        assertEquals(ActivityMustLogin::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        assertEquals(true, intro.isFinishing)
    }
}
