package cn.quametia.blockmango.game_bridge.other

/**
 * Answer of IGameService.getGameInfo: the game's id and versions, or isSuccess false with msg.
 */
interface GetGameInfoCallback {
    fun callback(
        gameId: String,
        engineVersion: Long,
        resVersion: String,
        resVersionLong: Long,
        isSuccess: Boolean,
        msg: String = ""
    )
}
