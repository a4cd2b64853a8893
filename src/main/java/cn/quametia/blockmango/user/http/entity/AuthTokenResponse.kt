package cn.quametia.blockmango.user.http.entity

/**
 * The answer of auth-token and register: the account with a new access token.
 */
class AuthTokenResponse : DomainResponse() {
    var userId: Long = 0
    var accessToken: String? = null
    var country: String? = null
    var registerTime: Long = 0
    var deviceRegisterTime: Long = 0
    var needSetPwdFlag: Boolean = false
}
