package cn.quametia.u3dbedwars.service

import android.content.Context

import cn.quametia.blockmango.user_bridge.account.AccountInfo
import cn.quametia.u3dbedwars.framework.upperlayer.IUpperLayerService

import com.quametia.blockmango.report_bridge.manager.ReportServiceManager

/**
 * The app's answers to the framework: reports, the account and the engine's URL sign.
 */
class UpperLayerService : IUpperLayerService {
    override fun init(context: Context?) {}

    override fun report(event: String, map: Map<String, Any?>) {
        ReportServiceManager.report(event, map)
    }

    override fun getUserCountry(): String = AccountInfo.country

    /** Null when no user is logged in. */
    override fun getUserId(): String? = AccountInfo.userId.takeIf { it > 0 }?.toString()

    override fun getUrlSign(accessToken: String, url: String, apiKey: String, time: String,
                            strParam: String, strNonce: String, env: Int): String? =
        ServiceManager.gameService?.getUrlSign(accessToken, url, apiKey, time, strParam, strNonce, env)

    override fun getAccessToken(): String = AccountInfo.token
}
