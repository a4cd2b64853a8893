package cn.quametia.blockmango.user.service

import android.app.Activity
import android.content.Context
import android.content.Intent

import cn.quametia.blockmango.user.account.AccountManager
import cn.quametia.blockmango.user.event.CloseLoginPageEvent
import cn.quametia.blockmango.user.http.HttpCodeUtils
import cn.quametia.blockmango.user.http.TempApiService
import cn.quametia.blockmango.user.http.UserApiService
import cn.quametia.blockmango.user.storage.LoginStorage
import cn.quametia.blockmango.user.storage.UserRecordStorage
import cn.quametia.blockmango.user.ui.login.LoginActivity
import cn.quametia.blockmango.user_bridge.account.AccountInfo
import cn.quametia.blockmango.user_bridge.event.EventKey
import cn.quametia.blockmango.user_bridge.service.IAccountService
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The account module's service for the other modules, registered with Power.router at start.
 */
class AccountService : IAccountService {

    override fun init(context: Context?) {
    }

    /**
     * Makes the role of the logged-in user who has none yet, with a random nickname from the
     * server, then finishes the login as an account login does: details, record, login events.
     */
    override fun forceMakeRole(activity: Activity?) {
        MainScope().launch {
            val nick = TempApiService.getRandomNickName()
            val nickName = (nick as? NetworkResponse.Success)?.body?.data
                ?: return@launch HttpCodeUtils.handleResponse(nick)
            val role = UserApiService.makeRole(nickName)
            val user = (role as? NetworkResponse.Success)?.body?.data
                ?: return@launch HttpCodeUtils.handleResponse(role)
            LoginStorage.saveUserDetail(user)
            // The account typed at login is not known here, so the record goes by the user id.
            if (AccountInfo.password.isNotEmpty()) UserRecordStorage.insertOrReplace("", AccountInfo.password, user)
            AccountManager.accountAvailable()
            Power.eventbus.postAcrossProcess(EventKey.EVENT_FINISH_LOGIN)
            Power.eventbus.postEvent(CloseLoginPageEvent())
        }
    }

    /** This service shows no loading dialog of its own, so there is none to close. */
    override fun closeLoginLoadingDialog() {
    }

    override fun openLoginPage(context: Context) {
        val intent = Intent(context, LoginActivity::class.java)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
