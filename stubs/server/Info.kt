// Stand-in for the app's server (not part of the app): FAQ, help videos, messages, contact links, push notices
// and the version check, all read from server_data.json; the exception reports the app sends are appended to
// <data dir>/exceptions.log.
package stubserver

import java.io.File

fun infoActions(s: Store): Map<String, (Req) -> String> = mapOf(
    "faq" to { _ -> s.seed.getAsJsonArray("faq").toString() },
    "getEducationVideos" to { _ -> s.seed.getAsJsonArray("videos").toString() },
    "readMessages" to { r -> if (s.auth(r) == null) "[]" else s.seed.getAsJsonArray("messages").toString() },
    "checkMessages" to { r ->
        if (s.auth(r) == null) "[]" else arr(s.seed.getAsJsonArray("messages").map { obj("id" to it.asJsonObject.get("id")) }).toString()
    },
    // A link, phone number, domain or address kept under the key; "" for a key it does not know.
    "getContactUs" to { r -> s.seed.getAsJsonObject("contact").str(r["key"]) },
    "exeption" to { r ->
        File(s.dataDir, "exceptions.log").appendText("---- ${now()} user=${r.user} version=${r["version"]}\n${r["error"]}\n")
        "ok"
    },
    "check_version" to { r ->
        val v = s.seed.getAsJsonObject("version").deepCopy()
        v.addProperty("status", older(r["version"], v.str("version_name")))
        v.toString()
    },
    // The first notice newer than the last one the app showed, and meant for its plan (or for every plan).
    "push" to { r ->
        val last = r["last_push_id"].toIntOrNull() ?: 0
        s.seed.getAsJsonArray("pushes").map { it.asJsonObject }
            .filter { it.get("id").asInt > last && (it.str("sku").isEmpty() || it.str("sku") == r["sku"]) }
            .minByOrNull { it.get("id").asInt }?.toString() ?: ""
    },
)

/** Whether a dotted version ("1.2.3") is older than another; an unknown (empty) version is not. */
fun older(version: String, than: String): Boolean {
    if (version.isEmpty()) return false
    val a = version.split('.').map { it.toIntOrNull() ?: 0 }
    val b = than.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(a.size, b.size)) if (a.getOrElse(i) { 0 } != b.getOrElse(i) { 0 }) return a.getOrElse(i) { 0 } < b.getOrElse(i) { 0 }
    return false
}
