/*
 * Gives out one shared SQLite helper for the options database through db. Reads return Query
 * objects that run their select when executed, and writes run straight away. The writes can be
 * grouped in transaction, which is per thread and runs commit or rollback callbacks once the
 * outcome is known.
 */
package yo.lib.mp.model.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import core.AppContext

/**
 * The options database: the "options" table keeps json texts by key (the locations' state under
 * "location"), the "locationInfo" table keeps each location's info by id.
 */
object MpOptionsDatabaseAccess {
    private var database: MpOptionsDatabase? = null

    /** The database of the app's context; it may be used from any thread. */
    @JvmStatic
    val db: MpOptionsDatabase
        @Synchronized get() {
            val context = AppContext.getContext()
            // The helper is kept only while the app's context is the very same object; a different
            // context gets a new helper.
            database?.takeIf { it.context === context }?.let { return it }
            return MpOptionsDatabase(context).also { database = it }
        }
}

/**
 * Schema version 1: onCreate makes both tables, and onUpgrade does nothing.
 */
class MpOptionsDatabase(val context: Context) : SQLiteOpenHelper(context, NAME, null, 1) {
    val optionsQueries = OptionsQueries()
    val locationInfoQueries = LocationInfoQueries()
    private val transactions = ThreadLocal<Transaction>()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE options (key TEXT PRIMARY KEY NOT NULL, value TEXT NOT NULL)")
        db.execSQL("CREATE TABLE locationInfo (id TEXT PRIMARY KEY NOT NULL, json TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Runs the body in one transaction: it is committed when the body returns and rolled back when
     * it throws, which is then thrown on. The callbacks the body registers run after either.
     */
    fun transaction(body: Transaction.() -> Unit) {
        // A call made inside a running transaction on the same thread only runs its body. It joins
        // the outer transaction, and its callbacks run when that one ends.
        transactions.get()?.let { return it.body() }
        val transaction = Transaction()
        val db = writableDatabase
        // Set before beginTransaction so that nested calls from the body find it. It is per
        // thread, so other threads start their own transactions.
        transactions.set(transaction)
        db.beginTransaction()
        try {
            transaction.body()
            db.setTransactionSuccessful()
        } catch (e: Throwable) {
            // Ending without setTransactionSuccessful rolls back everything the body wrote.
            db.endTransaction()
            // Cleared before the callbacks run, so a callback that calls transaction starts a new
            // one instead of joining this finished one.
            transactions.remove()
            transaction.rollbackCallbacks.forEach { it() }
            throw e
        }
        db.endTransaction()
        transactions.remove()
        transaction.commitCallbacks.forEach { it() }
    }

    class Transaction {
        internal val commitCallbacks = ArrayList<() -> Unit>()
        internal val rollbackCallbacks = ArrayList<() -> Unit>()

        fun afterCommit(callback: () -> Unit) {
            commitCallbacks.add(callback)
        }

        fun afterRollback(callback: () -> Unit) {
            rollbackCallbacks.add(callback)
        }
    }

    /** The rows a select finds, read when it is executed. */
    class Query<T>(private val read: () -> List<T>) {
        /**
         * Runs the select again on every call; nothing is cached.
         */
        fun executeAsList(): List<T> = read()

        /**
         * Reads all matching rows and keeps the first. The key or id is the primary key, so there
         * is at most one.
         */
        fun executeAsOneOrNull(): T? = read().firstOrNull()
    }

    class OptionsRow(val key: String, val value: String)

    class LocationInfoRow(val id: String, val json: String)

    inner class OptionsQueries {
        fun selectByKey(key: String): Query<OptionsRow> =
            Query { select("SELECT key, value FROM options WHERE key = ?", arrayOf(key)) { OptionsRow(it[0], it[1]) } }

        fun put(key: String, value: String) {
            // key is the primary key, so putting an existing key replaces its value.
            writableDatabase.execSQL("INSERT OR REPLACE INTO options (key, value) VALUES (?, ?)", arrayOf(key, value))
        }
    }

    inner class LocationInfoQueries {
        fun selectAll(): Query<LocationInfoRow> =
            Query { select("SELECT id, json FROM locationInfo", emptyArray()) { LocationInfoRow(it[0], it[1]) } }

        fun selectById(id: String): Query<LocationInfoRow> =
            Query { select("SELECT id, json FROM locationInfo WHERE id = ?", arrayOf(id)) { LocationInfoRow(it[0], it[1]) } }

        fun insert(id: String, json: String) {
            writableDatabase.execSQL("INSERT OR REPLACE INTO locationInfo (id, json) VALUES (?, ?)", arrayOf(id, json))
        }

        fun delete(id: String) {
            writableDatabase.execSQL("DELETE FROM locationInfo WHERE id = ?", arrayOf(id))
        }
    }

    /**
     * use closes the cursor even when reading a row throws. Each column comes back as a string, in
     * select order.
     */
    private fun <T> select(sql: String, args: Array<String>, row: (List<String>) -> T): List<T> =
        readableDatabase.rawQuery(sql, args).use { cursor ->
            val result = ArrayList<T>()
            while (cursor.moveToNext()) result.add(row((0 until cursor.columnCount).map { cursor.getString(it) }))
            result
        }

    private companion object {
        const val NAME = "options.db"
    }
}
