package database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

/**
 * Opens the database file name in the folder dirPath (not the app's own databases folder).
 * The tables are made by DatabaseSetup, so creating and upgrading do nothing here.
 */
class DatabaseOpenHelper(context: Context, name: String, dirPath: String, version: Int) :
    SQLiteOpenHelper(context, File(dirPath, name).absolutePath, null, version) {

    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
