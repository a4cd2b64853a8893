package cn.quametia.blockmango.user.http.entity

/**
 * The captcha challenge, the data of a login answered with 1017.
 */
data class VerifyHostInfo(
    val userId: Long
)
