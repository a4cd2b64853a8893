package cn.quametia.blockmango.user.http.entity

/**
 * Body of register: the password signed as for login, and the nickname of a new account.
 */
data class SetPasswordForm(
    val password: String,
    val nickName: String? = null
)
