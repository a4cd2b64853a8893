/*
 * Contract for account-form and uid-only tourist login, each resolving to a LoginResult.
 */
package cn.quametia.blockmango.user.ui.login.usecase

import cn.quametia.blockmango.user.http.entity.AccountLoginClientRequest

interface ILoginUseCase {
    suspend fun login(form: AccountLoginClientRequest): LoginResult
    suspend fun touristLogin(uid:String):LoginResult
}
