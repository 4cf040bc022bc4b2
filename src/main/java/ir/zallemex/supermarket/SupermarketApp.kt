package ir.zallemex.supermarket

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.net.ConnectivityManager
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import app.account.AccountManager
import app.data.FontManager
import app.sync.SyncController
import database.DatabaseSetup
import tools.SettingTable
import java.io.File

/**
 * The application: holds the open database, the preferences, the one Volley request queue, the
 * folders of the signed-in user, the currency and the fiscal-year filter that the screens and tables
 * read. The members are reached through the companion (SupermarketApp.database, SupermarketApp.context ...).
 */
class SupermarketApp : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
    }

    companion object {
        private lateinit var app: SupermarketApp
        private var openDatabase: SQLiteDatabase? = null
        private var requestQueue: RequestQueue? = null
        private var heldCurrency: String? = null

        val instance get() = this

        // ---- context and resources
        @get:JvmName("contextValue") val context: Context get() = app
        fun getResources(): Resources = app.resources
        fun getString(id: Int): String = app.getString(id)
        var currentActivity: Activity? = null

        // ---- database, opened by DatabaseSetup.createDatabase
        @get:JvmName("databaseValue") @set:JvmName("databaseValue")
        var database: SQLiteDatabase
            get() = openDatabase ?: throw IllegalStateException("database is not open")
            set(value) { openDatabase = value }
        fun setDatabase(value: SQLiteDatabase?) { openDatabase = value }
        fun isDatabaseOpen(): Boolean = openDatabase?.isOpen == true
        /** The database is the only thing the open helper holds open; closing it closes the helper's work. */
        fun setDatabaseHelper(value: SQLiteDatabase?) { if (value == null) openDatabase = null }
        /** Opens the database of the signed-in user (whose folder is named after the user). */
        fun useDatabase(userName: String) { DatabaseSetup.createDatabase(app) }

        // ---- preferences
        @get:JvmName("prefsValue") val prefs: SharedPreferences get() = app.getSharedPreferences("supermarket", Context.MODE_PRIVATE)
        /** A preference key of the signed-in user. */
        fun prefsKey(name: String): String = AccountManager.getUserName() + name

        // ---- the one request queue
        /**
         * The one spot for a stand-in server: when the preference or system property `server_base`
         * is set (e.g. "http://127.0.0.1:8080"), it replaces scheme and host of every request URL.
         */
        fun serverUrl(url: String): String {
            val base = System.getProperty("server_base") ?: prefs.getString("server_base", null)
            if (base.isNullOrEmpty()) return url
            val m = Regex("^[a-zA-Z]+://[^/]+").find(url) ?: return url
            return base.trimEnd('/') + url.substring(m.range.last + 1)
        }

        fun <T> addToRequestQueue(request: Request<T>, tag: String) {
            if (requestQueue == null)
                requestQueue = Volley.newRequestQueue(app, HurlStack(HurlStack.UrlRewriter { url -> serverUrl(url) }))
            request.tag = if (tag.isEmpty()) "SupermarketApp" else tag
            requestQueue!!.add(request)
        }

        fun isNetworkAvailable(): Boolean {
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            @Suppress("DEPRECATION")
            return cm.activeNetworkInfo?.isConnected == true
        }

        // ---- folders: <files>/supermarket/ holds the backups, user/<user>/ the user's database and files (the
        // layout a .smx archive holds, so a restore is extracted into rootDir)
        @get:JvmName("rootDirValue") val rootDir: String get() = app.filesDir.absolutePath + "/supermarket/"
        @get:JvmName("dataRootValue") val dataRoot: String get() = rootDir + "user/"
        @get:JvmName("basePathValue") val basePath: String get() = dataRoot + AccountManager.getUserName() + "/"
        fun databasePath(): String = basePath + "database/"
        @get:JvmName("imageDirValue") val imageDir: String get() = basePath + "images/"
        @get:JvmName("backupDirValue") val backupDir: String get() = rootDir + "backup/"
        @get:JvmName("shareDirValue") val shareDir: String get() = basePath + "temp/"
        fun getExportDirectory(): String = basePath + "files/"
        /** The profile image file, under basePath (fileName) and in the images folder (imageFileName), where the image screen reads it. */
        @get:JvmName("fileNameValue") val fileName: String get() = "images/profile.jpg"
        @get:JvmName("imageFileNameValue") val imageFileName: String get() = "profile.jpg"
        @get:JvmName("logoPathValue") val logoPath: String get() = imageDir + "logo.jpg"
        @get:JvmName("stampPathValue") val stampPath: String get() = imageDir + "stamp.jpg"
        @get:JvmName("signPathValue") val signPath: String get() = imageDir + "sign.jpg"

        fun createFolder(name: String): Boolean = File(dataRoot + name).mkdirs()
        fun deleteFile(file: File): Boolean = file.deleteRecursively()

        // ---- currency, read from the "currency" setting and held until reset with setCurrency(null)
        @get:JvmName("currencyValue") val currency: String
            get() {
                if (heldCurrency == null) heldCurrency = SettingTable.getStringSetting("currency", app.getString(R.string.default_currency))
                return heldCurrency!!
            }
        fun setCurrency(value: String?) { heldCurrency = value }

        // ---- fiscal year: the rows of the current year, as " and year = N" after a WHERE clause
        fun getCurrentYearId(): Int = prefs.getInt(AccountManager.getUserName() + "currentYearId", 0)
        fun setCurrentYearId(yearId: Int) { prefs.edit().putInt(AccountManager.getUserName() + "currentYearId", yearId).apply() }
        @get:JvmName("sqlFilterValue") val sqlFilter: String get() = " AND year = " + getCurrentYearId() + " "

        // ---- sync
        private var sync: SyncController? = null
        @get:JvmName("syncControllerValue") val syncController: SyncController
            get() {
                if (sync == null) sync = SyncController()
                return sync!!
            }

        // ---- the signed-in session: what the screens cache in memory, dropped on a log-in, a
        // log-out, a year change or a data removal
        val sessionInfo = HashMap<String, Any?>()
        var profile: Any? = null
        fun saveUserName(name: String) { AccountManager.setUserName(name); useDatabase(name) }
        fun clearUserCache() { sessionInfo.clear(); profile = null }
        fun refreshState() { heldCurrency = null }
        fun reload() { heldCurrency = null; clearUserCache() }
        fun onUserChanged(name: String) { reload(); useDatabase(name) }
        fun setSessionData(value: Any?) { sessionInfo["data"] = value }
        fun setSessionInfo(value: Any?) { sessionInfo["info"] = value }
        fun setCurrentView(value: Any?) { sessionInfo["view"] = value }
        fun setSelectedRecord(value: Any?) { sessionInfo["record"] = value }
        fun setSellerId(value: Long?) { sessionInfo["seller_id"] = value }
        fun setBuyerId(value: Long?) { sessionInfo["buyer_id"] = value }
        fun setProducts(value: Any?) { sessionInfo["products"] = value }
        fun setCurrentUser(value: Any?) { sessionInfo["user"] = value }
        fun setCurrentShop(value: Any?) { sessionInfo["shop"] = value }

        /** The invoice rows kept while an invoice is being written and not yet saved. */
        class Draft {
            val items = ArrayList<Any>()
            fun hasItems(): Boolean = items.isNotEmpty()
        }
        private val draft = Draft()
        fun getDraft(): Draft = draft

        // ---- display settings ("RunAnimations" on the settings screen)
        fun isAnimationEnabled(): Boolean = prefs.getBoolean("RunAnimations", true)
        fun isHelpEnabled(): Boolean = prefs.getBoolean("showHelp", true)
        fun setRunAnimations(enabled: Boolean) { prefs.edit().putBoolean("RunAnimations", enabled).apply() }
        /** The typefaces are read from the settings on each use, so nothing is held to refresh. */
        fun applyFont(activity: Activity) {}

        // ---- typefaces: the font chosen in the settings
        fun textTypeface(): Typeface = FontManager.selectedFont.getTypeface()

        // ---- version
        fun appVersion(): String = app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""

        /** The switches of the app's config resource (AppUtils.loadConfigJson). */
        fun getAppConfig(): AppConfig = AppConfig(tools.AppUtils.loadConfigJson())
    }
}

class AppConfig(private val json: org.json.JSONObject) {
    fun isSignUpDisabled(): Boolean = json.optBoolean("signUpDisabled")
}
