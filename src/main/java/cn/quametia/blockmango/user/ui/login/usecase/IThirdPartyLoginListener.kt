/*
 * Receives a third-party sign-in's success details, its failure, or a request to close.
 */
package cn.quametia.blockmango.user.ui.login.usecase

interface IThirdPartyLoginListener {
    fun loginSuccessful(userId: String, userName: String, token: String, loginType: String, picUrl: String)

    fun loginFailure()

    fun closeActivity()
}
