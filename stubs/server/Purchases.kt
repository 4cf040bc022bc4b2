// Stand-in for the app's server (not part of the app): the price list (data it keeps in server_data.json),
// and the licence and purchase actions, which always refuse or answer unpaid: activation codes, referral
// (off) codes, payments, in-app purchase checks, and the referral earnings (none, nothing to withdraw).
package stubserver

fun purchaseActions(s: Store): Map<String, (Req) -> String> = mapOf(
    "prices_api2" to { _ -> s.seed.getAsJsonObject("prices").toString() },
    "checkMoaref" to { _ -> obj("result" to "code_not_exist", "percent" to 0).toString() },
    "activeByCode" to { r ->
        obj("result" to if (s.auth(r) == null) "user_not_found" else "code_not_exist", "message" to "").toString()
    },
    "startPayment" to { _ ->
        obj("result" to "error", "message" to "This server takes no payments.", "link" to "").toString()
    },
    "checkBazzarPayment" to { _ ->
        obj("result" to "payment_token_invalid", "message" to "This server takes no payments.").toString()
    },
    "getAuthorityInfo" to { _ ->
        obj("result" to "pay_not_exist", "message" to "", "is_payed" to false, "payment_data" to "", "amoung" to 0, "sku" to "{}").toString()
    },
    "readTransactions" to { r ->
        val a = s.auth(r)?.account
        if (a == null) "error"
        else obj("transactions" to arr(emptyList()), "allCash" to 0, "min_withdraw_money" to s.limit("min_withdraw_money"),
            "inventCode" to "", "subUsers" to 0,
            "card_info" to obj("card_num" to a.cardNum, "owner_name" to a.cardOwner, "is_accept" to a.cardState)).toString()
    },
    "applyCardInfo" to { r ->
        val a = s.auth(r)?.account
        // Kept as sent, and "unchecked" (1): nobody here checks cards.
        if (a == null) "error" else { a.cardNum = r["cardNum"]; a.cardOwner = r["name"]; a.cardState = 1; "ok" }
    },
    // There are no earnings to withdraw.
    "askWithraw" to { _ -> "error" },
)
