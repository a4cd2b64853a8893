/*
 * Holds a user's id, whether a password is set, and a nullable email.
 */
package cn.quametia.blockmango.user.http.entity

data class UserVerifySettingsInfo(
    val userId: Long,
    val hasPassword: Boolean,
    val email: String?
)
