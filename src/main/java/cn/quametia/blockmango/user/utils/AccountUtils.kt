package cn.quametia.blockmango.user.utils

import cn.quametia.u3dbedwars.framework.utils.MD5Util

object AccountUtils {
    /**
     * The password as the server checks it: its MD5 as lowercase hex.
     */
    fun signaturePassword(password: String): String = MD5Util.getMD5String(password)
}
