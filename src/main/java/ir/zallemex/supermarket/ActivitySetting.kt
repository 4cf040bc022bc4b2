/*
 * Builds and runs the settings screen. onCreate reads SharedPreferences and SettingTable values
 * into switches, spinners and edit fields, and wires each one to a small handler that writes the
 * new value back. The companion holds dialogs that need only an Activity: language, data transfer
 * and scan mode. Destructive actions run as a chain: a password check, a yes/no dialog, then a
 * cancellable countdown on a worker thread. At zero the countdown either wipes local transaction
 * tables or sends a Volley request and acts on the reply string. The rebuild, price-change and
 * request flows each assign progressDialog when they start and dismiss whatever it holds when they
 * finish.
 */
package ir.zallemex.supermarket

import app.account.AccountManager
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.assistance.AssistanceNotification
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.rey.material.widget.CheckBox
import database.DatabaseSetup
import fundacc.FundAccFieldNames
import app.media.BackgroundTask
import app.media.BackgroundThenUi
import app.media.BackupManager
import ir.zallemex.supermarket.invoice.preInvoice.ActivityPreInvoiceMaker
import ir.zallemex.supermarket.invoice.utils.ActivityInvoiceSettings
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import ir.zallemex.supermarket.product.product.ProductDao
import ir.zallemex.supermarket.product.product.attributes.ActivityAttributeList
import java.io.File
import kotlin.jvm.internal.Ref
import app.marketer.PermissionManager
import premium.PremiumManager
import tools.AppUtils
import tools.Extensions as CursorHelper
import tools.AppDialogs
import tools.PriceFormatter
import tools.SettingTable
import tools.activity.ActivityCounter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyEditText
import tools.custom_views.MyNumberPicker
import tools.custom_views.MySpinner
import tools.excel.ActivityImportPersonFromExel
import tools.excel.ActivityImportProductsFromExel
import app.migration.DataMigrator
import widgets.ViewFactory

/**
 * Settings screen. Most options are stored in preferences or SettingTable. Destructive actions
 * need a password, a confirmation and a countdown.
 */
class ActivitySetting : SecureBaseActivity(), View.OnClickListener {
    /**
     * Every member here takes a plain Activity, so these dialogs can be opened from screens other
     * than ActivitySetting.
     */
    companion object{
        /**
         * onActivityResult handles only results that carry this request code. Results with any
         * other code are ignored. The setter is private, so only the companion can change it.
         */
        var imagePickRequestCode = 63
            private set

        /**
         * Shows one flag row per language. Tapping a row stores that language code and restarts
         * the app. The dialog is shown only if the activity is not finishing, but the title and
         * rows are filled in either way.
         */
        fun showLanguageDialog(activity: Activity) {
            val dialogView = activity.layoutInflater.inflate(R.layout.dialog_select_language, null)
            val dialog = AppDialogs.createStyledDialog(activity, dialogView)

            if (!activity.isFinishing) {
                dialog.show()
            }
            dialogView.findViewById<TextView>(R.id.lblDialogTitle).text = activity.getText(R.string.select_chosen_language)
            val mainLayout = dialogView.findViewById<LinearLayout>(R.id.mainLayout)

            // Each row's label and flag must match what onCreate shows for the same code, for
            // example "USA" with flag4 for "en". Keep both tables in step when adding a language.
            AppUtils.addIconRow(activity, mainLayout, "USA", R.drawable.flag4) {
                applyEnglishLanguage(activity, dialog) }
            AppUtils.addIconRow(activity, mainLayout, "Spain", R.drawable.flag6) {
                applySpanishLanguage(activity, dialog) }
            AppUtils.addIconRow(activity, mainLayout, "German", R.drawable.flag1) {
                applyGermanLanguage(activity, dialog) }
            AppUtils.addIconRow(activity, mainLayout, "France", R.drawable.flag2) {
                applyFrenchLanguage(activity, dialog) }
            AppUtils.addIconRow(activity, mainLayout, "Italy", R.drawable.flag8) {
                applyItalianLanguage(activity, dialog) }
            AppUtils.addIconRow(activity, mainLayout, "China", R.drawable.flag7) {
                applyChineseLanguage(activity, dialog) }
            AppUtils.addIconRow(activity, mainLayout, "Japan", R.drawable.flag9) {
                applyJapaneseLanguage(activity, dialog) }
            AppUtils.addIconRow(activity, mainLayout, "Korea", R.drawable.flag13) {
                applyKoreanLanguage(activity, dialog) }
            AppUtils.addIconRow(activity, mainLayout, "India", R.drawable.flag14) {
                applyHindiLanguage(activity, dialog) }
            AppUtils.addIconRow(activity, mainLayout, "Ukrine", R.drawable.flag19) {
                applyUkrainianLanguage(activity, dialog) }
            AppUtils.addIconRow(activity, mainLayout, "Philippines", R.drawable.flag22) {
                applyPhilippinesLanguage(activity, dialog) }
            AppUtils.addIconRow(activity, mainLayout, "Indunesia", R.drawable.flag23) {
                applyIndonesianLanguage(activity, dialog) }
            AppUtils.addIconRow(activity, mainLayout, "Turkey", R.drawable.flag27) {
                applyTurkishLanguage(activity, dialog) }
            AppUtils.addIconRow(activity, mainLayout, "Bangladesh", R.drawable.flag29) {
                applyBengaliLanguage(activity, dialog) }
        }

        /**
         * Each apply…Language wrapper only fixes the code passed to setLanguage. These same
         * strings, such as "fil" and "in", are the branch keys of the when in onCreate.
         */
        private fun applyPhilippinesLanguage(activity: Activity, dialog: Dialog) {
            setLanguage(activity, dialog, "fil")
        }

        private fun applyIndonesianLanguage(activity: Activity, dialog: Dialog) {
            setLanguage(activity, dialog, "in")
        }

        private fun applyTurkishLanguage(activity: Activity, dialog: Dialog) {
            setLanguage(activity, dialog, "tr")
        }

        private fun applyBengaliLanguage(activity: Activity, dialog: Dialog) {
            setLanguage(activity, dialog, "bn")
        }

        private fun applyEnglishLanguage(activity: Activity, dialog: Dialog) {
            setLanguage(activity, dialog, "en")
        }

        private fun applySpanishLanguage(activity: Activity, dialog: Dialog) {
            setLanguage(activity, dialog, "es")
        }

        private fun applyGermanLanguage(activity: Activity, dialog: Dialog) {
            setLanguage(activity, dialog, "de")
        }

        private fun applyFrenchLanguage(activity: Activity, dialog: Dialog) {
            setLanguage(activity, dialog, "fr")
        }

        private fun applyItalianLanguage(activity: Activity, dialog: Dialog) {
            setLanguage(activity, dialog, "it")
        }

        private fun applyChineseLanguage(activity: Activity, dialog: Dialog) {
            setLanguage(activity, dialog, "zh")
        }

        private fun applyJapaneseLanguage(activity: Activity, dialog: Dialog) {
            setLanguage(activity, dialog, "ja")
        }

        private fun applyKoreanLanguage(activity: Activity, dialog: Dialog) {
            setLanguage(activity, dialog, "ko")
        }

        private fun applyHindiLanguage(activity: Activity, dialog: Dialog) {
            setLanguage(activity, dialog, "hi")
        }

        private fun applyUkrainianLanguage(activity: Activity, dialog: Dialog) {
            setLanguage(activity, dialog, "uk")
        }

        /**
         * The code goes into prefs first. apply() updates the in-memory SharedPreferences at once
         * and writes to disk later, so setFarsiLocale and the relaunched app see the new value.
         * The dialog is dismissed only after the restart intent has been sent.
         */
        private fun setLanguage(activity: Activity, dialog: Dialog, languageCode: String) {
            SupermarketApp.prefs.edit().putString("language", languageCode).apply()
            AppUtils.setFarsiLocale(activity)
            restartApp(activity)
            dialog.dismiss()
        }

        /**
         * Starts the package's launch activity with FLAG_ACTIVITY_CLEAR_TOP, which finishes any
         * activities above it if it is already in the task. If getLaunchIntentForPackage returns
         * null, nothing is started and the current screen stays open.
         */
        private fun restartApp(activity: Activity) {
            val intent = activity.baseContext.packageManager.getLaunchIntentForPackage(
                activity.baseContext.packageName)
            intent?.let {
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity.startActivity(it)
            }
        }

        /**
         * Restricted accounts only see a message. Otherwise the network and
         * DataMigrator.checkStoragePermission must both pass. The lock is disabled, sync is reset,
         * and the data is uploaded before the transfer begins.
         */
        fun showTransferDialog(activity: Activity) {
            // On the restricted path the lock is still switched off before the fixed message
            // dialog is shown, and the method returns without any transfer.
            if(AccountManager.isRestricted()) {
                ActivityCounter.setLockEnabled(false)
                AppDialogs.showTwoButtonDialog(
                    activity, "توجه",
                    "انتقال اطلاعات باید توسط ادمین صورت گیرد." +
                            " دسترسی محدود!"
                )
                return
            }
            // Both checks return without showing anything from this method, whether the network is
            // down or storage permission is missing.
            if (!AppUtils.isNetworkConnected()) return
            if (!DataMigrator.checkStoragePermission(activity)) return

            ActivityCounter.setLockEnabled(false)
            val dialog = AppUtils.createMessageDialog(activity, false,
                "درحال انتقال اطلاعات<br>از نسخه قدیمی ...")
            // Sync state is cleared and the app reloaded before start. The sync run therefore
            // begins from a reset state, and its callback then hands over to the migration.
            SupermarketApp.syncController.clearSyncState()
            SupermarketApp.reload()
            SupermarketApp.syncController.start(activity) {
                runLanguageChange(activity, dialog, it)
            }
        }

        /**
         * The upload's Boolean result is not checked. DataMigrator.migrateData runs in the
         * background regardless, and the progress dialog is closed on the UI thread afterwards.
         */
        private fun runLanguageChange(activity: Activity, dialog: Dialog, it: Boolean) {
            BackgroundThenUi(activity, {
                backupAllData(activity)
            }, {
                dismissSafely(dialog)
            })
        }

        private fun backupAllData(activity: Activity) {
            DataMigrator.migrateData(activity)
        }

        /**
         * Any exception thrown by dismiss is swallowed. This covers the case where the window has
         * already gone while the background work ran.
         */
        private fun dismissSafely(dialog: Dialog) {
            try {
                dialog.dismiss()
            } catch (_: Exception) {
            }
        }

        /**
         * Offers two scan modes. Camera is stored as isScanByKeyVolumeDown = false and the
         * physical volume key as true. The spinner opens on the stored mode, which defaults to
         * camera.
         */
        fun showScanModeDialog(activity: Activity) {
            val dialogView = activity.layoutInflater.inflate(R.layout.rows_title_and_edit, null)
            val dialog = AppDialogs.createStyledDialog(activity, dialogView)

            if (!activity.isFinishing) {
                dialog.show()
            }
            dialogView.findViewById<LinearLayout>(R.id.layoutCheck).visibility = View.GONE
            val lblDescription = dialogView.findViewById<TextView>(R.id.lblTitle)
            val lblSpinnerDesc = dialogView.findViewById<TextView>(R.id.rowsTxtDescription)
            lblDescription.setText(R.string.scan_mode)
            lblSpinnerDesc.setText(R.string.change_scan_method)
            val mainLayout = dialogView.findViewById<LinearLayout>(R.id.mainLayout)
            // applyScanModeChange compares the callback's index with the values given to addItem,
            // 2 for camera and 1 for the volume key, not with list positions.
            val spScanMode = MySpinner(activity, mainLayout) { index ->
                applyScanModeChange(activity, index)
            }

            spScanMode.addItem(2, activity.getString(R.string.camera))
            spScanMode.addItem(1, activity.getString(R.string.key_down_physical))
            spScanMode.setHintAndDescText(activity.getString(R.string.scan_mode))

            if (SupermarketApp.prefs.getBoolean("isScanByKeyVolumeDown", false)) {
                spScanMode.setItemToShow(1)
            } else {
                spScanMode.setItemToShow(2)
            }
            AppUtils.applyFontToViews(dialogView as ViewGroup)
        }

        /**
         * Stores the choice, then updates a host that is one of the two list screens. Volume-key
         * mode turns the scanner's consecutive type on; camera mode turns it off and resumes the
         * camera preview. Precondition: on those screens listMaker.scanner must be non-null, and
         * every host must contain a TextView with id txtScanMode, because both are used without
         * checks. Any index other than 1 or 2 changes nothing.
         */
        private fun applyScanModeChange(activity: Activity, index: Int) {
            if (index == 1) {
                SupermarketApp.prefs.edit().putBoolean("isScanByKeyVolumeDown", true).apply()
                if (activity is ActivityAddOrEditBuySell) {
                    val zxingScannerView = activity.listMaker.scanner!!
                    zxingScannerView.setConsecutiveType1(true)
                }
                if (activity is ActivityPreInvoiceMaker) {
                    val zxingScannerView = activity.listMaker.scanner!!
                    zxingScannerView.setConsecutiveType1(true)
                }
                (activity.findViewById<View>(R.id.txtScanMode) as TextView).setText(R.string.scan_by_volume_key)
            } else if (index == 2) {
                SupermarketApp.prefs.edit().putBoolean("isScanByKeyVolumeDown", false).apply()
                if (activity is ActivityAddOrEditBuySell) {
                    val zxingScannerView = activity.listMaker.scanner!!
                    zxingScannerView.setConsecutiveType1(false)
                    activity.listMaker.scanner!!.resumeCameraPreview()
                }
                if (activity is ActivityPreInvoiceMaker) {
                    val zxingScannerView = activity.listMaker.scanner!!
                    zxingScannerView.setConsecutiveType1(false)
                    activity.listMaker.scanner!!.resumeCameraPreview()
                }
                (activity.findViewById<View>(R.id.txtScanMode) as TextView).setText(R.string.scan_by_camera)
            }
        }
    }

    /**
     * These lateinit fields are assigned in onCreate. Reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var spinFontFamilly: MySpinner
    lateinit var spinIntroActivity: MySpinner
    lateinit var edtCurency: MyEditText
    /**
     * Loading dialog shared by the rebuild, price-change and server-request flows. Each flow
     * assigns a new dialog here when it starts and passes this field to AppUtils.dismissSafely
     * when it ends.
     */
    private var progressDialog: Dialog? = null
    /**
     * Read by setCountdownText and setCountdownTextLong. The countdown methods keep their own
     * local secondsLeft instead, so this field does not follow them.
     */
    private var secondsLeft: Int = 0
    private var cancelled: Boolean = false
    /**
     * Written on the BackgroundTask thread by runDataRemoval and read on the UI thread by
     * onRemoveDone. When it is false, a removing_old_logs line is appended to the success text.
     */
    private var dataDeleted: Boolean = false
    /**
     * Copy of SupermarketApp.currency taken in onCreate and used to fill edtCurency.
     */
    private var currency = ""

    /**
     * Only RESULT_OK for imagePickRequestCode is handled, and data!! assumes such a result always
     * carries an intent. The restore receives both a File built from the URI's path and the URI
     * itself, then SupermarketApp.reload runs. A null URI shows the try-again message instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == imagePickRequestCode && resultCode == Activity.RESULT_OK) {
            val uri: Uri? = data!!.data

            if (uri != null) {
                BackupManager.restoreBackup(self, File(uri.path!!), uri)
                SupermarketApp.reload()
            } else
                AppUtils.showMessage(this, R.string.make_backup_try_again)
        }
    }

    /**
     * Two gates apply. A non-admin gets an access message. An admin who is not logged in gets an
     * error dialog whose accept button opens the login-required dialog. Only a logged-in admin
     * reaches BackupManager.backup.
     */
    private fun onBackupClick(activity: ActivitySetting, view: View) {
        if(!PermissionManager.isAdmin()){
            AppUtils.showMessage(activity,R.string.insufficient_access)
            return
        }
        if(!AccountManager.isLoggedIn()) {
            AppDialogs.showTwoButtonDialog(
                activity, activity.getString(R.string.error),
                activity.getString(R.string.change_data_through_marketers_only),
                activity.getString(R.string.accept),
                activity.getString(R.string.cancel)
            ) {
                AppDialogs.showLoginRequiredDialog(activity)
            }
        } else BackupManager.backup(activity)
    }

    /**
     * Unlike backup, restore checks only admin rights, not login, before the file picker opens.
     */
    private fun onRestoreClick(activity: ActivitySetting, view: View) {
        if(!PermissionManager.isAdmin()){
            AppUtils.showMessage(activity,R.string.insufficient_access)
            return
        }
        BackupManager.pickBackupFile(activity)
    }

    /**
     * The new value is written first. When storage permission is missing, the box is unticked at
     * once and a permission request starts, and the callback given to checkStoragePermission ticks
     * it again.
     */
    private fun onAutoBackupChanged(
        activity: ActivitySetting, chkAutoBackUp: CheckBox,
        compoundButton: CompoundButton, isCheckedValue: Boolean
    ) {
        SupermarketApp.prefs
                .edit().putBoolean("chkAutoBackUp", isCheckedValue)
                .apply()
        if (!AppUtils.hasStoragePermission(activity)) {
            chkAutoBackUp.setCheckedImmediately(false)
            AppUtils.checkStoragePermission(activity) {
                chkAutoBackUp.apply { setCheckedImmediately(true) }
            }
        }
    }

    /**
     * onCreate reads this same key, checkServerBeforSaveList, so the spelling must stay identical
     * in both places.
     */
    private fun saveCheckServerBeforeSave(
        compoundButton: CompoundButton,
        isCheckedValue: Boolean
    ) {
        SupermarketApp.prefs
                .edit()
                .putBoolean("checkServerBeforSaveList", isCheckedValue)
                .apply()
    }

    /**
     * After the flag is stored, applyFontToViews runs over the whole window so visible views are
     * updated at once, without recreating the activity.
     */
    private fun onFaNumbersChanged(
        activity: ActivitySetting, compoundButton: CompoundButton,
        isCheckedValue: Boolean
    ) {
        SupermarketApp.prefs.edit().putBoolean("faNumbersInApp", isCheckedValue)
                .apply()
        val rootView = activity.window.decorView as ViewGroup
        AppUtils.applyFontToViews(rootView)
    }

    /**
     * Changing the switch either way needs a stored four-character password. Without one the
     * switch is set back to off and an error is shown. Setting isChecked to false re-enters this
     * listener with false, hits the same length check and returns, so it does not loop. With a
     * password, the value is saved only from the checkPasswordThen callback.
     */
    private fun onAskPassChanged(
        chkAskPass: SwitchCompat, activity: ActivitySetting,
        compoundButton: CompoundButton, isCheckedValue: Boolean
    ) {
        val pass = PremiumManager.prefs.getString("loginpass", "")
        if (pass.length != 4) {
            chkAskPass.isChecked = false
            AppUtils.showMessage(activity, R.string.error_setting_password)
            return
        }
        activity.checkPasswordThen {
            saveAskPassOnOpen(isCheckedValue)
        }
    }

    private fun onPasswordClick(activity: ActivitySetting, view: View) {
        activity.showLoginPassDialog()
    }

    /**
     * Positive action of the local-wipe chain reached from onResetAllClick: it starts the
     * six-second countdown that ends in showServerSyncDialog.
     */
    fun showRemoveAllDataDialog() {
        val activity = this
        AppDialogs.showTwoButtonDialog(
            this, getString(R.string.error),
            getString(R.string.remove_data_question)
        ) {
            activity.showSixSecondCountdown()
        }
    }

    /**
     * The cancel flag and the counter are local to each call, so a new countdown never touches
     * the state of an older one that is still running.
     */
    fun showSixSecondCountdown() {
        val dialogView = layoutInflater.inflate(R.layout.rows_title_and_edit, null)
        val dialog = AppDialogs.createStyledDialog(this, dialogView)
        val lblDescription = dialogView.findViewById<TextView>(R.id.lblTitle)
        if (!isFinishing)
            dialog.show()
        dialogView.findViewById<View>(R.id.rowsTxtDescription).visibility = View.GONE
        dialogView.findViewById<View>(R.id.lblSpinnerDesc).visibility = View.GONE
        val chkDescription = dialogView.findViewById<TextView>(R.id.rowsLblPositive)
        chkDescription.setText(R.string.cancel)
        lblDescription.setText(R.string.time_left)
        // The cancel listener on the UI thread sets this box, and the worker reads it before each
        // tick and again at zero. A cancel pressed during the final sleep therefore still prevents
        // the wipe.
        val isCancelled = Ref.BooleanRef()
        // The thread lambda captures this var, so each runOnUiThread block reads its value at the
        // time the block runs, not at the time it was posted.
        var secondsLeft = 6

        lblDescription.gravity = Gravity.CENTER

        // On API levels below 23 an extra notice is shown. showServerSyncDialog later finishes and
        // exits the process on those levels.
        if (Build.VERSION.SDK_INT < 23) {
            dialogView.findViewById<TextView>(R.id.rowsTxtDescription).apply {
                setText(R.string.error_because_minSDK23)
                visibility = View.VISIBLE
            }
        }

        // Counts down once a second; when it reaches zero without being cancelled the local data is reset
        Thread {
            try {
                while (!isCancelled.element) {
                    // Trace from 6: the label shows 6, 5 and 4 in the plain style and 3, 2 and 1
                    // in the long style. After the sixth sleep the counter is 0 and, if not
                    // cancelled, the wipe runs, about six seconds after start.
                    if (secondsLeft < 4) {
                        runOnUiThread {
                            setCancellableTextLong(lblDescription, this, secondsLeft)
                        }
                    } else {
                        runOnUiThread {
                            setCancellableText(lblDescription, this, secondsLeft)
                        }
                    }
                    Thread.sleep(1000)
                    secondsLeft--
                    if (secondsLeft <= 0) {
                        // The cancel flag is checked once more after the last decrement, because
                        // the user may have pressed cancel while the thread slept.
                        if (!isCancelled.element) {
                            runOnUiThread {
                                showServerSyncDialog(lblDescription, this, dialogView)
                            }
                        }
                        break
                    }
                }
            } catch (e: InterruptedException) {
            }
        }.start()
        // Nothing here interrupts the thread; only this flag ends the loop. After completion,
        // showServerSyncDialog relabels this button as accept, and tapping it then just dismisses
        // the dialog.
        chkDescription.setOnClickListener {
            dialog.dismiss()
            isCancelled.element = true
        }
        AppUtils.applyFontToViews(dialogView as ViewGroup)
    }

    /**
     * Produces the same text as setCancellableText, but the number comes from the secondsLeft
     * field rather than a parameter.
     */
    private fun setCountdownText(txtDescription: TextView, activity: ActivitySetting) {
        val timeText = "" + secondsLeft
        txtDescription.text = Html.fromHtml(activity.getString(R.string.time_left) +
                " :   " + AppUtils.wrapBold(timeText) + "   " + activity.getString(R.string.second))
    }

    /**
     * Long-style counterpart of setCountdownText; it also reads the secondsLeft field.
     */
    private fun setCountdownTextLong(txtDescription: TextView, activity: ActivitySetting) {
        val timeText = "" + secondsLeft
        txtDescription.text = Html.fromHtml(activity.getString(R.string.time_left) +
                " :   " + AppUtils.decorateText(timeText, true, true) + "   " + activity.getString(R.string.second))
    }

    /**
     * If a database file named after the user exists, it becomes the active database, and its
     * transaction tables are emptied. Sync state is then reset and the product cache cleared
     * before the success text is shown.
     */
    private fun showServerSyncDialog(lblDescription: TextView, activity: ActivitySetting, dialogView: View) {
        val appState = SupermarketApp
        // The path is dataRoot followed directly by the user name, with no separator added here.
        // The switch happens only when that file exists; otherwise the database already in use is
        // the one emptied.
        if (File(appState.dataRoot + AccountManager.getUserName()).exists()) {
            appState.useDatabase(AccountManager.getUserName())
        }
        activity.deleteAllTablesAndReport()
        appState.syncController.clearSyncState()
        appState.reload()
        lblDescription.text = activity.getString(R.string.data_removed_successfully)
        dialogView.findViewById<TextView>(R.id.rowsLblPositive).setText(R.string.accept)
        // The app's product list is set to null after the wipe, so nothing keeps the rows that
        // were just deleted.
        appState.setProducts(null)
        // On API levels below 23 this finishes the activity and then ends the whole process with
        // System.exit(0), matching the notice shown during the countdown.
        if (Build.VERSION.SDK_INT < 23) {
            activity.finish()
            System.exit(0)
        }
    }

    /**
     * Bound to btnUploadAll. It clears sync state, reloads, and starts a sync run. The success
     * message appears whatever Boolean the run reports.
     */
    private fun onRemoveAllDataClick(activity: ActivitySetting, view: View) {
        val appState = SupermarketApp
        appState.syncController.clearSyncState()
        appState.reload()
        appState.syncController.start(activity) {
            showSavedMessage(activity, it)
        }
    }

    private fun showSavedMessage(activity: ActivitySetting, it: Boolean) {
        AppUtils.showMessage(activity, R.string.successful_operation)
    }

    /**
     * The message text is a fixed string. The negative action is an empty lambda; only the
     * positive action calls resetProductSellPrices.
     */
    private fun onResendAllClick(activity: ActivitySetting, view: View) {
        AppDialogs.showTwoButtonDialog(
            activity, activity.getString(R.string.attention),
            "تنها در صورتی که از صحت اطلاعات داخل گوشی موبایل اطمینان دارید این فرایند را انجام دهید.",
            activity.getString(R.string.yes),
            activity.getString(R.string.no),
            { }
        ) {
            resetProductSellPrices(activity)
        }
    }

    /**
     * Bound to btnResetAllData. The chain is password check, then the remove_data_question dialog,
     * then the six-second local wipe.
     */
    private fun onResetAllClick(activity: ActivitySetting, view: View) {
        activity.checkPasswordThen {
            activity.showRemoveAllDataDialog()
        }
    }

    /**
     * Second step of the history removal started by onClearHistoryClick. Its positive action
     * starts the ten-second countdown.
     */
    fun showRemoveHistoryDialog() {
        AppDialogs.showTwoButtonDialog(
            this, getString(R.string.attention),
            getString(R.string.remove_history_question)
        ) {
            showCancellableCountdown()
        }
    }

    /**
     * Like the other countdowns, this one keeps its flag and counter in local state. It
     * therefore does not touch the shared fields. It runs for 10 seconds and then calls
     * sendToServerRetry.
     */
    fun showCancellableCountdown() {
        val dialogView = layoutInflater.inflate(R.layout.rows_title_and_edit, null)
        val dialog = AppDialogs.createStyledDialog(this, dialogView)
        if (!isFinishing)
            dialog.show()

        val lblDescription = dialogView.findViewById<TextView>(R.id.lblTitle)
        lblDescription.tag = ""
        dialogView.findViewById<View>(R.id.rowsTxtDescription).visibility = View.GONE
        dialogView.findViewById<View>(R.id.lblSpinnerDesc).visibility = View.GONE
        val chkDescription = dialogView.findViewById<TextView>(R.id.rowsLblPositive)
        chkDescription.setText(R.string.cancel)
        lblDescription.setText(R.string.time_left)
        val isCancelled = Ref.BooleanRef()
        var secondsLeft = 10

        if (Build.VERSION.SDK_INT < 23) {
            dialogView.findViewById<TextView>(R.id.rowsTxtDescription).apply {
                setText(R.string.error_because_minSDK23)
                visibility = View.VISIBLE
            }
        }
        lblDescription.gravity = Gravity.CENTER

        // Counts down once a second; when it reaches zero without being cancelled the server data is removed
        Thread {
            try {
                while (!isCancelled.element) {
                    // Trace from 10: 10 down to 4 use the plain style and 3 down to 1 the long
                    // style. About ten seconds after start the counter reaches 0 and
                    // sendToServerRetry runs unless cancelled.
                    if (secondsLeft < 4) {
                        runOnUiThread {
                            setCancellableTextLong(lblDescription, this, secondsLeft)
                        }
                    } else {
                        runOnUiThread {
                            setCancellableText(lblDescription, this, secondsLeft)
                        }
                    }
                    Thread.sleep(1000)
                    secondsLeft--
                    if (secondsLeft <= 0) {
                        // The flag is checked again here so that a cancel tapped during the last
                        // second stops the request.
                        if (!isCancelled.element) {
                            runOnUiThread {
                                importAppToServerCancel(this, dialogView)
                            }
                        }
                        break
                    }
                }
            } catch (e: InterruptedException) {
            }
        }.start()
        chkDescription.setOnClickListener {
            dialog.dismiss()
            isCancelled.element = true
        }
        AppUtils.applyFontToViews(dialogView as ViewGroup)
    }

    /**
     * The inflated dialog root is cast to ViewGroup so that onServerResponse can write the
     * server's answer into this same dialog later.
     */
    private fun importAppToServerCancel(activity: ActivitySetting, dialogView: View) {
        activity.sendToServerRetry(dialogView as ViewGroup)
    }

    /**
     * Shows a loading dialog, runs rebuildTables on a BackgroundTask, and on completion logs the
     * elapsed seconds and dismisses the dialog. startTime is taken just before execute, so the log
     * measures only the background work.
     */
    private fun onRebuildClick(activity: ActivitySetting, view: View) {
        activity.progressDialog =
                AppUtils.createLoadingDialog(activity.self)
        val r = Runnable {
            rebuildTables(activity)
        }
        val startTime = System.currentTimeMillis()
        BackgroundTask(r, activity.self).execute {
            logCountdownResult(startTime, activity)
        }
    }

    /**
     * DatabaseSetup.createDatabase is followed by FundAccFieldNames.refresh, the same refresh that
     * deleteAllTablesAndReport ends with.
     */
    private fun rebuildTables(activity: ActivitySetting) {
        DatabaseSetup.createDatabase(activity.self)
        FundAccFieldNames.refresh()
    }

    /**
     * result holds the start time in milliseconds. For example, a start 4 500 ms earlier logs 4,
     * because the Long division truncates.
     */
    private fun logCountdownResult(result: Long, activity: ActivitySetting) {
        Log.i("qwefqwfqwfqw", "result = " +
                ((System.currentTimeMillis() - result) / 1000))
        AppUtils.dismissSafely(activity.progressDialog)
        AppUtils.showMessage(activity, R.string.successful_operation)
    }

    /**
     * Clears sync state and reloads, then sets ProductDao.sendToServerColumn to '0' in every table
     * returned by DatabaseSetup.tableNames. Only then does it start a sync run. Each listed table
     * must have that column, or execSQL throws and no sync starts.
     */
    private fun resetProductSellPrices(activity: ActivitySetting) {
        val appState = SupermarketApp
        appState.syncController.clearSyncState()
        appState.reload()
        val tablesList = DatabaseSetup.tableNames()
        for (table in tablesList) {
            appState.database.execSQL("UPDATE $table set ${ProductDao.sendToServerColumn} = '0'")
        }
        appState.syncController
                .start(activity) {
                    showSavedMessageAgain(activity, it)
                }
    }

    private fun showSavedMessageAgain(activity: ActivitySetting, it: Boolean) {
        AppUtils.showMessage(activity, R.string.successful_operation)
    }

    /**
     * Builds HTML and parses it with Html.fromHtml: the time_left text, the count passed through
     * AppUtils.wrapBold, then the second label. For example, 5 produces time_left :   followed by
     * the wrapped 5, three spaces and the second label.
     */
    private fun setCancellableText(txtDescription: TextView, activity: ActivitySetting, secondsLeft: Int) {
        val timeText = "" + secondsLeft
        txtDescription.text = Html.fromHtml(activity.getString(R.string.time_left) +
                " :   " + AppUtils.wrapBold(timeText) + "   " + activity.getString(R.string.second))
    }

    /**
     * Used for the last three seconds of each countdown. The only difference from
     * setCancellableText is that the count goes through decorateText with both flags true.
     */
    private fun setCancellableTextLong(txtDescription: TextView, activity: ActivitySetting, secondsLeft: Int) {
        val timeText = "" + secondsLeft
        txtDescription.text = Html.fromHtml(activity.getString(R.string.time_left) +
                " :   " + AppUtils.decorateText(timeText, true, true) + "   " + activity.getString(R.string.second))
    }

    /**
     * Bound to btnSecuritySetup in onCreate. After the password check it opens the history-removal
     * question.
     */
    private fun onClearHistoryClick(activity: ActivitySetting, view: View) {
        activity.checkPasswordThen {
            runRemoveAll(activity)
        }
    }

    private fun runRemoveAll(activity: ActivitySetting) {
        activity.showRemoveHistoryDialog()
    }

    /**
     * Deletes every row of the transaction tables. Products are left alone. The default fund is
     * set up again afterwards. Always returns true.
     */
    fun deleteAllTablesAndReport(): Boolean {
        val appState = SupermarketApp
        // Each DELETE is a separate execSQL call with no transaction opened here. If one throws,
        // the tables before it are already empty, the later ones are untouched, and true is not
        // returned.
        appState.database.execSQL("Delete From buy_sell")
        appState.database.execSQL("Delete From pay_recive")
        appState.database.execSQL("Delete From in_out")
        appState.database.execSQL("Delete From cost")
        appState.database.execSQL("Delete From cheque")
        appState.database.execSQL("Delete From deposit")
        appState.database.execSQL("Delete From withdrawal")
        appState.database.execSQL("Delete From back_buy_sell")
        FundAccFieldNames.refresh()
        return true
    }

    /**
     * Bound to btnReset. The chain is password check, then remove_all_data_question, then
     * showCountdownDialog, then uploadToServer when it reaches zero.
     */
    private fun onResetClick(activity: ActivitySetting, view: View) {
        activity.checkPasswordThen {
            showDeleteConfirm(activity)
        }
    }

    private fun showDeleteConfirm(activity: ActivitySetting) {
        AppDialogs.showTwoButtonDialog(
            activity.self, activity.getString(R.string.error),
            activity.getString(R.string.remove_all_data_question),
            activity.getString(R.string.yes),
                activity.getString(R.string.no)
            ) { startDeleteCountdown(activity) }
    }

    private fun startDeleteCountdown(activity: ActivitySetting) {
        activity.showCountdownDialog()
    }

    /**
     * This is a 10-second countdown with its own local cancel flag and counter, like
     * showSixSecondCountdown. At zero, uncancelled, it sends the remove_all_data
     * request through uploadToServer.
     */
    fun showCountdownDialog() {
        val dialogView = layoutInflater.inflate(R.layout.rows_title_and_edit, null)
        val dialog = AppDialogs.createStyledDialog(this, dialogView)
        if (!isFinishing)
            dialog.show()

        val lblDescription = dialogView.findViewById<TextView>(R.id.lblTitle)
        lblDescription.tag = ""
        dialogView.findViewById<View>(R.id.rowsTxtDescription).visibility = View.GONE
        dialogView.findViewById<View>(R.id.lblSpinnerDesc).visibility = View.GONE
        val chkDescription = dialogView.findViewById<TextView>(R.id.rowsLblPositive)
        chkDescription.setText(R.string.cancel)
        lblDescription.setText(R.string.time_left)
        val isCancelled = Ref.BooleanRef()
        var secondsLeft = 10

        if (Build.VERSION.SDK_INT < 23) {
            dialogView.findViewById<TextView>(R.id.rowsTxtDescription).apply {
                setText(R.string.error_because_minSDK23)
                visibility = View.VISIBLE
            }
        }
        lblDescription.gravity = Gravity.CENTER
        // Counts down once a second; when it reaches zero without being cancelled all server data is removed
        Thread {
            try {
                while (!isCancelled.element) {
                    // From 10 the label counts 10 to 4 in the plain style and 3 to 1 in the long
                    // style, as in showCancellableCountdown.
                    if (secondsLeft < 4) {
                        runOnUiThread {
                            setCancellableTextLong(lblDescription, this, secondsLeft)
                        }
                    } else {
                        runOnUiThread {
                            setCancellableText(lblDescription, this, secondsLeft)
                        }
                    }
                    Thread.sleep(1000)
                    secondsLeft--
                    if (secondsLeft <= 0) {
                        // This last check after the final sleep makes a cancel tapped in the final
                        // second prevent the remove_all_data request.
                        if (!isCancelled.element) {
                            runOnUiThread {
                                uploadToServer(dialogView as ViewGroup)
                            }
                        }
                        break
                    }
                }
            } catch (e: InterruptedException) {
            }
        }.start()
        chkDescription.setOnClickListener {
            dialog.dismiss()
            isCancelled.element = true
        }
        AppUtils.applyFontToViews(dialogView as ViewGroup)
    }

    /**
     * Only the checkPasswordThen callback in onAskPassChanged calls this.
     */
    private fun saveAskPassOnOpen(isChecked: Boolean) {
        SupermarketApp.prefs.edit().putBoolean("isAskPassOnOpenApp", isChecked).apply()
    }

    /**
     * Adds three numeric fields of at most four characters. The current-password field is hidden
     * unless the stored password has exactly four characters. The title reads edit_password when
     * any password is stored and set_password otherwise. oldPass is read once, when the dialog
     * opens, and passed on to savePassword.
     */
    fun showLoginPassDialog() {
        val dialogView = layoutInflater.inflate(R.layout.rows_title_and_edit, null)
        val dialog = AppDialogs.createStyledDialog(this, dialogView)
        if (!isFinishing)
            dialog.show()

        dialogView.findViewById<View>(R.id.lblSpinnerDesc).visibility = View.GONE
        dialogView.findViewById<View>(R.id.rowsTxtDescription).visibility = View.GONE

        val positiveButton = dialogView.findViewById<TextView>(R.id.rowsLblPositive)
        positiveButton.text = getString(R.string.save)

        val mainLayout = dialogView.findViewById<LinearLayout>(R.id.mainLayout)
        val oldPass = PremiumManager.prefs.getString("loginpass", "")

        val edOldPassword = MyEditText(
            self, mainLayout,
            hintDesc = getString(R.string.current_password),
            inputType = MyEditText.integerType, maxLenght = 4
        )
        val edNewPassword = MyEditText(
            self, mainLayout,
            hintDesc = getString(R.string.new_password),
            inputType = MyEditText.integerType, maxLenght = 4
        )
        val edReNewPassword = MyEditText(
            self, mainLayout,
            hintDesc = getString(R.string.reenter_new_password),
            inputType = MyEditText.integerType, maxLenght = 4
        )
        edOldPassword.editText.apply { tag = "en" }
        edNewPassword.editText.apply { tag = "en" }
        edReNewPassword.editText.apply { tag = "en" }

        if (oldPass.length != 4)
            edOldPassword.visibility = View.GONE
        val labelTextView = dialogView.findViewById<TextView>(R.id.lblTitle)
        if (oldPass.length > 0)
            labelTextView.setText(R.string.edit_password)
        else
            labelTextView.setText(R.string.set_password)
        val activity = this
        positiveButton.setOnClickListener {
            savePassword(edOldPassword, edNewPassword, edReNewPassword,
                oldPass, activity, dialog)
        }
        AppUtils.applyFontToViews(dialogView as ViewGroup)
    }

    /**
     * Checks run in order: the entered old password must match when one is stored, the two new
     * entries must match, and the new value must be empty or exactly four characters. For example,
     * "56" twice fails the length check. An empty pair passes every check and stores an empty
     * password, which onAskPassChanged then treats as no password.
     */
    private fun savePassword(edOldPassword: MyEditText, edNewPassword: MyEditText,
                             edReNewPassword: MyEditText, oldPass: String,
                             activity: ActivitySetting, dialog: Dialog) {
        val enteredOldPass = edOldPassword.string
        val newPass = edNewPassword.string
        val reNewPass = edReNewPassword.string
        if (oldPass.length > 0 && enteredOldPass != oldPass) {
            AppUtils.showMessage(activity, R.string.wrong_old_password)
        } else if (newPass != reNewPass) {
            AppUtils.showMessage(activity, R.string.error_matching_passwords)
        } else if (reNewPass.length != 0 && reNewPass.length != 4) {
            AppUtils.showMessage(activity, R.string.fill_four_digits_password)
        } else {
            PremiumManager.prefs.edit().putString("loginpass", newPass).apply()
            dialog.dismiss()
            if (oldPass.length > 0)
                AppUtils.showMessage(activity, R.string.message_edit_successfully)
            else
                AppUtils.showMessage(activity, R.string.message_setting_successfully)
        }
    }

    /**
     * Admin only. It collects a percentage of up to five characters and a count of trailing digits
     * to zero, then runs applyPriceChange on a BackgroundTask. finishPriceUpdate runs when the
     * task completes.
     */
    fun showPriceChangeDialog() {
        if (!PermissionManager.isAdmin()) {
            AppUtils.showMessage(this, R.string.insufficient_access)
            return
        }
        val activity: ActivitySetting = this
        val dialogView = layoutInflater.inflate(R.layout.rows_title_and_edit, null)
        val dialog = AppDialogs.createStyledDialog(this, dialogView)
        if (!isFinishing)
            dialog.show()

        val mainLayout = dialogView.findViewById<LinearLayout>(R.id.mainLayout)
        dialogView.findViewById<TextView>(R.id.lblTitle).setText(R.string.change_prices)
        dialogView.findViewById<TextView>(R.id.rowsTxtDescription).setText(R.string.change_prices_desc)

        val edCurrency = MyEditText(
            self, mainLayout,
            hintDesc = getString(R.string.price_change_percent),
            inputType = MyEditText.integerType, maxLenght = 5
        )
        val edMaxMonetary = MyEditText(
            self, mainLayout,
            hintDesc = getString(R.string.rounding_digits),
            inputType = MyEditText.integerType, maxLenght = 2
        )
        val btnApply = dialogView.findViewById<TextView>(R.id.rowsLblPositive)
        btnApply.setText(R.string.apply)
        val btnNo = dialogView.findViewById<TextView>(R.id.rowsLblNegative)
        btnNo.setText(R.string.no)

        ViewFactory.addTextButton(this, mainLayout, getString(R.string.help))
                .setOnClickListener {
                    showHelpDialog(activity, it)
                }
        dialogView.findViewById<View>(R.id.rowsLblPositive).setOnClickListener {
            val currency = edCurrency.double
            val maxMonetary = edMaxMonetary.long
            // The percentage is limited to -500..500; for example, 600 is rejected before any work
            // starts.
            if (currency > 500 || currency < -500) {
                AppUtils.showMessage(activity, R.string.max_limit_is_500)
                return@setOnClickListener
            }
            // currency.toLong() truncates toward zero. A percentage of 0.4 with zero digits
            // therefore counts as both values empty and is rejected.
            if (maxMonetary == 0L && currency.toLong() == 0L) {
                AppUtils.showMessage(activity, R.string.fill_values)
                return@setOnClickListener
            }
            activity.progressDialog =
                    AppUtils.createLoadingDialog(activity)
            val r = Runnable {
                applyPriceChange(currency, maxMonetary)
            }
            BackgroundTask(r, activity).execute {
                finishPriceUpdate(activity, dialog)
            }
        }
        AppUtils.applyFontToViews(dialogView as ViewGroup)
    }

    /**
     * Called on the background thread. Every product with remove = 0 and a non-zero sell_price
     * gets newPrice = sellPrice + sellPrice × currency / 100. For example, 1 000 at 10 gives 1 100
     * before any digit zeroing.
     */
    fun applyPriceChange(currency: Double, maxFloatingPoint: Long) {
        val selectQuery = "SELECT * FROM product WHERE remove = 0 "
        val database = SupermarketApp.database
        val cursor: Cursor = database.rawQuery(selectQuery, null)
        while (cursor.moveToNext()) {
            val productId = AppUtils.getLongFromCursor(cursor,"product_id")
            val sellPrice = CursorHelper.getCursorDouble(cursor,"sell_price")
            if (sellPrice != 0.0) {
                val changeAmount = sellPrice * currency / 100
                var newPrice = AppUtils.sumPrecise(sellPrice, changeAmount)

                // Zeroes the last maxFloatingPoint digits of the new price
                if (maxFloatingPoint > 0) {
                    // Formats the price and strips grouping commas. If max_monetary is above 0,
                    // the fraction is right-padded with zeros to that many places. For example,
                    // "1100" with max_monetary 2 becomes "1100." and then "1100.00".
                    var priceText = PriceFormatter.format2(newPrice)
                    priceText = "" + priceText.replace(",", "")
                    val maxMonetaryDigits = SettingTable.getIntSettingOr("max_monetary", 0)
                    if (maxMonetaryDigits > 0) {
                        if (!priceText.contains(".")) priceText += "."
                        val index = priceText.indexOf(".") + 1
                        if (maxMonetaryDigits > priceText.length - index) {
                            for (i in 1..(maxMonetaryDigits - priceText.length + index))
                                priceText += "0"
                        }
                    }
                    val decimalPart = priceText.replace(".", "")
                    // precision is the number of digits left once maxFloatingPoint of them are
                    // zeroed. Nothing changes unless at least one digit would remain.
                    val precision = decimalPart.length - maxFloatingPoint
                    if (precision > 0) {
                        // Walks the last maxFloatingPoint characters from the end and passes each
                        // to replaceLast. The dot is skipped but still uses up a step. Every
                        // character to the right is by then '0' or the dot, so the last occurrence
                        // is the one at this position. For example, "1250" with 2 becomes "1200",
                        // and "1234.56" with 3 becomes "1234.00".
                        for (i in 0L until maxFloatingPoint) {
                            val char = priceText[(priceText.length - i - 1).toInt()].toString()
                            if (char != ".")
                                priceText = AppUtils.replaceLast(priceText, char, "0")
                        }
                        // A trailing dot is dropped before parseNumber turns the text back into a
                        // Double.
                        if (priceText.endsWith("."))
                            priceText = priceText.replace(".", "")
                        newPrice = AppUtils.parseNumber(priceText)
                    }
                }
                val appState = SupermarketApp
                // The update time is set to now and ProductDao.sendToServerColumn to 0, the same
                // column that resetProductSellPrices clears. The statement matches on the
                // product's id.
                appState.database.execSQL(
                    "UPDATE product"
                            + " SET sell_price = " + newPrice
                            + " , " + ProductDao.updateTimeColumn + " = "
                            + System.currentTimeMillis()
                            + " , " + ProductDao.sendToServerColumn + " = 0"
                            + " WHERE product_id = " + productId)
                // Called once for each product that changes, inside the loop.
                appState.setProducts(null)
            }
        }
        cursor.close()
    }

    /**
     * Runs on completion of the price task. It closes the loading dialog and the price dialog,
     * then shows an information dialog.
     */
    private fun finishPriceUpdate(activity: ActivitySetting, dialog: Dialog) {
        AppUtils.dismissSafely(activity.progressDialog)
        dialog.dismiss()
        AppDialogs.showTwoButtonDialog(
            activity, activity.getString(R.string.send_query_in_server),
            activity.getString(R.string.send_query_in_server2)
        )
    }

    /**
     * Only btnPrivacy and btnTerms are registered with this listener in onCreate, and any other id
     * is ignored.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.btnPrivacy) {
            AppDialogs.showTwoButtonDialog(
                this, getString(R.string.privacy),
                getString(R.string.text_privacy)
            )
        } else if (v.id == R.id.btnTerms){
            AppDialogs.showTwoButtonDialog(
                this, getString(R.string.terms_to_use),
                getString(R.string.text_terms_to_use)
            )
        }
    }

    /**
     * onCreate hides btnLanguageMenu but still attaches this handler to it.
     */
    private fun onLanguageMenuClick(activity: ActivitySetting, view: View) {
        showLanguageDialog(activity)
    }

    /**
     * Only positions 0 and 1 are handled. Each stores font_family, applies the font and calls the
     * overridden recreate. Any other position does nothing.
     */
    private fun onFontFamilySelected(activity: ActivitySetting, position: Int) {
        if (position == 0) {
            SupermarketApp.prefs
                    .edit().putInt("font_family", 0).apply()
            SupermarketApp.applyFont(activity)
            activity.recreate()
        } else if (position == 1) {
            SupermarketApp.prefs
                    .edit().putInt("font_family", 1).apply()
            SupermarketApp.applyFont(activity)
            activity.recreate()
        }
    }

    /**
     * Reply handler for RemoveAllHistoryRequest. Only the exact strings successful, user_not_found
     * and error are handled. Any other reply, including null, just closes the loading dialog and
     * leaves the countdown dialog unchanged. On success a new loading dialog covers the local
     * table wipe, and onRemoveDone finishes the flow.
     */
    private fun onServerResponse(activity: ActivitySetting, dialogView: ViewGroup, response: String?) {
        AppUtils.dismissSafely(activity.progressDialog)
        when (response) {
            "successful" -> {
                activity.progressDialog =
                        AppUtils.createLoadingDialog(activity.self)
                BackgroundTask({
                    runDataRemoval(activity)
                }, activity.self).execute {
                    onRemoveDone(activity, dialogView)
                }
            }
            "user_not_found" -> {
                val lblDescription = dialogView.findViewById<TextView>(R.id.lblTitle)
                lblDescription.text = activity.getString(R.string.username_or_password_wrong)
                dialogView.findViewById<TextView>(R.id.rowsLblPositive)
                        .setText(R.string.accept)
            }
            "error" -> {
                val lblDescription = dialogView.findViewById<TextView>(R.id.lblTitle)
                lblDescription.text = activity.getString(R.string.server_error)
                dialogView.findViewById<TextView>(R.id.rowsLblPositive)
                        .setText(R.string.accept)
            }
        }
    }

    /**
     * Runs on the BackgroundTask thread. The result is kept in dataDeleted for onRemoveDone to
     * read on the UI thread.
     */
    private fun runDataRemoval(activity: ActivitySetting) {
        activity.dataDeleted = activity.deleteAllTablesAndReport()
    }

    /**
     * Resets sync and reloads, closes the loading dialog opened in onServerResponse, writes the
     * success text into the countdown dialog, and sets products and currency to null.
     */
    private fun onRemoveDone(activity: ActivitySetting, dialogView: ViewGroup) {
        val appState = SupermarketApp
        appState.syncController.clearSyncState()
        appState.reload()
        AppUtils.dismissSafely(activity.progressDialog)

        val lblDescription = dialogView.findViewById<TextView>(R.id.lblTitle)
        lblDescription.text = activity.getString(R.string.data_removed_successfully)
        dialogView.findViewById<TextView>(R.id.rowsLblPositive).setText(R.string.accept)
        appState.setProducts(null)
        appState.setCurrency(null)
        // trimIndent drops the blank first and last lines and the common indent. The appended text
        // is therefore a line break followed by removing_old_logs.
        if (!activity.dataDeleted)
            dialogView.findViewById<TextView>(R.id.lblTitle).append(
                ("\n    \n    " + activity.getString(R.string.removing_old_logs) + "\n    ").trimIndent())

        // As in showServerSyncDialog, API levels below 23 end the process after finishing the
        // activity.
        if (Build.VERSION.SDK_INT < 23) {
            activity.finish()
            System.exit(0)
        }
    }

    /**
     * Posts RemoveAllHistoryRequest with a 35 000 ms timeout, one retry and backoff multiplier 1.
     * Volley adds timeout × multiplier before retrying, so the retry waits up to 70 000 ms.
     */
    fun sendToServerRetry(viewGroup: ViewGroup) {
        progressDialog =
                AppUtils.createLoadingDialog(this)
        val mRequest: Request<*> = RemoveAllHistoryRequest(
            "https://www.shop-server.example/app/supermarket/add_to_server.php",
            Response.Listener<String> { response -> onServerResponse(this, viewGroup, response) },
            Response.ErrorListener { error -> onRemoveRequestError(this, error) }
        )
        mRequest.setRetryPolicy(
            DefaultRetryPolicy(35000, 1, 1f)
        )
        SupermarketApp.addToRequestQueue(mRequest, "")
    }

    /**
     * Same request setup as sendToServerRetry, with RemoveAllDataRequest instead. The reply goes
     * to updateDialogStatus.
     */
    fun uploadToServer(viewGroup: ViewGroup) {
        progressDialog =
                AppUtils.createLoadingDialog(this)
        val mRequest: Request<*> = RemoveAllDataRequest(
            "https://www.shop-server.example/app/supermarket/add_to_server.php",
            Response.Listener<String> { response -> updateDialogStatus(this, viewGroup, response) },
            Response.ErrorListener { error -> onRequestError(this, error) }
        )
        mRequest.setRetryPolicy(
            DefaultRetryPolicy(35000, 1, 1f)
        )
        SupermarketApp.addToRequestQueue(mRequest, "")
    }

    /**
     * On a network error only the loading dialog closes. The countdown dialog keeps its cancel
     * label and text.
     */
    private fun onRemoveRequestError(activity: ActivitySetting, error: VolleyError) {
        AppUtils.showVolleyError(activity, error)
        AppUtils.dismissSafely(activity.progressDialog)
    }

    /**
     * On successful this path does not empty local tables. It sets products and currency to null,
     * switches to the user's database file if it exists, then resets sync and reloads.
     * user_not_found and error only set the dialog text, and any other reply only closes the
     * loading dialog.
     */
    private fun updateDialogStatus(activity: ActivitySetting, dialogView: ViewGroup, response: String?) {
        AppUtils.dismissSafely(activity.progressDialog)
        when (response) {
            "successful" -> {
                val appState = SupermarketApp
                appState.setProducts(null)
                appState.setCurrency(null)
                val f = File(appState.dataRoot + AccountManager.getUserName())
                if (f.exists()) {
                    appState.useDatabase(AccountManager.getUserName())
                    appState.useDatabase(AccountManager.getUserName())
                }
                appState.syncController.clearSyncState()
                appState.reload()
                dialogView.findViewById<TextView>(R.id.lblTitle).text =
                        activity.getString(R.string.data_removed_successfully)
                dialogView.findViewById<TextView>(R.id.rowsLblPositive).setText(R.string.accept)
                if (Build.VERSION.SDK_INT < 23) {
                    activity.finish()
                    System.exit(0)
                }
            }
            "user_not_found" -> {
                dialogView.findViewById<TextView>(R.id.lblTitle).text =
                        activity.getString(R.string.username_or_password_wrong)
                dialogView.findViewById<TextView>(R.id.rowsLblPositive).setText(R.string.accept)
            }
            "error" -> {
                dialogView.findViewById<TextView>(R.id.lblTitle).text =
                        activity.getString(R.string.server_error)
                dialogView.findViewById<TextView>(R.id.rowsLblPositive).setText(R.string.accept)
            }
        }
    }

    private fun onRequestError(activity: ActivitySetting, error: VolleyError) {
        AppUtils.showVolleyError(activity, error)
        AppUtils.dismissSafely(activity.progressDialog)
    }

    private fun closeActivity(activity: ActivitySetting, view: View) {
        activity.finish()
    }

    /**
     * The next four helpers only start another activity. The current screen stays open beneath it.
     */
    private fun openInvoiceSettings(activity: ActivitySetting, view: View) {
        activity.startActivity(
            Intent(
                activity.self,
                ActivityInvoiceSettings::class.java
            )
        )
    }

    private fun openAttributeList(activity: ActivitySetting, view: View) {
        activity.startActivity(
            Intent(
                activity.self,
                ActivityAttributeList::class.java
            )
        )
    }

    private fun openProductImport(activity: ActivitySetting, view: View) {
        activity.startActivity(
            Intent(
                activity,
                ActivityImportProductsFromExel::class.java
            )
        )
    }

    private fun openPersonImport(activity: ActivitySetting, view: View) {
        activity.startActivity(
            Intent(
                activity,
                ActivityImportPersonFromExel::class.java
            )
        )
    }

    /**
     * An empty value is rejected. Otherwise it is stored in SettingTable and the save button is
     * hidden until the next edit. element!! relies on onCreate filling the Ref right after
     * addButton returns.
     */
    private fun onCurrencySave(
        activity: ActivitySetting,
        currencyButtonContainer: Ref.ObjectRef<View?>,
        view: View
    ) {
        val currency1 = activity.edtCurency.string
        if (currency1.length == 0) {
            AppUtils.showMessage(activity, R.string.currency_is_null)
            return
        } else {
            SettingTable.putStringSetting("currency", currency1)
            AppUtils.showMessage(activity, R.string.saved_successfully)
            currencyButtonContainer.element!!.visibility = View.GONE
            SupermarketApp.setCurrency(null)
        }
    }

    /**
     * Values above 9 are rejected. PriceFormatter is reset after storing, so formatting picks
     * up the new number of decimals.
     */
    private fun saveMaxMonetary(
        edMaxMonetary: MyEditText, activity: ActivitySetting,
        buttonContainer: Ref.ObjectRef<View?>, view: View
    ) {
        // onCreate limits this field to one character, so 9 is the largest value that can normally
        // be typed.
        if (edMaxMonetary.int > 9) {
            AppUtils.showMessage(activity, R.string.max_monetary_limit)
            return
        }
        SettingTable.putStringSetting("max_monetary", "" + edMaxMonetary.int)
        PriceFormatter.reset()
        AppUtils.showMessage(activity, R.string.saved_successfully)
        buttonContainer.element!!.visibility = View.GONE
    }

    /**
     * Keeps the notification in step with the switch: it is shown when the switch is turned on and
     * cancelled when it is turned off.
     */
    private fun onAssistanceChanged(
        activity: ActivitySetting, compoundButton: CompoundButton,
        isCheckedValue: Boolean
    ) {
        SupermarketApp.prefs.edit().putBoolean("showAssistance", isCheckedValue).apply()
        if (isCheckedValue)
            AssistanceNotification.showNotification(activity)
        else
            AssistanceNotification.cancelNotification(activity)
    }

    /**
     * Each of these savers writes under the same key onCreate reads to set its box. The defaults
     * there are true for group and inventory and false for the others.
     */
    private fun saveShowInventory(
        compoundButton: CompoundButton,
        isCheckedValue: Boolean
    ) {
        SupermarketApp.prefs
                .edit()
                .putBoolean("chkShowInventory", isCheckedValue)
                .apply()
    }

    private fun saveShowBuyPrice(
        compoundButton: CompoundButton,
        isCheckedValue: Boolean
    ) {
        SupermarketApp.prefs
                .edit()
                .putBoolean("chkShowBuyPrice", isCheckedValue)
                .apply()
    }

    private fun saveShowSellPrice(
        compoundButton: CompoundButton,
        isCheckedValue: Boolean
    ) {
        SupermarketApp.prefs
                .edit()
                .putBoolean("chkShowSellPrice", isCheckedValue)
                .apply()
    }

    private fun saveShowSellPrice2(
        compoundButton: CompoundButton,
        isCheckedValue: Boolean
    ) {
        SupermarketApp.prefs
                .edit()
                .putBoolean("chkShowSellPrice2", isCheckedValue)
                .apply()
    }

    private fun saveShowExpireDate(
        compoundButton: CompoundButton,
        isCheckedValue: Boolean
    ) {
        SupermarketApp.prefs
                .edit()
                .putBoolean("chkShowExpireDate", isCheckedValue)
                .apply()
    }

    private fun saveShowGroup(
        compoundButton: CompoundButton,
        isCheckedValue: Boolean
    ) {
        SupermarketApp.prefs
                .edit()
                .putBoolean("chkShowGroup", isCheckedValue)
                .apply()
    }

    private fun showHelpDialog(activity: ActivitySetting, view: View) {
        AppDialogs.showTwoButtonDialog(
            activity, activity.getString(R.string.change_prices),
            activity.getString(R.string.change_prices_help)
        )
    }

    /**
     * Stored in SettingTable, unlike its neighbours, which use SharedPreferences; onCreate reads
     * it back from SettingTable.
     */
    private fun saveInventoryExpireAlarm(
        compoundButton: CompoundButton,
        isCheckedValue: Boolean
    ) {
        SettingTable.putBooleanSetting("show_product_inventory_expire_alarm",
            isCheckedValue)
    }

    private fun saveStatusBar(
        compoundButton: CompoundButton,
        isCheckedValue: Boolean
    ) {
        SupermarketApp.prefs
                .edit()
                .putBoolean("showStatusBar", isCheckedValue)
                .apply()
    }

    private fun saveFastMode(compoundButton: CompoundButton, isCheckedValue: Boolean) {
        SupermarketApp.prefs
                .edit()
                .putBoolean("isFastMode", isCheckedValue)
                .apply()
    }

    /**
     * Besides the preference, the value goes straight to setRunAnimations, so the app state
     * changes without rereading prefs.
     */
    private fun saveRunAnimations(compoundButton: CompoundButton, isCheckedValue: Boolean) {
        val appState = SupermarketApp
        appState.prefs
            .edit()
            .putBoolean("RunAnimations", isCheckedValue)
            .apply()
        appState.setRunAnimations(isCheckedValue)
    }

    /**
     * Indexes outside 0..3 are dropped without a message. For example, 4 stores nothing and the
     * old value stays.
     */
    private fun saveIntroActivity(index: Int) {
        if (index in 0..3)
            SupermarketApp.prefs.edit().putInt("intro_activity", index).apply()
    }

    /**
     * Scales the sample title as base sp × progress / 100; for example, a 14 sp base at 120 gives
     * 16.8 sp. progress is stored as textSize.
     */
    private fun applyTextSize(txtTabProductTitle: TextView, textDesc: Float, progress: Double) {
        val textSizeTitle = textDesc * (progress / 100)
        txtTabProductTitle.textSize = textSizeTitle.toFloat()
        SupermarketApp.prefs
                .edit().putFloat("textSize", progress.toFloat()).apply()
    }

    /**
     * Same computation and key as applyTextSize. onCreate binds one to the down control and this
     * one to the up control of edTextSize.
     */
    private fun applyTextSizeAndSave(
        txtTabProductTitle: TextView, textDesc: Float,
        number: Double
    ) {
        val textSizeTitle = textDesc * (number / 100)
        txtTabProductTitle.textSize = textSizeTitle.toFloat()
        SupermarketApp.prefs
                .edit()
                .putFloat("textSize", number.toFloat())
                .apply()
    }

    /**
     * The safe call means an edit made before the Ref is filled does nothing.
     */
    private fun makeRefViewVisible(currencyButtonContainer: Ref.ObjectRef<View?>) {
        currencyButtonContainer.element?.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        setHeaderTitle(getString(R.string.settings))
        // The local premium row stays visible only when PremiumManager.isPremiumLocal is true.
        if (!PremiumManager.isPremiumLocal)
            findViewById<View>(R.id.rowLocalPremium).visibility = View.GONE

        val activity = this
        val txtLanguage: TextView = findViewById(R.id.txtLanguage)
        val imgLanguage: ImageView = findViewById(R.id.imgLanguage)
        val appState = SupermarketApp
        val language = appState.prefs.getString("language", "en")

        // The language button is hidden here, yet its click listener is still attached further
        // down.
        findViewById<View>(R.id.btnLanguageMenu).visibility = View.GONE

        // A stored code that is not listed here leaves the layout's own text and image in the
        // language row.
        when (language) {
            "en" -> {
                txtLanguage.text = "USA";
                imgLanguage.setImageResource(R.drawable.flag4)
            }
            "es" -> {
                txtLanguage.text = "Spain";
                imgLanguage.setImageResource(R.drawable.flag6)
            }
            "fr" -> {
                txtLanguage.text = "France";
                imgLanguage.setImageResource(R.drawable.flag2)
            }
            "de" -> {
                txtLanguage.text = "German";
                imgLanguage.setImageResource(R.drawable.flag1)
            }
            "zh" -> {
                txtLanguage.text = "China";
                imgLanguage.setImageResource(R.drawable.flag7)
            }
            "ja" -> {
                txtLanguage.text = "Japan";
                imgLanguage.setImageResource(R.drawable.flag9)
            }
            "it" -> {
                txtLanguage.text = "Italy";
                imgLanguage.setImageResource(R.drawable.flag8)
            }
            "ko" -> {
                txtLanguage.text = "Korea";
                imgLanguage.setImageResource(R.drawable.flag13)
            }
            "uk" -> {
                txtLanguage.text = "Ukrine";
                imgLanguage.setImageResource(R.drawable.flag19)
            }
            "hi" -> {
                txtLanguage.text = "India";
                imgLanguage.setImageResource(R.drawable.flag14)
            }
            "tr" -> {
                txtLanguage.text = "Turkey";
                imgLanguage.setImageResource(R.drawable.flag27)
            }
            "fil" -> {
                txtLanguage.text = "Philippines";
                imgLanguage.setImageResource(R.drawable.flag22)
            }
            "in" -> {
                txtLanguage.text = "Indunesia";
                imgLanguage.setImageResource(R.drawable.flag23)
            }
            "bn" -> {
                txtLanguage.text = "Bangladesh";
                imgLanguage.setImageResource(R.drawable.flag29)
            }
        }
        findViewById<View>(R.id.btnLanguageMenu).setOnClickListener {
            onLanguageMenuClick(activity, it)
        }
        findViewById<View>(R.id.btnTransfer).setOnClickListener {
            showTransferDialog(activity)
        }
        findViewById<View>(R.id.btnInvoiceSettings).setOnClickListener {
            openInvoiceSettings(activity, it)
        }
        findViewById<View>(R.id.btnAttributeList).setOnClickListener {
            openAttributeList(activity, it)
        }

        spinIntroActivity = findViewById(R.id.spIntroActivity)
        spinIntroActivity.setHintAndDescText(getString(R.string.intro_activity))
        spinIntroActivity.setArray(MySpinner.introActivityItems())
        spinIntroActivity.setOnItemClick {
            saveIntroActivity(it)
        }
        // intro_activity defaults to 0, within the 0..3 range that saveIntroActivity accepts.
        spinIntroActivity.setItemToShow(
            appState.prefs.getInt("intro_activity", 0)
        )
        spinFontFamilly = findViewById(R.id.spFontFamily)
        spinFontFamilly.setHintAndDescText(getString(R.string.font_family))
        spinFontFamilly.setArray(MySpinner.defaultItems())
        spinFontFamilly.setOnItemClick {
            onFontFamilySelected(activity, it)
        }
        spinFontFamilly.setItemToShow(
            appState.prefs.getInt("font_family", 0)
        )

        findViewById<View>(R.id.btnPrivacy).setOnClickListener(this)
        findViewById<View>(R.id.btnTerms).setOnClickListener(this)

        // rowInventory appears only for logged-in users, and is hidden again below for non-admins.
        if (AccountManager.isLoggedIn())
            findViewById<View>(R.id.rowInventory).visibility = View.VISIBLE
        else
            findViewById<View>(R.id.rowInventory).visibility = View.GONE

        val btnResetAllData = findViewById<TextView>(R.id.btnResetAllData)
        val btnSecuritySetup = findViewById<TextView>(R.id.btnSecuritySetup)
        // btnSecuritySetup needs both isPremiumServer and admin rights; btnResetAllData needs
        // admin rights only. The same admin check is repeated further down.
        btnSecuritySetup.visibility = if (PremiumManager.isPremiumServer) View.VISIBLE else View.GONE
        if (!PermissionManager.isAdmin()) {
            btnSecuritySetup.visibility = View.GONE
            btnResetAllData.visibility = View.GONE
            findViewById<View>(R.id.rowInventory).visibility = View.GONE
        }
        btnResetAllData.setOnClickListener {
            onResetAllClick(activity, it)
        }

        btnSecuritySetup.setOnClickListener {
            onClearHistoryClick(activity, it)
        }

        if (AccountManager.isLoggedIn()) {
            val txtUserName = findViewById<TextView>(R.id.txtUserName)
            txtUserName.text = getText(R.string.your_user_name).toString() + " : " +
                    AccountManager.getUserName()
        } else
            findViewById<View>(R.id.rowUsername).visibility = View.GONE

        if (!PermissionManager.isAdmin()) {
            btnResetAllData.visibility = View.GONE
            btnSecuritySetup.visibility = View.GONE
        }

        // lblTitle and btnBack are set up only when the layout contains them.
        if (findViewById<View>(R.id.lblTitle) != null)
            findViewById<TextView>(R.id.lblTitle).setText(R.string.settings)
        if (findViewById<View>(R.id.btnBack) != null) {
            findViewById<TextView>(R.id.btnBack).text = getText(R.string.back)
            findViewById<View>(R.id.btnBack).setOnClickListener {
                closeActivity(activity, it)
            }
        }

        findViewById<View>(R.id.btnSaveProduct).setOnClickListener {
            openProductImport(activity, it)
        }
        findViewById<View>(R.id.btnSavePerson).setOnClickListener {
            openPersonImport(activity, it)
        }

        currency = appState.currency
        edtCurency = findViewById(R.id.edCurrency)
        edtCurency.setHintDesc(getString(R.string.currency))
        edtCurency.setText(currency)

        // The save callback is created before addButton returns the button, so it reaches the
        // button through this Ref, which is filled right after.
        val currencyButtonContainer: Ref.ObjectRef<View?> = Ref.ObjectRef()
        val currencyButton = edtCurency.addButton(
            getString(R.string.save), R.string.save_changes
        ) {
            onCurrencySave(
                activity,
                currencyButtonContainer,
                it
            )
        }
        currencyButtonContainer.element = currencyButton
        currencyButton.visibility = View.GONE

        // Any edit of the currency field makes its save button visible again.
        edtCurency.addWorkWatcher {
            makeRefViewVisible(currencyButtonContainer)
        }

        findViewById<View>(R.id.rowCheckPriceFormats).setOnClickListener {
            activity.showPriceChangeDialog()
        }

        val monetaryDigitsHint = getString(R.string.monetary_number_after_point)
        val edMaxMonetary = findViewById<MyEditText>(R.id.edMaxMonetary)
        edMaxMonetary.setInputType1(MyEditText.integerType)
        edMaxMonetary.setMaxLenght(1)
        edMaxMonetary.editText.setSingleLine(true)
        edMaxMonetary.setHintDesc(monetaryDigitsHint)
        // The default shown is 2 when max_monetary is unset, while applyPriceChange reads the same
        // key with default 0.
        edMaxMonetary.setText("" +
                SettingTable.getIntSettingOr("max_monetary", 2))

        val currencyButtonContainer1: Ref.ObjectRef<View?> = Ref.ObjectRef()
        currencyButtonContainer1.element = edMaxMonetary.addButton(
            getString(R.string.save), R.string.save_changes
        ) {
            saveMaxMonetary(
                edMaxMonetary, activity,
                currencyButtonContainer1, it
            )
        }
        currencyButtonContainer1.element!!.visibility = View.GONE

        edMaxMonetary.addWorkWatcher {
            makeRefViewVisible(currencyButtonContainer1)
        }

        val img1 = findViewById<View>(R.id.chkGroup) as CheckBox
        val img2 = findViewById<View>(R.id.chkInventory) as CheckBox
        val img3 = findViewById<View>(R.id.chkBuyPrice) as CheckBox
        val img4 = findViewById<View>(R.id.chkSellPrice) as CheckBox
        val img5 = findViewById<View>(R.id.chkSellPrice2) as CheckBox
        val img6 = findViewById<View>(R.id.chkExpireDate) as CheckBox

        // Each box starts from its stored preference with the default listed in the call. The
        // listeners are attached only after all six are set.
        img1.setChecked(
            appState.prefs.getBoolean("chkShowGroup", true)
        )
        img2.setChecked(
            appState.prefs.getBoolean("chkShowInventory", true)
        )
        img3.setChecked(
            appState.prefs.getBoolean("chkShowBuyPrice", false)
        )
        img4.setChecked(
            appState.prefs.getBoolean("chkShowSellPrice", false)
        )
        img5.setChecked(
            appState.prefs.getBoolean("chkShowSellPrice2", false)
        )
        img6.setChecked(
            appState.prefs.getBoolean("chkShowExpireDate", false)
        )

        img1.setOnCheckedChangeListener { compoundButton, isCheckedValue ->
            saveShowGroup(compoundButton, isCheckedValue)
        }
        img2.setOnCheckedChangeListener { compoundButton, isCheckedValue ->
            saveShowInventory(compoundButton, isCheckedValue)
        }
        img3.setOnCheckedChangeListener { compoundButton, isCheckedValue ->
            saveShowBuyPrice(compoundButton, isCheckedValue)
        }
        img4.setOnCheckedChangeListener { compoundButton, isCheckedValue ->
            saveShowSellPrice(compoundButton, isCheckedValue)
        }
        img5.setOnCheckedChangeListener { compoundButton, isCheckedValue ->
            saveShowSellPrice2(compoundButton, isCheckedValue)
        }
        img6.setOnCheckedChangeListener { compoundButton, isCheckedValue ->
            saveShowExpireDate(compoundButton, isCheckedValue)
        }

        findViewById<View>(R.id.btnBackup).setOnClickListener {
            onBackupClick(activity, it)
        }
        findViewById<View>(R.id.btnRestoreBackup).setOnClickListener {
            onRestoreClick(activity, it)
        }
        val chkAutoBackUp = findViewById<CheckBox>(R.id.chkAutoBackUp)
        chkAutoBackUp.setCheckedImmediately(appState.prefs
                .getBoolean("chkAutoBackUp", false))
        chkAutoBackUp.setOnCheckedChangeListener { compoundButton, isCheckedValue ->
            onAutoBackupChanged(activity, chkAutoBackUp, compoundButton, isCheckedValue)
        }

        val chkCheckServerBeforeSave = findViewById<CheckBox>(R.id.chkCheckServerBeforeSave)
        chkCheckServerBeforeSave.setCheckedImmediately(appState.prefs
                .getBoolean("checkServerBeforSaveList", false))
        chkCheckServerBeforeSave.setOnCheckedChangeListener { compoundButton, isCheckedValue ->
            saveCheckServerBeforeSave(compoundButton, isCheckedValue)
        }
        // Hides the row two parents up, so this checkbox's nesting in the layout must stay the
        // same.
        if (!PremiumManager.isPremiumServer)
            (chkCheckServerBeforeSave.parent.parent as View).visibility = View.GONE

        // textSize defaults to 100 and the picker range is 65 to 150.
        val txtTextSize = appState.prefs.getFloat("textSize", 100f)
        val txtLblTabProductTitle = findViewById<TextView>(R.id.txtLblTabProductTitle)

        val edTextSize: MyNumberPicker = findViewById(R.id.edTextSize)
        edTextSize.setRange(65.0, 150.0)
        // getDimension returns pixels, and dividing by scaledDensity turns that into sp for
        // TextView.textSize. For example, 28 px at scaled density 2 gives 14 sp.
        val centTextSize = resources.getDimension(R.dimen.textSizeNormal) / resources.displayMetrics.scaledDensity

        edTextSize.setDownWork1 { progress ->
            applyTextSize(txtLblTabProductTitle, centTextSize, progress)
        }

        edTextSize.setUpWork1 { progress ->
            applyTextSizeAndSave(txtLblTabProductTitle, centTextSize, progress)
        }
        edTextSize.setValue(PriceFormatter.format2(txtTextSize.toDouble()))

        var chkFaNumbers: CheckBox = findViewById(R.id.chkFaNumbers)
        chkFaNumbers.isChecked = appState.prefs.getBoolean("faNumbersInApp", false)
        chkFaNumbers.setOnCheckedChangeListener { compoundButton,
                                                  isCheckedValue -> onFaNumbersChanged(activity, compoundButton, isCheckedValue) }

        findViewById<View>(R.id.btnEditPassword)
                .setOnClickListener {
                    onPasswordClick(activity, it)
                }
        var chkAskPass: SwitchCompat = findViewById<View>(R.id.chkEnterPassAtStartApp) as SwitchCompat
        chkAskPass.isChecked = appState.prefs.getBoolean("isAskPassOnOpenApp", false)
        chkAskPass.setOnCheckedChangeListener { compoundButton,
                                                isCheckedValue ->
            onAskPassChanged(chkAskPass, activity, compoundButton, isCheckedValue)
        }

        if (!PremiumManager.isPremiumServer) {
            findViewById<View>(R.id.tableRowValidPerson).visibility = View.GONE
        }
        findViewById<View>(R.id.btnUploadAll).setOnClickListener {
            onRemoveAllDataClick(activity, it)
        }
        findViewById<View>(R.id.btnResendAll).setOnClickListener {
            onResendAllClick(activity, it)
        }
        findViewById<View>(R.id.btnRebuildDatabase).setOnClickListener {
            onRebuildClick(activity, it)
        }

        // Read from SettingTable, the store that saveInventoryExpireAlarm writes to.
        val chkInventoryExpireAlarm =
                findViewById<CheckBox>(R.id.chkInventoryExpireAlarm)
        chkInventoryExpireAlarm.setCheckedImmediately(
            SettingTable.getBooleanSetting("show_product_inventory_expire_alarm")
        )
        chkInventoryExpireAlarm.setOnCheckedChangeListener { compoundButton, isCheckedValue ->
            saveInventoryExpireAlarm(compoundButton, isCheckedValue)
        }

        val chkStatusBar = findViewById<CheckBox>(R.id.chkstatusBar)
        chkStatusBar.setCheckedImmediately(
            appState.prefs.getBoolean("showStatusBar", true)
        )
        chkStatusBar.setOnCheckedChangeListener { compoundButton, isCheckedValue ->
            saveStatusBar(compoundButton, isCheckedValue)
        }

        val chkFastMode = findViewById<CheckBox>(R.id.chkFastMode)
        chkFastMode.setCheckedImmediately(
            appState.prefs.getBoolean("isFastMode", false)
        )
        chkFastMode.setOnCheckedChangeListener { compoundButton, isCheckedValue ->
            saveFastMode(compoundButton, isCheckedValue)
        }

        val chkRunAnimations = findViewById<CheckBox>(R.id.chkRunAnimations)
        chkRunAnimations.setCheckedImmediately(
                appState.prefs.getBoolean("RunAnimations", true)
        )
        chkRunAnimations.setOnCheckedChangeListener { compoundButton, isCheckedValue ->
            saveRunAnimations(compoundButton, isCheckedValue)
        }

        val chkAssistance = findViewById<CheckBox>(R.id.chkAssistance)
        chkAssistance.setCheckedImmediately(
                appState.prefs.getBoolean("showAssistance", true)
        )
        chkAssistance.setOnCheckedChangeListener { compoundButton, isCheckedValue ->
            onAssistanceChanged(activity, compoundButton, isCheckedValue)
        }

        findViewById<View>(R.id.btnReset)
                .setOnClickListener {
                    onResetClick(activity, it)
                }

        // The font is applied last, after every view above has been set up.
        val decorView = window.decorView as ViewGroup
        AppUtils.applyFontToViews(decorView)
    }

    /**
     * Replaces the platform recreate with finish, a fresh start of the same intent and a custom
     * slide transition. onFontFamilySelected relies on this.
     */
    override fun recreate() {
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.anim_left_to_right,
                R.anim.anim_right_to_left)
    }
}
