/*
 * Builds a screen that only lists the three plans. Each plan adds a titled row and then a text
 * view with its features into lytAll, in the list's order, and the font is applied to the whole
 * window after that.
 */
package tools.activity

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import ir.zallemex.supermarket.R
import tools.AppUtils
import widgets.FormViews

/**
 * Opened from the purchase screen: what the free, silver and gold plans each give, one titled
 * paragraph per plan.
 */
class ActivityShowSubscriptionDifference : SecureBaseActivity() {
    lateinit var lytAll: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_subscription_difference)
        setHeaderTitle(getString(R.string.subscription_difference))
        disableRefresh()
        lytAll = findViewById(R.id.lytAll)

        val plans = listOf(
            R.string.free_plan to R.string.free_plan_features,
            R.string.silver_plan to R.string.silver_plan_features,
            R.string.gold_plan to R.string.gold_plan_features
        )
        for ((title, features) in plans) {
            AppUtils.addTitledRow(self, lytAll, getString(title), "")
            FormViews.createTextView(self, lytAll, getString(features))
        }
        // This runs after the loop, so the views created for the plans get the font too.
        AppUtils.applyFontToViews(window.decorView as ViewGroup)
    }
}
