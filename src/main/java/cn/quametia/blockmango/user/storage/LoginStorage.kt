/*
 * Saves login results: it keeps a JSON block record in key-value storage and copies the fields of
 * a login or token response into AccountInfo. Both saveLoginInfo overloads finish in
 * handleDomainResponse. That step updates the base URLs, stores the expiry-dialog data, posts the
 * API_KEY_CHECK_EXPIRE event and sets the messaging key.
 */
package cn.quametia.blockmango.user.storage

import cn.quametia.blockmango.user.http.entity.AuthTokenResponse
import cn.quametia.blockmango.user.http.entity.BlockAccountResult
import cn.quametia.blockmango.user.http.entity.DomainResponse
import cn.quametia.blockmango.user.http.entity.User
import cn.quametia.blockmango.user.ui.dialog.ApiKeyExpireTipDialog
import cn.quametia.blockmango.user_bridge.account.AccountInfo
import cn.quametia.u3dbedwars.framework.entity.AppInfo
import cn.quametia.u3dbedwars.framework.entity.CurUserInfo
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.framework.power.storage.Storage
import cn.quametia.u3dbedwars.framework.power.storage.kv.KeyValueStorage
import cn.quametia.u3dbedwars.framework.utils.SharedUtils

import com.google.gson.Gson

object LoginStorage {

    /**
     * Event name posted after every login save, once the expiry-dialog data has been stored.
     */
    const val API_KEY_CHECK_EXPIRE = "api_key_check_expire"

    @JvmField
    var serverTempOn = true

    private const val KEY_BLOCK_DEVICE_INFO = "key_block_device_info"
    private const val KEY_BLOCK_ACCOUNT_INFO = "key_block_account_info"

    /**
     * Obtained on first use rather than when the object is created.
     */
    private val appLoginStorage: KeyValueStorage by lazy { Storage.getKeyValueStorage() }

    @JvmStatic
    fun putBlockInfo(value: String) {
        appLoginStorage.putString(KEY_BLOCK_DEVICE_INFO, value)
    }

    /**
     * Returns null when nothing is stored or the stored string is empty; otherwise Gson parses the
     * JSON that putBlockInfo wrote.
     */
    @JvmStatic
    fun getBlockInfo(): BlockAccountResult? {
        val value = appLoginStorage.getString(KEY_BLOCK_DEVICE_INFO, "")
        return if (!value.isNullOrEmpty()) Gson().fromJson(value, BlockAccountResult::class.java) else null
    }

    @JvmStatic
    fun saveLoginInfo(user: User) {
        AccountInfo.storeCurrentLoginUid(user.userId)
        AccountInfo.updateLoginAccountInfo()
        AccountInfo.userId = user.userId
        // Null fields in the response are stored as empty strings.
        AccountInfo.password = user.password ?: ""
        AccountInfo.region = user.region ?: ""
        AccountInfo.token = user.accessToken ?: ""
        AccountInfo.registerTime = user.registerTime
        AccountInfo.deviceRegisterTime = user.deviceRegisterTime
        AccountInfo.country = user.country ?: ""
        AccountInfo.needSetPwdFlag = user.needSetPwdFlag
        // Logs a fixed masked text, never the token value.
        Power.logger.d("setToken->***")
        handleDomainResponse(user)
    }

    @JvmStatic
    fun saveLoginInfo(response: AuthTokenResponse) {
        AccountInfo.storeCurrentLoginUid(response.userId)
        AccountInfo.updateLoginAccountInfo()
        AccountInfo.userId = response.userId
        AccountInfo.region = response.region ?: ""
        AccountInfo.token = response.accessToken ?: ""
        AccountInfo.registerTime = response.registerTime
        AccountInfo.deviceRegisterTime = response.deviceRegisterTime
        AccountInfo.country = response.country ?: ""
        AccountInfo.needSetPwdFlag = response.needSetPwdFlag
        handleDomainResponse(response)
    }

    @JvmStatic
    fun saveUserDetail(user: User) {
        User.updateAccountInfo(user)
    }

    @JvmStatic
    private fun handleDomainResponse(response: DomainResponse) {
        // Only a non-empty host replaces the current base URL and its saved copy; a null or empty
        // host keeps the previous values.
        if (!response.httpsDN.isNullOrEmpty()) {
            // The !! is needed because a var property is not smart-cast after the null check.
            AppInfo.baseUrl = response.httpsDN!!
            SharedUtils.putString("temp.returned.httpsdn", response.httpsDN)
        }
        if (!response.httpDN.isNullOrEmpty()) {
            AppInfo.backupBaseUrl = response.httpDN!!
            SharedUtils.putString("temp.returned.httpdn", response.httpDN)
        }
        ApiKeyExpireTipDialog.putData(response)
        Power.eventbus.postEvent(API_KEY_CHECK_EXPIRE)
        // Assigned even when rongcloudKey is null.
        CurUserInfo.sandboxRongKey = response.rongcloudKey
    }

}
