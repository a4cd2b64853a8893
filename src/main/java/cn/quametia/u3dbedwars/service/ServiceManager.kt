/*
 * Looks up the game service through the router on each access; null when nothing registered it.
 */
package cn.quametia.u3dbedwars.service

import cn.quametia.blockmango.game_bridge.services.IGameService
import cn.quametia.u3dbedwars.framework.power.Power

object ServiceManager {
    val gameService: IGameService?
        get() = Power.router.navigation(IGameService::class.java)
}
