/*
 * Passes lastRowId straight through to DatabaseSetup.
 */
package database

object TableStats {
    fun lastRowId(table: String): Long = DatabaseSetup.lastRowId(table)
}
