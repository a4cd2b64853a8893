package cn.quametia.blockmango.user_bridge.account

import cn.quametia.u3dbedwars.framework.entity.CurUserInfo
import cn.quametia.u3dbedwars.framework.power.storage.Storage
import cn.quametia.u3dbedwars.framework.power.storage.kv.KeyValueStorage

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The account logged in now. The last login user id and each user's token are kept in the
 * key-value store, so that the next start can renew that login; the other fields last as long as
 * the process.
 */
object AccountInfo {
    private const val KEY_CURRENT_LOGIN_UID = "current_login_uid"
    private const val KEY_TOKEN = "token"

    /** The store of the current login user's own fields. */
    private var userStorage: KeyValueStorage = storageOf(getCurrentLoginUid())

    var userId: Long = getCurrentLoginUid()
    var token: String
        get() = userStorage.getString(KEY_TOKEN, "") ?: ""
        set(value) = userStorage.putString(KEY_TOKEN, value)
    var region: String = ""
        set(value) { field = value; CurUserInfo.region = value }
    var country: String = ""
    var password: String = ""
    var registerTime: Long = 0
        set(value) { field = value; CurUserInfo.registerTime = value }
    var deviceRegisterTime: Long = 0
        set(value) { field = value; CurUserInfo.deviceRegisterTime = value }
    var needSetPwdFlag: Boolean = false

    val nickName = MutableStateFlow<String?>(null)
    val clientIp = MutableStateFlow<String?>(null)
    val garenaOpenId = MutableStateFlow<String?>(null)

    fun storeCurrentLoginUid(uid: Long) {
        Storage.getKeyValueStorage().putString(KEY_CURRENT_LOGIN_UID, uid.toString())
    }

    /** 0 when no user has logged in, or the last one logged out. */
    fun getCurrentLoginUid(): Long {
        return Storage.getKeyValueStorage().getString(KEY_CURRENT_LOGIN_UID, "")?.toLongOrNull() ?: 0
    }

    /** Makes the stored login user's fields the current ones. */
    fun updateLoginAccountInfo() {
        userStorage = storageOf(getCurrentLoginUid())
    }

    fun clear() {
        token = ""
        storeCurrentLoginUid(0)
        updateLoginAccountInfo()
        userId = 0
        region = ""
        country = ""
        password = ""
        registerTime = 0
        deviceRegisterTime = 0
        needSetPwdFlag = false
        nickName.value = null
        clientIp.value = null
        garenaOpenId.value = null
    }

    private fun storageOf(uid: Long) = Storage.getKeyValueStorage("account_$uid")
}
