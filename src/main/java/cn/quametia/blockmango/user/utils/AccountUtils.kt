package cn.quametia.blockmango.user.utils

import java.security.MessageDigest

object AccountUtils {
    /**
     * The password as the server checks it: its MD5 as lowercase hex.
     */
    fun signaturePassword(password: String): String =
        MessageDigest.getInstance("MD5").digest(password.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
