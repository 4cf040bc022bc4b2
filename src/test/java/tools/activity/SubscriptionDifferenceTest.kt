/*
 * Checks that the subscription comparison screen shows each tier's name and feature text. It opens
 * the screen, collects the text of every TextView under lytAll, and looks for each expected string
 * by exact equality.
 */
package tools.activity

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ir.zallemex.supermarket.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The purchase screen's "difference" page shows each tier with its features. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SubscriptionDifferenceTest {
    @Test
    fun eachTierIsShownWithItsFeatures() {
        val screen = Robolectric.buildActivity(ActivityShowSubscriptionDifference::class.java).setup().get()
        val texts = texts(screen.lytAll)
        val tiers = listOf(R.string.free_plan, R.string.free_plan_features, R.string.silver_plan,
            R.string.silver_plan_features, R.string.gold_plan, R.string.gold_plan_features)
        // The expected string is the failure message, so a failing run names the missing text; a
        // partial or merged text does not count.
        for (id in tiers) assertTrue(screen.getString(id), texts.contains(screen.getString(id)))
    }

    /**
     * Depth-first: TextView subclasses such as buttons give their text, groups are searched in
     * child order, and other views give nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
