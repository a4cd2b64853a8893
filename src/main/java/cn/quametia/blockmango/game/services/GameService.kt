/*
 * Connects the host app's game service interface to UnityHelper and to a bundled asset file. init
 * stores the Context that initUnityHelper later passes to UnityHelper, so init has to run first.
 * getGameInfo reads game_version.json on the IO pool, names the resource folder under the external
 * cache, takes the larger of the bundled and stored resource versions, and posts the result to the
 * main thread. startGameActivity and checkGameResUpdate both go through getGameInfo, each with its
 * own callback object; startGameActivity does so only when the user id is positive.
 */
package cn.quametia.blockmango.game.services

import android.content.Context
import cn.quametia.blockmango.game_bridge.other.GetGameInfoCallback
import cn.quametia.blockmango.game_bridge.other.InitUnityHelperCallback
import cn.quametia.blockmango.game_bridge.services.IGameService
import cn.quametia.blockmango.user_bridge.account.AccountInfo
import cn.quametia.u3dbedwars.framework.base.BaseActivity
import cn.quametia.u3dbedwars.framework.base.BaseApp
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.framework.utils.SystemHelper
import com.quametia.blockmango.report_bridge.manager.ReportServiceManager
import com.lanlalin.blockunity.UnityHelper
import org.apache.commons.io.IOUtils
import org.json.JSONObject
import java.io.File
import java.io.InputStream

class GameService : IGameService {
    /**
     * Stays null until init is called; initUnityHelper passes it to UnityHelper as it is.
     */
    private var context: Context? = null

    override fun init(context: Context) {
        this.context = context
    }

    override fun initUnityHelper(androidId: String, callback: InitUnityHelperCallback) {
        Power.logger.d("androidId--->$androidId")
        // Each key/value pair that UnityHelper hands back is forwarded to
        // callback.onSetStringForKey.
        UnityHelper.init(context, androidId) { key, value -> callback.onSetStringForKey(key, value) }
    }

    override fun getUrlSign(
            accessToken: String,
            url: String,
            apiKey: String,
            time: String,
            strParam: String,
            strNonce: String,
            env: Int
    ): String {
        return UnityHelper.getUrlSign(accessToken, url, apiKey, time, strParam, strNonce, env)
    }

    override fun getGameInfo(callback: GetGameInfoCallback) {
        // The success callback is posted to the main thread, but the failure callback in the catch
        // runs directly on this IO thread.
        Power.threadPool.ioPool.execute {
            var inputStream: InputStream? = null
            try {
                inputStream = BaseApp.app?.assets?.open("game_version.json")
                val jsonStr = String(IOUtils.toByteArray(inputStream))
                val jsonObj = JSONObject(jsonStr)
                // optString and optLong return "" and 0 for missing keys instead of throwing.
                val gameId = jsonObj.optString("gameId")
                val engineVersion = jsonObj.optLong("engineVersion")
                val resVersion = jsonObj.optString("resVersion")
                val resVersionLong = jsonObj.optLong("resVersionLong")

                // set the res unzip path
                SystemHelper.getDeviceInfo(BaseApp.app).gameResFileName =
                        "assets_${engineVersion}_${SystemHelper.getDeviceInfo(BaseApp.app).appVersion}"
                // The folder is externalCacheDir/assets_<engineVersion>_<appVersion>, the same
                // name just stored on the device info. For example, engineVersion 12 and
                // appVersion 2.5.0 give assets_12_2.5.0.
                val filePath = File(BaseApp.app?.externalCacheDir, SystemHelper.getDeviceInfo(
                        BaseApp.app).gameResFileName)
                val resVersionFile = File(filePath, "res_version.txt")

                // Starts from the bundled value, so it is kept when no stored file exists.
                var latestResVersion = resVersionLong
                // pick the newer of the bundled and the locally stored res version
                Power.safe.safeRun {
                    if (resVersionFile.exists()) {
                        val latestResVersionStr = resVersionFile.readText()
                        // An empty file leaves the bundled value in place.
                        if (latestResVersionStr.isNotEmpty()) {
                            latestResVersion = latestResVersionStr.toLong()
                        }
                    }
                    // Bundled 105 with stored 103 gives 105, while stored 110 keeps 110.
                    if (resVersionLong > latestResVersion) {
                        latestResVersion = resVersionLong
                    }
                }
                Power.threadPool.postMainThread {
                    callback.callback(gameId, engineVersion, resVersion,
                            latestResVersion, true)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // On failure the callback gets empty strings, zeros, false and the exception
                // message, or "" when the message is null.
                callback.callback("", 0, "", 0, false, e.message ?: "")
            } finally {
                // closeQuietly accepts a null stream and ignores errors on close.
                IOUtils.closeQuietly(inputStream)
            }
        }
    }

    override fun startGameActivity(
        activity: BaseActivity,
        signature: String,
        timestamp: Long,
        failedCallback: () -> Unit
    ) {
        ReportServiceManager.report("start_game_flow_start")

        // A missing id becomes 0, which fails the positive check below.
        val userId = AccountInfo.userId ?: 0L
        val token = AccountInfo.token ?: ""
        val nickName = AccountInfo.nickName.value ?: ""

        Power.logger.e("userId===$userId")
        Power.logger.e("nickName===$nickName")
        if (userId > 0) {
            // StartGameCallback receives getGameInfo's result along with the session data gathered
            // above.
            val callback = StartGameCallback(failedCallback, userId, nickName, signature, token,
                timestamp, activity)
            getGameInfo(callback)
        } else {
            // The error is reported with code 302, then failedCallback runs synchronously on the
            // caller's thread.
            ReportServiceManager.reportError("start_game_flow_failed", null,
                    302, "userId less than 0")
            failedCallback.invoke()
        }
    }

    override fun checkGameResUpdate(
            activity: BaseActivity,
            callback: (Boolean, String, Long, Long, String, Long, String) -> Unit,
            error: (code: Int, msg: String) -> Unit
    ) {
        // This path has no positive-id check, so a missing id is passed on as 0.
        val userId = AccountInfo.userId ?: 0L
        getGameInfo(CheckResUpdateCallback(activity, userId, callback, error))
    }

}
