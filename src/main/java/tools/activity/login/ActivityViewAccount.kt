/*
 * Shows the signed-in account with a button for each of its screens. onCreate builds the buttons
 * once. onResume checks the login each time the screen comes back, closes the screen when no one
 * is logged in, and otherwise refreshes the info text and the photo. The logout button signs out
 * through AccountManager and then closes this screen.
 */
package tools.activity.login

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.account.AccountManager
import ir.zallemex.supermarket.R
import premium.PremiumManager
import tools.AppUtils
import tools.activity.ActivityMessage
import tools.activity.ActivityVerify
import tools.activity.SecureBaseActivity
import tools.activity.buy.ActivityActivationNew
import tools.custom_views.MyBtn

/**
 * The signed-in account: photo, shop and user name, plan, and the account screens (edit, devices,
 * mobile verification, sales cooperation, messages, subscription) with logout.
 */
class ActivityViewAccount : SecureBaseActivity() {
    lateinit var lytAll: LinearLayout
    lateinit var imgUser: ImageView
    lateinit var txtInfo: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_account)
        setHeaderTitle(getString(R.string.my_account))
        disableRefresh()
        lytAll = findViewById(R.id.lytAll)
        imgUser = findViewById(R.id.imgUser)
        txtInfo = findViewById(R.id.txtInfo)

        // Buttons appear in lytAll in the order they are created here, and each one opens its
        // screen on top of this one without closing it.
        MyBtn(self, lytAll, text = getString(R.string.edit_my_account)) {
            startActivity(Intent(self, ActivityEditMyAccount::class.java))
        }
        MyBtn(self, lytAll, text = getString(R.string.my_sessions)) {
            startActivity(Intent(self, ActivitySessions::class.java))
        }
        MyBtn(self, lytAll, text = getString(R.string.verify_mobile)) {
            startActivity(Intent(self, ActivityVerify::class.java))
        }
        MyBtn(self, lytAll, text = getString(R.string.sales_cooperation)) {
            startActivity(Intent(self, ActivitySalesCooperation::class.java))
        }
        MyBtn(self, lytAll, text = getString(R.string.messages)) {
            startActivity(Intent(self, ActivityMessage::class.java))
        }
        MyBtn(self, lytAll, text = getString(R.string.buy_subscription)) {
            startActivity(Intent(self, ActivityActivationNew::class.java))
        }
        MyBtn(self, lytAll, text = getString(R.string.logout_from_app)) {
            // The logout runs before finish, so the account is signed out by the time this screen
            // closes.
            AccountManager.logout(self)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // This covers a logout made after this screen was opened: the screen closes before any
        // account value is read.
        if (!AccountManager.isLoggedIn()) {
            finish()
            return
        }
        // The plan is read again on every resume, so a purchase made meanwhile shows at once.
        val plan = when {
            // The marketer check comes first, so a marketer account is labelled as marketer even
            // when a premium flag is set. Either the server flag or the local premium flag is
            // enough for the premium label.
            AccountManager.isMarketer() -> getString(R.string.marketers)
            PremiumManager.isPremiumServer || PremiumManager.isPremiumLocal -> getString(R.string.premiums)
            else -> getString(R.string.free_plan)
        }
        txtInfo.text = getString(R.string.account_info, AccountManager.getStoreName(), AccountManager.getUserName(), plan)
        AccountManager.loadProfileImage(self, imgUser, true)
        // The font is applied last, after the info text is set, so the refreshed views get the app
        // font.
        AppUtils.applyFontToViews(window.decorView as ViewGroup)
    }
}
