// Stand-in for the app's server (not part of the app): online shop administration (settings, sliders, off
// codes, shoppers' comments and their status, the list of online sales), the SMS panel (drafts, send, list,
// check; a send is recorded and printed on the console, never delivered) and the new-order / new-sale checks.
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Written on every update: a field missing from the request becomes "" and so clears the saved
 * value.
 */
private val shopTextFields = listOf("name", "shop_id", "address", "phone", "mobile", "info", "rules", "aboute_us", "site",
    "e_nemad", "instagram", "telegram", "whatsapp", "apk_link", "location", "merchant_id", "shegeft_angiz")
/**
 * Written only when present in the request; a value that is not a whole number is saved as 0.
 */
private val shopIntFields = listOf("have_tax", "currency", "shipping_type")
/**
 * Always written; a missing or non-numeric price becomes 0.0.
 */
private val shopPriceFields = listOf("shipping_static_price", "shipping_weight_price")

/**
 * Most handlers find the account through s.auth, so a marketer acts on its owner's account, and
 * they answer "error" when sign-in fails.
 */
fun shopActions(s: Store): Map<String, (Req) -> String> = mapOf(
    "get_settings" to { r ->
        val a = s.auth(r)?.account
        // deactive_day: days the online shop stays active; the module is never bought here.
        if (a == null) "error" else a.shop.deepCopy().also { it.addProperty("deactive_day", 0) }.toString()
    },
    "update_settings" to { r ->
        val a = s.auth(r)?.account
        when {
            a == null -> "error"
            // A non-empty shop_id must not be in use by any other account; the caller's own
            // account is skipped by identity, so saving an unchanged id passes.
            r["shop_id"].isNotEmpty() && s.state.accounts.any { it !== a && it.shop.str("shop_id") == r["shop_id"] } -> "shop_id_exist"
            else -> {
                shopTextFields.forEach { a.shop.addProperty(it, r[it]) }
                // currency and shipping_type come only when picked; the rest always.
                shopIntFields.filter { r.p.containsKey(it) }.forEach { a.shop.addProperty(it, r[it].toIntOrNull() ?: 0) }
                shopPriceFields.forEach { a.shop.addProperty(it, r[it].toDoubleOrNull() ?: 0.0) }
                "ok"
            }
        }
    },
    "get_slider" to { r -> s.auth(r)?.account?.let { if (it.sliders.size() == 0) "" else it.sliders.toString() } ?: "error" },
    "update_slider" to { r -> s.auth(r)?.account?.let { a -> parseArray(r["slider"])?.let { a.sliders = it; "ok" } } ?: "error" },
    "get_off_code" to { r -> s.auth(r)?.account?.let { if (it.offCodes.size() == 0) "" else it.offCodes.toString() } ?: "error" },
    "update_off_code" to { r -> s.auth(r)?.account?.let { a -> parseArray(r["off_code"])?.let { a.offCodes = it; "ok" } } ?: "error" },
    "get_all_comments" to { r -> s.auth(r)?.account?.comments?.toString() ?: "error" },
    "update_comment_status" to { r ->
        val c = s.auth(r)?.account?.comments?.map { it.asJsonObject }?.firstOrNull { it.str("id") == r["comment_id"] }
        // Comments are matched by their id as text; a status that is not a whole number changes
        // nothing.
        if (c == null || r["status"].toIntOrNull() == null) "error" else { c.addProperty("status", r["status"].toInt()); "ok" }
    },
    "pay_list" to { r -> s.auth(r)?.account?.sales?.toString() ?: "error" },
    // Sales made in the online shop since the last one the app saw.
    "check_new_sell" to { r ->
        val last = r["last_id_check"].toLongOrNull() ?: 0L
        // Takes no password, only the shop code, and sale ids that are not numbers are skipped.
        // With ids 5, 7 and 9 and last_id_check 6, the answer is count 2 and pay_id 9; it is ""
        // when no sale is newer or the shop is unknown.
        val ids = s.accountByShop(r["shop_code"])?.sales?.mapNotNull { it.asJsonObject.str("buy_sell_id").toLongOrNull() }?.filter { it > last } ?: emptyList()
        if (ids.isEmpty()) "" else obj("count" to ids.size, "pay_id" to ids.max()).toString()
    },
    // Orders synced by the shop's other users (marketers, other devices) since the last one the app saw.
    "check_new_order" to { r ->
        val a = s.accountByShop(r["shop_code"])
        // The caller is found by its session token; with an unknown token, me is "", and rows with
        // no insert_by_user are then left out as well.
        val me = a?.sessions?.firstOrNull { it.token == r["token"] }?.user ?: ""
        val last = r["last_id_check"].toLongOrNull() ?: 0L
        // Removed rows (remove "1") and rows the caller inserted are skipped; the count and the
        // largest id work as in check_new_sell.
        val ids = a?.tables?.get("orderr")?.values
            ?.filter { it.data.str("remove") != "1" && it.data.str("insert_by_user") != me }
            ?.mapNotNull { it.data.str("orderr_id").toLongOrNull() }?.filter { it > last } ?: emptyList()
        if (ids.isEmpty()) "" else obj("count" to ids.size, "orderr_id" to ids.max()).toString()
    },
    "get_sms_panel_draft" to { r ->
        val a = s.auth(r)?.account
        // The sms section of server_data.json gives the length limit and the three message bodies
        // shown beside the saved drafts.
        val sms = s.seed.getAsJsonObject("sms")
        val bodies = sms.getAsJsonObject("bodies")
        if (a == null) "error"
        else obj("max_lenght" to sms.get("max_length"), "sell_body" to bodies.str("sell"), "recive_body" to bodies.str("recive"),
            "debt_body" to bodies.str("debt"), "sell" to section(a, "sell"), "recive" to section(a, "recive"), "debt" to section(a, "debt")).toString()
    },
    "set_sms_panel_draft" to { r ->
        val a = s.auth(r)?.account
        when {
            a == null -> "error"
            // Drafts can be saved only after the account's mobile number is verified.
            !a.mobileValid -> "phone_number_not_verified"
            else -> {
                val max = s.seed.getAsJsonObject("sms").get("max_length").asInt
                // Each section is rebuilt from the request and stored even when it is too long,
                // marked is_valid "0", and send_sms refuses such a section. attach_link exists
                // only in sell and is stored as a number, which str reads as "1" for 1.
                a.draft.add("sell", checked(max, obj("header" to r["sell_header"], "footer" to r["sell_footer"],
                    "attach_debt" to r["debt_in_sell"], "attach_link" to (r["attach_link"].toIntOrNull() ?: 0))))
                a.draft.add("recive", checked(max, obj("header" to r["recive_header"], "footer" to r["recive_footer"], "attach_debt" to r["debt_in_recive"])))
                a.draft.add("debt", checked(max, obj("header" to r["debt_header"], "footer" to r["debt_footer"])))
                obj("result" to "successful", "message" to "").toString()
            }
        }
    },
    "send_sms" to { r ->
        val a = s.auth(r)?.account
        // key picks the draft section: sell, recive or debt.
        val d = a?.draft?.getAsJsonObject(r["key"])
        when {
            a == null -> "error"
            d == null -> "draft_not_init"
            d.str("is_valid") != "1" -> "draft_not_valid"
            else -> {
                val text = smsText(s, a, d, r)
                // Each started block of 70 characters costs one credit: 70 characters cost 1, 71
                // cost 2, and an empty text costs 0.
                val cost = (text.length + 69) / 70
                // The whole cost is checked before any credit is taken, so when credit is short
                // nothing is sent and nothing is deducted.
                if (a.smsCredit < cost) "no_credit"
                else {
                    a.smsCredit -= cost
                    a.sms.add(Sms().apply {
                        id = s.nextId(); this.text = text; mobile = r["mobile"]; key = r["key"]; this.cost = cost
                        // sendTime is stored in seconds; a missing or non-numeric person_id
                        // becomes 0.
                        sendTime = System.currentTimeMillis() / 1000; personId = r["person_id"].toLongOrNull() ?: 0L
                    })
                    println("[stub-server] SMS recorded, not delivered, to ${r["mobile"]}:\n$text")
                    obj("result" to "successful", "message" to "").toString()
                }
            }
        }
    },
    // Newest first, 20 a page.
    "sms_list" to { r ->
        val a = s.auth(r)?.account
        // part counts pages of 20: part 1 skips the newest 20 and lists the next 20. A negative
        // part makes drop throw.
        val part = r["part"].toIntOrNull() ?: 0
        if (a == null) "error"
        else obj("remining_sms" to a.smsCredit, "array" to arr(a.sms.reversed().drop(part * 20).take(20).map {
            // Delivery is never recorded, so its time and state are 0.
            obj("messageId" to it.id, "messageText" to it.text, "mobile" to it.mobile, "draft_key" to it.key, "cost" to it.cost,
                "sendDateTime" to it.sendTime, "deliveryDateTime" to 0, "deliveryState" to 0, "person_id" to it.personId)
        })).toString()
    },
    "check_sms" to { r ->
        val m = s.auth(r)?.account?.sms?.firstOrNull { it.id == r["messageId"].toLongOrNull() }
        // Here deliveryState is text, not the 0 that sms_list gives.
        if (m == null) "error"
        else obj("messageText" to m.text, "sendDateTime" to m.sendTime, "deliveryDateTime" to 0,
            "deliveryState" to "recorded, not delivered (stand-in server)", "cost" to m.cost).toString()
    },
)

/**
 * Text that is not JSON, or JSON that is not an array, gives null, and the update then answers
 * "error".
 */
private fun parseArray(text: String): JsonArray? = try { JsonParser.parseString(text).asJsonArray } catch (e: Exception) { null }

/**
 * A section that was never saved shows as an empty object.
 */
private fun section(a: Account, key: String): JsonObject = a.draft.getAsJsonObject(key) ?: JsonObject()

/** A draft section is accepted when its header and footer fit the length limit. */
private fun checked(max: Int, d: JsonObject): JsonObject {
    // Length counts UTF-16 code units, and both header and footer must fit. The result is written
    // into d itself, and d is returned.
    val ok = d.str("header").length <= max && d.str("footer").length <= max
    d.addProperty("is_valid", if (ok) "1" else "0")
    d.addProperty("message", if (ok) "" else "Header and footer may have at most $max characters each.")
    return d
}

/** Header, the body for the key with the amounts filled in (plus the balance and the invoice link when asked), footer. */
private fun smsText(s: Store, a: Account, d: JsonObject, r: Req): String {
    val sms = s.seed.getAsJsonObject("sms")
    // The placeholders {price} and {debt} take the request's fields, or "" when those fields are
    // absent.
    val lines = mutableListOf(d.str("header"), sms.getAsJsonObject("bodies").str(r["key"]).replace("{price}", r["price"]).replace("{debt}", r["debt"]))
    if (d.str("attach_debt") == "1") lines.add(sms.str("debt_line").replace("{debt}", r["debt"]))
    // The invoice link is added only when that page has been published as pub/<shop
    // code>/invoice_<doc_id>.html; the link starts from the address the app used to reach this
    // server.
    val page = s.pageFile(a.shopCode, "invoice_" + r["doc_id"])
    if (d.str("attach_link") == "1" && page.isFile) lines.add("${r.base}/app/supermarket/pub/${a.shopCode}/${page.name}")
    lines.add(d.str("footer"))
    // Empty parts are dropped, so an empty header or footer leaves no blank line.
    return lines.filter { it.isNotEmpty() }.joinToString("\n")
}
