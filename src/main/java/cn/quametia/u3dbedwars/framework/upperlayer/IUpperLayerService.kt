/*
 * Contract an upper module implements so the framework can report events and read user, token and
 * URL-signing data. UpperLayerManager looks it up through the router by class.
 */
package cn.quametia.u3dbedwars.framework.upperlayer

import com.alibaba.android.arouter.facade.template.IProvider

interface IUpperLayerService : IProvider {
    /**
     * 上报信息
     * @param event 上报事件名称，可在 [cn.quametia.u3dbedwars.framework.report.EventConstant] 中添加
     * @param map 上报信息
     */
    fun report(event: String, map: Map<String, Any?>)
    /**
     * These getters may return null. UpperLayerManager turns null into an empty string.
     */
    fun getUserCountry(): String?
    fun getUserId(): String?
    fun getUrlSign(accessToken: String, url: String, apiKey: String, time: String, strParam: String, strNonce: String, env: Int): String?
    fun getAccessToken(): String?
}
