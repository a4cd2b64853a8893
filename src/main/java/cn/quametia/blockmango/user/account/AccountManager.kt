package cn.quametia.blockmango.user.account

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import cn.quametia.blockmango.user.http.HttpCodeUtils
import cn.quametia.blockmango.user.http.TempApiService
import cn.quametia.blockmango.user.http.entity.VerifyHostInfo
import cn.quametia.blockmango.user_bridge.account.AccountInfo
import cn.quametia.u3dbedwars.framework.base.dialog.MessageDialog
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse
import cn.quametia.u3dbedwars.user.R

import kotlinx.coroutines.launch

object AccountManager {

    /** Forgets the logged-in account, so no login is renewed at the next start. */
    fun logoutAccount() = AccountInfo.clear()

    /** Makes the logged-in account, its details now saved, the current one. */
    fun accountAvailable() = AccountInfo.updateLoginAccountInfo()

    /**
     * Asks the server whether the user's captcha is frozen after too many wrong codes, and shows
     * the answer.
     */
    fun getVerifyStatus(activity: AppCompatActivity, verifyHostInfo: VerifyHostInfo?) {
        val uid = verifyHostInfo?.userId ?: return
        activity.lifecycleScope.launch {
            val response = TempApiService.getVerifyStatus(uid)
            val status = (response as? NetworkResponse.Success)?.body?.data
                ?: return@launch HttpCodeUtils.handleResponse(response)
            val message = if (status.frozen) activity.getString(R.string.user_verify_frozen, status.remainSeconds)
                else activity.getString(R.string.user_verify_not_frozen)
            MessageDialog.builder(activity).setMessage(message).build().show()
        }
    }
}
