/*
 * Builds a help screen with a centered intro text and three buttons that open the FAQ, the help
 * video screen or a contact-options dialog. The dialog can also be shown from any activity through
 * the companion. It fills a list with titled rows, each wired to an AppUtils helper that opens a
 * messaging, email or social channel. One extra row is added only when the country code is "af",
 * and fonts are applied to the dialog's whole view tree after every row is added.
 */
package tools.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import tools.AppDialogs
import tools.AppUtils
import tools.custom_views.MyBtn
import widgets.FormViews

class ActivityContactUs : SecureBaseActivity() {
    lateinit var lytAll: LinearLayout

    private fun openFaq() {
        startActivity(Intent(self, ActivityFAQ::class.java))
    }

    private fun openHelpVideo() {
        startActivity(Intent(self, ActivityHelpVideo::class.java))
    }

    /**
     * Delegates to the companion, so other activities can show the same dialog.
     */
    private fun openContactDialog() {
        showContactDialog(self)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131558466)
        setHeaderTitle(getString(2131952138))
        lytAll = findViewById(2131362272)
        bottomView.hideCenterBtn()
        findViewById<View>(ir.zallemex.supermarket.R.id.btnSignIn).visibility = View.GONE
        disableRefresh()
        // 17 is Gravity.CENTER, and the padding values are in pixels.
        FormViews.createTextView(self, lytAll, getString(2131953533), gravity = 17)
            .apply {
                setPadding(20, 50, 20, 50)
                tag = "m"
            }

        // The buttons are not kept in fields, and each one's behavior lives only in its click
        // lambda.
        MyBtn(self, lytAll, text = getString(2131952502), icon = 2131952722) {
            openFaq()
        }

        MyBtn(self, lytAll, text = getString(2131952396), icon = 2131952775) {
            openHelpVideo()
        }

        MyBtn(self, lytAll, text = getString(2131952138), icon = 2131952769) {
            openContactDialog()
        }
    }

    companion object {
        /**
         * Show the contact options dialog from a host activity.
         */
        fun showContactDialog(activity: Activity) {
            // Inflated without a parent, so the dialog supplies the layout params.
            val view = activity.getLayoutInflater().inflate(2131558621, null)
            val dialog = AppDialogs.createStyledDialog(activity, view)

            (view.findViewById<TextView>(2131362772)).text =
                activity.getText(2131952769)

            val contactLayout = view.findViewById<LinearLayout>(2131362272)
            // Hides two views of the inflated layout that this dialog does not use.
            view.findViewById<View>(2131362884).visibility = View.GONE
            view.findViewById<View>(2131362754).visibility = View.GONE

            // The dialog is shown first, and the rows are appended to its layout afterwards.
            if (!activity.isFinishing()) {
                dialog.show()
            }

            // Rows appear in call order, and each pairs a title with a second string and a click
            // action.
            AppUtils.addTitledRow(
                activity,
                contactLayout,
                activity.getString(2131954149),
                activity.getString(2131952803),
            ) { openFirstOption(activity) }
            AppUtils.addTitledRow(
                activity,
                contactLayout,
                activity.getString(2131954148),
                activity.getString(2131952803),
            ) { openSecondOption(activity) }
            AppUtils.addTitledRow(
                activity,
                contactLayout,
                activity.getString(2131954338),
                activity.getString(2131952811),
            ) { openThirdOption(activity) }
            AppUtils.addTitledRow(
                activity,
                contactLayout,
                activity.getString(2131953927),
                activity.getString(2131952670),
            ) { openFourthOption(activity) }
            AppUtils.addTitledRow(
                activity,
                contactLayout,
                activity.getString(2131952875),
                activity.getString(2131952681),
            ) { openFifthOption(activity) }
            // Compared case-sensitively with lowercase "af", so any other code, or the same code
            // in other casing, leaves the row out.
            if (AppUtils.getCountryCode(activity) == "af") {
                AppUtils.addTitledRow(
                    activity,
                    contactLayout,
                    activity.getString(2131952875),
                    activity.getString(2131952681),
                ) { openSixthOption(activity) }
            }

            // Runs last so the font reaches every row added above.
            AppUtils.applyFontToViews(view as ViewGroup)
        }

        private fun openFirstOption(activity: Activity) {
            AppUtils.sendTelegram(activity)
        }

        private fun openSecondOption(activity: Activity) {
            // Passes "iran" as the country key.
            AppUtils.openTelegramForCountry(activity, "iran")
        }

        private fun openThirdOption(activity: Activity) {
            AppUtils.sendWhatsapp(activity)
        }

        private fun openFourthOption(activity: Activity) {
            AppUtils.sendEmailRequest(activity)
        }

        private fun openFifthOption(activity: Activity) {
            AppUtils.openInstagram(activity)
        }

        /**
         * Does the same as openFifthOption and serves the row added only for "af".
         */
        private fun openSixthOption(activity: Activity) {
            AppUtils.openInstagram(activity)
        }
    }
}
