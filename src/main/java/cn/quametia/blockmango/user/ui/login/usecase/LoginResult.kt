/*
 * Outcomes a login can end in: success with a user, failure with the response and the submitted
 * form, or one of three follow-up states that carry no data.
 */
package cn.quametia.blockmango.user.ui.login.usecase

import cn.quametia.blockmango.user.http.entity.AccountLoginClientRequest
import cn.quametia.blockmango.user.http.entity.User
import cn.quametia.u3dbedwars.framework.power.remote.response.ErrorResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse

sealed class LoginResult {
    class Success(val data: User?):LoginResult()
    class Error(
        data: NetworkResponse<*, ErrorResponse>?,
        val form: AccountLoginClientRequest
    ) : LoginResult(){
        /**
         * Re-exposes the constructor's response with Any as its body type.
         */
        val data: NetworkResponse<Any, ErrorResponse>? = data
    }
    object ResetPassword:LoginResult()
    object ForceLogin:LoginResult()
    object HavingTSV:LoginResult()
}
