/*
 * Renews the saved login at startup: with a stored uid it asks the server for a new token, saves
 * the returned login info or else resets AccountInfo.userId to 0, and only when a user remains
 * fetches and saves the user detail. finish() is reached on each path, so the task chain goes on.
 */
package cn.quametia.u3dbedwars.ui.welcome.task

import androidx.lifecycle.lifecycleScope

import cn.quametia.blockmango.user.http.TempApiService
import cn.quametia.blockmango.user.http.UserApiService
import cn.quametia.blockmango.user.storage.LoginStorage
import cn.quametia.blockmango.user_bridge.account.AccountInfo
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse
import cn.quametia.u3dbedwars.ui.welcome.WelcomeFragment

import kotlinx.coroutines.launch

/**
 * Renews the login of the last user; with none, or when the server refuses, the user stays logged
 * out.
 */
class CheckAuthTokenTask(fragment: WelcomeFragment, progressStart: Int, progressEnd: Int) :
    InitProgressTask(fragment, progressStart, progressEnd) {

    override fun run() {
        val uid = AccountInfo.getCurrentLoginUid()
        // A uid of 0 or below means no one is logged in, so the server is not asked.
        if (uid <= 0) {
            finish()
            return
        }
        fragment.lifecycleScope.launch {
            val response = TempApiService.authToken(fragment.requireContext(), uid)
            (response as? NetworkResponse.Success)?.body?.data?.let { LoginStorage.saveLoginInfo(it) }
                ?: run { AccountInfo.userId = 0 }
            if (AccountInfo.userId > 0) {
                (UserApiService.updateInfo() as? NetworkResponse.Success)?.body?.data?.let(LoginStorage::saveUserDetail)
            }
            finish()
        }
    }
}
