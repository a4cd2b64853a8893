/*
 * Carries server-returned hosts, region, messaging key and expiry-message settings, which only
 * code inside this class can assign.
 */
package cn.quametia.blockmango.user.http.entity

open class DomainResponse {

    var engineResUrl: String? = null
        private set
    var expireMessage: String? = null
        private set
    var expireMessageAction: String? = null
        private set
    var httpDN: String? = null
        private set
    var httpsDN: String? = null
        private set
    var region: String? = null
        private set
    var rongcloudKey: String? = null
        private set

    /**
     * True only for an exact "showDialog" match, so a null action gives false.
     */
    val isExpireMessageAction: Boolean
        get() = "showDialog" == expireMessageAction
}
