/*
 * Provides the navigation drawer and app bar that the section screens extend. onCreate inflates an
 * app bar chosen by the subclass type into a stub. It then wires the drawer menu, the section tabs
 * and the saved-accounts controls, and records the screen size. onResume refreshes the header and
 * premium badge for a logged-in user, or sends a logged-out user to the login screen. Drawer
 * clicks go through onClick, while the tabs and the accounts list use companion helpers that take
 * the activity as a parameter; onBackPressed runs a fixed chain of dialogs before allowing a
 * double-press exit.
 */
package app.chart

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.account.AccountManager
import app.marketer.PermissionManager
import app.media.AnimationHelper
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.ActivitySetting
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.product.product.ActivityListProduct
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import premium.PremiumManager
import tools.AppDialogs
import tools.AppUtils
import tools.ChangelogDialog
import android.text.TextUtils
import tools.activity.ActivityCounter
import tools.activity.ActivityHelpVideo
import tools.activity.ActivityMustLogin
import tools.activity.SecureBaseActivity
import tools.activity.buy.ActivityActivationNew
import tools.activity.login.ActivityViewAccount
import tools.custom_views.DotTextView
import tools.custom_views.MyBtn
import tools.custom_views.MyImageView
import java.io.File

/**
 * Subclasses are told apart by is checks throughout. ActivityCounter, ActivityListPerson,
 * ActivityListProduct, ActivityFinancial and ActivityReportRoot each get their own app-bar layout,
 * highlighted tab, or both; any other subclass gets the defaults.
 */
abstract class BaseDrawerActivity : SecureBaseActivity(), View.OnClickListener {
    /**
     * Pixel size of the default display, filled in onCreate; both stay zero until then.
     */
    open var screenWidth = 0
    open var screenHeight = 0
    lateinit var imgUser: MyImageView
    /**
     * Set by the second drawer listener in onCreate: true only while the drawer is settling and
     * the START-gravity drawer is not open, false on every other state change.
     */
    var drawerSettled: Boolean = false
    /**
     * Stays null in ActivityReportRoot and ActivityCounter because onCreate skips its lookup
     * there, so callers must handle null.
     */
    var lytExtra: LinearLayout? = null
        private set

    /**
     * Millisecond timestamps; onWindowFocusChanged logs their difference as the load time.
     */
    private var startTime = 0L
    private var loadEndTime = 0L
    private var windowFocused = false
    /**
     * Time of the last back press that showed the exit hint; zero means none yet, which the
     * double-press check requires to be nonzero.
     */
    private var lastBackPressTime: Long = 0
    /**
     * Becomes true after the backup reminder is shown once, so each activity instance shows it at
     * most once.
     */
    private var exitHinted: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Zero enter animation; together with the zero transitions in the open helpers, switching
        // sections shows no slide.
        @Suppress("DEPRECATION") overridePendingTransition(0, 0)
        startTime = System.currentTimeMillis()

        super.onCreate(savedInstanceState)
        setShowBottom(false)
        setContentView(
            R.layout.main_scroll
        )

        stub = findViewById(R.id.main_app_bar_stub)
        drawerLayout = findViewById(R.id.drawerLayout)

        // The layout must be set before inflate(). ActivityReportRoot, ActivityCounter,
        // ActivityListProduct and ActivityListPerson each get their own app bar, and every other
        // subclass uses main_app_bar.
        stub.layoutResource = when {
            this is ActivityReportRoot -> R.layout.main_app_bar_report
            this is ActivityCounter -> R.layout.main_app_bar_counter
            this is ActivityListProduct -> R.layout.main_app_bar_product
            this is ActivityListPerson -> R.layout.main_app_bar_person
            else -> R.layout.main_app_bar
        }
        stub.inflate()

        // These lookups run after the stub is inflated, so views that come from the chosen app-bar
        // layout can also be found.
        lytPishkhan = findViewById(R.id.lytPishkhan)
        lytPersons = findViewById(R.id.lytPersons)
        lytInventory = findViewById(R.id.lytInventory)
        lytFinancial = findViewById(R.id.lytFinancial)
        lytReport = findViewById(R.id.lytReport)

        txtFab = findViewById<TextView>(R.id.fab)
        txtBack = findViewById<DotTextView>(R.id.txtBack)
        txtBack.text = getString(R.string.main)
        txtShopName = findViewById<TextView>(R.id.txtShopName)
        txtExand = findViewById<TextView>(R.id.chevron)

        val txtThemeName = findViewById<TextView>(R.id.txtThemeName)
        // Theme preference values are 0 light, 1 dark and 2 follow-system, and 2 is also used when
        // nothing is stored. Any other value leaves the label as laid out.
        when (SupermarketApp.prefs.getInt("app_theme", 2)) {
            0 -> txtThemeName.text = getString(R.string.theme_light)
            1 -> txtThemeName.text = getString(R.string.theme_dark)
            2 -> txtThemeName.text = getString(R.string.theme_system)
        }

        // txtScynDesc is lateinit, so in ActivityReportRoot and ActivityCounter it stays
        // unassigned, and any read of it there throws UninitializedPropertyAccessException.
        if (this !is ActivityReportRoot && this !is ActivityCounter) {
            lytExtra = findViewById(R.id.lytExtra)
            txtScynDesc = findViewById(R.id.descSwitcher)
            txtScynDesc.setInAnimation(this, R.anim.description)
        }

        txtBack.setOnClickListener(this)
        findViewById<View>(R.id.lytProfile).setOnClickListener(this)
        findViewById<View>(R.id.txtProfile).setOnClickListener(this)
        findViewById<View>(R.id.menuSetting).setOnClickListener(this)
        findViewById<View>(R.id.menuActivation).setOnClickListener(this)
        findViewById<View>(R.id.menuContact).setOnClickListener(this)
        findViewById<View>(R.id.menuRate).setOnClickListener(this)
        findViewById<View>(R.id.main_menu).setOnClickListener(this)
        findViewById<View>(R.id.help).setOnClickListener(this)
        findViewById<View>(R.id.menuQrCode).setOnClickListener(this)
        findViewById<View>(R.id.txtThemeName).setOnClickListener(this)
        findViewById<View>(R.id.menuQuickOptions).setOnClickListener(this)
        findViewById<View>(R.id.menuWhatsapp).setOnClickListener(this)
        imgUser = findViewById<MyImageView>(R.id.txtProfile)
        imgUser.setTitle(
            R.string.profile_icon, AppUtils.getDimension(
                R.dimen.padding_nav_profile_image
            )
        )

        val am = AccountManager
        // When accounts are saved but none is logged in, logout runs before the drawer is used.
        if (am.getAccounts().size > 0 && !am.isLoggedIn()) {
            am.logout(this)
        }

        val extra = findViewById<LinearLayout>(R.id.lytOtherAccounts)
        val activity: BaseDrawerActivity = this
        // The chevron expands or collapses lytOtherAccounts through toggleReportLayout;
        // DrawerStateListener also collapses it whenever the drawer closes.
        txtExand.setOnClickListener { view ->
            toggleReportLayout(extra, activity, view)
        }

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenWidth = displayMetrics.widthPixels
        screenHeight = displayMetrics.heightPixels

        // Two listeners are registered: one hides the accounts list on close, the other keeps
        // drawerSettled current.
        drawerLayout.addDrawerListener(DrawerStateListener())
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerStateChanged(newState: Int) {
                drawerSettled = newState == DrawerLayout.STATE_SETTLING && !drawerLayout.isDrawerOpen(
                    GravityCompat.START
                )
            }
        })

        // Each tab starts its section only when the current activity is not already that section,
        // so tapping the current tab does nothing.
        lytPishkhan.setOnClickListener { view -> openCounter(activity, view) }
        lytPersons.setOnClickListener { view -> openPersons(activity, view) }
        lytInventory.setOnClickListener { view -> openProducts(activity, view) }
        lytFinancial.setOnClickListener { view -> openFinancial(activity, view) }
        lytReport.setOnClickListener { view -> openReports(activity, view) }

        findViewById<View>(R.id.lytProfile).setOnClickListener(this)
        findViewById<View>(R.id.btnVersion).setOnClickListener(this)

        // The label is the after_counter string, a colon and the app version; tapping it opens the
        // changelog via onClick.
        val btnVersion = findViewById<View>(R.id.btnVersion) as TextView
        val app = SupermarketApp
        btnVersion.text =
            getString(R.string.after_counter) + " : " + app.appVersion() + " "

        // Elevation is set only when the inflated layout contains main_app_bar.
        if (findViewById<View?>(R.id.main_app_bar) != null) {
            ViewCompat.setElevation(findViewById<View>(R.id.main_app_bar), 6.0f)
        }

        val anim = AnimationUtils.loadAnimation(self, R.anim.swing)
        findViewById<View>(R.id.toggleTheme).startAnimation(anim)

        // Runs last because it reads txtFab and the tab layouts, which are lateinit and only
        // assigned above.
        applyActivityHeader()
    }

    /**
     * Runs on every return to the screen, so account state changed elsewhere, or by the recreate
     * after an account switch, shows up here.
     */
    override fun onResume() {
        super.onResume()

        val txtPremiumStatus = findViewById<TextView>(R.id.txtPremiumStatus)
        val am = AccountManager
        if (am.isLoggedIn()) {
            // The store name and user name go into fromHtml unescaped, on two lines split by <br>.
            txtShopName.text =
                Html.fromHtml(am.getStoreName() + "<br>" + am.getUserName())
            txtExand.visibility = View.VISIBLE
            // A placeholder icon is set first; the background load below may replace it.
            imgUser.getImg()!!.setImageResource(R.drawable.svg_nav_user)

            val activity: BaseDrawerActivity = this
            // The profile image loads on a new thread so onResume returns without waiting for it.
            Thread {
                loadUserImage(activity)
            }.start()

            // Badge priority: marketer first, then server premium, then local premium; otherwise
            // the badge is hidden. The two premium cases differ only in colour.
            if (am.isMarketer()) {
                txtPremiumStatus.text = getText(
                    (R.string.marketers)
                )
                txtPremiumStatus.setTextColor(getColorOf(R.color.color_marketer))
                txtPremiumStatus.visibility = View.VISIBLE
            } else {
                val pm = PremiumManager
                if (pm.isPremiumServer) {
                    txtPremiumStatus.text = getText(
                        R.string.premiums
                    )
                    txtPremiumStatus.setTextColor(
                        getColorOf(
                            R.color.colorAccent
                        )
                    )
                    txtPremiumStatus.visibility = View.VISIBLE
                } else if (pm.isPremiumLocal) {
                    txtPremiumStatus.text = getText(
                        R.string.premiums
                    )
                    txtPremiumStatus.setTextColor(
                        getColorOf(
                            R.color.color_premium_local
                        )
                    )
                    txtPremiumStatus.visibility = View.VISIBLE
                } else {
                    txtPremiumStatus.visibility = View.GONE
                }
            }
        } else {
            // A logged-out user is sent to ActivityMustLogin, and finishAffinity closes this
            // task's activities below as well.
            startActivity(Intent(self, ActivityMustLogin::class.java))
            finishAffinity()
            finish()
        }

        // Fonts are applied to the whole window on each resume, which also covers views added
        // after onCreate.
        AppUtils.applyFontToViews(window.decorView as ViewGroup)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Runs on every focus gain and loss, so each log entry measures from the same onCreate
        // start time.
        loadEndTime = System.currentTimeMillis()
        Log.i("weffwefwefwef", "load time = " + (loadEndTime - startTime))
        windowFocused = true
    }

    /**
     * Fades in shopLogo when the layout has one. It then tints the current section's tab text with
     * the accent colour, and for persons, products and financial it sets the fab title.
     */
    fun applyActivityHeader() {
        if (findViewById<View>(R.id.shopLogo) != null) {
            val anim = AnimationUtils.loadAnimation(this, R.anim.fade_up_in)
            findViewById<View>(R.id.shopLogo).startAnimation(anim)
        }

        when (this) {
            is ActivityCounter -> {
                tintTextChildren(this, lytPishkhan)
            }

            is ActivityListPerson -> {
                txtFab.text = getText((R.string.person_list))
                tintTextChildren(this, lytPersons)
            }

            is ActivityListProduct -> {
                txtFab.text = getText((R.string.product_list))
                tintTextChildren(this, lytInventory)
            }

            is ActivityFinancial -> {
                tintTextChildren(this, lytFinancial)
                txtFab.text = getText(R.string.financial)
            }

            is ActivityReportRoot -> {
                tintTextChildren(this, lytReport)
            }
        }
    }

    /**
     * Only onDrawerClosed acts. It hides the other-accounts list so the drawer always reopens with
     * the list collapsed.
     */
    class DrawerStateListener : DrawerLayout.DrawerListener {
        override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
        override fun onDrawerOpened(drawerView: View) {}
        override fun onDrawerClosed(drawerView: View) {
            drawerView.findViewById<View>(R.id.lytOtherAccounts).visibility =
                View.GONE
        }

        override fun onDrawerStateChanged(newState: Int) {}
    }

    /**
     * Checks run in order: close an open right drawer, ask for a rating, show the backup reminder
     * once, then require a double press to exit. Each earlier step that acts ends the press.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT)
            return
        }

        val app = SupermarketApp

        // The rate dialog shows, and the press stops, while the per-user flag keyed by
        // "getUserLike" plus the user name is false or missing.
        if (!app.prefs.getBoolean("getUserLike" + AccountManager.getUserName(), false)
        ) {
            AppDialogs.showRateAppDialog(this)
            return
        }

        // For local premium users the first reminder ends that press; for others the same press
        // goes on to the double-press check.
        if (!exitHinted) {
            AppDialogs.showBackupReminderDialog(this)
            exitHinted = true
            if (PremiumManager.isPremiumLocal) {
                return
            }
        }

        // A second press within 1000 ms exits. For example, a press at 5000 stores 5000, and a
        // press at 5600 exits because 6000 > 5600. A press at 6200 instead stores 6200 and shows
        // the hint again.
        if (lastBackPressTime > 0 && lastBackPressTime + 1000 > System.currentTimeMillis()) {
            super.onBackPressed()
            finishAffinity()
        } else {
            lastBackPressTime = System.currentTimeMillis()
            AppUtils.showMessage(this, R.string.two_press_to_exit)
        }
    }

    /**
     * The helpers take the activity explicitly, so the click lambdas in onCreate only need to
     * capture the activity reference.
     */
    companion object {
        // Expands or collapses the list of the other saved accounts in the drawer.
        private fun toggleReportLayout(
            extra: LinearLayout,
            activity: BaseDrawerActivity,
            v: View?
        ) {
            // A GONE list is rebuilt and shown with the chevron rotated 0 to 180. A visible list
            // is emptied and hidden with the chevron rotated back.
            if (extra.visibility == View.GONE) {
                AnimationHelper.rotateView(
                    activity.txtExand,
                    0f,
                    180f
                )

                // Old rows are cleared first so reopening the list does not duplicate entries.
                extra.removeAllViews()
                val am = AccountManager
                val curr = am.getUserName()
                for (account in am.getAccounts()) {
                    // The logged-in account is left out; only the other saved accounts get rows.
                    if (account.userName != curr) {
                        val v = activity.layoutInflater.inflate(R.layout.main_account_holder, null)
                        val img = v.findViewById<MyImageView>(R.id.imgProfile)
                        val txtInfo =
                            v.findViewById<TextView>(R.id.txtInfo)
                        // The shop name is HTML-escaped before being joined with the user name,
                        // while the user name itself reaches fromHtml unescaped.
                        if (account.shopName == null) {
                            txtInfo.text = Html.fromHtml(account.userName)
                        } else {
                            txtInfo.text = Html.fromHtml(
                                TextUtils.htmlEncode("" + account.shopName) + "<br>" + account.userName
                            )
                        }
                        img.setTitle(
                            R.string.profile_icon,
                            AppUtils.getDimension(
                                R.dimen.padding_nav_profile_image_smaller
                            )
                        )

                        AccountManager.loadProfileImage(
                            activity,
                            img.getImg()!!,
                            false,
                            account.userName
                        )
                        // Each row captures its own SavedAccount, so a click switches to exactly
                        // that account.
                        v.setOnClickListener { view ->
                            onAccountItemClick(activity, account, extra, view)
                        }
                        extra.addView(v)
                    }
                }

                // The logout button is added after all account rows, so it is always last in the
                // list.
                MyBtn(
                    activity, extra, MyBtn.defaultType(),
                    activity.getString(R.string.logout_from_app),
                    text_view_color = activity.getColorOf(R.color.white)
                ) {
                    logoutAndHide(extra, activity)
                }
                AppUtils.applyFontToViews(extra)
                extra.visibility = View.VISIBLE
            } else {
                AnimationHelper.rotateView(
                    activity.txtExand,
                    180f,
                    0f
                )

                extra.removeAllViews()
                extra.visibility = View.GONE
            }
        }

        /**
         * Switches the session to a saved account. It copies the saved credentials into
         * AccountManager and clears the per-user state before the activity is recreated.
         */
        private fun onAccountItemClick(
            activity: BaseDrawerActivity,
            account: AccountManager.SavedAccount,
            extra: LinearLayout,
            v: View?
        ) {
            val app = SupermarketApp

            // While a draft has items, only a confirmation dialog is shown and the switch does not
            // happen.
            if (app.getDraft().hasItems()) {
                AppDialogs.showTwoButtonDialogWithDefaults(
                    activity.self,
                    activity.getString(R.string.delete_draft),
                    activity.getString(R.string.draft_delete_confirm)
                )
                return
            }

            // Concatenating with "" turns each saved field into a String before it is stored.
            AccountManager.also { am: AccountManager ->
                am.setUserName("" + account.userName)
                am.setPassword("" + account.pass)
                am.setShopCode("" + account.shop_code)
                am.setToken("" + account.token)
                am.setIsMarketer(account.isMarketer)
            }
            // Premium status, cached data and session data belong to the previous user and are
            // reset before recreate, so the rebuilt screen reads the new account.
            PremiumManager.reset()

            app.clearUserCache()

            if (account.isMarketer) {
                // Permissions are reset only when switching to a marketer account.
                PermissionManager.resetPermissions()
            }

            app.setSessionData(null)
            app.setSessionInfo(null)

            activity.recreate()

            // The user folder is basePath plus the new user name and is created if it is missing.
            val userPath = app.basePath + AccountManager.getUserName()
            val f = File(userPath)
            if (!f.exists()) {
                app.createFolder(AccountManager.getUserName())
            }

            extra.visibility = View.GONE
            // After the switch, ActivityViewAccount opens for the new account.
            activity.startActivity(
                Intent(
                    activity.self,
                    ActivityViewAccount::class.java
                )
            )
        }

        /**
         * Hides the list and offers the login or sign-up dialog; logout itself is not called here.
         */
        private fun logoutAndHide(extra: LinearLayout, activity: BaseDrawerActivity) {
            extra.visibility = View.GONE
            AppDialogs.showLoginOrSignUpDialog(activity)
        }

        /**
         * The counter and persons helpers set the zero transition before startActivity, while the
         * other three set it after.
         */
        private fun openCounter(activity: BaseDrawerActivity, view: View) {
            if (activity !is ActivityCounter) {
                activity.overridePendingTransition(0, 0)
                activity.startActivity(Intent(activity, ActivityCounter::class.java))
            }
        }

        private fun openPersons(activity: BaseDrawerActivity, view: View) {
            if (activity !is ActivityListPerson) {
                activity.overridePendingTransition(0, 0)
                activity.startActivity(Intent(activity, ActivityListPerson::class.java))
            }
        }

        private fun openProducts(activity: BaseDrawerActivity, view: View) {
            if (activity !is ActivityListProduct) {
                activity.startActivity(Intent(activity, ActivityListProduct::class.java))
                activity.overridePendingTransition(0, 0)
            }
        }

        private fun openFinancial(activity: BaseDrawerActivity, view: View) {
            if (activity !is ActivityFinancial) {
                activity.startActivity(Intent(activity, ActivityFinancial::class.java))
                activity.overridePendingTransition(0, 0)
            }
        }

        private fun openReports(activity: BaseDrawerActivity, view: View) {
            if (activity !is ActivityReportRoot) {
                activity.startActivity(Intent(activity, ActivityReportRoot::class.java))
                activity.overridePendingTransition(0, 0)
            }
        }

        /**
         * Called from the thread started in onResume. getImg()!! throws if the profile view has no
         * image view.
         */
        private fun loadUserImage(activity: BaseDrawerActivity) {
            AccountManager.loadProfileImage(
                activity,
                activity.imgUser.getImg()!!,
                false
            )
        }

        /**
         * Recolours only the direct children that are TextViews; nested views and other view types
         * keep their colour.
         */
        private fun tintTextChildren(activity: BaseDrawerActivity, lyt: LinearLayout) {
            val accentColor = activity.resources.getColor(R.color.colorAccent)
            val childView = lyt.childCount
            for (i in 0..childView) {
                val child = lyt.getChildAt(i)
                if (child is TextView) {
                    child.setTextColor(accentColor)
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Marketer accounts get the locked dialog instead of the activation screen.
            R.id.menuActivation -> if (AccountManager.isMarketer()) {
                AppDialogs.showActivationLockedDialog(this)
            } else {
                startActivity(
                    Intent(
                        self,
                        ActivityActivationNew::class.java
                    )
                )
            }

            R.id.menuContact -> AppDialogs.openContactUs(this)
            R.id.menuQrCode -> AppDialogs.showQrCodeDialog(this)
            R.id.menuRate -> AppDialogs.showRateAppDialog(this)
            R.id.menuWhatsapp -> AppUtils.sendWhatsapp(this)

            R.id.help -> startActivity(Intent(this, ActivityHelpVideo::class.java))
            R.id.menuSetting -> startActivity(Intent(this, ActivitySetting::class.java))
            R.id.menuQuickOptions -> AppDialogs.showDraftOptionsDialog(this)
            R.id.main_menu -> AppDialogs.showMainMenuDialog(this)

            // Any stored value other than 0 switches to light. For example, a fresh install stores
            // 2, so the first tap saves 0, sets MODE_NIGHT_NO and shows the light label; the next
            // tap saves 1 and sets dark.
            R.id.txtThemeName -> {
                val txtThemeName = findViewById<TextView>(R.id.txtThemeName)
                val APP = SupermarketApp
                if (APP.prefs.getInt(
                        "app_theme",
                        2
                    ) == 0
                ) {
                    APP.prefs.edit { putInt("app_theme", 1) }
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    val am = AnimationHelper
                    am.swapText(
                        txtThemeName,
                        getString(R.string.theme_dark)
                    )
                } else {
                    APP.prefs.edit { putInt("app_theme", 0) }
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    val am = AnimationHelper
                    am.swapText(
                        txtThemeName,
                        getString(R.string.theme_light)
                    )
                }
            }

            // The drawer is opened and closed at RIGHT gravity, the same side onBackPressed
            // closes.
            R.id.txtBack -> {
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT)
                } else {
                    drawerLayout.openDrawer(Gravity.RIGHT)
                }
            }

            // Logged-in users need a network connection to open ActivityViewAccount; logged-out
            // users get the login or sign-up dialog instead.
            R.id.txtProfile, R.id.lytProfile -> {
                if (AccountManager.isLoggedIn()) {
                    if (!AppUtils.isNetworkConnected()) {
                        AppUtils.showToast(this, getString(R.string.no_internet_connection))
                    } else {
                        startActivity(
                            Intent(
                                this,
                                ActivityViewAccount::class.java
                            )
                        )
                    }
                } else {
                    AppDialogs.showLoginOrSignUpDialog(this)
                }
            }

            R.id.btnVersion -> {
                ChangelogDialog.showChangelog(this)
            }
        }
    }

    /**
     * All assigned in onCreate; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var stub: ViewStub
    lateinit var drawerLayout: DrawerLayout
    lateinit var txtScynDesc: TextSwitcher
    lateinit var txtExand: TextView
    lateinit var txtFab: TextView
    lateinit var txtBack: DotTextView
    lateinit var txtShopName: TextView
    /**
     * Section tabs wired in onCreate; applyActivityHeader tints the one that matches the current
     * activity.
     */
    lateinit var lytPishkhan: LinearLayout
    lateinit var lytPersons: LinearLayout
    lateinit var lytInventory: LinearLayout
    lateinit var lytFinancial: LinearLayout
    lateinit var lytReport: LinearLayout
}
