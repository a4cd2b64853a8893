/*
 * Facade that finds the upper layer's IUpperLayerService through Power.router and forwards each
 * call to it. The provider is looked up lazily and cached once found. With no provider, report
 * does nothing and every getter returns an empty string.
 */
package cn.quametia.u3dbedwars.framework.upperlayer

import cn.quametia.u3dbedwars.framework.power.Power

object UpperLayerManager {

    const val UpperLayerServiceKey = "/upper/service"

    /**
     * 上层模块提供的业务类
     */
    private var upperLayerService: IUpperLayerService? = null

    private fun getUpperLayerService(): IUpperLayerService? {
        // A null lookup is not cached, so each later call retries navigation until a provider
        // appears.
        if (upperLayerService == null) {
            upperLayerService = Power.router.navigation(IUpperLayerService::class.java)
        }
        return upperLayerService
    }

    fun report(event: String, map: Map<String, Any?>) {
        getUpperLayerService()?.report(event, map)
    }

    fun getUserCountry(): String {
        return getUpperLayerService()?.getUserCountry() ?: ""
    }

    fun getUserId(): String {
        return getUpperLayerService()?.getUserId() ?: ""
    }

    fun getUrlSign(accessToken: String, url: String, apiKey: String, time: String, strParam: String, strNonce: String, env: Int): String {
        return getUpperLayerService()?.getUrlSign(accessToken, url, apiKey, time, strParam, strNonce, env) ?: ""
    }
    fun getAccessToken(): String {
        return getUpperLayerService()?.getAccessToken() ?: ""
    }
}
