// Stand-in for the app's server (not part of the app): the data the stand-in keeps, in memory and in
// <data dir>/state.json, with images and published pages as files under the data dir. FAQ, help videos,
// messages, contact links, the price list and the other fixed data come from stubs/server/server_data.json.
package stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

class Session { var token = ""; var user = ""; var deviceModel = ""; var ip = ""; var lastSeen = "" }

class Marketer {
    var id = 0L; var userName = ""; var pass = ""; var name = ""; var phone = ""; var info = ""
    var permissions = "{}"; var lastSeen = ""
}

class Sms { var id = 0L; var text = ""; var mobile = ""; var key = ""; var cost = 0; var sendTime = 0L; var personId = 0L }

/** One synced row of a table: its columns as uploaded, and the server time it was stored at. */
class Row { var time = 0L; var data = JsonObject() }

class Account {
    var userName = ""; var password = ""; var name = ""; var email = ""; var mobile = ""; var mobileValid = false
    var shopCode = ""
    var sessions = mutableListOf<Session>()
    var marketers = mutableListOf<Marketer>()
    var maxMarketers = 0
    var cardNum = ""; var cardOwner = ""; var cardState = 0
    var shop = JsonObject()       // online shop settings as last saved
    var sliders = JsonArray()     // [{img, link}]
    var offCodes = JsonArray()    // [{code, percent}]
    var comments = JsonArray()    // [{id, product_id, name, title, comment, add_date, status}] left by shoppers
    var sales = JsonArray()       // [{buy_sell_id, amount, add_date, pay_code, info}] paid in the online shop
    var draft = JsonObject()      // sell / recive / debt -> {header, footer, attach_debt, attach_link, is_valid, message}
    var sms = mutableListOf<Sms>()
    var smsCredit = 0
    var tables = mutableMapOf<String, MutableMap<String, Row>>()
}

class State { var accounts = mutableListOf<Account>(); var nextId = 1000L; var lastRowTime = 0L }

/** The caller of a request: the shop's account, and the marketer when a marketer signed in. */
class Who(val account: Account, val marketer: Marketer?)

/** One request: its form fields, the address the app used to reach this server, and the caller's address. */
class Req(val p: Map<String, String>, val base: String, val ip: String) {
    operator fun get(key: String): String = p[key] ?: ""
    /** The requests name the user either "userName" or "username". */
    val user: String get() = p["userName"] ?: p["username"] ?: ""
}

class Store(val dataDir: File, seedFile: File) {
    val gson = GsonBuilder().setPrettyPrinting().create()
    val seed: JsonObject = JsonParser.parseString(seedFile.readText()).asJsonObject
    private val stateFile = File(dataDir, "state.json")
    var state: State = if (stateFile.exists()) gson.fromJson(stateFile.readText(), State::class.java) else State()
    /** Verification codes sent and not yet used: mobile -> (code, expiry millis). Kept in memory only. */
    val codes = mutableMapOf<String, Pair<String, Long>>()

    init { dataDir.mkdirs() }

    fun save() {
        val tmp = File(dataDir, "state.json.tmp")
        tmp.writeText(gson.toJson(state))
        tmp.renameTo(stateFile)
    }

    fun limit(name: String): Int = seed.getAsJsonObject("limits").get(name).asInt

    fun nextId(): Long = ++state.nextId

    fun newToken(): String = UUID.randomUUID().toString().replace("-", "")

    /** The row time: now, but always later than the last one given, so rows changed since a date are all found. */
    fun rowTime(): Long { state.lastRowTime = maxOf(System.currentTimeMillis(), state.lastRowTime + 1); return state.lastRowTime }

    fun account(userName: String): Account? = state.accounts.firstOrNull { it.userName == userName }
    fun accountByShop(shopCode: String): Account? = state.accounts.firstOrNull { it.shopCode == shopCode && shopCode.isNotEmpty() }
    fun userNameTaken(userName: String, exceptMarketer: Marketer? = null): Boolean =
        account(userName) != null || state.accounts.any { a -> a.marketers.any { it.userName == userName && it !== exceptMarketer } }

    /** Checks the user name and password of a request; notes when the caller was last seen. */
    fun auth(r: Req): Who? {
        val user = r.user
        val pass = r["password"]
        if (user.isEmpty()) return null
        val who = account(user)?.takeIf { it.password == pass }?.let { Who(it, null) }
            ?: state.accounts.firstNotNullOfOrNull { a -> a.marketers.firstOrNull { it.userName == user && it.pass == pass }?.let { Who(a, it) } }
            ?: return null
        who.marketer?.lastSeen = now()
        who.account.sessions.firstOrNull { it.token == r["token"] && it.token.isNotEmpty() }?.let { it.lastSeen = now(); it.ip = r.ip }
        return who
    }

    fun imageFile(shopCode: String, name: String) = File(dataDir, "img/$shopCode/$name.jpg")
    fun profileImageFile(userName: String) = File(dataDir, "userImages/$userName.jpg")
    fun pageFile(shopCode: String, name: String) = File(dataDir, "pub/$shopCode/$name.html")

    /** Writes a base64 JPEG sent by the app (Android's Base64 may wrap lines). */
    fun writeImage(file: File, base64: String) {
        file.parentFile.mkdirs()
        file.writeBytes(java.util.Base64.getMimeDecoder().decode(base64))
    }
}

fun now(): String = dateFormat().format(Date())
fun dateFormat() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

/** A JSON object from pairs; numbers, booleans, strings and JSON values are kept as they are. */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject {
    val o = JsonObject()
    for ((k, v) in pairs) when (v) {
        null -> o.add(k, com.google.gson.JsonNull.INSTANCE)
        is JsonElement -> o.add(k, v)
        is Number -> o.add(k, JsonPrimitive(v))
        is Boolean -> o.add(k, JsonPrimitive(v))
        else -> o.add(k, JsonPrimitive(v.toString()))
    }
    return o
}

fun arr(items: Iterable<JsonElement>): JsonArray { val a = JsonArray(); items.forEach { a.add(it) }; return a }

fun JsonObject.str(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: ""

fun html(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
