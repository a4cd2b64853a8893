package cn.quametia.blockmango.user.http.entity

/**
 * Captcha state of a user: frozen after too many wrong codes, for remainSeconds more.
 */
data class ValidateFrozenResponse(
    val frozen: Boolean,
    val failedTimes: Int,
    val remainSeconds: Long
)
