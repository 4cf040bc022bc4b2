package tools.activity.intro

import android.graphics.Color
import androidx.viewpager.widget.ViewPager

/**
 * Recolours the submit button of the intro pager: the last page shows it in the accent colour with
 * dark text, every other page in the primary colour with accent text.
 */
class PageChangeListener(
    private val viewPager: ViewPager,
    private val host: AppIntroViewPager
) : ViewPager.OnPageChangeListener {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        val lastPage = (viewPager.adapter?.count ?: 0) - 1
        if (position == lastPage) {
            host.updateColors(Color.parseColor(host.accentColor), Color.parseColor(host.primaryColor))
        } else {
            host.updateColors(Color.parseColor(host.primaryColor), Color.parseColor(host.accentColor))
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
