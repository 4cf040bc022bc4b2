/*
 * Holds one column-name/value pair; the value is var so TableOps can escape quotes in place.
 */
package database

class KeyValue(val key: String, var value: String) {

    companion object {
        fun containsKey(array: ArrayList<KeyValue>, key: String): Boolean {
            for (kv in array) if (kv.key == key) return true
            return false
        }
    }
}
