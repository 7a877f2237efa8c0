/*
 * Keeps proxy profiles in a SQLite table and their downloaded files under files/profiles. Each row
 * maps to a Profile by column name. update writes a whole row by id, setActive leaves exactly one
 * active row, and commitAsync downloads a profile through the core and then stamps its row.
 * withProfile runs a block on the IO dispatcher with a new client. The client's database comes
 * from the application's helper, so NilApplication.onCreate must have run first.
 */
package io.beltaro.nil.remote

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import bridge.Bridge
import bridge.DoneCallback
import io.beltaro.nil.NilApplication
import io.beltaro.nil.service.model.Profile
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The stored profiles, in a small SQLite table; each profile's file lies under files/profiles. */
class ProfileClient {
    private val db = NilApplication.application.profiles.writableDatabase

    /**
     * Returns all rows ordered by id; an empty table gives an empty array.
     */
    fun queryAll() = query(null).toTypedArray()

    /**
     * If several rows are active, the lowest id wins; if none is, the result is null.
     */
    fun queryActive() = query("active = 1").firstOrNull()

    fun queryById(id: Long) = query("id = ?", id.toString()).firstOrNull()

    fun update(id: Long, profile: Profile) {
        val values = ContentValues().apply {
            put("id", id)
            put("name", profile.name)
            put("type", profile.type.name)
            put("uri", profile.uri.toString())
            put("source", profile.source)
            // An update never clears the active flag. The flag stays set when the stored row had
            // it, even if the passed profile does not; only setActive can clear it.
            put("active", profile.isActive || queryById(id)?.isActive == true)
            put("poll_interval", profile.pollInterval)
            put("max_length", profile.maxLength)
            put("due_date", profile.dueDate)
            put("traffic", profile.traffic)
            put("usage", profile.usage)
            put("updated_at", profile.updatedAt)
            put("etag", profile.etag)
            put("expired", profile.pkgExpired)
        }
        // REPLACE on the primary key either inserts a new id or overwrites every column of the
        // existing row.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun delete(id: Long) {
        db.delete(TABLE, "id = ?", arrayOf(id.toString()))
        // The profile's file is deleted too; if the file is missing, delete just returns false.
        fileOf(id).delete()
    }

    fun setActive(id: Long) {
        // The comparison yields 1 only for the matching row and 0 for all others. For example,
        // setActive(2) leaves row 2 as the only active row, and an unknown id clears them all.
        db.execSQL("UPDATE $TABLE SET active = (id = ?)", arrayOf(id))
    }

    /** Downloads the profile's URL into its file through the core, then records the time. */
    fun commitAsync(id: Long): Deferred<Unit> {
        val result = CompletableDeferred<Unit>()
        // A missing row fails the deferred at once, without calling the core.
        val profile = queryById(id) ?: return result.apply { completeExceptionally(NoSuchElementException("profile $id")) }
        // The core writes the file, so the profiles directory must exist before the call.
        fileOf(id).parentFile!!.mkdirs()
        Bridge.downloadProfileAndCheck(profile.uri.toString(), fileOf(id).absolutePath, "", object : DoneCallback {
            override fun done() {
                // Only a successful download stamps updatedAt; the rest of the row is rewritten
                // from the profile read before the download.
                update(id, profile.apply { updatedAt = System.currentTimeMillis() })
                result.complete(Unit)
            }

            override fun doneWithError(err: Exception) {
                result.completeExceptionally(err)
            }
        })
        return result
    }

    /**
     * Selection and arguments go to SQLite as placeholders. Rows come back ordered by id, and the
     * cursor closes once the list has been built.
     */
    private fun query(selection: String?, vararg args: String): List<Profile> =
        db.query(TABLE, null, selection, args, null, null, "id").use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.toProfile() else null }.toList()
        }

    /**
     * Columns are looked up by name, so a missing column throws; the type column must hold a
     * Profile.Type name.
     */
    private fun Cursor.toProfile() = Profile(
        getLong(getColumnIndexOrThrow("id")),
        getString(getColumnIndexOrThrow("name")),
        Profile.Type.valueOf(getString(getColumnIndexOrThrow("type"))),
        Uri.parse(getString(getColumnIndexOrThrow("uri"))),
        getString(getColumnIndexOrThrow("source")),
        isActive = getInt(getColumnIndexOrThrow("active")) == 1,
        pollInterval = getLong(getColumnIndexOrThrow("poll_interval")),
        maxLength = getInt(getColumnIndexOrThrow("max_length")),
        dueDate = getString(getColumnIndexOrThrow("due_date")),
        traffic = getString(getColumnIndexOrThrow("traffic")),
        usage = getString(getColumnIndexOrThrow("usage")),
    ).apply {
        updatedAt = getLong(getColumnIndexOrThrow("updated_at"))
        etag = getString(getColumnIndexOrThrow("etag"))
        // Stored as 0 or 1, the same way as active.
        pkgExpired = getInt(getColumnIndexOrThrow("expired")) == 1
    }

    class Store(context: Context) : SQLiteOpenHelper(context, "profiles.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE (id INTEGER PRIMARY KEY, name TEXT NOT NULL, type TEXT NOT NULL, " +
                    "uri TEXT NOT NULL, source TEXT, active INTEGER NOT NULL, poll_interval INTEGER NOT NULL, " +
                    "max_length INTEGER NOT NULL, due_date TEXT NOT NULL, traffic TEXT NOT NULL, usage TEXT NOT NULL, " +
                    "updated_at INTEGER NOT NULL, etag TEXT, expired INTEGER NOT NULL)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    companion object {
        private const val TABLE = "profiles"

        /**
         * One file per id; for example, id 1 is files/profiles/1.yaml.
         */
        fun fileOf(id: Long) = File(NilApplication.application.filesDir, "profiles/$id.yaml")
    }
}

/**
 * Runs on the IO dispatcher because every query touches the database and commitAsync reads a row
 * before returning.
 */
suspend fun <T> withProfile(block: suspend ProfileClient.() -> T): T =
    withContext(Dispatchers.IO) { ProfileClient().block() }
