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
 * read. The members are reached through the companion (SupermarketApp.database, SupermarketApp.context ...);
 * several callers use other names for the same member, kept here side by side.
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
        fun getContext(): Context = app
        fun context(): Context = app
        @get:JvmName("appContextValue") val appContext: Context get() = app
        fun appContext(): Context = app
        fun getAppContext(): Context = app
        @get:JvmName("resourcesValue") val resources: Resources get() = app.resources
        fun getResources(): Resources = app.resources
        fun getString(id: Int): String = app.getString(id)
        var currentActivity: Activity? = null

        // ---- database, opened by DatabaseSetup.createDatabase
        @get:JvmName("databaseValue") @set:JvmName("databaseValue")
        var database: SQLiteDatabase
            get() = openDatabase ?: throw IllegalStateException("database is not open")
            set(value) { openDatabase = value }
        fun getDatabase(): SQLiteDatabase = database
        fun database(): SQLiteDatabase = database
        fun getDb(): SQLiteDatabase = database
        fun db(): SQLiteDatabase = database
        @get:JvmName("dbValue") val db: SQLiteDatabase get() = database
        val readableDatabase: SQLiteDatabase get() = database
        fun setDatabase(value: SQLiteDatabase?) { openDatabase = value }
        fun isDatabaseOpen(): Boolean = openDatabase?.isOpen == true
        /** The database is the only thing the open helper holds open; closing it closes the helper's work. */
        val databaseHelper: SQLiteDatabase get() = database
        fun setDatabaseHelper(value: SQLiteDatabase?) { if (value == null) openDatabase = null }
        /** Opens the database of the signed-in user (whose folder is named after the user). */
        fun useDatabase(userName: String) { DatabaseSetup.createDatabase(app) }
        fun setDatabaseName(userName: String) = useDatabase(userName)

        // ---- preferences
        @get:JvmName("prefsValue") val prefs: SharedPreferences get() = app.getSharedPreferences("supermarket", Context.MODE_PRIVATE)
        fun prefs(): SharedPreferences = prefs
        fun getPrefs(): SharedPreferences = prefs
        @get:JvmName("preferencesValue") val preferences: SharedPreferences get() = prefs
        fun preferences(): SharedPreferences = prefs
        fun getPreferences(): SharedPreferences = prefs
        fun getSharedPrefs(): SharedPreferences = prefs
        fun getSharedPreferences(): SharedPreferences = prefs
        fun getUserPrefs(): SharedPreferences = prefs
        @get:JvmName("settingsValue") @set:JvmName("settingsValue")
        var settings: SharedPreferences?
            get() = prefs
            set(value) { if (value == null) heldCurrency = null }
        fun getSettings(): SharedPreferences = prefs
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
        fun <T> addToQueue(request: Request<T>, tag: String) = addToRequestQueue(request, tag)
        fun <T> addRequest(request: Request<T>, tag: String) = addToRequestQueue(request, tag)
        fun <T> addToRequest(request: Request<T>, tag: String) = addToRequestQueue(request, tag)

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
        fun basePath(): String = basePath
        fun getBasePath(): String = basePath
        @get:JvmName("baseDirValue") val baseDir: String get() = rootDir
        fun databasePath(): String = basePath + "database/"
        @get:JvmName("databaseDirValue") val databaseDir: String get() = databasePath()
        fun getDbPath(): String = databasePath()
        fun imagesPath(): String = basePath + "images/"
        @get:JvmName("imagesPathValue") val imagesPath: String get() = imagesPath()
        @get:JvmName("imageDirValue") val imageDir: String get() = imagesPath()
        @get:JvmName("imageDirectoryValue") val imageDirectory: String get() = imagesPath()
        @get:JvmName("photoDirPathValue") val photoDirPath: String get() = imagesPath()
        fun getImageDirectory(): String = imagesPath()
        fun imagesDirectory(): String = imagesPath()
        fun getImagePath(): String = imagesPath()
        fun getImageFolder(): String = imagesPath()
        fun filesPath(): String = basePath + "files/"
        fun tempPath(): String = basePath + "temp/"
        fun backupPath(): String = rootDir + "backup/"
        @get:JvmName("backupDirValue") val backupDir: String get() = backupPath()
        @get:JvmName("extractDirValue") val extractDir: String get() = rootDir
        @get:JvmName("shareDirValue") val shareDir: String get() = tempPath()
        fun getExportPath(): String = filesPath()
        fun getExportDirectory(): String = filesPath()
        fun outputDirectory(): String = filesPath()
        /** The folder that holds one folder per user. */
        fun directory(): String = dataRoot
        /** The profile image file, under basePath (fileName) and in the images folder (imageFileName), where the image screen reads it. */
        @get:JvmName("fileNameValue") val fileName: String get() = "images/profile.jpg"
        @get:JvmName("imageFileNameValue") val imageFileName: String get() = "profile.jpg"
        @get:JvmName("logoPathValue") val logoPath: String get() = imagesPath() + "logo.jpg"
        @get:JvmName("stampPathValue") val stampPath: String get() = imagesPath() + "stamp.jpg"
        @get:JvmName("signPathValue") val signPath: String get() = imagesPath() + "sign.jpg"

        fun createFolder(name: String): Boolean = File(dataRoot + name).mkdirs()
        fun createUserDir(name: String): Boolean = createFolder(name)
        fun deleteFile(file: File): Boolean = file.deleteRecursively()

        // ---- currency, read from the "currency" setting and held until reset with setCurrency(null)
        @get:JvmName("currencyValue") val currency: String
            get() {
                if (heldCurrency == null) heldCurrency = SettingTable.getStringSetting("currency", app.getString(R.string.default_currency))
                return heldCurrency!!
            }
        fun getCurrency(): String = currency
        fun currency(): String = currency
        fun setCurrency(value: String?) { heldCurrency = value }
        fun currencyUnit(): String = currency
        fun getCurrencyUnit(): String = currency
        @get:JvmName("currencyUnitValue") val currencyUnit: String get() = currency
        @get:JvmName("currencyNameValue") val currencyName: String get() = currency
        fun currencyName(): String = currency
        fun getCurrencyName(): String = currency
        @get:JvmName("currencySymbolValue") val currencySymbol: String get() = currency
        fun getCurrencySymbol(): String = currency
        fun getCurrencyLabel(): String = currency

        // ---- fiscal year: the rows of the current year, as " and year = N" after a WHERE clause
        fun getCurrentYearId(): Int = prefs.getInt(AccountManager.getUserName() + "currentYearId", 0)
        fun currentYearId(): Int = getCurrentYearId()
        fun currentYear(): Int = getCurrentYearId()
        fun setCurrentYearId(yearId: Int) { prefs.edit().putInt(AccountManager.getUserName() + "currentYearId", yearId).apply() }
        fun setActiveYear(yearId: Int) = setCurrentYearId(yearId)
        fun yearFilter(): String = " AND year = " + getCurrentYearId() + " "
        @get:JvmName("yearFilterValue") val yearFilter: String get() = yearFilter()
        @get:JvmName("sqlFilterValue") val sqlFilter: String get() = yearFilter()
        fun sqlFilter(): String = yearFilter()
        @get:JvmName("filterValue") val filter: String get() = yearFilter()
        @get:JvmName("companyFilterValue") val companyFilter: String get() = yearFilter()
        @get:JvmName("dateFilterValue") val dateFilter: String get() = yearFilter()
        @get:JvmName("currentYearFilterValue") val currentYearFilter: String get() = yearFilter()
        fun getWhereFilter(): String = yearFilter()
        fun extraWhere(): String = yearFilter()
        fun extraFilter(): String = yearFilter()
        fun filterClause(): String = yearFilter()
        fun getFilterClause(): String = yearFilter()
        fun getQueryFilter(): String = yearFilter()
        fun getActiveFilter(): String = yearFilter()
        fun getStoreFilter(): String = yearFilter()
        fun getUserFilter(): String = yearFilter()
        fun getBranchFilter(): String = yearFilter()

        // ---- sync
        private var sync: SyncController? = null
        @get:JvmName("syncControllerValue") val syncController: SyncController
            get() {
                if (sync == null) sync = SyncController()
                return sync!!
            }
        fun syncController(): SyncController = syncController
        fun getSyncController(): SyncController = syncController
        fun syncService(): SyncController = syncController
        fun syncManager(): SyncController = syncController
        fun getSyncManager(): SyncController = syncController
        @get:JvmName("syncManagerValue") val syncManager: SyncController get() = syncController

        @get:JvmName("syncContextValue") val syncContext: SyncController get() = syncController
        @get:JvmName("currentUserValue") val currentUser: SyncController get() = syncController
        @get:JvmName("accountValue") val account: SyncController get() = syncController
        fun getSyncClient(): SyncController = syncController
        fun getSynchronizer(): SyncController = syncController
        fun getSyncStatus(): SyncController = syncController
        fun server(): SyncController = syncController

        // ---- the signed-in session: what the screens cache in memory, dropped on a log-in, a
        // log-out, a year change or a data removal
        val sessionInfo = HashMap<String, Any?>()
        fun getCache(): HashMap<String, Any?> = sessionInfo
        var profile: Any? = null
        @get:JvmName("userNameValue") val userName: String get() = AccountManager.getUserName()
        fun getUserKey(): String = userName
        fun saveUserName(name: String) { AccountManager.setUserName(name); useDatabase(name) }
        fun clearUserCache() { sessionInfo.clear(); profile = null }
        fun clearSession() = clearUserCache()
        fun resetSession() = clearUserCache()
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
        @get:JvmName("isAnimatedValue") val isAnimated: Boolean get() = isAnimationEnabled()
        fun useBottomViewAnimation(): Boolean = isAnimationEnabled()
        fun shouldExpandBottomView(): Boolean = isAnimationEnabled()
        fun isHelpEnabled(): Boolean = prefs.getBoolean("showHelp", true)
        fun setRunAnimations(enabled: Boolean) { prefs.edit().putBoolean("RunAnimations", enabled).apply() }
        /** The typefaces are read from the settings on each use, so nothing is held to refresh. */
        fun applyFont(activity: Activity) {}

        // ---- typefaces: the font chosen in the settings
        fun defaultTypeface(): Typeface = FontManager.selectedFont.getTypeface()
        fun getTypeface(): Typeface = defaultTypeface()
        fun typeface(): Typeface = defaultTypeface()
        fun getAppTypeface(): Typeface = defaultTypeface()
        fun getFont(): Typeface = defaultTypeface()
        fun primaryFont(): Typeface = defaultTypeface()
        fun secondaryFont(): Typeface = defaultTypeface()
        fun textTypeface(): Typeface = defaultTypeface()
        fun iconTypeface(): Typeface = defaultTypeface()
        fun faNumberTypeface(): Typeface = defaultTypeface()
        fun mediumTypeface(): Typeface = defaultTypeface()
        fun mediumFaNumberTypeface(): Typeface = defaultTypeface()
        @get:JvmName("iconFontValue") val iconFont: Typeface get() = defaultTypeface()
        @get:JvmName("errorFontValue") val errorFont: Typeface get() = defaultTypeface()

        // ---- version
        fun getVersionName(): String = app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""

        /** The switches of the app's config resource (AppUtils.loadConfigJson). */
        fun getAppConfig(): AppConfig = AppConfig(tools.AppUtils.loadConfigJson())
        fun getAppVersion(): String = getVersionName()
        fun appVersion(): String = getVersionName()
    }
}

class AppConfig(private val json: org.json.JSONObject) {
    fun isSignUpDisabled(): Boolean = json.optBoolean("signUpDisabled")
}
