/*
 * Presents a six-page swipeable introduction with a dot indicator and a submit card that leads to
 * the login screen. onCreate connects the pager to IntroPageFragment pages, binds the tab layout
 * to it, and registers a page-change listener that is given both the pager and this activity.
 * updateColors recolors the submit card with a circular reveal. A tap on the card starts
 * ActivityMustLogin and finishes this activity, so the intro leaves the back stack.
 */
package tools.activity.intro

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.card.MaterialCardView
import com.google.android.material.tabs.TabLayout

import ir.zallemex.supermarket.R

import kotlin.math.hypot

import tools.AppUtils
import tools.activity.ActivityMustLogin

class AppIntroViewPager : FragmentActivity() {

    val primaryColor = "#232f34"
    val accentColor = "#FAAB1A"
    /**
     * Assigned in onCreate before any listener is attached. Because it is lateinit, reading it
     * earlier throws.
     */
    lateinit var cardViewSubmit: MaterialCardView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.setFarsiLocale(this)
        setContentView(2131558522)
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        cardViewSubmit = findViewById(R.id.cardViewSubmit)
        viewPager.adapter = IntroPagerAdapter(supportFragmentManager)
        val tabLayout = findViewById<TabLayout>(R.id.dots_indicator)
        // With autoRefresh set to true, the tab layout builds one tab per adapter page, giving six
        // dots, and follows later adapter changes.
        tabLayout.setupWithViewPager(viewPager, true)
        viewPager.addOnPageChangeListener(PageChangeListener(viewPager, this))
        cardViewSubmit.setOnClickListener { view: View? -> openLoginActivity(this, view) }
        window.decorView.let {
            // Runs after setContentView so the whole inflated tree exists. The cast requires the
            // decor view to be a ViewGroup.
            AppUtils.applyFontToViews(it as ViewGroup)
        }
    }

    fun updateColors(color1: Int, color2: Int) {
        val tvSubmit = findViewById<TextView>(R.id.tvSubmit)
        // The text color doubles as the current state. If it already equals color2 the call
        // returns, so repeated calls with the same pair do not restart the animation.
        if (tvSubmit.currentTextColor == color2) return
        tvSubmit.setTextColor(color2)
        // The full card diagonal is twice the distance from the center to a corner, so the circle
        // is sure to cover the card. A 300 by 100 card gives 316.
        val endRadius = hypot(
            cardViewSubmit.width.toDouble(), cardViewSubmit.height.toDouble()
        ).toInt()
        val circularReveal = ViewAnimationUtils.createCircularReveal(
            cardViewSubmit, cardViewSubmit.width / 2,
            cardViewSubmit.height / 2, 0f, endRadius.toFloat()
        )
        circularReveal.duration = 400
        circularReveal.start()
        // Set just after the reveal starts, so the clipped card grows outward already showing
        // color1.
        cardViewSubmit.setCardBackgroundColor(color1)
    }

    private fun openLoginActivity(activity: AppIntroViewPager, view: View?) {
        activity.startActivity(Intent(activity, ActivityMustLogin::class.java))
        activity.finish()
    }

    private inner class IntroPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm) {

        /**
         * Six pages: positions 0 to 4 each have their own branch, and the else branch serves
         * position 5.
         */
        override fun getCount(): Int {
            return 6
        }

        override fun getItem(int: Int): Fragment {
            when (int) {
                0 -> return IntroPageFragment.newInstance(
                    2131952885,
                    2131952879,
                    2131230850
                )

                1 -> return IntroPageFragment.newInstance(
                    2131952887,
                    2131952881,
                    2131230845
                )

                2 -> return IntroPageFragment.newInstance(
                    2131952883,
                    2131952877,
                    2131230846
                )

                3 -> return IntroPageFragment.newInstance(
                    2131952884,
                    2131952878,
                    2131230847
                )

                4 -> return IntroPageFragment.newInstance(
                    2131952886,
                    2131952880,
                    2131230848
                )

                else -> return IntroPageFragment.newInstance(
                    2131952888,
                    2131952882,
                    2131230849
                )
            }
        }
    }
}
