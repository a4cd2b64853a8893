package cn.quametia.blockmango.user.http.entity

import cn.quametia.blockmango.user_bridge.account.AccountInfo
import cn.quametia.u3dbedwars.framework.entity.CurUserInfo

/**
 * A login answer and the user details. The region and the server domains come from
 * DomainResponse.
 */
class User : DomainResponse() {
    var userId: Long = 0
    var password: String? = null
    var accessToken: String? = null
    var nickName: String? = null
    var clientIp: String? = null
    var garenaOpenId: String? = null
    var country: String? = null
    var registerTime: Long = 0
    var deviceRegisterTime: Long = 0
    var needSetPwdFlag: Boolean = false
    var needTsv: Boolean = false

    companion object {
        /**
         * Puts the fields that only the user details carry into the current account.
         */
        @JvmStatic
        fun updateAccountInfo(user: User) {
            AccountInfo.nickName.value = user.nickName
            AccountInfo.clientIp.value = user.clientIp
            AccountInfo.garenaOpenId.value = user.garenaOpenId
            CurUserInfo.clientIP = user.clientIp ?: ""
            CurUserInfo.openId = user.garenaOpenId ?: ""
        }
    }
}
