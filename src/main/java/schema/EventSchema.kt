/*
 * Opens a SQLite database that holds a single events table with an integer primary key and a blob
 * payload. onCreate runs the first time a new file is opened. Any version change drops the table
 * and builds it again, so stored events are lost.
 */
package schema

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Opens the event database [name] at [version], creating its events table. */
class EventSchema(version: Int, context: Context, name: String) : SQLiteOpenHelper(context, name, null, version) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, payload BLOB)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS events")
        onCreate(db)
    }

    companion object {
        const val SCHEMA_VERSION = 1
    }
}
