/*
 * Logs in by account or by tourist uid and maps each response to a LoginResult. Both entry points
 * share processSuccess. It stops for two-step verification, caches the login, stops for a password
 * reset, then posts a login event and hands off to updateUserInfo. That last step stores the
 * fetched details with the form's credentials and signals the finish across processes.
 */
package cn.quametia.blockmango.user.ui.login.usecase

import android.util.Log
import cn.quametia.blockmango.user.account.AccountManager
import cn.quametia.blockmango.user.http.TempApiService
import cn.quametia.blockmango.user.http.UserApiService
import cn.quametia.blockmango.user.http.entity.AccountLoginClientRequest
import cn.quametia.blockmango.user.http.entity.User
import cn.quametia.blockmango.user.storage.LoginStorage
import cn.quametia.blockmango.user.storage.UserRecordStorage
import cn.quametia.blockmango.user.utils.AccountUtils
import cn.quametia.blockmango.user_bridge.event.EventKey
import cn.quametia.u3dbedwars.framework.event.AccountLoginEvent
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse

class LoginUseCaseImpl : ILoginUseCase {

    val tag = "LoginUseCaseImpl"

    override suspend fun login(form: AccountLoginClientRequest): LoginResult {
        // Only the request copy carries the signed password. form keeps the raw input, so errors
        // return it and processSuccess caches it. A null password is signed as an empty string.
        val requestParam: AccountLoginClientRequest = form.copy(
                password = AccountUtils.signaturePassword(form.password ?: "")
        )

        // All three failure branches build the same Error, and only Success goes on to
        // processSuccess.
        when (val response = TempApiService.login(requestParam)) {
            is NetworkResponse.Success -> {
                // 处理成功的情况
                return processSuccess(response.body.data, form)
            }
            is NetworkResponse.ApiError -> {
                // 处理失败的情况
                return LoginResult.Error(response,form)
            }
            is NetworkResponse.NetworkError -> {
                // 处理网络错误
                return LoginResult.Error(response,form)
            }
            else -> {
                // 意外的错误
                return LoginResult.Error(response,form)
            }
        }
    }

    override suspend fun touristLogin(uid:String): LoginResult {
        // The tourist form holds only the uid as account, so the password later cached and
        // recorded is the empty string.
        val form = AccountLoginClientRequest().apply {
            account =uid
        }
        when (val response = TempApiService.touristLogin(uid)) {
            is NetworkResponse.Success -> {
                // 处理成功的情况
                return processSuccess(response.body.data, form)
            }
            is NetworkResponse.ApiError -> {
                // 处理失败的情况
                return LoginResult.Error(response,form)
            }
            is NetworkResponse.NetworkError -> {
                // 处理网络错误
                return LoginResult.Error(response,form)
            }
            else -> {
                // 意外的错误
                return LoginResult.Error(response,form)
            }
        }
    }

    private suspend fun processSuccess(
        user: User?,
        form: AccountLoginClientRequest,
    ): LoginResult {
        // A return inside this inline apply leaves processSuccess itself. A null user skips the
        // block and yields Success(null) with nothing saved.
        user?.apply {
            //需要两步验证
            if (needTsv) {
                // This is returned before anything is saved, so a user who needs verification
                // leaves no stored login.
                return LoginResult.HavingTSV
            }
            Power.logger.d(
                "LoginVM",
                "登录成功，保存登录信息"
            )
            // Stores the password from form, not the signed one sent to the server.
            user.password = form.password ?: "" //缓存用户密码
            LoginStorage.saveLoginInfo(user)

            if (needSetPwdFlag) {
                // The login info is already saved at this point, but no login event is posted and
                // the details are not fetched.
                return LoginResult.ResetPassword
            }

            Power.eventbus.postEvent(AccountLoginEvent())

            return updateUserInfo(user, form)
        }
        return LoginResult.Success(user)
    }

    private suspend fun updateUserInfo(
        user: User,
        form: AccountLoginClientRequest,
    ): LoginResult {

        val tag = "LOGIN"
        val response = UserApiService.updateInfo()
        when (response) {
            is NetworkResponse.Success -> {
                val userInfo = response.body.data
                if (userInfo != null) {
                    LoginStorage.saveUserDetail(userInfo)
                    // The record uses the form's account and password, each replaced by an empty
                    // string when null.
                    UserRecordStorage.insertOrReplace(
                        form.account ?: "",
                        form.password ?: "",
                        userInfo
                    )
                    AccountManager.accountAvailable()
                    // The finish event goes to other processes only after the details are stored
                    // and the account is marked available.
                    Power.eventbus.postAcrossProcess(EventKey.EVENT_FINISH_LOGIN)
                } else {
                    // A success with no body stores nothing yet still falls through to Success.
                    Power.logger.e(tag, "==============>>update user Info success")
                }
            }
            is NetworkResponse.ApiError -> {
                Power.logger.e(
                    tag,
                    "NetworkResponse.ApiError  ==============>>code:${response.body.code}, msg:${response.body.message}"
                )
                when (response.body.code) {
                    1002 -> {
                        //用户不存在
                        Power.logger.e(tag, "==============>>user not exist")
                        // Code 1002 is the only API error mapped to ForceLogin, and nothing here
                        // clears the login info saved earlier.
                        return LoginResult.ForceLogin
                    }
                    else -> {
                        // Any other error fails the login, and the login page shows its tip.
                        return LoginResult.Error(response, form)
                    }
                }
            }
            is NetworkResponse.NetworkError -> {
                Power.logger.e(
                    tag,
                    "NetworkResponse.NetworkError  ==============>>msg:${Log.getStackTraceString(response.error)}"
                )
                return LoginResult.Error(response, form)
            }
            else -> {
                Power.logger.e(
                    tag,
                    "NetworkResponse.ApiError  ==============>>msg:unknown error"
                )
                return LoginResult.Error(response, form)
            }
        }
        // Carries the login user from processSuccess, not the fetched details.
        return LoginResult.Success(user)
    }
}
