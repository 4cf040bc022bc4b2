/*
 * Keeps the signed-in account's name, password, shop code, store name, token and marketer flag in
 * PremiumManager.prefs, next to a JSON list of saved accounts the user can switch between. Login
 * state comes from those stored values: isLoggedIn needs a non-empty name and password, and
 * isGuest matches the fixed name that loginAsGuest writes. logout clears the current values, drops
 * that account from the saved list, and then either promotes the first remaining entry or opens
 * the login-required screen. Profile images are downloaded or read from the per-user data folder,
 * chosen by comparing two per-user timestamps.
 */
package app.account

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import app.marketer.PermissionManager
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.android.volley.toolbox.ImageRequest
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import java.io.File
import java.io.FileOutputStream
import premium.PremiumManager
import com.google.gson.reflect.TypeToken
import tools.AppUtils
import tools.activity.ActivityMustLogin
import tools.activity.ActivityShowImage
import tools.activity.login.ActivityViewAccount

object AccountManager {
    /** A marketer (sub-user) without the admin permission. */
    fun isRestricted(): Boolean = isMarketer() && !PermissionManager.isAdmin()
    /** A backup archive of this account exists in the backup folder. */
    fun hasBackup(): Boolean = File(SupermarketApp.backupDir).listFiles()?.any { it.name.startsWith(getUserName() + "_") } == true

    /**
     * Returns an empty string when no user is stored, which isLoggedIn treats as signed out.
     */
    fun getUserName(): String {
        return "" + PremiumManager.prefs.getString("LogedUserName", "")
    }

    fun setUserName(username: String) {
        // Every user switch passes through here, including loginAsGuest and both steps of logout,
        // so the app's user cache is cleared before the new name is stored.
        SupermarketApp.clearUserCache()
        PremiumManager.prefs.edit().putString("LogedUserName", username).apply()
    }

    fun getPassword(): String {
        return "" + PremiumManager.prefs.getString("LogedPassword", "")
    }

    fun setPassword(password: String) {
        PremiumManager.prefs.edit().putString("LogedPassword", password).apply()
    }

    fun getShopCode(): String {
        return "" + PremiumManager.prefs.getString("LogedShopCode", "")
    }

    fun setShopCode(store_code: String) {
        PremiumManager.prefs.edit().putString("LogedShopCode", store_code).apply()
    }

    fun getStoreName(): String {
        return "" + PremiumManager.prefs.getString("LogedStoreName", "")
    }

    fun setStoreName(storeName: String) {
        PremiumManager.prefs.edit().putString("LogedStoreName", storeName).apply()
    }

    fun getToken(): String {
        return PremiumManager.prefs.getString("LogedToken", "");
    }

    fun setToken(token: String) {
        PremiumManager.prefs.edit().putString("LogedToken", token).apply()
    }

    /**
     * All saved accounts live as one JSON array under a single key. An empty value yields a new
     * empty list. Each call parses a new list, so callers may change it and pass it back to
     * saveAccounts.
     */
    fun getAccounts(): ArrayList<SavedAccount> {
        val jStr = "" + PremiumManager.prefs.getString("LogedAccounts", "")
        if (jStr.length > 0) {
            val type = TypeToken.getParameterized(List::class.java, SavedAccount::class.java).type
            return GsonBuilder().create().fromJson(jStr, type)
        }
        return ArrayList<SavedAccount>()
    }

    fun saveAccounts(accounts: ArrayList<SavedAccount>) {
        val jStr = Gson().toJson(accounts)
        PremiumManager.prefs.edit().putString("LogedAccounts", jStr).apply()
    }

    fun addAccount(
        userName: String?,
        shopName: String,
        pass: String,
        shop_code: String,
        token: String,
        isMarketer: Boolean
    ) {
        if (userName == null)
            return
        // The new account goes first, so the list runs newest to oldest and logout promotes the
        // most recently added remaining entry; for example, adding A to [B, C] stores [A, B, C].
        // Entries with the same userName are not merged.
        val accounts = ArrayList<SavedAccount>()
        accounts.add(SavedAccount(userName, shopName, pass, shop_code, token, isMarketer))
        accounts.addAll(getAccounts())
        saveAccounts(accounts)
    }

    /**
     * Gson maps these property names to the JSON keys, so renaming a property leaves entries saved
     * under the old key unread.
     */
    class SavedAccount constructor(
        val userName: String,
        val shopName: String?,
        val pass: String,
        val shop_code: String,
        val token: String,
        val isMarketer: Boolean
    )

    fun getAccountCount(): Int {
        return getAccounts().size
    }

    fun isMarketer(): Boolean {
        return PremiumManager.prefs.getBoolean("log_as_marketer", false)
    }

    fun setIsMarketer(isMarketer: Boolean) {
        return PremiumManager.prefs.edit().putBoolean("log_as_marketer", isMarketer).apply()
    }

    fun isGuest(): Boolean {
        // Matches the name that loginAsGuest stores; since the guest password is also non-empty, a
        // guest counts as logged in.
        return getUserName().equals("Quest")
    }

    fun isLoggedIn(): Boolean {
        return getUserName().length > 0 && getPassword().length > 0
    }

    fun hasAccount(userName: String): Boolean {
        for (account in getAccounts()) {
            if (account.userName == userName) {
                return true
            }
        }
        return false
    }

    /**
     * Writes only the current-user values and leaves the saved-accounts list unchanged.
     */
    fun loginAsGuest() {
        setUserName("Quest")
        setPassword("Quest")
        setStoreName(SupermarketApp.context.getString(R.string.guest_store_name))
        setIsMarketer(false)
        PremiumManager.reset()
    }

    fun logout(activity: Activity) {
        val app = SupermarketApp
        app.database.close()
        val currentUserName = getUserName()
        val logedAccounts = getAccounts()
        // Only the first entry with the current name is removed, and the break ends the loop right
        // after the removal, since iterating on after changing the list inside a for-each loop
        // throws ConcurrentModificationException.
        for (account in logedAccounts) {
            if (account.userName.equals(currentUserName)) {
                logedAccounts.remove(account)
                break
            }
        }
        saveAccounts(logedAccounts)
        app.prefs.edit().putString("LogedUserName", "").apply()
        setStoreName("")
        setUserName("")
        setPassword("")
        setShopCode("")
        setStoreName("")
        setToken("")
        // The marketer flag and permissions are reset here, so a promoted account starts as a
        // non-marketer and gets the flag back only when its saved entry has it.
        setIsMarketer(false)
        PermissionManager.resetPermissions()
        PremiumManager.reset()
        app.setCurrentView(null)
        app.setSelectedRecord(null)
        // The remaining list keeps newest-first order, so index 0 is the most recently added other
        // account; for example, logging out A from [A, B, C] saves [B, C] and signs in as B.
        if (getAccountCount() > 0) {
            setUserName(getAccounts()[0].userName)
            setPassword(getAccounts()[0].pass)
            setToken(getAccounts()[0].token)
            setShopCode(getAccounts()[0].shop_code)
            setStoreName(getAccounts()[0].shopName ?: "")
            if (getAccounts()[0].isMarketer) {
                PermissionManager.resetPermissions()
                setIsMarketer(true)
            }
            if (!File(app.rootDir + getUserName()).exists()) {
                app.createFolder(getUserName())
            }
            activity.startActivity(Intent(activity, ActivityViewAccount::class.java))
        } else {
            activity.finish()
            activity.startActivity(Intent(activity, ActivityMustLogin::class.java))
        }
    }

    private fun showBitmap(img: ImageView, bitmap: Bitmap) {
        img.setImageBitmap(bitmap)
    }

    // Downloads the profile image when it was edited after the last sync, otherwise shows the local copy
    fun loadProfileImage(activity: Activity, img: ImageView, clickAble: Boolean, username: String = "") {
        // Marketer sessions never show a profile image, because the method returns before any
        // lookup.
        if (isMarketer()) return
        val app = SupermarketApp
        // Both timestamps are stored per user under the user name plus a fixed suffix and default
        // to 0, so an image that was never edited keeps using the local copy. Example: edit time
        // 5000 and last sync 3000 start a download.
        val lastImgEditTime = app.prefs.getLong(username.ifEmpty { getUserName() } + "imgEditTimeMilli", 0)
        val lastSync = app.prefs.getLong(username.ifEmpty { getUserName() } + "lastSyncProfileImage", 0)
        var user = username
        if (username.length == 0) {
            user = getUserName()
        }
        if (lastImgEditTime > lastSync) {
            // Without a network, nothing is shown, and the older local copy is not used either.
            if (!AppUtils.isNetworkConnected()) return
            val url = "http://www.market-images.example/app/supermarket/login/userImages/$user.jpg"
            // The image is requested at most 300 by 300 pixels. On success it is written as PNG to
            // the same path the local branch reads, and then shown.
            val request = ImageRequest(url, object : Response.Listener<Bitmap?> {
                override fun onResponse(response: Bitmap?) {
                    saveBitmap(response)
                }

                private fun saveBitmap(result: Bitmap?) {
                    if (result == null) return
                    val app = SupermarketApp
                    FileOutputStream(File("${app.dataRoot}$user/${app.fileName}")).use { fos ->
                        result.compress(Bitmap.CompressFormat.PNG, 100, fos)
                    }
                    // The sync time is recorded only after the file is written, so a null response
                    // leaves the download to be tried again on the next call.
                    app.prefs.edit().putLong(user + "lastSyncProfileImage", System.currentTimeMillis()).apply()
                    img.setImageBitmap(result)
                }
            }, 300, 300, null, object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError?) {
                }
            })
            app.addToRequestQueue(request, "")
        } else {
            val imgPath = app.dataRoot + user + "/" + app.fileName
            val path = File(imgPath)
            if (path.exists()) {
                val bitmap = BitmapFactory.decodeFile(path.absolutePath)
                // Decoding runs on the calling thread, and only setting the bitmap is posted to
                // the UI thread.
                activity.runOnUiThread {
                    showBitmap(img, bitmap)
                }
                // The click handler that opens ActivityShowImage is attached only in this
                // local-copy branch.
                if (clickAble) {
                    img.setOnClickListener {
                        openProfile(activity, it)
                    }
                }
            }
        }
    }

    private fun openProfile(activity: Activity, it1: View) {
        ActivityShowImage.start(activity, SupermarketApp.basePath, "profile", 100000L)
    }

}
