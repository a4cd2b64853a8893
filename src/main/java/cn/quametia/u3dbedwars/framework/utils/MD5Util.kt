package cn.quametia.u3dbedwars.framework.utils

import java.security.MessageDigest

object MD5Util {
    /** Lowercase hex MD5 of the UTF-8 bytes. */
    fun getMD5String(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
