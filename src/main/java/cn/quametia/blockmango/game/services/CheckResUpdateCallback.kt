/*
 * Turns the game info that a GetGameInfoCallback receives into a resource-update check. On success
 * it asks the server, through GameResRemoteService, for the latest resources of the game and
 * engine. The answer goes to the callback lambda, and any failure goes to the error lambda as a
 * code and message. The work runs in the activity's lifecycleScope, so it is cancelled if the
 * activity is destroyed first.
 */
package cn.quametia.blockmango.game.services

import androidx.lifecycle.lifecycleScope

import cn.quametia.blockmango.game_bridge.other.GetGameInfoCallback
import cn.quametia.u3dbedwars.framework.base.BaseActivity
import cn.quametia.u3dbedwars.framework.entity.AppInfo
import cn.quametia.u3dbedwars.framework.power.remote.response.ErrorResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.HttpResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse
import cn.quametia.u3dbedwars.framework.power.remote.tempApiTransform
import cn.quametia.u3dbedwars.framework.power.storage.Storage

import kotlinx.coroutines.launch

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Asks the server for the latest resources of this game and engine. callback gets needUpdate
 * (the latest id is above the local resVersionLong) and the details; error gets code and message.
 */
class CheckResUpdateCallback(
    private val activity: BaseActivity,
    private val userId: Long,
    private val callback: (Boolean, String, Long, Long, String, Long, String) -> Unit,
    private val error: (code: Int, msg: String) -> Unit
) : GetGameInfoCallback {

    override fun callback(gameId: String, engineVersion: Long, resVersion: String,
                          resVersionLong: Long, isSuccess: Boolean, msg: String) {
        activity.lifecycleScope.launch {
            // A failed game-info read skips the server call, and error gets -1 with the read's own
            // message.
            if (!isSuccess) return@launch error(-1, msg)
            // The service is built on each call, on whatever base URL AppInfo holds at that
            // moment.
            val service = Storage.getHttpService(AppInfo.baseUrl).create(GameResRemoteService::class.java)
            // An ApiError passes the server's own code on; any other failure kind becomes -1 with
            // a fixed message.
            when (val response = service.getResVersion(gameId, engineVersion, resVersionLong, userId)
                .tempApiTransform()) {
                is NetworkResponse.Success -> response.body.data?.run {
                    // needUpdate compares the server's id with the local resVersionLong: id 12
                    // against 10 gives true, and an equal id gives false. A success with no data
                    // goes to error as -1.
                    callback.invoke(id > resVersionLong, version, id, size, channel, upgradeTime, downloadAddr)
                } ?: error(-1, "no res version")
                is NetworkResponse.ApiError -> error(response.body.code, response.body.message ?: "")
                else -> error(-1, "res version check failed")
            }
        }
    }
}

/**
 * Retrofit interface for the resource-version query; all four values are sent as query parameters.
 */
interface GameResRemoteService {
    @GET("/game/api/v1/game/res/version")
    suspend fun getResVersion(
        @Query("gameId") gameId: String,
        @Query("engineVersion") engineVersion: Long,
        @Query("resVersionLong") resVersionLong: Long,
        @Query("userId") userId: Long
    ): NetworkResponse<HttpResponse<GameResVersion>, ErrorResponse>
}

/**
 * The version answer's data; after needUpdate, the callback gets these fields in this same order.
 */
data class GameResVersion(
    val version: String,
    val id: Long,
    val size: Long,
    val channel: String,
    val upgradeTime: Long,
    val downloadAddr: String
)
