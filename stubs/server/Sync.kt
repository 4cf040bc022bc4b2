// Stand-in for the app's server (not part of the app): sync (add_to_server keeps the uploaded rows per shop,
// with their images; add_to_device hands back the rows changed since the given date), removing all data or
// the history, and publishing an invoice or a catalog as an HTML page it serves under /app/supermarket/pub/.
package stubserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** The tables the app syncs, in the order it reads them back. */
private val syncTables = listOf("person", "product", "buy_sell", "in_out", "pay_recive", "back_buy_sell", "cheque", "cost",
    "fund_acc", "deposit", "withdrawal", "sku", "sku_value", "sku_attribute", "service", "invoice_cost", "store", "cost_group",
    "product_category", "pre_invoice", "setting", "orderr", "year", "catalog", "person_group")
/** What "remove all history" removes: the documents, as the app itself does. */
private val historyTables = listOf("buy_sell", "pay_recive", "in_out", "cost", "cheque", "deposit", "withdrawal", "back_buy_sell")
private const val PAGE = 500

fun syncActions(s: Store): Map<String, (Req) -> String> = mapOf(
    "add_date_to_server" to { r ->
        val who = s.auth(r)
        when {
            who == null -> obj("result" to "user_not_found").toString()
            r["shop_code"] != who.account.shopCode -> obj("result" to "error_shop_code").toString()
            who.account.sessions.none { it.token == r["token"] } -> obj("result" to "error_token").toString()
            else -> arr(JsonParser.parseString(r["data"].ifEmpty { "[]" }).asJsonArray.map { keep(s, who.account, it.asJsonObject) }).toString()
        }
    },
    "add_date_to_device" to { r ->
        val who = s.auth(r)
        when {
            who == null -> obj("result" to "user_not_found").toString()
            who.account.sessions.none { it.token == r["token"] } -> obj("result" to "error_token").toString()
            else -> {
                val since = try { dateFormat().parse(r["lastSyncDate"]).time } catch (e: Exception) { 0L }
                val part = r["part"].toIntOrNull() ?: 0
                val changed = who.account.tables.flatMap { (t, rows) -> rows.map { (k, row) -> Triple(t, k, row) } }
                    .filter { it.third.time >= since }.sortedBy { it.third.time }
                val reply = obj("result" to "", "username" to r.user, "current_date" to now(),
                    "may_be_more_data" to if (changed.size > (part + 1) * PAGE) 1 else 0)
                (syncTables + who.account.tables.keys).forEach { if (!reply.has(it)) reply.add(it, arr(emptyList())) }
                for ((t, k, row) in changed.drop(part * PAGE).take(PAGE)) {
                    val o = row.data.deepCopy()
                    if (t != "setting") o.addProperty("local_id", k.toLongOrNull() ?: 0L)
                    if (!o.has("remove")) o.addProperty("remove", 0)
                    if (!o.has("update_time_milli")) o.addProperty("update_time_milli", row.time)
                    reply.getAsJsonArray(t).add(o)
                }
                reply.toString()
            }
        }
    },
    "remove_all_data" to { r -> s.auth(r)?.let { it.account.tables.clear(); "successful" } ?: "user_not_found" },
    "remove_all_history" to { r -> s.auth(r)?.let { w -> historyTables.forEach { w.account.tables.remove(it) }; "successful" } ?: "user_not_found" },
    "add_invoice_online" to { r ->
        val a = s.auth(r)?.account
        val bs = a?.let { row(it, "buy_sell", r["buy_sell_id"]) }
        if (a == null || bs == null) "error" else publish(s, a, r, "invoice_" + r["buy_sell_id"], invoicePage(a, bs, r["buy_sell_id"]))
    },
    "add_catalog_online" to { r ->
        val a = s.auth(r)?.account
        val c = a?.let { row(it, "catalog", r["catalog_id"]) }
        if (a == null || c == null) "error" else publish(s, a, r, "catalog_" + r["catalog_id"], catalogPage(s, a, c, r))
    },
)

/** Stores one uploaded row (and its image); answers {table, local_id, result 1|0}. */
private fun keep(s: Store, a: Account, o: JsonObject): JsonObject {
    val table = o.str("table")
    val id = o.str(table + "_id").ifEmpty { o.str("local_id") }
    val key = if (table == "setting") o.str("setting_key") else id
    if (table.isEmpty() || key.isEmpty()) return obj("table" to table, "local_id" to (id.toLongOrNull() ?: 0L), "result" to 0)
    if (o.str("img").isNotEmpty()) s.writeImage(s.imageFile(a.shopCode, table + "_" + id), o.str("img"))
    val data = o.deepCopy().also { it.remove("img"); it.remove("table") }
    a.tables.getOrPut(table) { mutableMapOf() }[key] = Row().apply { time = s.rowTime(); this.data = data }
    return obj("table" to table, "local_id" to (id.toLongOrNull() ?: 0L), "result" to 1)
}

private fun row(a: Account, table: String, id: String): JsonObject? = a.tables[table]?.get(id)?.data?.takeIf { it.str("remove") != "1" }

private fun rows(a: Account, table: String): List<JsonObject> = a.tables[table]?.values?.map { it.data }?.filter { it.str("remove") != "1" } ?: emptyList()

/** Writes the page and answers its address on this server. */
private fun publish(s: Store, a: Account, r: Req, name: String, body: String): String {
    val file = s.pageFile(a.shopCode, name)
    file.parentFile.mkdirs()
    file.writeText("<!DOCTYPE html><html dir=\"rtl\"><head><meta charset=\"utf-8\"><title>${html(a.name)}</title></head><body>" +
        "<h1>${html(a.name)}</h1>$body</body></html>")
    return "${r.base}/app/supermarket/pub/${a.shopCode}/$name.html"
}

private fun table(header: List<String>, lines: List<List<String>>): String =
    "<table border=\"1\"><tr>" + header.joinToString("") { "<th>${html(it)}</th>" } + "</tr>" +
        lines.joinToString("") { l -> "<tr>" + l.joinToString("") { "<td>${html(it)}</td>" } + "</tr>" } + "</table>"

private fun invoicePage(a: Account, bs: JsonObject, id: String): String {
    val person = listOf("buyer_id", "seller_id").mapNotNull { row(a, "person", bs.str(it))?.str("name") }.joinToString(" / ")
    val lines = rows(a, "in_out").filter { it.str("buy_sell_id") == id }
        .map { listOf(it.str("name"), it.str("output").ifEmpty { it.str("input") }, it.str("unit"), it.str("fee"), it.str("off"), it.str("price")) }
    return "<p>Invoice ${html(bs.str("invoice_number").ifEmpty { id })} - ${html(bs.str("date_time"))}</p><p>${html(person)}</p>" +
        table(listOf("Item", "Count", "Unit", "Fee", "Off", "Price"), lines) +
        "<p>Amount: ${html(bs.str("amount"))} - Off: ${html(bs.str("off"))} - Paid: ${html(bs.str("pay"))}</p><p>${html(bs.str("info"))}</p>"
}

/** The catalog's items are "product12#sku7#...": each shown with its name, unit, price and image when kept. */
private fun catalogPage(s: Store, a: Account, c: JsonObject, r: Req): String {
    val items = c.str("content").split('#').filter { it.isNotEmpty() }.mapNotNull { item ->
        val table = if (item.startsWith("sku")) "sku" else "product"
        val id = item.removePrefix(table)
        val p = row(a, table, id) ?: return@mapNotNull null
        val img = s.imageFile(a.shopCode, "${table}_$id")
        "<tr><td>${if (img.isFile) "<img width=\"120\" src=\"${r.base}/app/supermarket/img/${a.shopCode}/${img.name}\">" else ""}</td>" +
            "<td>${html(p.str("name"))}</td><td>${html(p.str("unit"))}</td><td>${html(p.str("sell_price"))}</td></tr>"
    }
    return "<h2>${html(c.str("title"))}</h2><p>${html(c.str("info"))}</p><table border=\"1\">${items.joinToString("")}</table>"
}
