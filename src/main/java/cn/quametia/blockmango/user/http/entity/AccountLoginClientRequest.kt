/*
 * Holds the account credentials and third-party login fields of a request, with a static helper
 * that copies them into a new instance.
 */
package cn.quametia.blockmango.user.http.entity

data class AccountLoginClientRequest(
    var account: String? = "",
    var password: String? = "",
    var tsvAccount: String? = "",
    var tsvPlatform: String? = "",
    var tsvToken: String? = ""
) {
    companion object {
        @JvmStatic
        fun clone(request: AccountLoginClientRequest): AccountLoginClientRequest {
            return request.run {
                AccountLoginClientRequest(account, password, tsvAccount, tsvPlatform, tsvToken)
            }
        }
    }
}
