/*
 * Declares the game-bridge contract as an ARouter IProvider, so callers can look up an
 * implementation by route. Every operation reports back through callbacks, except getUrlSign,
 * which returns its string directly.
 */
package cn.quametia.blockmango.game_bridge.services

import cn.quametia.blockmango.game_bridge.other.GetGameInfoCallback
import cn.quametia.blockmango.game_bridge.other.InitUnityHelperCallback
import cn.quametia.u3dbedwars.framework.base.BaseActivity

import com.alibaba.android.arouter.facade.template.IProvider

interface IGameService : IProvider{
    fun initUnityHelper(androidId: String, callback: InitUnityHelperCallback)
    fun getGameInfo(callback: GetGameInfoCallback)
    /**
     * Results arrive either through the success lambda, carrying the update details, or through
     * the error lambda, with a code and a message.
     */
    fun checkGameResUpdate(activity: BaseActivity,
                           callback: (needUpdate: Boolean, version: String, id: Long, size: Long, channel: String, upgradeTime: Long, downloadAddr: String) -> Unit,
                           error: (code: Int, msg: String) -> Unit)
    fun startGameActivity(activity: BaseActivity, signature:String, timestamp:Long,
                              failedCallback: () -> Unit)

    fun getUrlSign(
        accessToken: String, url: String, apiKey: String, time: String, strParam: String,
        strNonce: String, env: Int): String
}
