/*
 * Adds extension functions on Cursor, JSONObject, String and Activity, and AppUtils also imports
 * this class under the name CursorReader. Most of the readers hand off to the AppUtils parsers, so
 * bad or missing data gives 0, false or "" instead of throwing. The string helpers only wrap text
 * in HTML markup for Html.fromHtml. Every extension also has a plain static form, which takes the
 * receiver as its first argument.
 */
package tools

import android.app.Activity
import android.database.Cursor
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject

abstract class Extensions {

    companion object {

        /**
         * See AppUtils.getDoubleFromCursor: text with commas is parsed as a string, and text that
         * parses to 0.0, null included, is returned without a numeric read.
         */
        fun Cursor.getCursorDouble(colum_name: String): Double {
            return AppUtils.getDoubleFromCursor(this, colum_name)
        }
        /**
         * The org.json getBoolean throws on a missing key and on any value other than a boolean or
         * the strings "true" and "false". Each of those cases gives false.
         */
        fun JSONObject.getJsonBoolean(key: String):Boolean{
            var value = false
            try{
                value = this.getBoolean(key)
            }catch (e: Exception){}
            return value

        }
        /**
         * Reading through getString lets JSON numbers and numeric strings both parse. JSON null
         * comes back as the text "null", which parseDecimal maps to 0.0. A missing key throws and
         * also gives 0.0.
         */
        fun JSONObject.getJsonDouble(key: String):Double{
            var value:Double = 0.0
            try{
                val  string_val = this.getString(key)
                value = AppUtils.parseDecimal(string_val)
            }catch (e: Exception){}
            return value

        }
        /**
         * Only digits are normalized here, so "1,234" or a decimal such as "12.5" fails to parse
         * and gives 0, as do a missing key and JSON null.
         */
        fun JSONObject.getJsonInt(key: String):Int{
            var value = 0
            try{
                val  string_val = this.getString(key)
                value = AppUtils.parseIntValue(string_val)
            }catch (e: Exception){}
            return value

        }
        /**
         * Never null: a missing, null or non-array value gives a new empty array.
         */
        fun JSONObject.getJsonJA(key: String): JSONArray {
            return AppUtils.getOptJsonArray(this, key)
        }
        fun JSONObject.getJsonLong(key: String):Long{
            var value = 0L
            try{
                val  string_val = this.getString(key)
                value = AppUtils.parseLongValue(string_val)
            }catch (e: Exception){}
            return value

        }

        /**
         * Unlike AppUtils.getOptString, JSON null comes back as the text "null" and NUL characters
         * are kept. Only a missing key gives "".
         */
        fun JSONObject.getJsonString(key: String):String{
            var value = ""
            try{
                value = this.getString(key)
            }catch (e: Exception){}
            return value

        }

        /**
         * A missing column (index -1) makes getString throw, and a null value normalizes to "",
         * which parseInt rejects; both give 0. Because normalizeDigits turns "/" into ".", slashed
         * text also gives 0.
         */
        fun Cursor.getCursorInt(colum_name: String):Int{
            var value = 0
            try{
                val string_val = AppUtils.normalizeDigits(this.getString(this.getColumnIndex(colum_name))).trim()
                value = Integer.parseInt(string_val)
            }catch (e: Exception){}
            return value

        }

        /**
         * Same rules as getCursorInt, read as a Long.
         */
        fun Cursor.getCursorLong(colum_name: String):Long{
            var value = 0L
            try{
                val string_val = AppUtils.normalizeDigits(this.getString(this.getColumnIndex(colum_name))).trim()
                value = string_val.toLong()
            }catch (e: Exception){}
            return value

        }


        /**
         * The amount and price columns are read through readAmount as plain decimal text. A
         * missing column or a null value gives "".
         */
        fun Cursor.getCursorString(colum_name: String): String {
            return AppUtils.getCursorValue(this, colum_name)
        }

        fun String.parseLongSafe():Long{

            // The literal text "null" normalizes to "" and returns 0 before any parse.
            val string_val = AppUtils.normalizeDigits(this)
            if (string_val.isEmpty()) return 0

            var value = 0L
            try{
                value = string_val.toLong()
            }catch (e: Exception){}
            return value

        }

        /**
         * In order, these wrappers produce bold, gold, red, green, small and underlined markup.
         * Chaining them nests the tags, with the last call outermost.
         */
        fun String.toCleanText(): String {
            return AppUtils.wrapBold(this)
        }

        fun String.toNormalText(): String {
            return AppUtils.wrapGoldFont(this)
        }

        fun String.toSimpleText(): String {
            return AppUtils.wrapRedFont(this)
        }

        fun String.toSafeText(): String {
            return AppUtils.wrapGreenFont(this)
        }

        fun String.toCompactText(): String {
            return AppUtils.wrapSmallFont(this)
        }

        fun String.toPlainText(): String {
            return AppUtils.wrapUnderline(this)
        }

        /**
         * parseLongValue normalizes the digits again, which changes nothing after the first pass.
         */
        fun String.toLongValue(): Long {
            return AppUtils.parseLongValue(AppUtils.normalizeDigits(this))
        }

        /**
         * Resolves the color resource against this activity's theme.
         */
        fun Activity.getActivityColor(colorId: Int) = ContextCompat.getColor(this, colorId)

        // The same functions in static form, Extensions.getCursorLong(cursor, "col"), as most callers write them
        @JvmName("getCursorDoubleOf") fun getCursorDouble(c: Cursor, col: String) = c.getCursorDouble(col)
        /**
         * JvmName gives each static form its own JVM name. Without it, the static function and the
         * extension of the same name would both compile to one method taking the receiver first,
         * and the two would clash.
         */
        @JvmName("getCursorIntOf") fun getCursorInt(c: Cursor, col: String) = c.getCursorInt(col)
        @JvmName("getCursorLongOf") fun getCursorLong(c: Cursor, col: String) = c.getCursorLong(col)
        @JvmName("getCursorStringOf") fun getCursorString(c: Cursor, col: String) = c.getCursorString(col)
        @JvmName("getJsonBooleanOf") fun getJsonBoolean(o: JSONObject, key: String) = o.getJsonBoolean(key)
        @JvmName("getJsonDoubleOf") fun getJsonDouble(o: JSONObject, key: String) = o.getJsonDouble(key)
        @JvmName("getJsonIntOf") fun getJsonInt(o: JSONObject, key: String) = o.getJsonInt(key)
        @JvmName("getJsonLongOf") fun getJsonLong(o: JSONObject, key: String) = o.getJsonLong(key)
        @JvmName("getJsonStringOf") fun getJsonString(o: JSONObject, key: String) = o.getJsonString(key)
        @JvmName("getJsonJAOf") fun getJsonJA(o: JSONObject, key: String) = o.getJsonJA(key)
        @JvmName("parseLongSafeOf") fun parseLongSafe(s: String) = s.parseLongSafe()
        @JvmName("toCleanTextOf") fun toCleanText(s: String) = s.toCleanText()
        @JvmName("toNormalTextOf") fun toNormalText(s: String) = s.toNormalText()
        @JvmName("toSimpleTextOf") fun toSimpleText(s: String) = s.toSimpleText()
        @JvmName("toSafeTextOf") fun toSafeText(s: String) = s.toSafeText()
        @JvmName("toCompactTextOf") fun toCompactText(s: String) = s.toCompactText()
        @JvmName("toPlainTextOf") fun toPlainText(s: String) = s.toPlainText()
        @JvmName("toLongValueOf") fun toLongValue(s: String) = s.toLongValue()
        @JvmName("getActivityColorOf") fun getActivityColor(a: Activity, colorId: Int) = a.getActivityColor(colorId)
        /** An amount column as plain decimal text (no exponent): 1.0E7 reads "10000000". */
        fun readAmount(c: Cursor, col: String): String =
            java.math.BigDecimal(c.getDouble(c.getColumnIndex(col)).toString()).stripTrailingZeros().toPlainString()
    }
}
