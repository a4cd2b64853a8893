package cn.quametia.blockmango.user.db.entity

import android.util.Base64

/**
 * A stored login: the account typed at login (null when there was none, then the record goes by
 * the user id) and the password, kept Base64-encoded; empty for a guest.
 */
data class UserRecord(val account: String?, val userId: Long, val password: String) {
    val accountOrId: String get() = account ?: userId.toString()
    val isOnlyUserId: Boolean get() = account == null
    val hasPassword: Boolean get() = password.isNotEmpty()
    val decodedPassword: String get() = String(Base64.decode(password, Base64.NO_WRAP))
}
