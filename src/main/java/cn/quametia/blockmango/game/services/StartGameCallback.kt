/*
 * Receives the game info and, on success, opens GameActivity, then reports the success. The intent
 * carries the game's id and versions plus the user's id, nickname, token, signature, timestamp and
 * client info. A failed read is reported as an error, and failedCallback is posted to the main
 * thread instead.
 */
package cn.quametia.blockmango.game.services

import android.content.Intent

import cn.quametia.blockmango.game.utils.ClientInfoUtils
import cn.quametia.blockmango.game_bridge.other.GetGameInfoCallback
import cn.quametia.u3dbedwars.framework.base.BaseActivity
import cn.quametia.u3dbedwars.framework.power.Power

import com.lanlalin.blockunity.GameActivity
import com.quametia.blockmango.report_bridge.manager.ReportServiceManager

/**
 * Starts the engine's game activity for the user once the game info has been read.
 */
class StartGameCallback(
    private val failedCallback: () -> Unit,
    private val userId: Long,
    private val nickName: String,
    private val signature: String,
    private val token: String,
    private val timestamp: Long,
    private val activity: BaseActivity
) : GetGameInfoCallback {

    override fun callback(gameId: String, engineVersion: Long, resVersion: String,
                          resVersionLong: Long, isSuccess: Boolean, msg: String) {
        if (!isSuccess) {
            // 301 goes as the error's code, with the failure message, and no game activity is
            // started.
            ReportServiceManager.reportError("start_game_flow_failed", null, 301, msg)
            // The failure comes on the io thread.
            Power.threadPool.postMainThread { failedCallback() }
            return
        }
        // The extra names and their types (Long for the versions, the id and the timestamp) are
        // what GameActivity receives; renaming one changes what it gets.
        activity.startActivity(Intent(activity, GameActivity::class.java)
            .putExtra("gameId", gameId)
            .putExtra("engineVersion", engineVersion)
            .putExtra("resVersion", resVersion)
            .putExtra("resVersionLong", resVersionLong)
            .putExtra("userId", userId)
            .putExtra("nickName", nickName)
            .putExtra("token", token)
            .putExtra("signature", signature)
            .putExtra("timestamp", timestamp)
            .putExtra("clientInfo", ClientInfoUtils.getClientInfo(activity)))
        // startActivity only queues the launch, so this success means the start was requested.
        ReportServiceManager.report("start_game_flow_success")
    }
}
