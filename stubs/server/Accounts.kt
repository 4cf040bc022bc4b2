// Stand-in for the app's server (not part of the app): sign-up, sign-in and sessions, the account screen,
// mobile verification (the code it "sends" is printed on the console) and the shop's marketers (sub-users).
package stubserver

/**
 * Maps each action name to a handler that reads the request's form fields and returns the response
 * body as text; the handlers change the in-memory state in place.
 */
fun accountActions(s: Store): Map<String, (Req) -> String> = mapOf(
    "add_user" to { r ->
        if (r["userName"].isEmpty() || r["pass"].isEmpty()) obj("massage" to "errorInServer").toString()
        else if (s.userNameTaken(r["userName"])) obj("massage" to "userNameExist").toString()
        else {
            // A new account takes its shop code from the shared id counter, its free SMS credit
            // from the price list, and its marketer limit from the limits in server_data.json.
            val a = Account().apply {
                userName = r["userName"]; password = r["pass"]; name = r["name"]; email = r["email"]; mobile = r["mobile"]
                shopCode = "" + s.nextId()
                smsCredit = s.seed.getAsJsonObject("prices").get("free_sms_cont").asInt
                maxMarketers = s.limit("free_marketers")
            }
            s.state.accounts.add(a)
            if (r["base64string"].isNotEmpty()) s.writeImage(s.profileImageFile(a.userName), r["base64string"])
            // Sign-up also signs the user in, and the new session's token is returned with the
            // shop code.
            val session = newSession(s, r, a.userName)
            a.sessions.add(session)
            obj("massage" to "signInSuccessful", "shop_code" to a.shopCode, "token" to session.token).toString()
        }
    },
    "signIn" to { r ->
        val who = s.auth(r)
        // A marketer's sessions are stored on the owning account under the marketer's user name,
        // so the owner and each marketer have separate session counts.
        val user = who?.marketer?.userName ?: who?.account?.userName
        when {
            // The version check runs first, so an old app gets app_version_old even when the
            // password is wrong.
            older(r["version"], s.seed.getAsJsonObject("limits").str("min_version")) -> obj("massage" to "app_version_old").toString()
            who == null -> obj("massage" to "logInError").toString()
            // Only sessions of this same user count: with max_sessions 3 and three sessions open,
            // a fourth sign-in is refused until one of them is removed.
            who.account.sessions.count { it.user == user } >= s.limit("max_sessions") ->
                obj("massage" to "login_to_many", "massage_to_show" to "").toString()
            else -> {
                // who is not null in this branch, so user holds either the marketer's name or the
                // account's name.
                val session = newSession(s, r, user!!)
                who.account.sessions.add(session)
                // For the owner, permitions is null and is sent as JSON null.
                obj("massage" to if (who.marketer != null) "log_as_marketer" else "logInSuccessful",
                    "shop_code" to who.account.shopCode, "shop_name" to who.account.name,
                    "token" to session.token, "massage_to_show" to "", "permitions" to who.marketer?.permissions).toString()
            }
        }
    },
    "removeAllSessions" to { r ->
        val who = s.auth(r)
        // Removes every session of the user named in the request, including the one making this
        // request.
        if (who == null) obj("result" to "user_pass_not_found", "message" to "").toString()
        else { who.account.sessions.removeAll { it.user == r.user }; obj("result" to "ok", "message" to "").toString() }
    },
    "readSessions" to { r ->
        val who = s.auth(r)
        if (who == null) "[]"
        else arr(who.account.sessions.map {
            // current_device marks the session whose token this request carries.
            obj("token" to it.token, "device_model" to it.deviceModel, "last_seen" to it.lastSeen, "ip" to it.ip,
                "current_device" to if (it.token == r["token"]) 1 else 0)
        }).toString()
    },
    "removeSession" to { r ->
        val who = s.auth(r)
        // Answers "ok" even when no session had that token.
        if (who == null) "error" else { who.account.sessions.removeAll { it.token == r["tokenForRemove"] }; "ok" }
    },
    "readMyAccount" to { r ->
        val who = s.auth(r)
        // Marketers sign in as themselves, but they may not read or edit the owner's account.
        if (who == null || who.marketer != null) "userNotExist"
        else with(who.account) { obj("name" to name, "userName" to userName, "password" to password, "mobile" to mobile).toString() }
    },
    "edit" to { r ->
        val who = s.auth(r)
        if (who == null || who.marketer != null) "userNotExist"
        else {
            with(who.account) {
                // An empty pass keeps the old password, but name and email are always overwritten,
                // so an empty field clears them.
                if (r["pass"].isNotEmpty()) password = r["pass"]
                name = r["name"]; email = r["email"]
                // A changed number has to be verified again.
                if (mobile != r["mobile"]) { mobile = r["mobile"]; mobileValid = false }
                if (r["base64string"].isNotEmpty()) s.writeImage(s.profileImageFile(userName), r["base64string"])
            }
            "editSuccessful"
        }
    },
    "sendVerifyCodeToMobile" to { r ->
        if (r["mobile"].isEmpty()) obj("remaining" to 0, "message" to "No mobile number given.").toString()
        else obj("remaining" to sendCode(s, r["mobile"]), "message" to "").toString()
    },
    "sendCodeToServerForCheck" to { r ->
        if (!useCode(s, r["mobile"], r["code"])) "error"
        else {
            // Needs no sign-in: a valid code marks every account with that number as verified and
            // returns the user name and password of each.
            val owners = s.state.accounts.filter { it.mobile == r["mobile"] }
            owners.forEach { it.mobileValid = true }
            obj("result" to "successful", "message" to "",
                "accounts" to arr(owners.map { obj("user_name" to it.userName, "pass" to it.password) })).toString()
        }
    },
    "getMobileNumAddCode" to { r ->
        val who = s.auth(r)
        if (who == null) "error"
        else with(who.account) {
            // A code is sent only for an unverified number that has 11 characters and starts with
            // "09"; the answer looks the same either way.
            if (!mobileValid && mobile.length == 11 && mobile.startsWith("09")) sendCode(s, mobile)
            obj("mobile" to mobile, "mobile_valid" to if (mobileValid) 1 else 0).toString()
        }
    },
    "checkCode" to { r ->
        val who = s.auth(r)
        // When the code matches, the number in the request, not the stored one, becomes the
        // account's verified number.
        if (who == null) "error"
        else if (!useCode(s, r["mobile"], r["code"])) obj("result" to "error", "message" to "The code is not valid.").toString()
        else { who.account.mobile = r["mobile"]; who.account.mobileValid = true; obj("result" to "successful", "message" to "").toString() }
    },
    "readMyMarketer" to { r ->
        val who = s.auth(r)
        // Only the owner may list marketers; max is the account's limit, set at sign-up.
        if (who == null || who.marketer != null) "error"
        else obj("array" to arr(who.account.marketers.map {
            obj("id" to it.id, "name" to it.name, "marketer_username" to it.userName, "last_seen" to it.lastSeen)
        }), "max" to who.account.maxMarketers).toString()
    },
    "readMarketer" to { r ->
        val m = s.auth(r)?.account?.marketers?.firstOrNull { it.id == r["marketer_id"].toLongOrNull() }
        // Unlike the list, any signed-in caller of the account, marketers included, can read one
        // marketer; an id that is not a number matches no marketer.
        if (m == null) "error"
        else obj("marketer_id" to m.id, "marketer_username" to m.userName, "marketer_name" to m.name, "marketer_phone" to m.phone,
            "pass" to m.pass, "info" to m.info, "permitions" to m.permissions).toString()
    },
    "updateMarketer" to { r ->
        val who = s.auth(r)
        // A missing, non-numeric or zero id creates a marketer. A positive id must name one of
        // this account's marketers. A negative id also creates one.
        val id = r["marketer_id"].toLongOrNull() ?: 0L
        val old = who?.account?.marketers?.firstOrNull { it.id == id }
        when {
            who == null || who.marketer != null || (id > 0 && old == null) -> "error"
            // The marketer being edited is left out of the name check, so keeping its own name
            // passes; account names and other accounts' marketers still count.
            s.userNameTaken(r["marketer_username"], old) -> "userNameExist"
            // The marketer limit applies only when a new marketer is added.
            old == null && who.account.marketers.size >= who.account.maxMarketers -> "max"
            else -> {
                // New marketers take their id from the same counter used for shop codes and SMS.
                val m = old ?: Marketer().also { it.id = s.nextId(); who.account.marketers.add(it) }
                m.userName = r["marketer_username"]; m.name = r["marketer_name"]; m.phone = r["marketer_phone"]
                // Every field is replaced; empty permissions become "{}".
                m.pass = r["marketer_pass"]; m.info = r["info"]; m.permissions = r["permitions"].ifEmpty { "{}" }
                "ok"
            }
        }
    },
)

/**
 * The token is a random UUID with its dashes removed.
 */
private fun newSession(s: Store, r: Req, user: String) = Session().apply {
    token = s.newToken(); this.user = user; deviceModel = r["device_model"]; ip = r.ip; lastSeen = now()
}

/** "Sends" a six-digit code: prints it on the console and keeps it for two minutes. Returns the seconds it stays valid. */
private fun sendCode(s: Store, mobile: String): Int {
    // nextInt(900000) gives 0 to 899999, so the code runs from 100000 to 999999 and always has six
    // digits.
    val code = (100000 + java.util.Random().nextInt(900000)).toString()
    // A new code for the same number replaces the previous one and restarts the two minutes.
    s.codes[mobile] = code to System.currentTimeMillis() + 120_000
    println("[stub-server] verification code for $mobile: $code")
    return 120
}

private fun useCode(s: Store, mobile: String, code: String): Boolean {
    val sent = s.codes[mobile] ?: return false
    // The input is trimmed before it is compared. A wrong or late code leaves the entry in place;
    // only a match within the two minutes removes it, so each code works once.
    if (sent.first != code.trim() || sent.second < System.currentTimeMillis()) return false
    s.codes.remove(mobile)
    return true
}
