package tools

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.Html
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import callbacks.Action

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.rey.material.widget.CheckBox

import dialog.DialogBuilder

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigDecimal
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.StringTokenizer
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import app.account.AccountManager
import app.media.Constants

import network.JsonPostRequest
import tools.Extensions as CursorReader

import saman.zamani.persiandate.PersianDate

import tools.activity.SecureBaseActivity
import tools.calender.CalendarDate
import tools.calender.PersianCalendar
import tools.custom_views.BottomView
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText

import widgets.EditFieldView
import widgets.BaseActionView

object AppUtils {

    /**
     * Always asks for a short toast through showToastOnUi, which posts to the UI thread; on
     * Android 11+ the custom-layout path ignores this duration and shows LENGTH_LONG.
     */
    fun showToast(activity: Activity, text: String?) {
        showToastOnUi(activity, text, Toast.LENGTH_SHORT)
    }

    /**
     * Builds a 24-hour "HH:mm:ss" string from the device's local time, padding each field below 10
     * by hand, so 9:07:05 becomes "09:07:05". No formatter or locale is involved, so the digits
     * are always ASCII; getPersianDateTime appends this to the Persian date.
     */
    fun getCurrentTime(): String {
        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        val second = calendar.get(Calendar.SECOND)
        return (if (hour < 10) "0$hour" else "$hour") + ":" + (if (minute < 10) "0$minute" else "$minute") + ":" + (if (second < 10) "0$second" else "$second")
    }

    fun normalizeNumber(input: String?): String {
        if (input == null) return "0"
        // Removes the U+202C and U+202D direction marks, plain commas, the Arabic thousands
        // separator, double quotes and the literal "&quot" before any digit mapping.
        val t0 = input
            .replace("\u202c", "")
            .replace("\u202d", "")
            .replace(",", "")
            .replace("\u066c", "")   // Arabic thousands separator
            .replace("\"", "")
            .replace("&quot", "")

        // After normalizeDigits maps Persian digits, the Arabic decimal separator U+066B also
        // becomes "."; trim with it <= ' ' strips spaces and ASCII control characters at both
        // ends.
        return normalizeDigits(t0).trim { it <= ' ' }.replace("/",".").replace("\u066b",".")
    }

    /**
     * The wrap* helpers only surround the text with tags and escape nothing, so the result is
     * meant for Html.fromHtml, as in createMessageDialog and showPopupMessage, and any "<" or "&"
     * already in the text is read as markup.
     */
    fun wrapBold(s:String): String {
        return "<b>$s</b>"
    }

    fun wrapUnderline(s:String): String {
        return "<u>$s</u>"
    }
    fun wrapSmallFont(s:String): String {
        return "<small>$s</small>"
    }

    /**
     * The colors are fixed hex values inside a font tag, which Html.fromHtml understands; they do
     * not change with the theme or night mode.
     */
    fun wrapRedFont(s:String): String {
        return "<font color='#EE2222'>$s</font>"
    }
    fun wrapGreenFont(s:String): String {
        return "<font color='#388e3c'>$s</font>"
    }

    fun wrapGoldFont(s:String): String {
        return "<font color='#DAA520'>$s</font>"
    }

    fun wrapGrayFont(s:String): String {
        return "<font color='#999999'>$s</font>"
    }

    /**
     * Null gives "" so callers can concatenate without a check. With both flags set the bold tag
     * ends up inside the font tag: decorateText("x", true, true) is "<font
     * color='#EE2222'><b>x</b></font>".
     */
    fun decorateText(text: String?, isBold: Boolean, isRed: Boolean): String {
        if (text == null) return ""
        var result = text
        if (isBold) result = wrapBold(result)
        if (isRed) result = wrapRedFont(result)
        return result
    }

    /**
     * Maps a Volley failure to exactly one localized toast. A message containing
     * ExtCertPathValidatorException wins over the error's type and returns early. A null error
     * fails every type check and reaches the generic branch at the end.
     */
    fun showVolleyError(activity: Activity, error: VolleyError?) {
        var message: String? = null
        if (error != null) {
            message = error.message
        }
        if (message == null) message = ""
        if (message.contains("ExtCertPathValidatorException")) {
            showToast(activity, activity.getString(R.string.certificat_error))
            return
        }
        // Order matters here: in Volley NoConnectionError is a subclass of NetworkError, so it
        // must be tested before the NetworkError branch or an offline failure would show
        // network_error instead of connection_error.
        if (error is TimeoutError || error is NoConnectionError) {
            showToast(activity, activity.getString(R.string.connection_error))
        } else if (error is AuthFailureError) {
            showToast(activity, activity.getString(R.string.authentication_failure))
        } else if (error is ServerError) {
            showToast(activity, activity.getString(R.string.server_error))
            // A ServerError also writes its message to logcat at info level; the toast itself
            // never shows server text.
            if (error.message != null) {
                Log.i("supermar21334", error.message!!)
            }
        } else if (error is NetworkError) {
            showToast(activity, activity.getString(R.string.network_error))
        } else if (error is ParseError) {
            showToast(activity, activity.getString(R.string.server_parse_error))
        } else {
            // The generic branch drops any exception from getString or the toast call, so a
            // failure here does not propagate into the Volley error callback.
            try {
                showToast(activity, activity.getString(R.string.errorwhileconnecting))
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Both arguments are Persian "y/m/d" strings. Each is converted through CalendarDate and
     * written into a Calendar as Gregorian year, month and day, and the millisecond difference is
     * truncated to whole days by TimeUnit, so a negative result means dateLower is the later date.
     * Either argument empty gives 0; a part that is not an integer throws NumberFormatException to
     * the caller.
     */
    fun daysBetweenPersianDates(dateBiger: String, dateLower: String): Long {
        if(dateLower.length==0||dateBiger.length==0){
            return 0;
        }
        val calendarBiger = Calendar.getInstance()
        val calendarBigerP = CalendarDate()
        val templatesBiger = dateBiger.split("/")
        // setPersianDate takes year, month and day in that order; the values read back through
        // year(), month() and day() go into the Gregorian Calendar fields.
        calendarBigerP.setPersianDate(Integer.valueOf(templatesBiger[0]),Integer.valueOf(templatesBiger[1]),Integer.valueOf(templatesBiger[2]))
        calendarBiger.set(Calendar.YEAR,calendarBigerP.year())
        // Calendar months are 0-based, hence month() - 1. Hour, minute, second and millisecond
        // keep what getInstance set, so only the date fields are replaced.
        calendarBiger.set(Calendar.MONTH,calendarBigerP.month()-1)
        calendarBiger.set(Calendar.DAY_OF_MONTH,calendarBigerP.day())

        val calendarLower = Calendar.getInstance()
        val calendarLowerP = CalendarDate()
        val templatesLower = dateLower.split("/")
        calendarLowerP.setPersianDate(Integer.valueOf(templatesLower[0]),Integer.valueOf(templatesLower[1]),Integer.valueOf(templatesLower[2]))
        calendarLower.set(Calendar.YEAR,calendarLowerP.year())
        calendarLower.set(Calendar.MONTH,calendarLowerP.month()-1)
        calendarLower.set(Calendar.DAY_OF_MONTH,calendarLowerP.day())
        val diff: Long = (calendarBiger.time.time) - (calendarLower.time.time)
        val remainingDays: Long = TimeUnit.MILLISECONDS.toDays(diff)
        return remainingDays
    }

    /**
     * Separate thousands with a (,)
     */
    fun formatWithThousands(Numbers: String): String {
        // The tokenizer splits on "." only to separate the integer and fraction parts; with three
        // or more dot-separated tokens only the first two are kept, so "1.2.3" yields "1.2".
        val tokens = StringTokenizer(Numbers, ".")
        val countTokens = tokens.countTokens()
        var Number = Numbers
        var sub = ""
        if (countTokens > 1) {
            Number = tokens.nextToken()
            sub = tokens.nextToken()
        }
        var s = ""
        // Walks the integer digits right to left and inserts "," before every fourth digit. Trace
        // for "1234567.89": the integer part "1234567" builds "567", then "234,567", then
        // "1,234,567"; the fraction "89" is reattached below, giving "1,234,567.89".
        var k = Number.length - 1
        // A single token ending in "." keeps that trailing dot: the loop starts one character
        // earlier and s starts as ".", so "1234." becomes "1,234.".
        if (Number.length > 0 && Number[Number.length - 1] == '.') {
            k = Number.length - 2
            s = "."
        }
        var Iterate = 0
        while (k >= 0) {
            if (Iterate == 3) {
                s = ",$s"
                Iterate = 0
            }
            s = Number[k].toString() + s
            Iterate++
            k--
        }
        return if (sub.length > 0) "$s.$sub" else s
    }

    /**
     * Builds an untitled, transparent, full-width spinner dialog from R.layout.loading and returns
     * it. The caller owns it and must dismiss it, normally through dismissSafely as the network
     * helpers below do. show() is posted with runOnUiThread, which runs it immediately when
     * already on the UI thread, so in that case the dialog is showing before the animation starts.
     */
    fun createLoadingDialog(activity: Activity, isCancelable: Boolean = false): Dialog {
        val inflate = activity.layoutInflater.inflate(R.layout.loading, null)
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(inflate)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation2
        dialog.setCanceledOnTouchOutside(!isCancelable)
        dialog.setCancelable(isCancelable)
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window!!.setGravity(Gravity.CENTER)
        // Showing is skipped for a finishing activity, whose window may already be gone; the
        // dialog is still returned, unshown.
        if (!activity.isFinishing) {
            activity.runOnUiThread { showDialogNow(dialog) }
        }
        val animation = AnimationUtils.loadAnimation(activity, R.anim.rotate_loading)
        val loadingImageView = inflate.findViewById<ImageView>(R.id.loadingImageView)
        loadingImageView.startAnimation(animation)
        // The app font and the textSize preference are applied to the inflated layout after it is
        // set as content; see applyFontToViews.
        applyFontToViews(inflate as ViewGroup)
        return dialog
    }

    private fun showDialogNow(dialog: Dialog) {
        dialog.show()
    }

    /**
     * Same spinner layout as createLoadingDialog plus an optional HTML message in messageTextView.
     * Here show() is called directly, so callers must be on the UI thread. Back press and outside
     * touches both follow isCancelable. A null or empty message leaves messageTextView as the
     * layout defines it.
     */
    fun createMessageDialog(activity: Activity, isCancelable: Boolean, message: String?): Dialog {
        val inflate = activity.layoutInflater.inflate(R.layout.loading, null)
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(inflate)
        dialog.setCancelable(isCancelable)
        dialog.setCanceledOnTouchOutside(isCancelable)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window!!.setGravity(Gravity.CENTER)
        if (!activity.isFinishing) {
            dialog.show()
        }
        val animation = AnimationUtils.loadAnimation(activity, R.anim.rotate_loading)
        val loadingImageView = inflate.findViewById<View>(R.id.loadingImageView)
        loadingImageView.startAnimation(animation)
        message?.let {
            if (it.isNotEmpty()) {
                val textView = inflate.findViewById<TextView>(R.id.messageTextView)
                textView.visibility = View.VISIBLE
                textView.gravity = Gravity.CENTER
                // The message is parsed as HTML, so the wrap* helpers above can color or bold
                // parts of it.
                textView.text = Html.fromHtml(it)
            }
        }
        applyFontToViews(inflate as ViewGroup)
        return dialog
    }

    /**
     * Returns true only when ACCESS_FINE_LOCATION is granted or the device is below API 23;
     * otherwise it shows one dialog and returns false, and the caller must ask again after the
     * user acts. Which dialog is shown depends on shouldShowRequestPermissionRationale and the
     * "checkLocationPermission" preference, which starts true.
     */
    fun checkLocationPermission(activity: Activity): Boolean{
        var firstTime = SupermarketApp.prefs.getBoolean("checkLocationPermission", true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Rationale false means either the permission was never requested or the user
                // chose not to be asked again. The preference tells these apart: still true shows
                // the permission dialog, false shows showLocationAccessDeniedDialog.
                if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)){
                    if(firstTime){
                        AppDialogs.showLocationPermissionDialog(activity)
                    }else {
                        AppDialogs.showLocationAccessDeniedDialog(activity)
                    }
                    return false
                }
                // Rationale true means the user has denied once; the flag is cleared here, so once
                // the platform later stops offering a rationale, the next call takes the
                // denied-dialog branch instead of the request dialog.
                SupermarketApp.prefs.edit().putBoolean("checkLocationPermission", false).apply()
                AppDialogs.showLocationPermissionDialog(activity)
                return false
            }
        }
        return true
    }

    /**
     * Same three-way flow as checkLocationPermission for SEND_SMS with its own
     * "checkSmsPermission" flag: the first-time and rationale paths show the SMS permission
     * dialog, the not-first-time path the settings-required dialog.
     */
    fun checkSmsPermission(activity: Activity): Boolean{
        var firstTime = SupermarketApp.prefs.getBoolean("checkSmsPermission", true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.SEND_SMS)){
                    if(firstTime){
                        AppDialogs.showSmsPermissionDialogAsync(activity)
                    }else {
                        AppDialogs.showSettingsRequiredDialogOnUi(activity)
                    }
                    return false
                }
                SupermarketApp.prefs.edit().putBoolean("checkSmsPermission", false).apply()
                AppDialogs.showSmsPermissionDialogAsync(activity)
                return false
            }
        }
        return true
    }

    /**
     * Same flow for CAMERA under the "checkCameraPermissionFirstTime" flag; below API 23, and when
     * the permission is granted, the expression value is true.
     */
    fun checkCameraPermission(activity: Activity,doAfterPermission: Action? = null): Boolean{
        // doAfterPermission is handed to a SecureBaseActivity as pending work before any check,
        // even when the permission is already granted, and this method never runs it itself. For
        // any other Activity type it is dropped. The let wraps the Action in a lambda returning
        // Unit to fit setPendingWork.
        if(doAfterPermission!=null && activity is SecureBaseActivity ){
            activity.setPendingWork(doAfterPermission?.let { work -> { work.invoke(); Unit } })
        }
        var firstTime = SupermarketApp.prefs.getBoolean("checkCameraPermissionFirstTime", true)
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)){
                    if(firstTime){
                        AppDialogs.showCameraRequiredDialog(activity)
                    }else {
                        AppDialogs.showCameraAccessDeniedDialog(activity)
                    }
                    return false
                }
                SupermarketApp.prefs.edit().putBoolean("checkCameraPermissionFirstTime", false).apply()
                AppDialogs.showCameraRequiredDialog(activity)
                return false
            } else true
        } else {
            true
        }
        return permission
    }

    /**
     * READ_CONTACTS version of the flow, flagged by "checkContactPermissionFirstTime". All three
     * not-granted paths end in AppDialogs.showContactsSettingsDialog: two through private helpers
     * posted with runOnUiThread, the rationale path by a direct call.
     */
    fun checkContactsPermission(activity: Activity,doAfterPermission: Action? = null): Boolean{
        if(doAfterPermission!=null && activity is SecureBaseActivity ){
            activity.setPendingWork(doAfterPermission?.let { work -> { work.invoke(); Unit } })
        }
        var firstTime = SupermarketApp.prefs.getBoolean("checkContactPermissionFirstTime", true)
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)){
                    if(firstTime){
                        activity.runOnUiThread{requestContactsPermission(activity)}
                    }else {
                        activity.runOnUiThread { openContactsSettings(activity) }
                    }
                    return false
                }
                SupermarketApp.prefs.edit().putBoolean("checkContactPermissionFirstTime", false).apply()
                AppDialogs.showContactsSettingsDialog(activity)
                return false
            } else true
        } else {
            true
        }
        return permission
    }

    /**
     * Checks READ_MEDIA_IMAGES on API 33+ and WRITE_EXTERNAL_STORAGE on API 23 to 32; below 23 it
     * returns true. Both branches read and clear the same "checkStoragePermissionFirstTime" flag.
     * First-time paths show the gallery permission dialog and not-first-time paths the storage
     * settings dialog, each through a private helper posted to the UI thread.
     */
    fun checkStoragePermission(activity: Activity,doAfterPermission: Action? = null): Boolean{
        if(doAfterPermission!=null && activity is SecureBaseActivity ){
            activity.setPendingWork(doAfterPermission?.let { work -> { work.invoke(); Unit } })
        }
        var firstTime = SupermarketApp.prefs.getBoolean("checkStoragePermissionFirstTime", true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity,  Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_IMAGES)){
                    if(firstTime){
                        activity.runOnUiThread{requestMediaPermission(activity)}
                    }else {
                        activity.runOnUiThread { openMediaSettings(activity) }
                    }
                    return false
                }
                SupermarketApp.prefs.edit().putBoolean("checkStoragePermissionFirstTime", false).apply()
                AppDialogs.showGalleryPermissionDialog(activity)
                return false
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    if(firstTime){
                        activity.runOnUiThread{requestStoragePermission(activity)}
                    }else {
                        activity.runOnUiThread { openStorageSettings(activity) }
                    }
                    return false
                }
                SupermarketApp.prefs.edit().putBoolean("checkStoragePermissionFirstTime", false).apply()
                AppDialogs.showGalleryPermissionDialog(activity)
                return false
            }
        }
        return true
    }

    /**
     * Silent counterpart to checkStoragePermission: the same permission per version, with no
     * dialogs and no flag changes. On API 33+ it checks only READ_MEDIA_IMAGES, while
     * permissionsForSdk also lists the audio and video permissions.
     */
    fun hasStoragePermission(activity: Activity): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * Any exception from parsing the link or starting the activity, such as no installed app
     * handling the URI, becomes the no_apk_availble toast.
     */
    private fun openLink(activity: Activity, link: String?) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e: Exception) {
            showToast(activity,activity.getString(R.string.no_apk_availble))
        }
    }

    private fun ignoreVolleyError(error: VolleyError) {
    }
    /**
     * These private helpers only forward to AppDialogs; the permission checks call them inside
     * runOnUiThread.
     */
    private fun requestMediaPermission(activity: Activity) {
        AppDialogs.showGalleryPermissionDialog(activity)
    }

    private fun requestStoragePermission(activity: Activity) {
        AppDialogs.showGalleryPermissionDialog(activity)
    }

    private fun openMediaSettings(activity: Activity) {
        AppDialogs.showStorageSettingsDialog(activity)
    }

    private fun requestContactsPermission(activity: Activity) {
        AppDialogs.showContactsSettingsDialog(activity)
    }

    private fun openContactsSettings(activity: Activity) {
        AppDialogs.showContactsSettingsDialog(activity)
    }

    /**
     * Opens the system details screen of this app, addressed by a package: URI built from
     * packageName, where the user can grant permissions the checks above no longer request.
     */
    fun openAppSettings(activity: Activity) {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.packageName, null)
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    /**
     * Asks the server for the string under the "google_download_link" key and opens whatever comes
     * back with openLink. Request errors go to ignoreVolleyError and show nothing, and no loading
     * dialog is shown for this call.
     */
    fun rateOnBazaar(activity: Activity) {
        isPackageInstalled("com.farsitel.bazaar", activity)
        val request = GoogleDownloadLinkRequest(Response.Listener<String> { link ->
            openLink(activity, link)
        }, Response.ErrorListener { error ->
            ignoreVolleyError(error)
        })
        // DefaultRetryPolicy(35000, 1, 1.0f): the first attempt times out after 35 s, then one
        // retry runs with the timeout grown by the multiplier to 70 s, so up to about 105 s pass
        // before the error listener runs. Most requests below use the same policy.
        request.setRetryPolicy(DefaultRetryPolicy(35000, 1, 1.0f))
        SupermarketApp.addToRequestQueue(request,"")
    }

    /**
     * Runs 200 ms after showBottomSheet hid the card, letting the card expand while the sheet is
     * already on screen.
     */
    private fun revealBottomCard(bottomView: BottomView) {
        bottomView.expandCard()
    }

    /**
     * Every toast in this object goes through here, and both branches post the work with
     * runOnUiThread.
     */
    fun showToastOnUi(activity: Activity, text: String?, duration: Int) {
        // For apps targeting API 30 or higher, Toast.getView() returns null for text toasts on
        // Android 11+, and showStyledToast casts that view, so those versions build a toast with a
        // custom view instead. Only the older path uses duration; the custom path always uses
        // LENGTH_LONG.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ : نمایش لِی اوت سفارشی
            activity.runOnUiThread {
                showLayoutToast(activity,text)
            }
        } else {
            // قبل از Android 11 : Toast پیش‌فرض با استایل
            activity.runOnUiThread {
                showStyledToast(text,duration)
            }
        }
    }
    /**
     * Inflates R.layout.toast_custom, applies the app font and text scale to it, sets the text and
     * shows it as the custom view of a toast created with the application context.
     */
    private fun showLayoutToast(activity: Activity,text: String?) {
        val inflater: LayoutInflater = activity.layoutInflater
        val layout: View = inflater.inflate(R.layout.toast_custom, activity.findViewById<ViewGroup>(R.id.toast_root))

        // فونت + سایز طبق ابلیکیشن
        applyFontToViews(layout as ViewGroup)

        // متن
        val textView = layout.findViewById<TextView>(R.id.toast_text)
        textView.text = text

        val toast = Toast(SupermarketApp.context)
        toast.duration = Toast.LENGTH_LONG
        toast.view = layout
        toast.show()
    }
    /**
     * Restyles the platform's default text toast, assuming its view is a ViewGroup whose first
     * child is the message TextView. Size, typeface, centering and color are set before show();
     * the user's textSize preference is applied afterwards.
     */
    private fun showStyledToast(text: String?,TOAST_DURATION: Int) {
        val app = SupermarketApp

        val toast = Toast.makeText(app.context, text, TOAST_DURATION)
        val toastView = toast.view as ViewGroup
        toastView.setBackgroundResource(R.drawable.toast_item)

        val toastMessage = toastView.getChildAt(0) as TextView
        toastMessage.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            app.context.resources.getDimension(R.dimen.pt9)
        )
        toastMessage.setTypeface(app.textTypeface())
        toastMessage.setGravity(Gravity.CENTER)
        toastMessage.setTextColor(Color.parseColor("#eeeeee"))
        toast.show()

        // The scale starts from the size just set: px divided by scaledDensity gives sp, which is
        // multiplied by the percentage. Example: pt9 resolving to 27 px at scaledDensity 3 is 9
        // sp; with textSize 120 the factor 1.2 gives 10.8 sp. At exactly 100 nothing changes.
        val textSize = toastMessage.textSize
        val persentageSize = app.prefs.getFloat("textSize", 100f) / 100
        if (persentageSize != 1.0f) {
            val sp = app.context.resources.displayMetrics.scaledDensity
            toastMessage.setTextSize(persentageSize * (textSize / sp))
        }
    }

    /**
     * Rectangle of the view in screen coordinates sized by its measured width and height; a view
     * not yet measured gives an empty rect at its position.
     */
    fun getRect(currentView: View): RectF {
        val mTmpLocation = IntArray(2)
        currentView.getLocationOnScreen(mTmpLocation)
        return RectF(
            mTmpLocation[0].toFloat(),
            mTmpLocation[1].toFloat(),
            (mTmpLocation[0] + currentView.measuredWidth).toFloat(),
            (mTmpLocation[1] + currentView.measuredHeight).toFloat()
        )
    }

    /**
     * Reads a number from a TextView with the rules of normalizeNumber. A null view, empty text, a
     * lone "." or unparsable text all give 0.0 instead of an exception. Example: "۲٬۵۰۰" reads as
     * 2500.0.
     */
    fun getViewDouble(textView: TextView?): Double {
        var amount = 0.0
        if (textView == null) return amount
        val text = textView.text.toString()
        if (text.length < 1) return amount
        val value = normalizeNumber(text)
        if (value.length > 0) {
            try {
                if (value == ".") {
                    return amount
                }
                amount = value.toDouble()
            } catch (e: Exception) {
            }
        }
        return amount
    }

    /**
     * Only the first character is uppercased and the rest kept as is, so "maker phone" becomes
     * "Maker phone"; null and empty give "".
     */
    private fun capitalize(s: String?): String {
        if (s == null || s.length == 0) {
            return ""
        }
        val first = s[0]
        return if (Character.isUpperCase(first)) {
            s
        } else {
            Character.toUpperCase(first).toString() + s.substring(1)
        }
    }

    /**
     * Reads the current value of the three known BaseActionView types as trimmed text; any other
     * subtype yields "". The string!! and getString()!! calls throw if those views report null.
     */
    fun getEditValue(edt: BaseActionView): String {

        var text = ""
        if (edt is MyEditText) {
            // Decimal fields are formatted from their double value in Locale.US, so the digits are
            // ASCII and "." is the separator whatever the device locale. Pattern "#" drops
            // grouping, and raising maximumFractionDigits to 5 keeps up to five decimals without
            // trailing zeros: 1234.5 gives "1234.5", 2.0 gives "2", and 0.123456 gives "0.12346"
            // under the default HALF_EVEN rounding.
            if (edt.inputType == MyEditText.decimalType) {
                val format: NumberFormat = DecimalFormat.getInstance(Locale.US)
                (format as DecimalFormat).applyPattern("#")
                format.maximumFractionDigits = 5
                text = format.format(edt.double)
            } else {
                text = edt.string!!
            }
        }else if (edt is EditFieldView) {
            text = edt.string
        }else if (edt is MyDateView) {
            text = edt.getString()!!
        }
        return text.trim()
    }

    /**
     * Sends the crash text saved under the "exeption" preference key. Fewer than 5 characters
     * counts as nothing stored and returns without a request. On an "ok" reply
     * onExceptionReportResponse clears the key; any other reply or a request error leaves it, so
     * the next call sends the same text again. The timeout is 20 s with one retry.
     */
    fun fetchExceptionReport() {
        val app = SupermarketApp
        val pref = app.prefs
        val exception = pref.getString("exeption", "") ?: ""
        if(exception!=null&&exception.length<5){
            return
        }
        val onResponse = Response.Listener<String> { s -> onExceptionReportResponse(s) }
        val onError = Response.ErrorListener { volleyError -> ignoreRequestError(volleyError) }
        val loginRequest: ExceptionReportRequest = ExceptionReportRequest("https://www.shop.example/app/supermarket//actions.php", exception, onResponse, onError)
        loginRequest.setRetryPolicy(DefaultRetryPolicy(20000, 1, 1.0f))
        app.addToRequestQueue(loginRequest,"")
    }

    /**
     * Only the exact body "ok" clears the stored report; the comparison is case-sensitive and a
     * null body never matches.
     */
    private fun onExceptionReportResponse(s: String?) {
        if(s=="ok"){
            val app = SupermarketApp
            val pref = app.prefs
            pref.edit().putString("exeption", "").apply()
        }
    }

    private fun ignoreRequestError(volleyError: VolleyError) {
    }

    /**
     * Returns a dimension resource in dp: getDimension yields pixels, which are divided by the
     * screen density, so 48 px at density 2.0 gives 24.0.
     */
    fun getDimension(id: Int): Float {
        val app = SupermarketApp
        return app.context.resources.getDimension(id) / app.context.resources.displayMetrics.density
    }

    /**
     * Returns the raw pixel value of the dimension, for APIs that take px.
     */
    fun getDimension2(id: Int): Float {
        val app = SupermarketApp
        val size = app.context.resources.getDimension(id)
        return size
    }


    /**
     * When MODEL already starts with MANUFACTURER (case-sensitive), only the capitalized model is
     * returned, without the SDK level. Otherwise the result is "<Manufacturer> <model> (android
     * <SDK_INT>)", e.g. manufacturer "maker" and model "X1" on API 30 give "Maker X1 (android
     * 30)".
     */
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        val version = Build.VERSION.SDK_INT
        var res: String
           if (model.startsWith(manufacturer)) {
               res = capitalize(model)
            } else {
                res = capitalize(manufacturer) + " " + model + " (android " + version + ")"
            }
        return res
    }

    /**
     * Configures and shows the DialogBuilder as a wrap-content, cancelable sheet with a 300 ms
     * decelerating entry and a 200 ms exit, then applies fonts. view must be a non-null ViewGroup:
     * it is cast at the end, and dereferenced with !! when animations are on.
     */
    fun showBottomSheet(activity: Activity?, builder: DialogBuilder, view: View?) {
        builder.setGravity(2)
                .setContentView(view)
                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setCancelable(true)
                .setInInterpolator(DecelerateInterpolator())
                .setOutInterpolator(DecelerateInterpolator())
                .setInDuration(300)
                .setOutDuration(200)
                .show()

        // With animations enabled the layout must contain R.id.bottomView: its card starts GONE
        // and is expanded 200 ms later by revealBottomCard, and a click on the BottomView
        // dismisses the whole builder.
        if(SupermarketApp.isAnimationEnabled()){
            val bottomView = view!!.findViewById<BottomView>(R.id.bottomView)
            bottomView.cardView.visibility = View.GONE
            bottomView.postDelayed({ revealBottomCard(bottomView) }, 200.toLong())
            bottomView.setOnClickListener { dismissSheet(builder,it) }
        }
        applyFontToViews(view as ViewGroup)

    }
    private fun dismissSheet(builder: DialogBuilder,view: View) {
        builder.dismiss()
    }

    /**
     * Uses the BT.601 luma weights 0.299, 0.587 and 0.114 on 0 to 255 channels and calls the color
     * dark when 1 - luma/255 is at least 0.35, i.e. luma up to 165.75; alpha is ignored. Example:
     * pure red has luma 76.2 and is dark; gray 170 gives 0.333 and is not.
     */
    fun isDarkColor(color: Int): Boolean {
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        val lum = 0.299 * red + 0.587 * green + 0.114 * blue
        return 1.0 - lum / 255.0 >= 0.35
    }
    /**
     * Multiplies red, green and blue by fraction, rounds, and caps each channel at 255 while
     * keeping alpha, so below 1 darkens and above 1 lightens. Example: (100, 200, 50) times 1.5
     * gives (150, 255, 75), since 300 is capped.
     */
    fun scaleColor(color:Int, fraction:Float): Int {
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        val alpha = Color.alpha(color)
        return Color.argb(alpha, Math.min(Math.round(red * fraction), 255), Math.min(Math.round(green * fraction), 255), Math.min(Math.round(blue * fraction), 255))
    }

    /**
     * Computed once, when AppUtils is first initialized, as ["yyyy", "MM", "dd"] in the default
     * locale; it keeps that day in a process that runs past midnight. getGregorianParts returns
     * this same instance to every caller, so callers must not modify it.
     */
    private val gregorianParts:Array<String> = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        .format(Date())
        .split("-")
        .toTypedArray()

    fun getGregorianParts(): Array<String> {
        return gregorianParts
    }

    /**
     * One-time snapshot of the Persian date in the zero-padded form getPersianDate builds.
     * getPersianDate reads no fields of this object, so calling it from this initializer does not
     * depend on declaration order.
     */
    private val persianParts:Array<String> = getPersianDate().split("/").
    toTypedArray()
    fun getPersianParts(): Array<String> {
        return persianParts
    }
    /**
     * Unlike getPersianParts, this is recomputed on every call.
     */
    fun getPersianToday():String{
        return getPersianDate()
    }

    /**
     * Builds a two-line label: weekday name, a newline, then day, month name and year, e.g.
     * "<weekday>\n5 <month> 1402". Today's Gregorian date is converted with CalendarDate; the
     * weekday and month names come from new PersianCalendar instances, the month name looked up by
     * CalendarDate's month number. The day is not zero-padded.
     */
    fun getPersianDateLabel():String{
        val todayGregorian = "" + getTodayGregorian()
        val parts = todayGregorian.split("/").toTypedArray()
        val todayPersian = CalendarDate()
        todayPersian.setGregorianDate(parts[0].toInt(),parts[1].toInt(),parts[2].toInt())
        val month = todayPersian.month()
        val dayStr = todayPersian.day().toString()
        val label = PersianCalendar().persianWeekDayName() + "\n" + dayStr+ " " + PersianCalendar().persianMonthName(month) + " " + todayPersian.year()
        return label
    }

    /**
     * Today as "yyyy/MM/dd", formatted as "yyyy-MM-dd" in the default locale and then
     * re-separated; the date helpers below split it on "/" and parse each part with toInt.
     * setFarsiLocale changes that default locale.
     */
    fun getTodayGregorian(): String{
        val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val time = dateFormat.format(Date())
        return time.replace("-".toRegex(), "/")
    }
    /**
     * Today's Persian date as zero-padded "yyyy/MM/dd": CalendarDate converts today's Gregorian
     * parts, and a month or day below 10 gets a leading "0", so month 5, day 3 gives "1402/05/03".
     * The padding keeps these strings in date order when compared as text and lets
     * getPersianDateLong read them as yyyymmdd.
     */
    fun getPersianDate():String{
        val todayGregorian = "" + getTodayGregorian()
        val parts = todayGregorian.split("/").toTypedArray()
        val todayPersian = CalendarDate()
        todayPersian.setGregorianDate(parts[0].toInt(),parts[1].toInt(),parts[2].toInt())
        var month: String = todayPersian.month().toString()
        var dayStr = todayPersian.day().toString()
        if(month.length<2){
            month = "0" + month
        }
        if(dayStr.length<2){
            dayStr = "0" + dayStr
        }
        val todayPersianStr = todayPersian.year().toString() + "/" + month + "/" + dayStr
        return todayPersianStr
    }

    /**
     * Removes the slashes, so "1402/05/03" becomes 14020503, which compares in date order.
     */
    fun getPersianDateLong(): Long {
        return getPersianDate().replace("/", "").toLong()
    }

    /**
     * e.g. "1402/05/03 - 09:07:05"; formatDateTimeAgo and getFileSafeTimestamp expect this shape.
     */
    fun getPersianDateTime(): String {
        return getPersianDate() + " - " + getCurrentTime()
    }

    /**
     * Only today's Persian year, as text, from the same conversion as getPersianDate.
     */
    fun getPersianYear():String{
        val todayGregorian = "" + getTodayGregorian()
        val parts = todayGregorian.split("/").toTypedArray()
        val todayPersian = CalendarDate()
        todayPersian.setGregorianDate(parts[0].toInt(),parts[1].toInt(),parts[2].toInt())
        val todayPersianStr = todayPersian.year().toString()
        return todayPersianStr
    }

    /**
     * Reads the column as text and parses it through normalizeNumber, so stored values with commas
     * or Persian digits still parse. A missing column (index -1) or unparsable text is caught and
     * gives 0f; SQL NULL becomes "0" and therefore 0f as well.
     */
    fun getFloatFromCursor(c: Cursor, col: String?): Float {
        var a1 = 0.0f
        try {
            val temp1 = normalizeNumber(c.getString(c.getColumnIndex(col)))
            if (temp1.length > 0) {
                val temp = temp1.toFloat()
                a1 = temp
            }
        } catch (e: Exception) {
        }
        return a1
    }

    /**
     * Prefers the text form when it contains a comma or parses to 0.0; otherwise it uses SQLite's
     * numeric read and falls back to the text when that read is 0.0. Example: "1,250" returns
     * 1250.0 from the first branch; "۱۲" parses as 12, but getDouble reads that non-numeric text
     * as 0.0, so the final fallback returns 12.0. Nothing is caught: a column missing from the
     * cursor makes getString throw.
     */
    fun getDoubleFromCursor(c: Cursor, col: String?): Double {
        val k = c.getString(c.getColumnIndex(col))
        if(k!=null&&k.contains(",")){
            return parseDecimal(k)
        }
        if(parseDecimal(k)==0.0){
            return parseDecimal(k)
        }
        val temp1 = c.getDouble(c.getColumnIndex(col))
        return if (temp1 == 0.0) parseDecimal(k) else temp1
    }
    /**
     * Column text for display or editing; "" when the column is missing or holds SQL NULL.
     */
    fun getCursorValue(cursor: Cursor, label: String): String {

        val index = cursor.getColumnIndex(label)
        if (index < 0) {
            return "";
        }
        // The listed amount and price columns are read through CursorReader.readAmount, every
        // other column through getString. String concatenation turns a null into the text "null",
        // which the check below maps to "".
        val declaredValue = when(label){
            "amount","sell_price_sub","buy_price","off","price","zarib","sell_price","sell_price2","sell_price_sub2","buy_price_sub"->{
                ("" + CursorReader.readAmount(cursor,label))
            }
            else ->{
                ("" + cursor.getString(cursor.getColumnIndex(label)))
            }
        }
        val value2 = declaredValue.trim()
        if (value2 == "null") {
            return ""
        }
        return "" + value2
    }
    /**
     * Lenient double parse: null, "", "null" and anything normalizeNumber cannot turn into a
     * number give 0.0. Commas, Persian digits and Arabic separators are accepted, e.g. "۱٬۲۵۰"
     * gives 1250.0.
     */
    fun parseDecimal(value: String?): Double {
        var result = 0.0
        if (value != null) {
            try {
                if (value.length != 0 && value != "null") {
                    result = normalizeNumber(value).toDouble()
                }
            } catch (e: Exception) {
            }
        }
        return result
    }

    /**
     * Unlike parseDecimal, this and the Int and Long versions use normalizeDigits only, so Persian
     * digits are accepted but thousands separators are not: "1,000" gives 0. Because
     * normalizeDigits also turns "/" into ".", parseFloatValue("2/5") is 2.5.
     */
    fun parseFloatValue(value: String?): Float {
        var result = 0.0f
        if (value != null) {
            try {
                if (value.length != 0 && value != "null") {
                    result = normalizeDigits(value.trim()).toFloat()
                }
            } catch (e: Exception) {
            }
        }
        return result
    }

    /**
     * toInt rejects fractions and out-of-range values, so "12.5" and "3000000000" both give 0, as
     * do null, "" and "null", while "۱۲" gives 12.
     */
    fun parseIntValue(value: String?): Int {
        var result = 0
        if (value != null) {
            try {
                if (value.length != 0 && value != "null") {
                    result = normalizeDigits(value.trim()).toInt()
                }
            } catch (e: Exception) {
            }
        }
        return result
    }

    /**
     * Same rules for Long: more than 19 digits, or any non-digit apart from a leading sign, gives
     * 0. parseTimeToMillis, extractNumber and parseDigitsToLong strip other characters before
     * calling it.
     */
    fun parseLongValue(value: String?): Long {
        var result = 0L
        if (value != null) {
            try {
                if (value.length != 0 && value != "null") {
                    result = normalizeDigits(value.trim()).toLong()
                }
            } catch (e: Exception) {
            }
        }
        return result
    }

    /**
     * Column text through normalizeDigits, trimmed and parsed; a missing column, SQL NULL (which
     * normalizeDigits turns into "") or a fractional value all end as 0.
     */
    fun getLongFromCursor(c: Cursor, col: String?): Long {
        var a1 = 0L
        try {
            a1 = normalizeDigits(c.getString(c.getColumnIndex(col))).trim().toLong()
        } catch (e: Exception) {
        }
        return a1
    }

    /**
     * Int version of getLongFromCursor; values beyond the Int range give 0 rather than wrapping.
     */
    fun getIntFromCursor(c: Cursor, col: String?): Int {
        var a1 = 0
        try {
            a1 = normalizeDigits(c.getString(c.getColumnIndex(col))).trim({ it <= ' ' }).toInt()
        } catch (e: Exception) {
        }
        return a1
    }

    /**
     * Reads the value as a string first, so a JSON number and a numeric string with Persian digits
     * both parse; a missing key or JSON null gives 0 because isNull is true for both.
     */
    fun getOptInt(ob: JSONObject, col: String?): Int {
        try {
            if (!ob.isNull(col)) {
                return parseIntValue(ob.getString(col))
            }
        } catch (e: Exception) {
        }
        return 0
    }

    /**
     * Here the key, not the value, goes through normalizeDigits; the value comes from
     * JSONObject.getLong, which also accepts numeric strings. Missing, null or unconvertible
     * values give 0.
     */
    fun getOptLong(ob: JSONObject, col: String?): Long {
        var a1:Long = 0
        try {
            val col2 = normalizeDigits(col)
            if (!ob.isNull(col2)) {
                a1 = ob.getLong(col2)
            }
        } catch (e: Exception) {
            e.message
        }
        return a1
    }

    /**
     * A missing key, JSON null, or a value getDouble cannot convert gives 0.0; unlike
     * parseDecimal, no digit or separator normalization happens.
     */
    fun getOptDouble(ob: JSONObject, col: String?): Double {
        var a1 = 0.0
        try {
            if (!ob.isNull(col)) {
                a1 = ob.getDouble(col)
            }
        } catch (e: Exception) {
        }
        return a1
    }

    /**
     * A missing key or JSON null gives "" instead of the text "null"; NUL characters (U+0000) are
     * removed from the string.
     */
    fun getOptString(ob: JSONObject, col: String?): String {
        var a1 = ""
        try {
            if (!ob.isNull(col)) {
                a1 = ob.getString(col)
                a1 = a1.replace("\u0000", "")
            }
        } catch (e: Exception) {
        }
        return a1
    }

    /**
     * The element must already be a JSON string: a numeric element fails the cast and, like an
     * out-of-range index, gives 0. The text is normalized for Persian digits and trimmed before
     * toLong.
     */
    fun getArrayLong(ar2: JSONArray, i: Int): Long {
        var a1:Long = 0
        try {
            val k = ar2.get(i) as String
            a1 = normalizeDigits(k).trim({ it <= ' ' }).toLong()
        } catch (e: Exception) {
        }
        return a1
    }

    /**
     * A string element parsed through normalizeNumber, so commas and Arabic separators are
     * allowed; non-string elements give 0.0.
     */
    fun getArrayDouble(ar2: JSONArray, i: Int): Double {
        var a1 = 0.0
        try {
            val k = ar2.get(i) as String
            a1 = normalizeNumber(k).toDouble()
        } catch (e: Exception) {
        }
        return a1
    }

    /**
     * Trimmed string element; a number, a nested value or a bad index gives "".
     */
    fun getArrayString(ar2: JSONArray, i: Int): String {
        var s = ""
        try {
            val k = ar2.get(i) as String
            s = k.trim({ it <= ' ' })
        } catch (e: Exception) {
        }
        return s
    }

    /**
     * Epoch milliseconds to "yyyy/MM/dd HH:mm:ss" in the device's time zone and default locale;
     * the three-letter year pattern still prints a four-digit year. formatPersianDateTime splits
     * this output at the space.
     */
    fun formatDateTime(timestamp: Long): String {
        val f: DateFormat = SimpleDateFormat("yyy/MM/dd HH:mm:ss")
        val cal = Calendar.getInstance()
        cal.timeInMillis = timestamp
        return f.format(cal.time)
    }

    /**
     * Reduces a date/time string to the digits of its date part as one Long. Persian digits are
     * converted first, and only the part before the first "-" is kept. Example: "1402/05/03 -
     * 09:07" becomes "1402.05.03 ", then 14020503. Null, or text of one character or less, gives
     * 0.
     */
    fun parseTimeToMillis(timestamp: String?): Long {
        var timestamp = timestamp
        timestamp = normalizeDigits(timestamp)
        if (timestamp == null || timestamp.length <= 1) {
            return 0
        }
        if (timestamp.contains("-")) {
            val cols = timestamp.split("-".toRegex()).toTypedArray()
            timestamp = cols[0]
        }
        var a1 = ""
        if (!timestamp.isNullOrEmpty()) {
            a1 = timestamp.replace("-", "")
            a1 = a1.trim({ it <= ' ' })
            a1 = a1.replace(":", "")
            a1 = a1.replace("\\D+".toRegex(), "")
        }
        return AppUtils.parseLongValue(a1)
    }

    // Keeps only the digits of the value, after removing dashes and trimming
    fun extractNumber(value: String?): Long {
        // Example: "12-34 ab5" becomes "1234 ab5", then the digits "12345", so 12345; null, empty
        // or digit-free text gives 0, since parseLongValue("") is 0.
        if (value != null && value.length >= 1) {
            val digits = value.replace("-".toRegex(), "").trim({ it <= ' ' })
            return parseLongValue(digits.replace("\\D+".toRegex(), ""))
        }
        return 0
    }

    /**
     * Expects a Gregorian "yyyy-MM-dd HH:mm:ss" string whose date and time are separated by a
     * space. Empty text, text without a space, or a date containing "0000" gives "", and any later
     * parse failure is caught and also gives "".
     */
    fun formatDateWithTime(date: String, returnReadableMode: Boolean = true, english: Boolean = false): String {
        try {
            if (date.length == 0) {
                return ""
            }
            if (!date.contains(" ")) {
                return ""
            }
            val dateTimeParts = date.split(" ").toTypedArray()
            val dateName = dateTimeParts[0]
            val timeName = dateTimeParts[1]
            if (dateName.contains("0000")) {
                return ""
            }
            val dateFormat: DateFormat = SimpleDateFormat("yyyy/MM/dd")
            val toDay = dateFormat.format(Date())
            // In readable mode a date equal to today, compared as "yyyy/MM/dd" in the default
            // locale, returns the today_remark string plus the time without conversion.
            if (returnReadableMode) {
                val k = dateName.replace("-", "/")
                if (k == toDay) {
                    return SupermarketApp.context.getString(R.string.today_remark) + " " + timeName
                }
            }
            // Other dates are converted to Persian without zero padding; english only decides the
            // order, "1402/5/3 - 10:20:00" when true and "10:20:00 - 1402/5/3" when false.
            val todayPersian = CalendarDate()
            val parts = dateName.split("-").toTypedArray()
            todayPersian.setGregorianDate(parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
            return if (english) {
                todayPersian.year().toString() + "/" + todayPersian.month() + "/" + todayPersian.day() + " - " + timeName
            } else {
                timeName + " - " + todayPersian.year() + "/" + todayPersian.month() + "/" + todayPersian.day()
            }
        } catch (e: Exception) {
            return ""
        }
    }

    /**
     * Gregorian date with "-" or "/" separators to an unpadded Persian "y/m/d". Empty text or any
     * "0000" gives "". Nothing is caught: a trailing time such as "2023-05-01 10:00" leaves "01
     * 10:00" in parts[2], whose toInt throws, and text with neither separator fails on parts[1].
     */
    fun formatDate(date: String): String {
        if (date.length == 0) {
            return ""
        }
        if (date.contains("0000")) {
            return ""
        }
        var sep = "-"
        if (date.contains("-")) {
        } else {
            if (date.contains("/")) {
                sep = "/"
            } else {
            }
        }
        val todayPersian = CalendarDate()
        val parts = date.split(sep).toTypedArray()
        todayPersian.setGregorianDate(parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
        return todayPersian.year().toString() + "/" + todayPersian.month() + "/" + todayPersian.day()
    }

    /**
     * Relative label for an epoch-ms timestamp. Differences are whole units of now - timestamp
     * truncated toward zero, so a past timestamp is positive and uses the next_* strings, and a
     * future one is negative and uses prev_* with the absolute value. The first branch whose
     * condition holds wins: 10 days ago gives weeks 1 with days at least 6, so "1 " plus
     * next_weeks; 45 minutes ago gives "45 " plus next_minutes; under a minute gives
     * moments_remark.
     */
    fun formatTimeAgo(timestamp: Long): String {

        val now = System.currentTimeMillis()

        val diffMinutes = (now - timestamp) / 60000
        val diffHours = diffMinutes / 60
        val diffDays = diffHours / 24
        val diffWeeks = diffDays / 7
        val diffMonths = diffDays / 30
        val diffYears = diffDays / 365

        val app = SupermarketApp

        if(diffYears!=0L&&diffMonths>=12){
            if (diffYears < 0) {return Math.abs(diffYears).toString() + " " + app.context.getString(R.string.prev_years)}
            else {return diffYears.toString() + " " + app.context.getString(R.string.next_years)}
        }else if(diffMonths!=0L&&diffWeeks>=4){
            if (diffMonths < 0) {return Math.abs(diffMonths).toString() + " " + app.context.getString(R.string.prev_months)}
            else {return diffMonths.toString() + " " + app.context.getString(R.string.next_months)}
        }else if(diffWeeks!=0L&&diffDays>=6){
            if (diffWeeks < 0) {return Math.abs(diffWeeks).toString() + " " + app.context.getString(R.string.prev_weeks)}
            else {return diffWeeks.toString() + " " + app.context.getString(R.string.next_weeks)}
        }else if(diffDays!=0L){
            if (diffDays < 0) {return Math.abs(diffDays).toString() + " " + app.context.getString(R.string.prev_days)}
            else {return diffDays.toString() + " " + app.context.getString(R.string.next_days)}
        }else if(diffHours!=0L){
            if (diffHours < 0) {return Math.abs(diffHours).toString() + " " + app.context.getString(R.string.prev_hours)}
            else {return diffHours.toString() + " " + app.context.getString(R.string.next_hours)}
        }else if(diffMinutes!=0L){
            if (diffMinutes < 0) {return Math.abs(diffMinutes).toString() + " " + app.context.getString(R.string.prev_minutes)}
            else {return diffMinutes.toString() + " " + app.context.getString(R.string.next_minutes)}
        }else{
            return app.context.getString(R.string.moments_remark)
        }

    }
    /**
     * Parses the "yyyy/MM/dd - HH:mm:ss" Persian form that getPersianDateTime produces, sets the
     * converted Gregorian date and the given time in a Calendar, and returns formatTimeAgo of it.
     * Spaces are removed from both halves; a missing seconds field or any other parse error is
     * caught, logged and gives "".
     */
    fun formatDateTimeAgo(datetime: String): String {
        try {
            val date = datetime.split("-")[0].replace(" ", "")
            val time = datetime.split("-")[1].replace(" ", "")

            val calendarPersian = Calendar.getInstance()

            val todayPersian = CalendarDate()
            val parts = date.split("/").toTypedArray()
            todayPersian.setPersianDate(parts[0].toInt(), parts[1].toInt(), parts[2].toInt())


            calendarPersian.set(Calendar.YEAR, todayPersian.year())
            // Calendar months are 0-based; the millisecond field keeps the value from getInstance.
            calendarPersian.set(Calendar.MONTH, todayPersian.month() - 1)
            calendarPersian.set(Calendar.DAY_OF_MONTH, todayPersian.day())


            val timeParts = time.split(":")
            calendarPersian.set(Calendar.HOUR_OF_DAY, timeParts[0].toInt())
            calendarPersian.set(Calendar.MINUTE, timeParts[1].toInt())
            calendarPersian.set(Calendar.SECOND, timeParts[2].toInt())


            val timestamp = calendarPersian.timeInMillis

            val retVal = formatTimeAgo(timestamp)
            return retVal
        } catch (e: Exception) {
            Log.i("wevcwevwe", e.message.toString())
            return ""
        }
    }

    // Days between the given date and today, negative when the date is after today
    fun daysFromToday(date: String, dateType: Int): Long {
        try {
            // Any dateType other than MyDateView.typePersian is read as a Gregorian "y/m/d"; any
            // parse error returns 0.
            if (dateType == MyDateView.typePersian) {
                val parts = date.split("/".toRegex()).toTypedArray()
                val persianDate = PersianDate()
                persianDate.setShYear(parts[0].toInt())
                persianDate.setShMonth(parts[1].toInt())
                persianDate.setShDay(parts[2].toInt())
                val days = persianDate.getDayUntilToday()
                return if (persianDate.after(PersianDate())) -days else days
            }
            val parts = date.split("/".toRegex()).toTypedArray()
            val persianDate = PersianDate()
            persianDate.setGrgYear(parts[0].toInt())
            persianDate.setGrgMonth(parts[1].toInt())
            persianDate.setGrgDay(parts[2].toInt())
            val days = persianDate.getDayUntilToday()
            return if (persianDate.after(PersianDate())) -days else days
        } catch (e: Exception) {
            return 0
        }
    }

    /**
     * Persian "y/m/d" to the epoch milliseconds of 00:00:00 that day in the default time zone, via
     * PersianDate.toGregorian, whose array is read as year, month, day. Malformed input throws to
     * the caller.
     */
    fun persianDateToMillis(persianDate: String): Long {
        // مثلاً "1397/4/4"
        val parts = persianDate.split("/".toRegex())
        val persian = PersianDate()
        val miladi: IntArray = persian.toGregorian(
            parts[0].toInt(), parts[1].toInt(),
            parts[2].toInt()
        )

        val gc = Calendar.getInstance(TimeZone.getDefault())
        // Calendar months are 0-based, hence miladi[1] - 1; hour, minute and second are set to
        // zero.
        gc.set(miladi[0], miladi[1] - 1, miladi[2], 0, 0, 0)

        return gc.timeInMillis
    }

    /**
     * Drops "/", "-", ":" and spaces and parses the rest, so "1402/05/03 10:20" gives
     * 140205031020. Any other character, "." included, makes parseLongValue return 0, as do null
     * and empty input.
     */
    fun parseDigitsToLong(digits: String?): Long {
        var digits = digits
        if (digits == null || digits.length == 0) {
            return 0
        }
        var cuttedDate = digits.replace("/", "")
        cuttedDate = cuttedDate.replace("-", "")
        cuttedDate = cuttedDate.replace(":", "")
        cuttedDate = cuttedDate.replace(" ", "")
        return parseLongValue(cuttedDate)
    }

    /**
     * A missing key or JSON null gives a new empty array, and a value of another type makes
     * getJSONArray throw, which is also answered with an empty array, so the caller never gets
     * null.
     */
    fun getOptJsonArray(ob: JSONObject, col: String?): JSONArray {
        var a1 = JSONArray()
        try {
            if (!ob.isNull(col)) {
                a1 = ob.getJSONArray(col)
            }
        } catch (e: Exception) {
            return JSONArray()
        }
        return a1
    }

    /**
     * Same contract for objects: missing, null or non-object values give a new empty JSONObject.
     */
    fun getOptJsonObject(ob: JSONObject, col: String?): JSONObject {
        var a1 = JSONObject()
        try {
            if (!ob.isNull(col)) {
                a1 = ob.getJSONObject(col)
            }
        } catch (e: Exception) {
            e.message
            return JSONObject()
        }
        return a1
    }

    /**
     * Malformed text silently gives an empty array.
     */
    fun parseJsonArray(jsn: String): JSONArray {
        var ja = JSONArray()
        try {
            ja = JSONArray(jsn)
        } catch (e: Exception) {
        }
        return ja
    }

    /**
     * Malformed text gives an empty object and logs the offending string at info level.
     */
    fun parseJsonObject(jsn: String): JSONObject {
        var jo = JSONObject()
        try {
            jo = JSONObject(jsn)
        } catch (e: Exception) {
            Log.i("ewgf23g312", "string = " + jsn)
        }
        return jo
    }

    /**
     * Accepts null; null or malformed input is caught and gives an empty object.
     */
    fun parseJsonObjectSafe(jsn: String?): JSONObject {
        var jo = JSONObject()
        try {
            jo = JSONObject(jsn)
        } catch (e: Exception) {
            e.message
        }
        return jo
    }

    /**
     * @return the Persian date of the timestamp with its time, "yyyy/M/d - HH:mm:ss" or "HH:mm:ss - yyyy/M/d"
     */
    fun formatPersianDateTime(dateTime: Long,returnHourFirst:Boolean = false): String {
        val ch = formatDateTime(dateTime)
        val yearDay = ch.split(" ").toTypedArray()[0]
        val time = ch.split(" ").toTypedArray()[1]
        val time2 = normalizeDigits(time)
        val todayPersian = CalendarDate()
        val parts = yearDay.split("/").toTypedArray()
        todayPersian.setGregorianDate(parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
        val day: String = ""+todayPersian.year() + "/"+todayPersian.month() + "/"+todayPersian.day()
        if(returnHourFirst){
            return "$time2 - $day"
        }
        return "$day - $time2"
    }

    /**
     * Maps the Extended Arabic-Indic (Persian) digits U+06F0 to U+06F9 to ASCII 0 to 9 and every
     * "/" to "."; the Arabic-Indic digits U+0660 to U+0669 are left alone. Null and the literal
     * text "null" both give "", which the parse* helpers then turn into 0.
     */
    fun normalizeDigits(inputStr: String?): String {
        if (inputStr == null) {
            return ""
        }
        if (inputStr == "null") {
            return ""
        }
        var    dateSrc = inputStr
            .replace("\u06f0", "0")
            .replace("\u06f1", "1")
            .replace("\u06f2", "2")
            .replace("\u06f3", "3")
            .replace("\u06f4", "4")
            .replace("\u06f5", "5")
            .replace("\u06f6", "6")
            .replace("\u06f7", "7")
            .replace("\u06f8", "8")
            .replace("\u06f9", "9")
        // Because of this line, a date like "1402/05/03" comes out as "1402.05.03", so callers
        // that need to split on "/" must do so before normalizing.
        dateSrc = dateSrc.replace("/", ".")
        return dateSrc
    }

    /**
     * Shows the loading dialog, asks the server for a phone number with ContactUsKeyCRequest and
     * opens a WhatsApp chat with it; on failure the error toast is shown and the dialog dismissed.
     * The response body is inserted into the chat URL as is.
     */
    fun sendWhatsapp(activity: Activity){
        val loading = createLoadingDialog(activity, false)

        val responseListener =
            Response.Listener<String> { phone -> openWhatsappChat(loading,activity, phone) }
        val errorListener =
            Response.ErrorListener { er ->
                handleWhatsappError(
                    activity,
                    loading,
                    er
                )
            }
        val loginRequest: ContactUsKeyCRequest = ContactUsKeyCRequest(responseListener, errorListener)
        loginRequest.setRetryPolicy(DefaultRetryPolicy(35000, 1, 1.0f))
        SupermarketApp.addToRequestQueue(loginRequest,"")
    }

    private fun handleWhatsappError(activity: Activity,loading:Dialog, er: VolleyError) {
        showVolleyError(activity, er)
        dismissSafely(loading)
    }

    /**
     * The dialog is dismissed before starting the activity; if no app can open the URL, the catch
     * shows whatsapp_error.
     */
    private fun openWhatsappChat(loading: Dialog,activity: Activity,contact:String?){
        dismissSafely(loading)
        try {
            val url = "https://api.whatsapp.com/send?phone=$contact"
            val i = Intent(Intent.ACTION_VIEW)
            i.setData(Uri.parse(url))
            activity.startActivity(i)
        } catch (e: java.lang.Exception) {
            dismissSafely(loading)
            showToast(activity,activity.getString(R.string.whatsapp_error))
        }
    }

    /**
     * Requested below API 33 through permissionsForSdk.
     */
    private var storagePermissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * Requested on API 33+, where the READ_MEDIA_* permissions replace the storage pair.
     */
    private var mediaPermissions = arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_AUDIO,
        Manifest.permission.READ_MEDIA_VIDEO
    )

    /**
     * Chooses the array at each call from SDK_INT; 33 is the same cut-off checkStoragePermission
     * uses through VERSION_CODES.TIRAMISU.
     */
    val permissionsForSdk: Array<String>
        get() = if (Build.VERSION.SDK_INT >= 33)  mediaPermissions else storagePermissions

    /**
     * Writes the bitmap as JPEG at quality 60 into SupermarketApp.imageDir, creating the directory
     * and replacing any file of the same name; a null bitmap does nothing. If an exception occurs
     * while writing, the partial file is deleted.
     */
    fun saveBitmapToFile(bitmap: Bitmap?, filename: String) {
        if (bitmap == null) {
            return
        }
        val mediaStorageDir = File(SupermarketApp.imageDir)
        mediaStorageDir.mkdirs()
        val file = File(mediaStorageDir, filename)
        if (file.exists()) {
            file.delete()
        }
        try {
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out)
                out.flush()
            }
            // The modification time is stamped explicitly after the stream is closed.
            file.setLastModified(System.currentTimeMillis())
        } catch (e: Exception) {
            file.delete()
        }
    }

    /**
     * Recursive digit sum: 14 gives sumDigits(1) + 4 = 5, and 987 gives (9 + 8) + 7 = 24, not
     * reduced further. Values below 10, negatives included, are returned unchanged.
     */
    fun sumDigits(n: Int): Int {
        var sum = n
        if (n >= 10) {
            sum = sumDigits(n / 10) + n % 10
        }
        return sum
    }

    /**
     * Luhn-style check after removing "-" and spaces. Digits at odd 1-based positions from the
     * left are doubled and their digit sums added, so a 7 there counts as 14, i.e. 5; digits at
     * even positions are added as they are. The number passes when the total is a multiple of 10.
     * For 16-digit numbers this doubles the same digits as the usual right-to-left Luhn rule.
     */
    fun isValidCardNumber(cardNumber: String?): Boolean {
        var cardNumber = cardNumber
        if (cardNumber != null) {
            cardNumber = cardNumber.replace("-", "").replace(" ", "")
        }
        // Any non-digit character left after the removals rejects the number.
        if (!TextUtils.isDigitsOnly(cardNumber)) {
            return false
        }
        val n = cardNumber!!.length
        var sum: Long = 0
        for (i in 1..n) {
            if (i % 2 == 0) {
                val digit = parseIntValue(cardNumber.substring(i - 1, i))
                sum += sumDigits(digit).toLong()
            } else {
                val digit = parseIntValue(cardNumber.substring(i - 1, i)) * 2
                sum += sumDigits(digit).toLong()
            }
        }
        return sum % 10 == 0L
    }

    /**
     * Literal replacement of the first occurrence, whereas String.replaceFirst would treat
     * toReplace as a regex: replaceFirst("a.b.c", ".", "-") gives "a-b.c". No match returns str
     * unchanged; an empty toReplace matches at 0 and prepends replacement.
     */
    fun replaceFirst(str: String, toReplace: String, replacement: String): String {
        val pos = str.indexOf(toReplace)
        if (pos > -1) {
            val prefix = str.substring(0, pos)
            val postfix = str.substring(pos + toReplace.length)
            return prefix + replacement + postfix
        } else {
            return str
        }
    }

    /**
     * Opens a chooser that sends the URI as image/jpeg; any exception while building or starting
     * it shows app_error.
     */
    fun shareImage(activity: Activity, uri: Uri?) {
        try {
            val mShareIntent = Intent(Intent.ACTION_SEND)
            mShareIntent.type = "image/jpeg"
                mShareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            activity.startActivity(Intent.createChooser(mShareIntent, activity.getString(R.string.sharepic)))
        } catch (ex: Exception) {
            showToast(activity,activity.getString(R.string.app_error))
        }
    }

    /**
     * The content URI comes from FileProvider with authority "<package>.provider", which must
     * match a provider declared in the manifest whose paths cover path. getUriForFile runs before
     * the existence check and throws IllegalArgumentException for a path outside those roots. A
     * missing file shows error_can_not_save_pdf.
     */
    fun sharePdf(activity: Activity,path:String){
        val shareIntent = Intent(Intent.ACTION_SEND)
        var uri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", File(path))
        var file = File(path)
        if(file.exists()) {
            shareIntent.type = "application/pdf"
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            activity.startActivity(Intent.createChooser(shareIntent,activity.getString(R.string.sharereport)))
        }else {
            showToast(activity,activity.getString(R.string.error_can_not_save_pdf))
        }
    }

    /**
     * Returns a base name without ".pdf" whose PDF does not exist yet in filepath, trying name,
     * name(1), name(2) and so on recursively; filepath is concatenated directly, so it must end
     * with a separator. Example: with "report.pdf" and "report(1).pdf" present, the calls for cnt
     * 0 and 1 find files, cnt 2 does not and returns "report(2)", which passes back up unchanged.
     */
    fun makeUniqueFileName(filepath:String, fileX: String, cnt: Int): String{
        var pdfFile: File? = null
        var file = fileX
        if (cnt == 0) {
            pdfFile = File(filepath + file + ".pdf")
        } else {
            pdfFile = File(filepath + file + "(" + cnt + ").pdf")
        }

        if (pdfFile.exists()) {
            file = makeUniqueFileName(filepath, file, cnt + 1)
        } else {
            if (cnt != 0) {
                file = file + "(" + cnt + ")"
            }
        }
        return file
    }

    /**
     * Removes spaces, "/" and ":" and turns the remaining "-" into "_", so "1402/05/03 - 09:07:05"
     * becomes "14020503_090705".
     */
    fun getFileSafeTimestamp():String{
        return getPersianDateTime().replace(" ","").replace("/","").replace(":","").replace("-","_")
    }

    /**
     * Reads the R.string.config resource, Base64-decodes it with the platform default charset and
     * parses it. A malformed payload throws JSONException, and invalid Base64 throws
     * IllegalArgumentException from Base64.decode.
     */
    @Throws(JSONException::class)
    fun loadConfigJson(): JSONObject {
        val app = SupermarketApp
        val res = app.context.resources

        // متن JSON (که در Base64 ذخیره شده)
        val base64Json = res.getString(R.string.config)

        // رمزگشایی Base64 → متن JSON
        val decodedJson = String(Base64.decode(base64Json, Base64.DEFAULT), Charset.defaultCharset())

        // تبدیل به JSONObject
        return JSONObject(decodedJson)
    }

    /**
     * Recursively mirrors sourceLocation into targetLocation: directories are created as needed
     * and files are copied in 1 KB chunks, overwriting existing targets. Streams are closed by use
     * even when a copy throws, and exceptions propagate to the caller.
     */
    fun copyDirectory(sourceLocation: File, targetLocation: File) {
        if (sourceLocation.isDirectory) {
            if (!targetLocation.exists()) {
                targetLocation.mkdirs()
            }
            val children = sourceLocation.list()
            val size = sourceLocation.listFiles().size
            for (i in 0 until size) {
                val nSource = File(sourceLocation, children[i])
                val nTarget = File(targetLocation, children[i])
                copyDirectory(nSource, nTarget)
            }
        } else {
            val `in`: InputStream = FileInputStream(sourceLocation)
            `in`.use {
                val out: OutputStream = FileOutputStream(targetLocation)
                out.use {
                    val buf = ByteArray(1024)
                    var len: Int
                    while ((`in`.read(buf).also { len = it }) > 0) {
                        out.write(buf, 0, len)
                    }
                }
            }
        }
    }

    /**
     * Copies through one FileChannel.transferTo call over the whole source size; FileOutputStream
     * creates or truncates destination, and closing the streams through use also closes their
     * channels.
     */
    fun copyFile(source: File, destination: File) {
        val inStream = FileInputStream(source)
        inStream.use {
            val outStream = FileOutputStream(destination)
            outStream.use {
                val src: FileChannel = inStream.getChannel()
                val dst: FileChannel = outStream.getChannel()
                src.transferTo(0, src.size(), dst)
            }
        }
    }

    /**
     * Deletes children depth-first and then the item itself. The result reports only the top item,
     * so a child that could not be deleted shows up as false because its non-empty parent
     * directory cannot be removed.
     */
    fun deleteRecursively(fileOrDirectory: File): Boolean {
        if (fileOrDirectory.isDirectory) for (child in fileOrDirectory.listFiles()) deleteRecursively(child)
        return fileOrDirectory.delete()
    }

    /**
     * True when the platform reports an active network that is connected or still connecting; it
     * does not test whether any server is reachable.
     */
    fun isNetworkConnected(): Boolean {
        val app = SupermarketApp
        val cm = app.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no CALL_PHONE permission is
     * needed; an empty number shows phone_404 instead. Without a dialer app, startActivity throws
     * to the caller.
     */
    fun dialNumber(context: Activity, phoneNumber: String) {
        if (phoneNumber.length == 0) {
            showToast(context,context.getString(R.string.phone_404))
            return
        }
        val phoneIntent = Intent(Intent.ACTION_DIAL)
        phoneIntent.data = Uri.parse("tel:$phoneNumber")
        context.startActivity(phoneIntent)
    }

    fun isNumeric(s: String): Boolean {
        return try {
            s.toDouble()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * An app-wide MODE_NIGHT_YES or MODE_NIGHT_NO set through AppCompatDelegate decides on its
     * own; any other mode, such as follow-system or unspecified, falls back to the night bits of
     * the context's current configuration.
     */
    fun isNightMode(context: Context): Boolean {
        val nightMode = AppCompatDelegate.getDefaultNightMode()
        if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
            return true
        }
        if (nightMode == AppCompatDelegate.MODE_NIGHT_NO) {
            return false
        }
        return (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Plain-text chooser with an empty subject; startActivity is not wrapped in a try here.
     */
    fun shareText(context: Context, text: String?) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "")
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.text_shear)))
    }

    /**
     * The clip label is the copyName string; text may be null.
     */
    fun copyToClipboard(context: Context, text: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(""+context.getString(R.string.copyName), text)
        clipboard.setPrimaryClip(clip)
    }

    fun showMessage(activity: Activity,messageID: Int){
        showToast(activity,activity.getString(messageID))
    }

    /**
     * Asks the input method to show the keyboard for the currently focused view; with no focus, or
     * any other failure, the exception is caught and nothing happens.
     */
    fun showKeyboard(activity: Activity){
        try {
            val imm =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val focus = activity.getCurrentFocus()
            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT)
        } catch (e: Exception) {

        }
    }

    /**
     * Null-tolerant dismiss that swallows exceptions, such as one from a dialog whose window is
     * already gone; every dialog-showing network helper here calls it on both its success and
     * error paths.
     */
    fun dismissSafely(loading: Dialog?) {
        if(loading!=null) {
            try {
                loading.dismiss()
            } catch (e: Exception) {}
        }
    }

    /**
     * Sets the process-wide default Locale to Persian and updates the activity's resources.
     * Formatters in this object built with Locale.getDefault() or no locale, such as
     * getTodayGregorian, formatDateTime and formatDateWithTime, use it from then on.
     */
    fun setFarsiLocale(activity: Activity){
        val locale = Locale("fa")
        Locale.setDefault(locale)
        val config = activity.resources.configuration
        config.setLocale(locale)
        activity.resources.updateConfiguration(config, activity.resources.displayMetrics)
    }

    /**
     * Accepts a data URI such as "data:image/png;base64,..." or bare Base64: everything up to the
     * first comma is dropped, and with no comma indexOf gives -1 so the whole string is decoded.
     * Fewer than 5 characters gives null, as does data BitmapFactory cannot decode; invalid Base64
     * throws IllegalArgumentException.
     */
    fun decodeBase64Image(base64Image: String): Bitmap? {
        if(base64Image.length<5){
            return null
        }
        val commaIndex = base64Image.indexOf(",")
        val pureBase64 = base64Image.substring(commaIndex + 1) // remove the "data:...;base64," prefix
        val decodedBytes = Base64.decode(pureBase64, Base64.NO_WRAP)
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
    }

    /**
     * Compresses into memory with the given format and quality and returns Base64 without line
     * breaks or a data-URI prefix; decodeBase64Image accepts this output because it has no comma.
     * format must be non-null.
     */
    fun encodeBitmapBase64(bitmap: Bitmap, format: Bitmap.CompressFormat?, quality: Int): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(format!!, quality, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        return Base64.encodeToString(byteArray, Base64.NO_WRAP)
    }

    /**
     * Lighter than parseDecimal: Persian digits, "/" as decimal point, commas and U+066C are
     * handled, but direction marks, quotes and U+066B are not; anything unparsable gives 0.0.
     */
    fun parseNumber(string: String): Double {
        return try {
            normalizeDigits(string).replace(",", "").replace("\u066c", "").toDouble()
        } catch (e: Exception) {
            0.0
        }
    }

    /**
     * Opens the messaging app on an smsto: URI with the body prefilled under "sms_body" and the
     * number under "address"; the user sends the message, so SEND_SMS is not needed here. If no
     * app handles it, send_sms_error is shown.
     */
    fun sendSms(activity: Activity, phoneNumber: String, message: String?) {
        try{
            val smsIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phoneNumber"))
            smsIntent.putExtra("sms_body", message)
            smsIntent.putExtra("address", phoneNumber)
            activity.startActivity(smsIntent)
        }catch (e:Exception){
            showMessage(activity, R.string.send_sms_error)
        }
    }

    /**
     * Chooser for a mailto: intent to emailAddress with the fixed subject "Subject" and a body
     * holding the emailHeader string and the app version.
     */
    fun sendEmail(activity: Activity, emailAddress: String?) {
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject")
        emailIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.emailHeader) + " : ${SupermarketApp.appVersion()}")

        activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.sendEmail)))
    }

    /**
     * Fetches the support address with ContactUsKeyFRequest; an empty response falls back to a
     * built-in address. The loading dialog is dismissed on both the success and error paths.
     */
    fun sendEmailRequest(activity: Activity){
        val loading = createLoadingDialog(activity,false)
        val responseListener = Response.Listener<String> { email ->
            dismissSafely(loading)
            if (email.length > 0) {
                sendEmail(activity,"" + email)
            } else {
                sendEmail(activity,"support@shop.example")
            }
        }
        val errorListener = Response.ErrorListener { er ->
            showVolleyError(activity, er)
            dismissSafely(loading)
        }
        val loginRequest: ContactUsKeyFRequest = ContactUsKeyFRequest(responseListener, errorListener)
        loginRequest.setRetryPolicy(DefaultRetryPolicy(35000, 1, 1.0f))
        SupermarketApp.addToRequestQueue(loginRequest,"")
    }

    /**
     * Fetches a link with AppLinkRequest under a shorter policy, 10 s with one retry of 20 s, and
     * opens it through openReceivedLink.
     */
    fun openAppLink(activity: Activity){
        val loading = createLoadingDialog(activity,false)
        val responseListener =
            Response.Listener<String> { link -> openReceivedLink(loading, activity, link) }
        val errorListener =
            Response.ErrorListener { er ->
                handleAppLinkError(
                    activity,
                    loading,
                    er
                )
            }
        val loginRequest: AppLinkRequest = AppLinkRequest(responseListener, errorListener)
        loginRequest.setRetryPolicy(DefaultRetryPolicy(10000, 1, 1.0f))
        SupermarketApp.addToRequestQueue(loginRequest,"")
    }

    /**
     * A response shorter than 2 characters counts as no link: a message is shown and nothing
     * opens. Unlike openLink, startActivity is not wrapped in a try here.
     */
    private fun openReceivedLink(loading: Dialog, activity: Activity, link: String) {
        dismissSafely(loading)
        if (link.length < 2) {
            showMessage(activity, 2131954205)
            return
        }
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(link)
        activity.startActivity(intent)
    }

    private fun handleAppLinkError(activity: Activity,loading:Dialog, er: VolleyError) {
        showVolleyError(activity, er)
        dismissSafely(loading)
    }

    /**
     * Same flow as sendWhatsapp with ContactUsKeyERequest; the response is used as a Telegram
     * username in openTelegramSupport.
     */
    fun sendTelegram(activity: Activity){
        val loading = createLoadingDialog(activity,false)

        val responseListener =
            Response.Listener<String> { app_uri -> openTelegramSupport(loading,activity, app_uri) }
        val errorListener =
            Response.ErrorListener { er ->
                handleSupportError(
                    activity,
                    loading,
                    er
                )
            }
        val loginRequest: ContactUsKeyERequest = ContactUsKeyERequest(responseListener, errorListener)
        loginRequest.setRetryPolicy(DefaultRetryPolicy(35000, 1, 1.0f))
        SupermarketApp.addToRequestQueue(loginRequest,"")
    }

    private fun handleSupportError(activity: Activity,loading:Dialog, er: VolleyError) {
        showVolleyError(activity, er)
        dismissSafely(loading)
    }

    /**
     * If no app handles the tg: scheme, the catch shows tg_error.
     */
    private fun openTelegramSupport(loading: Dialog,activity: Activity,app_uri: String){
        dismissSafely(loading)
        try {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=$app_uri"))
            activity.startActivity(i)
        } catch (e: Exception) {
            dismissSafely(loading)
            showMessage(activity,(R.string.tg_error))
            return
        }
    }

    /**
     * Fetches the Instagram link with ContactUsRequest and opens it through openInstagramLink and
     * then openInstagramPage.
     */
    fun openInstagram(activity: Activity){
        val loading = createLoadingDialog(activity,false)
        val responseListener = Response.Listener<String> { link ->
            openInstagramLink(loading, activity, link)
        }
        val errorListener = Response.ErrorListener { er ->
            handleInstagramError(activity, loading, er)
        }
        val loginRequest: ContactUsRequest = ContactUsRequest(responseListener, errorListener)
        loginRequest.setRetryPolicy(DefaultRetryPolicy(35000, 1, 1.0f))
        SupermarketApp.addToRequestQueue(loginRequest,"")
    }

    private fun handleInstagramError(activity: Activity,loading:Dialog, er: VolleyError) {
        showVolleyError(activity, er)
        dismissSafely(loading)
    }

    /**
     * Base POST parameters every request class below starts from: charset, install source,
     * platform, the account token and shop code, app version and language. A new HashMap is
     * returned on each call, so getParams overrides can add or overwrite keys.
     */
    fun buildRequestParams(): MutableMap<String, String> {
        val app = SupermarketApp
        val params: MutableMap<String, String> = HashMap()
        params["charset"] = "utf8mb4"
        params["install_from"] = "google_play"
        params["platform"] = "android"
        params["token"] = AccountManager.getToken()
        params["version"] = "" + app.appVersion()
        params["shop_code"] = "" + AccountManager.getShopCode()
        params["language"] = "fa"
        return params
    }

    /**
     * Posts a notification that opens notificationIntent with CLEAR_TOP and SINGLE_TOP. The
     * notification id is always 1, so each call replaces the previous notification; the
     * PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so the extras of an equal
     * earlier intent are overwritten. FLAG_IMMUTABLE is required for PendingIntents on API 31+.
     */
    fun showNotification(context: Context, notificationIntent: Intent, title: String?, text: String?, ticker: String?, channelID: String) {
        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher_foreground)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // On API 26+ the channel is created on every call with channelID as both its id and its
        // name; creating a channel that already exists leaves the settings the user gave it in
        // place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without sound.
            val channel = NotificationChannel(channelID, channelID, NotificationManager.IMPORTANCE_LOW)
            channel.enableLights(true)
            channel.lightColor = Color.RED
            channel.enableVibration(true)
            channel.vibrationPattern = longArrayOf(
                100, 200, 300, 400, 400, 400,
                300, 200, 400
            )
            mNotificationManager.createNotificationChannel(channel)
            val mBuilder = NotificationCompat.Builder(context, channelID)
                .setSmallIcon(R.drawable.ic_launcher_background) // notification icon
                .setLargeIcon(bitmap) // notification icon
                .setTicker(ticker)
                .setContentTitle(title) // title for notification
                .setContentText(text) // message for notification
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(1, mBuilder.build())
        } else {
            // Below API 26 the Builder constructor without a channel is used and channelID is
            // ignored.
            val mBuilder = NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher_background) // notification icon
                .setLargeIcon(bitmap) // notification icon
                .setTicker(ticker)
                .setContentTitle(title) // title for notification
                .setContentIntent(pendingIntent)
                .setContentText(text) // message for notification
                .setAutoCancel(true)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(1, mBuilder.build())
        }
    }

    private fun openInstagramLink(loading:Dialog,activity: Activity,instagramPage:String){
        dismissSafely(loading)
        openInstagramPage(activity, instagramPage)
    }

    /**
     * Targets the Instagram app with a profile URI built from the last "/"-separated segment of
     * the link, so ".../shop_page" yields "shop_page". If that app is missing, startActivity
     * throws and the original link goes to openUrl for any handler, such as a browser.
     */
    fun openInstagramPage(context: Context, instagram_link: String) {
        try {
            val parts = instagram_link.split("/".toRegex()).toTypedArray()
            val uri: Uri = Uri.parse("http://instagram.com/_u/" + parts[parts.size - 1])
            val likeIng = Intent(Intent.ACTION_VIEW, uri)
            likeIng.setPackage("com.instagram.android")
            context.startActivity(likeIng)
        } catch (e: Exception) {
            openUrl(context, instagram_link)
        }
    }

    /**
     * If no app handles the URI, startActivity throws ActivityNotFoundException to the caller.
     */
    fun openUrl(context: Context, url: String?) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Same handling as openTelegramSupport, for the username returned by
     * ContactUsByCountryRequest.
     */
    private fun openTelegramPage(loading: Dialog,activity: Activity,telegramPage:String){
        dismissSafely(loading)
        try {
            val uri: Uri = Uri.parse("tg://resolve?domain=$telegramPage")
            val tele = Intent(Intent.ACTION_VIEW, uri)
            activity.startActivity(tele)
        } catch (e: Exception) {
            dismissSafely(loading)
            showMessage(activity,(R.string.tg_error))
            return
        }
    }

    /**
     * Loading dialog plus ContactUsByCountryRequest, whose key depends on country; the returned
     * username opens in openTelegramPage, and errors go to handleCountryError.
     */
    fun openTelegramForCountry(activity: Activity, country: String){
        val loading = createLoadingDialog(activity,false)
        val responseListener = Response.Listener<String> { app_uri ->
            openTelegramPage(
                loading,
                activity,
                app_uri
            )
        }
        val errorListener =
            Response.ErrorListener { er ->
                handleCountryError(
                    activity,
                    loading,
                    er
                )
            }
        val req = ContactUsByCountryRequest(country,responseListener, errorListener)
        req.setRetryPolicy(DefaultRetryPolicy(35000, 1, 1.0f))
        SupermarketApp.addToRequestQueue(req,"")
    }

    private fun handleCountryError(activity: Activity,loading:Dialog, er: VolleyError) {
        showVolleyError(activity, er)
        dismissSafely(loading)
    }

    /**
     * Walks a view tree and applies the app typeface and the "textSize" preference, a percentage
     * defaulting to 100, to every TextView. com.rey.material CheckBoxes are tested first because
     * they are TextViews too, and get RTL layout with START and CENTER gravity; other ViewGroups
     * are set to LTR and visited recursively. hasScale = false keeps the factor at 1 only for this
     * level, because nested groups are visited with the default true.
     */
    fun applyFontToViews(root: ViewGroup, hasScale:Boolean = true) {
        val app = SupermarketApp
        val number: Boolean = app.prefs.getBoolean("faNumbersInApp",false)
        val count = root.childCount
        var persentageSize = 1.0f
        if(hasScale) {
            persentageSize = app.prefs.getFloat("textSize", 100f)  / 100
        }
        // scaledDensity lets applyTextFont convert the current px text sizes to sp.
        val sp = app.context.resources.displayMetrics.scaledDensity
        for (i in 0 until count) {
            val view = root.getChildAt(i)
            if (view is CheckBox) {
                view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL)
                view.setGravity(Gravity.START or Gravity.CENTER)
                applyTextFont(sp, number, persentageSize, view)
            } else if (view is ViewGroup) {
                view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR)
                applyFontToViews(view)
            } else if (view is TextView) {
                applyTextFont(sp, number, persentageSize, view)
            }
        }
    }

    /**
     * Sets line spacing to 1.2 times, picks the typeface by tag prefix and, unless the factor is
     * 1, rescales the current sp size. The R.id.persstg tag "set" marks a view already scaled, so
     * a later pass over the same tree does not compound: 14 sp at 120% becomes 16.8 sp once and
     * stays there. Tags starting with "icon" get the typeface but are never scaled. The plain tag
     * must be a String or null, or the cast throws.
     */
    private fun applyTextFont(
        sp: Float,
        number: Boolean,
        persentageSize: Float,
        view: TextView
    ) {
        val app = SupermarketApp
        view.setLineSpacing(0f,1.2f)
        val tag = view.tag as String?
        val textSizeDP = view.textSize / sp
        var isSet = false
        if (view.getTag(R.id.persstg) != null) {
            if (view.getTag(R.id.persstg).equals("set")) {
                isSet = true
            }
        }
        if (tag != null && tag.startsWith("icon", ignoreCase = true)) {
            view.setTypeface(app.textTypeface())
        } else if (tag != null && tag.startsWith("l", ignoreCase = true)) {
            view.setTypeface(if (number) app.textTypeface() else app.textTypeface())
            if (persentageSize != 1.0f) {
                view.setTag(R.id.persstg, "set")
                if (!isSet) view.setTextSize(persentageSize * textSizeDP)
            }
        } else if (tag != null && tag.startsWith("m", ignoreCase = true)) {
            view.setTypeface(if (number) app.textTypeface() else app.textTypeface())
            if (persentageSize != 1.0f) {
                view.setTag(R.id.persstg, "set")
                if (!isSet) view.setTextSize(persentageSize * textSizeDP)
            }
        } else if (tag != null && tag.startsWith("en", ignoreCase = true)) {
            view.setTypeface(app.textTypeface())
            if (persentageSize != 1.0f) {
                if (!isSet) view.setTextSize(persentageSize * textSizeDP)
                view.setTag(R.id.persstg, "set")
            }
        } else {
            view.setTypeface(if (number) app.textTypeface() else app.textTypeface())
            if (persentageSize != 1.0f) {
                view.setTag(R.id.persstg, "set")
                if (!isSet) view.setTextSize(persentageSize * textSizeDP)
            }
        }
    }

    /**
     * Parses a Persian "y/m/d", moves it by offset days with PersianDate.addDays or subDays, and
     * returns zero-padded "yyyy/MM/dd": "1402/05/03" with offset 1 gives "1402/05/04". Zero and
     * negative offsets go through subDays with the absolute value.
     */
    fun shiftPersianDate(str:String,offset: Int): String {
         val todayGregorian = str
         val parts = todayGregorian.split("/").toTypedArray()
         val todayPersian = saman.zamani.persiandate.PersianDate()
         todayPersian.setShYear(parts[0].toInt())
         todayPersian.setShMonth(parts[1].toInt())
         todayPersian.setShDay(parts[2].toInt())
         if(offset>0) {
             val myPersianDate = todayPersian.addDays(offset)
             val todayPersianStr = "" + myPersianDate.getShYear() + "/" + (if (myPersianDate.getShMonth()>9) (""+myPersianDate.getShMonth()) else ("0"+myPersianDate.getShMonth())) + "/" + (if (myPersianDate.getShDay()>9) (""+myPersianDate.getShDay()) else ("0"+myPersianDate.getShDay()))
             return todayPersianStr
         }else{
             val myPersianDate = todayPersian.subDays(Math.abs(offset))
             val todayPersianStr = "" + myPersianDate.getShYear() + "/" + (if (myPersianDate.getShMonth()>9) (""+myPersianDate.getShMonth()) else ("0"+myPersianDate.getShMonth())) + "/" + (if (myPersianDate.getShDay()>9) (""+myPersianDate.getShDay()) else ("0"+myPersianDate.getShDay()))
             return todayPersianStr
         }
     }

    /**
     * Same shift returned as a yyyymmdd Int, so "1402/05/03" with offset 1 gives 14020504,
     * comparable with getPersianDateLong values.
     */
    fun shiftPersianDateNumber(str:String,offset: Int): Int {
         val parts = str.split("/".toRegex()).toTypedArray()
         val todayPersian = PersianDate()
         todayPersian.setShYear(parts[0].toInt())
         todayPersian.setShMonth(parts[1].toInt())
         todayPersian.setShDay(parts[2].toInt())
         val myPersianDate = if (offset > 0) todayPersian.addDays(offset) else todayPersian.subDays(Math.abs(offset))
         return ("" + myPersianDate.getShYear() + (if (myPersianDate.getShMonth()>9) (""+myPersianDate.getShMonth()) else ("0"+myPersianDate.getShMonth())) + (if (myPersianDate.getShDay()>9) (""+myPersianDate.getShDay()) else ("0"+myPersianDate.getShDay()))).toInt()
     }


    /**
     * Maps ASCII 0 to 9 to the Persian digits U+06F0 to U+06F9, the inverse of the digit mapping
     * in normalizeDigits; the order of replacements does not matter because none produces an ASCII
     * digit.
     */
    fun toPersianDigits(textWithEnglishNumbers: String): String {
        var textWithPersianNumbers = textWithEnglishNumbers
        textWithPersianNumbers = textWithPersianNumbers.replace("1", "\u06f1")
        textWithPersianNumbers = textWithPersianNumbers.replace("2", "\u06f2")
        textWithPersianNumbers = textWithPersianNumbers.replace("3", "\u06f3")
        textWithPersianNumbers = textWithPersianNumbers.replace("4", "\u06f4")
        textWithPersianNumbers = textWithPersianNumbers.replace("5", "\u06f5")
        textWithPersianNumbers = textWithPersianNumbers.replace("6", "\u06f6")
        textWithPersianNumbers = textWithPersianNumbers.replace("7", "\u06f7")
        textWithPersianNumbers = textWithPersianNumbers.replace("8", "\u06f8")
        textWithPersianNumbers = textWithPersianNumbers.replace("9", "\u06f9")
        textWithPersianNumbers = textWithPersianNumbers.replace("0", "\u06f0")
        return textWithPersianNumbers
    }

    /**
     * Same mapping as toPersianDigits, but null gives "".
     */
    fun persianDigits(text: String?): String {
        if (text == null) {
            return ""
        }
        return text
            .replace("0", "\u06f0")
            .replace("1", "\u06f1")
            .replace("2", "\u06f2")
            .replace("3", "\u06f3")
            .replace("4", "\u06f4")
            .replace("5", "\u06f5")
            .replace("6", "\u06f6")
            .replace("7", "\u06f7")
            .replace("8", "\u06f8")
            .replace("9", "\u06f9")
    }

    /**
     * True when getPackageInfo finds the package. On API 30+ package visibility rules make
     * packages not listed in the manifest's queries element look absent. A null name throws
     * NullPointerException from !!, which the catch does not cover.
     */
    fun isPackageInstalled(packageName: String?, context: Context): Boolean {
        val packageManager: PackageManager = context.packageManager
        return try {
            packageManager.getPackageInfo(packageName!!, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Multiplies through BigDecimals built from each double's decimal text, so 0.1 times 3 gives
     * 0.3 instead of 0.30000000000000004; the product is not rounded before converting back. NaN
     * or infinite inputs throw NumberFormatException.
     */
    fun multiplyMoney(a: Double, b: Double): Double {
        val ba = BigDecimal(a.toString())
        val bb = BigDecimal(b.toString())
        return ba.multiply(bb).toDouble()
    }

    /**
     * Scale comes from SettingTable's "max_monetary" setting, with 2 passed as the fallback, and
     * ROUND_UP rounds away from zero: 10 divided by 3 at scale 2 gives 3.34, and -10 by 3 gives
     * -3.34. A zero divisor returns 0.0 instead of throwing.
     */
    fun divideMoney(a: Double, b: Double): Double {
        val ba = BigDecimal(a.toString())
        val bb = BigDecimal(b.toString())
        if (b == 0.0) return 0.0
        return ba.divide(bb, SettingTable.instance.getIntSettingOr("max_monetary", 2), BigDecimal.ROUND_UP).toDouble()
    }

    /**
     * Adds up to eight values exactly in BigDecimal and converts once: sumPrecise(0.1, 0.2) is
     * 0.3, where 0.1 + 0.2 in double is 0.30000000000000004. Unused slots default to 0.0; NaN or
     * infinity throws NumberFormatException.
     */
    fun sumPrecise(
        a1: Double,
        a2: Double,
        a3: Double = 0.0,
        a4: Double = 0.0,
        a5: Double = 0.0,
        a6: Double = 0.0,
        a7: Double = 0.0,
        a8: Double = 0.0
    ): Double {
        val res = BigDecimal(a1.toString()).add(BigDecimal(a2.toString())).add(BigDecimal(a3.toString())).add(BigDecimal(a4.toString())).add(BigDecimal(a5.toString())).add(BigDecimal(a6.toString())).add(BigDecimal(a7.toString())).add(BigDecimal(a8.toString()))
        return res.toDouble()
    }

    /**
     * Shows desc as HTML in a non-focusable PopupWindow built from the toast layout. With
     * NO_GRAVITY the offsets count from the window's top-left: x centers the measured text width
     * in the decor view, y puts the text's top half its height below the vertical middle. Example:
     * decor 1080 by 1920 and text 400 by 100 give x = -200 + 540 = 340 and y = 50 + 960 = 1010. A
     * tap on the text dismisses it, and so do outside touches, since a background drawable is set.
     */
    fun showPopupMessage(activity: Activity, desc: String, anchor: View) {
        val inflater = activity.getLayoutInflater()
        val viewcForPoPupWindow = inflater.inflate(R.layout.toast_custom, null)

        val textView = viewcForPoPupWindow.findViewById<View>(R.id.toast_text) as TextView
        textView.setText(Html.fromHtml(desc))
        textView.gravity = Gravity.CENTER



        val popup = PopupWindow(viewcForPoPupWindow, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        popup.setFocusable(false)
        popup.setBackgroundDrawable(ColorDrawable())
        popup.setOutsideTouchable(true)
        popup.setAnimationStyle(R.style.DialogAnimation2)

        textView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val xOff = -textView.measuredWidth / 2 + activity.window.decorView.width / 2
        val yOff = textView.measuredHeight / 2 + activity.window.decorView.height / 2
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, xOff, yOff)

        textView.setOnClickListener {popup.dismiss()}

        applyFontToViews(viewcForPoPupWindow as ViewGroup)

    }

    /**
     * Appends a label/value row to wraper and returns its inner container, whose click runs doWork
     * when one is given. The label is parsed as HTML and the value set as plain text. The tags "l"
     * and "icon" take effect in a later applyFontToViews: the label is scaled with the text-size
     * preference, the value only gets the typeface. hexColor is a color resource id passed with
     * the activity to CursorReader.getActivityColor for the color view's background.
     */
    fun addTitledRow(activity: Activity,wraper: LinearLayout, label: String?,value: String?,hexColor: Int = R.color.h1,doWork: Action? = null): View {
        val statisticsView: View = activity.getLayoutInflater().inflate(R.layout.tool_desc_forard_row, null)
        val labelTV = statisticsView.findViewById(R.id.labelTV) as TextView
        val valueTV = statisticsView.findViewById(R.id.valueTV) as TextView
        val color = statisticsView.findViewById(R.id.color) as TextView
        labelTV.setTag("l")
        valueTV.setTag("icon")
        val container = statisticsView.findViewById(R.id.container) as LinearLayout
        labelTV.setText(Html.fromHtml(label))
        valueTV.setText(value)
        wraper.addView(statisticsView)
        container.setOnClickListener{doWork?.invoke()}

        color.setBackgroundColor(CursorReader.getActivityColor(activity,hexColor))

        return container
    }

    /**
     * Icon variant of addTitledRow: the value is an image resource and no font tags are set, so
     * the label falls into the default branch of applyTextFont.
     */
    fun addIconRow(activity: Activity,wraper: LinearLayout, label: String?,icon: Int,hexColor: Int = R.color.h1,doWork: Action? = null): View {
        val statisticsView: View = activity.getLayoutInflater().inflate(R.layout.tool_desc_forard_iconrow, null)
        val labelTV = statisticsView.findViewById(R.id.labelTV) as TextView
        val iconIV = statisticsView.findViewById(R.id.iconIV) as ImageView
        val color = statisticsView.findViewById(R.id.color) as TextView
        val container = statisticsView.findViewById(R.id.container) as LinearLayout
        labelTV.setText(Html.fromHtml(label))
        iconIV.setImageResource(icon)
        wraper.addView(statisticsView)
        container.setOnClickListener{doWork?.invoke()}

        color.setBackgroundColor(CursorReader.getActivityColor(activity,hexColor))

        return container
    }

    // Matches a device whose class masked with 0x40680 is exactly 0x40680
    fun isHeadphoneDevice(device: BluetoothDevice): Boolean {
        return (device.bluetoothClass.hashCode() and 0x40680) == 263808
    }

    /**
     * Lowercase two-letter country code from the SIM first, then from the registered network; the
     * network value is skipped on CDMA phones, where the platform documents it as unreliable.
     * Anything else, including an exception, gives "".
     */
    fun getCountryCode(context: Context): String {
        try {
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val simCountry = manager.simCountryIso
            if (simCountry != null && simCountry.length == 2) {
                return simCountry.lowercase(Locale.US)
            }
            if (manager.phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                val networkCountry = manager.networkCountryIso
                if (networkCountry != null && networkCountry.length == 2) {
                    return networkCountry.lowercase(Locale.US)
                }
            }
        } catch (e: Exception) {
        }
        return ""
    }

    // Every country the platform knows: lowercase two-letter code (as getCountryCode gives) -> name in Persian
    fun getCountries(): JSONObject {
        val countries = JSONObject()
        for (code in Locale.getISOCountries())
            countries.put(code.lowercase(Locale.US), Locale("", code).getDisplayCountry(Locale("fa")))
        return countries
    }

    /**
     * Used by checkStoragePermission for the not-first-time path below API 33.
     */
    private fun openStorageSettings(activity: Activity) {
        AppDialogs.showStorageSettingsDialog(activity)
    }


    /**
     * Keeps the part before the first space and drops the slashes, so "1402/05/03 10:20" gives
     * 14020503; Persian digits or any other character make toLongOrNull return null and the result
     * 0.
     */
    fun parseNumericDate(persianDate: String): Long = persianDate.substringBefore(" ").replace("/", "").toLongOrNull() ?: 0L
    /**
     * Returns its input unchanged, as does formatLabel below.
     */
    fun formatText(text: String): String = text
    /**
     * Silent check without dialogs or flags, unlike checkCameraPermission; below API 23
     * checkSelfPermission reports a permission declared in the manifest as granted.
     */
    fun hasCameraPermission(activity: Activity): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    /**
     * Replaces the Arabic yeh U+064A with the Persian yeh U+06CC and the Arabic kaf U+0643 with
     * keheh U+06A9, so both spellings compare equal afterwards; null gives "".
     */
    fun fixText(text: String?): String = (text ?: "").replace('\u064a', '\u06cc').replace('\u0643', '\u06a9')
    fun formatLabel(text: String): String = text
    /**
     * Only turns newlines into br tags for Html.fromHtml; every other character is left as it is,
     * and null gives "".
     */
    fun toHtml(text: String?): String = (text ?: "").replace("\n", "<br>")
    /**
     * Doubles each single quote, the SQL escaping for text placed inside a quoted literal, so it's
     * becomes it''s; null gives "".
     */
    fun toDbString(value: Any?): String = (value?.toString() ?: "").replace("'", "''")
    /** Replaces the last occurrence of text in str. */
    fun replaceLast(str: String, text: String, replacement: String): String {
        // Example: replaceLast("a.b.c", ".", "-") gives "a.b-c"; an empty text matches at the end
        // and appends replacement.
        val i = str.lastIndexOf(text)
        return if (i < 0) str else str.substring(0, i) + replacement + str.substring(i + text.length)
    }
    /** Hides the soft keyboard when the user touches outside a text field in the view tree. */
    fun hideKeyboardOnTouch(root: View) {
        // The listener only sees touches that no child view consumes; it hides the keyboard for
        // the root's window and returns false, so the touch continues to the root's own handling.
        root.setOnTouchListener { v, _ ->
            val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
            false
        }
    }
    /** Lays the view tree out right to left, as the app's Persian screens read. */
    fun applyDirection(view: View) { view.layoutDirection = View.LAYOUT_DIRECTION_RTL }

    /**
     * POST for fetchExceptionReport: on top of buildRequestParams it adds action "exeption", the
     * stored report text, and the user name and password from AccountManager.
     */
    class ExceptionReportRequest(
        url: String,
        private val error: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Method.POST, url, listener, errorListener) {

        override fun getParams(): MutableMap<String, String> {
            val params = buildRequestParams()
            params["action"] = "exeption"
            params["error"] = "" + error
            params["username"] = "" + AccountManager.getUserName()
            params["password"] = "" + AccountManager.getPassword()
            return params
        }
    }

    /**
     * getContactUs request with the key "google_download_link"; rateOnBazaar opens the returned
     * body as a link.
     */
    class GoogleDownloadLinkRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): MutableMap<String, String> {
            val params = buildRequestParams()
            params["action"] = "getContactUs"
            params["key"] = "google_download_link"
            return params
        }
    }

    /**
     * getContactUs with Constants.CONTACT_US_KEY; openInstagram treats the body as the Instagram
     * link.
     */
    class ContactUsRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): MutableMap<String, String> {
            val params = buildRequestParams()
            params["action"] = "getContactUs"
            params["key"] = Constants.CONTACT_US_KEY
            return params
        }
    }

    /**
     * Only the exact, case-sensitive value "afganestan" selects the Afghanistan key; every other
     * country, an empty one included, gets the default key.
     */
    class ContactUsByCountryRequest(
        private val country: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): MutableMap<String, String> {
            val params = buildRequestParams()
            if (country == "afganestan") {
                params["key"] = Constants.AFGHANISTAN_CONTACT_KEY
            } else {
                params["key"] = Constants.DEFAULT_CONTACT_KEY
            }
            params["action"] = "getContactUs"
            return params
        }
    }

    /**
     * The same getContactUs request with Constants.CONTACT_KEY_B; the raw response body goes to
     * the listener.
     */
    class ContactUsKeyBRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): MutableMap<String, String> {
            val params = buildRequestParams()
            params["key"] = Constants.CONTACT_KEY_B
            params["action"] = "getContactUs"
            return params
        }
    }

    /**
     * Used by sendWhatsapp; the body is the phone number placed into the chat URL.
     */
    class ContactUsKeyCRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): MutableMap<String, String> {
            val params = buildRequestParams()
            params["key"] = Constants.CONTACT_KEY_C
            params["action"] = "getContactUs"
            return params
        }
    }

    /**
     * Used by sendTelegram; the body is the Telegram username.
     */
    class ContactUsKeyERequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): MutableMap<String, String> {
            val params = buildRequestParams()
            params["action"] = "getContactUs"
            params["key"] = Constants.CONTACT_KEY_E
            return params
        }
    }

    /**
     * Used by sendEmailRequest; the body is the support email address, and an empty body means the
     * fallback address is used.
     */
    class ContactUsKeyFRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): MutableMap<String, String> {
            val params = buildRequestParams()
            params["action"] = "getContactUs"
            params["key"] = Constants.CONTACT_KEY_F
            return params
        }
    }
}
