package cn.quametia.u3dbedwars.framework.entity

import cn.quametia.u3dbedwars.framework.upperlayer.UpperLayerManager

/**
 * The current user as the request headers show it; the user id comes from the upper layer.
 */
object CurUserInfo {
    val userId: String
        get() = UpperLayerManager.getUserId()
    var registerTime: Long = 0
    var deviceRegisterTime: Long = 0
    var region: String = ""
    var clientIP: String = ""
    var openIdType: String = ""
    var sandboxRongKey: String? = null
    var openId: String = ""
}
