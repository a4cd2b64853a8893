package cn.quametia.blockmango.user.storage

import android.database.sqlite.SQLiteDatabase
import android.util.Base64

import cn.quametia.blockmango.user.db.entity.UserRecord
import cn.quametia.blockmango.user.http.entity.User
import cn.quametia.u3dbedwars.framework.power.storage.Storage

/**
 * The login records, one per account (or user id), in the app's database.
 */
object UserRecordStorage {

    private fun <T> withDb(block: SQLiteDatabase.() -> T): T =
        Storage.getDatabase("user_record.db").writableDatabase.use {
            it.execSQL("CREATE TABLE IF NOT EXISTS user_record (account_or_id TEXT PRIMARY KEY, " +
                    "account TEXT, user_id INTEGER, password TEXT)")
            it.block()
        }

    /** Newest first: a replaced record is inserted anew, so it has the highest rowid. */
    fun getAll(): List<UserRecord> = withDb {
        rawQuery("SELECT account, user_id, password FROM user_record ORDER BY rowid DESC", null).use { c ->
            List(c.count) { c.moveToNext(); UserRecord(c.getString(0), c.getLong(1), c.getString(2)) }
        }
    }

    /** An empty account keeps the record under the user id. */
    fun insertOrReplace(account: String, password: String, user: User) {
        val record = UserRecord(account.ifEmpty { null }, user.userId,
            Base64.encodeToString(password.toByteArray(), Base64.NO_WRAP))
        withDb {
            execSQL("INSERT OR REPLACE INTO user_record VALUES (?, ?, ?, ?)",
                arrayOf<Any?>(record.accountOrId, record.account, record.userId, record.password))
        }
    }

    fun delete(record: UserRecord) = withDb {
        execSQL("DELETE FROM user_record WHERE account_or_id = ?", arrayOf(record.accountOrId))
    }
}
