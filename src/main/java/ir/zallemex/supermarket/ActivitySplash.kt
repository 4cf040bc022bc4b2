/*
 * Runs the launch screen: it shows the store title and profile image, installs a crash handler
 * that saves stack traces, reschedules the reminder alarms and sends the user to the first real
 * screen. For a logged-in user, initTitleAndLoad hands BackgroundThenUi two lambdas. The first
 * creates the database, runs the one-time date repair and moves the old currency, logo, stamp and
 * sign data into SettingTable; the second calls openFirstScreen. A logged-out user reaches
 * openFirstScreen directly. The routing choices read one-time and per-user flags kept in
 * SupermarketApp.instance.prefs, and startByIntroStep picks the main screen from the saved
 * "intro_activity" step.
 */
package ir.zallemex.supermarket

import app.account.AccountManager
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.assistance.AssistanceNotification
import belvara.BelvaRaRepository
import buysell.BuySellRepository
import app.cheque.ChequeRepository
import cost.CostDateField
import de.hdodenhof.circleimageview.CircleImageView
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import deposit.DepositRepository
import app.inout.InOutTable
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.product.product.ActivityListProduct
import app.media.BackgroundThenUi
import app.media.BackupManager
import app.solberio.SolbeRioReceiver
import payment.PayReceiveTable
import premium.PremiumManager
import app.withdrawal.WithdrawalTable
import java.io.File
import tools.AppUtils
import tools.Extensions
import tools.SettingTable
import tools.activity.ActivityCounter
import tools.activity.ActivityMustLogin
import tools.activity.SecureBaseActivity
import tools.activity.intro.AppIntroViewPager
import tools.notifection.check_new_sell.OnlineShopAlarm
import tools.notifection.missU.MissUAlarm
import tools.notifection.push.PushAlarm
import tools.notifection.version_check.VersionAlarm

class ActivitySplash : SecureBaseActivity() {

    // App-level crash handler: stores the stack trace in the preferences, then hands the crash to the previous default handler.
    class CrashHandler : Thread.UncaughtExceptionHandler {
        // The default handler in place before this one; an earlier CrashHandler is skipped so the chain does not grow.
        private val previousHandler: Thread.UncaughtExceptionHandler? =
                Thread.getDefaultUncaughtExceptionHandler().let { if (it is CrashHandler) it.previousHandler else it }

        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            val app = SupermarketApp.instance
            // commit() writes synchronously, while apply() only queues the write; the process is
            // about to end, so an apply() here could be lost before it reaches disk.
            app.prefs.edit().putString("exeption", throwable.stackTraceToString()).commit()
            AppUtils.fetchExceptionReport()
            // After the trace is stored, the previous default handler ends the process; without one, the exception is rethrown.
            val previous = previousHandler
            if (previous != null) previous.uncaughtException(thread, throwable) else throw throwable
        }
    }

    /**
     * Being a companion object, this lets other activities call
     * ActivitySplash.startByIntroStep(activity) without an ActivitySplash instance; the caller's
     * activity is the launch context.
     */
    companion object Navigator {

        /**
         * Decides which main screen to open based on the saved intro step and
         * starts it (0 -> Counter, 1 -> ListPerson, 2 -> ListProduct,
         * 3 -> Financial, else -> Counter).
         */
        fun startByIntroStep(activity: Activity) {
            // A missing key yields 0 and so ActivityCounter; a stored value outside 0..3, such as
            // 7, falls through to the same screen.
            val introActivity = SupermarketApp.instance.prefs
                    .getInt("intro_activity", 0)
            when (introActivity) {
                0 -> activity.startActivity(Intent(activity, ActivityCounter::class.java))
                1 -> activity.startActivity(Intent(activity, ActivityListPerson::class.java))
                2 -> activity.startActivity(Intent(activity, ActivityListProduct::class.java))
                3 -> activity.startActivity(Intent(activity, ActivityFinancial::class.java))
                else -> activity.startActivity(Intent(activity, ActivityCounter::class.java))
            }
        }
    }

    /**
     * Assigned in onCreate before initTitleAndLoad runs, which matters because openFirstScreen,
     * reached from there, reads it; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var lytEnter: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        setShowBottom(false)
        lytEnter = findViewById(R.id.lyt_enter)
        img = findViewById(R.id.imageView2)
        img.setImageResource(R.drawable.diman_ic_profile)
        AppUtils.fetchExceptionReport()
        // A new handler is installed on each onCreate; its constructor reads the current default
        // before this call replaces it, so a handler left by an earlier launch is bypassed rather
        // than chained.
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler())
        // For a logged-out user this can call openFirstScreen and finish() right away; finish()
        // does not end onCreate, so the image, timestamp and alarm steps below still run.
        initTitleAndLoad()
        if (!AccountManager.isLoggedIn()) {
            img.setImageResource(R.drawable.diman_ic_profile)
        } else {
            img.setImageResource(R.drawable.diman_ic_profile)
            // The placeholder set just above stays visible until loadProfileImage replaces it.
            AccountManager.loadProfileImage(this, img, false)
        }
        // Milliseconds since the epoch, written asynchronously with apply().
        SupermarketApp.instance.prefs.edit()
                .putLong("lastAppOpen", System.currentTimeMillis()).apply()
        // Each cancel precedes its matching schedule call; reversing the order could cancel the
        // alarm that was just scheduled.
        PushAlarm.cancel(this)
        VersionAlarm.cancel(this)
        VersionAlarm().scheduleChecks(this)
        PushAlarm().schedule(this)
        MissUAlarm().schedule(this)
        AssistanceNotification.instance.updateNotification(this)
        val premiumManager = PremiumManager.instance
        // The catalog and online-shop alarms are rescheduled only when the matching premium
        // feature is active; otherwise they are neither cancelled nor scheduled here.
        if (premiumManager.isCatalog) {
            SolbeRioReceiver.cancel(this)
            SolbeRioReceiver().scheduleAlarm(this)
        }
        if (premiumManager.isOnlineShop()) {
            OnlineShopAlarm.cancel(this)
            OnlineShopAlarm().schedule(this)
        }
    }

    /**
     * Opens the first destination based on login state.
     *  - Guests and logged-out users get the intro on first launch (and
     *    mustViewIntro is set to false), else ActivityMustLogin.
     *  - Logged-in users get the main screen, behind the password check when a
     *    login password is set and asking for it on open is enabled.
     */
    fun openFirstScreen() {
        // A guest is routed like a logged-out user even when isLoggedIn() is true.
        if (AccountManager.isGuest() || !AccountManager.isLoggedIn()) {
            val prefs = SupermarketApp.instance
            // The default of true shows the intro on the very first launch; the flag is then set
            // to false, so every later logged-out launch goes to ActivityMustLogin.
            if (prefs.prefs.getBoolean("mustViewIntro", true)) {
                startActivity(Intent(this, AppIntroViewPager::class.java))
                prefs.prefs.edit().putBoolean("mustViewIntro", false).apply()
                this@ActivitySplash.finish()
            } else {
                startActivity(Intent(this@ActivitySplash, ActivityMustLogin::class.java))
                this@ActivitySplash.finish()
            }
        } else {
            // An empty default means "no password", which fails the length check below and skips
            // the prompt.
            val loginPass = PremiumManager.instance.prefs
                    .getString("loginpass", "")
            val isAskPassOnOpenApp = SupermarketApp.instance.prefs
                    .getBoolean("isAskPassOnOpenApp", false)
            // openFirstScreen can run from the BackgroundThenUi completion callback, by which time
            // the splash may already be finishing; navigation is then skipped so no screen opens
            // over a closing activity.
            if (!this@ActivitySplash.isFinishing) {
                // Both conditions are needed: a stored password with isAskPassOnOpenApp false
                // still opens the main screen directly.
                if (loginPass.length > 0 && isAskPassOnOpenApp) {
                    // The same success action is wired to a tap on lytEnter and also run once
                    // immediately, so the prompt appears at once and the user can tap to bring it
                    // back.
                    lytEnter.visibility = View.VISIBLE
                    lytEnter.setOnClickListener(View.OnClickListener {
                        checkPasswordThen {
                            this@ActivitySplash.finish()
                            startByIntroStep(this@ActivitySplash)
                        }
                    })
                    checkPasswordThen {
                        // Finishing the splash keeps it off the back stack, so Back from the main
                        // screen does not return to it.
                        this@ActivitySplash.finish()
                        startByIntroStep(this@ActivitySplash)
                    }
                } else {
                    this@ActivitySplash.finish()
                    startByIntroStep(this@ActivitySplash)
                }
            }
        }
    }

    fun initTitleAndLoad() {
        val txt_title = findViewById<TextView>(R.id.txt_title)
        val storeName = AccountManager.getStoreName()
        // A store name of "Shop" gives the title string, a space, then "Shop"; an empty name gives
        // the title string alone, with no trailing space.
        if (storeName.length > 0) {
            txt_title.text = this.getString(R.string.splash_title) + " " + storeName
        } else {
            txt_title.text = this.getString(R.string.splash_title)
        }
        if (AccountManager.isLoggedIn()) {
            // Prepares the database and migrates old settings in the background, then opens the first screen.
            val splash = this
            // The second lambda, openFirstScreen, is passed after the preparation lambda, which
            // keeps navigation after the database and settings work.
            BackgroundThenUi(this,
                {
                    // Must run before repairBuySellIds, which queries the buy_sell, pay_recive,
                    // in_out and other tables.
                    DatabaseSetup.createDatabase(splash)
                    repairBuySellIds()
                    val app = SupermarketApp.instance
                    val prefs = app.prefs
                    // The key is the user name followed by "currency", so user "u1" reads
                    // "u1currency"; each account keeps its own legacy value.
                    val currency = prefs.getString("${AccountManager.getUserName()}currency", "")
                    if (currency != null && currency.length > 0) {
                        SettingTable.instance.putStringSetting("currency", currency)
                        // The per-user key is blanked rather than removed; an empty string fails
                        // the length check above, so the move into SettingTable happens once.
                        app.prefs.edit().putString("${AccountManager.getUserName()}currency", "").apply()
                    }
                    // When automatic backup is enabled, a backup starts on every logged-in launch,
                    // inside the first lambda.
                    if (app.prefs.getBoolean("chkAutoBackUp", false)) {
                        BackupManager.instance.backup(splash, null, true)
                    }
                    // The logo file is decoded, stored as a PNG Base64 string at quality 100 under
                    // "logo", then deleted; the delete runs even when decoding returned null, so
                    // such a file is removed without being stored.
                    if (File(app.logoPath).exists()) {
                        val bp = BitmapFactory.decodeFile(app.logoPath)
                        if (null != bp) {
                            SettingTable.instance.putStringSetting("logo", AppUtils.encodeBitmapBase64(bp, Bitmap.CompressFormat.PNG, 100))
                        }
                        File(app.logoPath).delete()
                    }
                    // Same file-to-setting move as the logo, under the "stamp" key.
                    if (File(app.stampPath).exists()) {
                        val stampBp = BitmapFactory.decodeFile(app.stampPath)
                        if (null != stampBp) {
                            SettingTable.instance.putStringSetting("stamp", AppUtils.encodeBitmapBase64(stampBp, Bitmap.CompressFormat.PNG, 100))
                        }
                        File(app.stampPath).delete()
                    }
                    // Same file-to-setting move as the logo, under the "sign" key.
                    if (File(app.signPath).exists()) {
                        val signBp = BitmapFactory.decodeFile(app.signPath)
                        if (null != signBp) {
                            SettingTable.instance.putStringSetting("sign", AppUtils.encodeBitmapBase64(signBp, Bitmap.CompressFormat.PNG, 100))
                        }
                        File(app.signPath).delete()
                    }
                },
                { openFirstScreen() }
            )
        } else {
            openFirstScreen()
        }
    }

    /**
     * Repairs date fields on legacy rows that were saved without seconds (18
     * character date-time strings) by appending `":00"`. Runs once per user.
     */
    fun repairBuySellIds() {
        // Returns without setting the done flag, so the repair still runs on a later logged-in
        // launch.
        if (!AccountManager.isLoggedIn()) return
        val app = SupermarketApp.instance
        // The flag key is per user, the user name followed by "_repair_secound", and it is set
        // only after every table is scanned; an interrupted run repeats the whole repair next
        // time.
        if (!app.prefs.getBoolean("${AccountManager.getUserName()}_repair_secound", false)) {
            // --- BuySell table repair (by buy_sell_id) ---
            var buySellDateCursor = app.database.rawQuery(
                    "select ${BuySellRepository.instance.dateTimeColumn} , buy_sell_id from buy_sell",
                    null
            )
            while (buySellDateCursor.moveToNext()) {
                val dateTime = Extensions.getCursorString(
                        buySellDateCursor,
                        BuySellRepository.instance.dateTimeColumn
                )
                // Only values exactly 18 characters long are changed; after the change they are 21
                // characters (18 + 3), so a repeated run leaves them alone.
                if (dateTime.length != 18) continue
                val newDateTime = dateTime + ":00"
                // The id is read as a Long and passed as text in the KeyValue that selects the
                // single row to update.
                val bId = Extensions.getCursorLong(buySellDateCursor, "buy_sell_id")
                TableOps.updateOneRow("buy_sell",
                        KeyValue(BuySellRepository.instance.dateTimeColumn, newDateTime),
                        KeyValue("buy_sell_id", "$bId"), true)
            }
            // Each cursor is closed after its scan, before the next table is opened.
            buySellDateCursor.close()

            // --- PayReceive table repair (by pay_recive_id) ---
            val payReceiveDateCursor = app.database.rawQuery(
                    "select ${PayReceiveTable.instance.dateTimeColumn} , pay_recive_id from pay_recive",
                    null
            )
            while (payReceiveDateCursor.moveToNext()) {
                val dateTime = Extensions.getCursorString(
                        payReceiveDateCursor,
                        PayReceiveTable.instance.dateTimeColumn
                )
                // Same 18-character rule as buy_sell, keyed by pay_recive_id.
                if (dateTime.length != 18) continue
                val newDateTime = dateTime + ":00"
                val bId = Extensions.getCursorLong(payReceiveDateCursor, "pay_recive_id")
                TableOps.updateOneRow("pay_recive",
                        KeyValue(PayReceiveTable.instance.dateTimeColumn, newDateTime),
                        KeyValue("pay_recive_id", "$bId"), true)
            }
            payReceiveDateCursor.close()

            // --- InOut table repair (by in_out_id) ---
            val inOutDateCursor = app.database.rawQuery(
                    "select ${InOutTable.instance.dateTimeColumn} , in_out_id from in_out",
                    null
            )
            while (inOutDateCursor.moveToNext()) {
                val dateTime = Extensions.getCursorString(
                        inOutDateCursor,
                        InOutTable.instance.dateTimeColumn
                )
                // Same 18-character rule, keyed by in_out_id.
                if (dateTime.length != 18) continue
                val newDateTime = dateTime + ":00"
                val bId = Extensions.getCursorLong(inOutDateCursor, "in_out_id")
                TableOps.updateOneRow("in_out",
                        KeyValue(InOutTable.instance.dateTimeColumn, newDateTime),
                        KeyValue("in_out_id", "$bId"), true)
            }
            inOutDateCursor.close()

            // --- BelvaRa table repair (by back_buy_sell_id) ---
            val belvaRaDateCursor = app.database.rawQuery(
                    "select ${BelvaRaRepository.instance.dateTimeColumn} , back_buy_sell_id from back_buy_sell",
                    null
            )
            while (belvaRaDateCursor.moveToNext()) {
                val dateTime = Extensions.getCursorString(
                        belvaRaDateCursor,
                        BelvaRaRepository.instance.dateTimeColumn
                )
                // Same rule for back_buy_sell rows, selected by back_buy_sell_id.
                if (dateTime.length != 18) continue
                val newDateTime = dateTime + ":00"
                val id = Extensions.getCursorLong(belvaRaDateCursor, "back_buy_sell_id")
                TableOps.updateOneRow("back_buy_sell",
                        KeyValue(BelvaRaRepository.instance.dateTimeColumn, newDateTime),
                        KeyValue("back_buy_sell_id", "$id"), true)
            }
            belvaRaDateCursor.close()

            // --- Deposit table repair (by deposit_id) ---
            val depositDateCursor = app.database.rawQuery(
                    "select ${DepositRepository.instance.dateTimeColumn} , deposit_id from deposit",
                    null
            )
            while (depositDateCursor.moveToNext()) {
                val dateTime = Extensions.getCursorString(
                        depositDateCursor,
                        DepositRepository.instance.dateTimeColumn
                )
                // Same rule for deposit rows, selected by deposit_id.
                if (dateTime.length != 18) continue
                val newDateTime = dateTime + ":00"
                val id = Extensions.getCursorLong(depositDateCursor, "deposit_id")
                TableOps.updateOneRow("deposit",
                        KeyValue(DepositRepository.instance.dateTimeColumn, newDateTime),
                        KeyValue("deposit_id", "$id"), true)
            }
            depositDateCursor.close()

            // --- Withdrawal table repair (by withdrawal_id) ---
            val withdrawalDateCursor = app.database.rawQuery(
                    "select ${WithdrawalTable.instance.dateTimeColumn} , withdrawal_id from withdrawal",
                    null
            )
            while (withdrawalDateCursor.moveToNext()) {
                val dateTime = Extensions.getCursorString(
                        withdrawalDateCursor,
                        WithdrawalTable.instance.dateTimeColumn
                )
                // Same rule for withdrawal rows, selected by withdrawal_id.
                if (dateTime.length != 18) continue
                val newDateTime = dateTime + ":00"
                val id = Extensions.getCursorLong(withdrawalDateCursor, "withdrawal_id")
                TableOps.updateOneRow("withdrawal",
                        KeyValue(WithdrawalTable.instance.dateTimeColumn, newDateTime),
                        KeyValue("withdrawal_id", "$id"), true)
            }
            withdrawalDateCursor.close()

            // --- Cheque table repair (by cheque_id) ---
            val chequeDateCursor = app.database.rawQuery(
                    "select ${ChequeRepository.instance.dateTimeColumn} , cheque_id from cheque",
                    null
            )
            while (chequeDateCursor.moveToNext()) {
                val dateTime = Extensions.getCursorString(
                        chequeDateCursor,
                        ChequeRepository.instance.dateTimeColumn
                )
                // Same rule for cheque rows, selected by cheque_id.
                if (dateTime.length != 18) continue
                val newDateTime = dateTime + ":00"
                val id = Extensions.getCursorLong(chequeDateCursor, "cheque_id")
                TableOps.updateOneRow("cheque",
                        KeyValue(ChequeRepository.instance.dateTimeColumn, newDateTime),
                        KeyValue("cheque_id", "$id"), true)
            }
            chequeDateCursor.close()

            // --- Cost table repair (by cost_id) ---
            var cursor = app.database.rawQuery(
                    "select ${CostDateField.instance.dateTimeColumn} , cost_id from cost",
                    null
            )
            while (cursor.moveToNext()) {
                val dateTime = Extensions.getCursorString(
                        cursor,
                        CostDateField.instance.dateTimeColumn
                )
                // Same rule for cost rows, selected by cost_id.
                if (dateTime.length != 18) continue
                val newDateTime = dateTime + ":00"
                val id = Extensions.getCursorLong(cursor, "cost_id")
                TableOps.updateOneRow("cost",
                        KeyValue(CostDateField.instance.dateTimeColumn, newDateTime),
                        KeyValue("cost_id", "$id"), true)
            }
            cursor.close()

            cursor = app.database.rawQuery(
                    "select ${CostDateField.instance.dateTimeColumn} , cost_id from cost",
                    null
            )
            while (cursor.moveToNext()) {
                val dateTime = Extensions.getCursorString(
                        cursor,
                        CostDateField.instance.dateTimeColumn
                )
                if (dateTime.length != 18) continue
                val newDateTime = dateTime + ":00"
                val id = Extensions.getCursorLong(cursor, "cost_id")
                TableOps.updateOneRow("cost",
                        KeyValue(CostDateField.instance.dateTimeColumn, newDateTime),
                        KeyValue("cost_id", "$id"), true)
            }
            cursor.close()

            // Written with apply(), so if the process dies before the write lands, the repair runs
            // again; rows already fixed are 21 characters long and are skipped.
            app.prefs.edit()
                    .putBoolean("${AccountManager.getUserName()}_repair_secound", true)
                    .apply()
        }
    }
}
