package cn.quametia.blockmango.user

import cn.quametia.blockmango.user_bridge.service.IAccountService
import cn.quametia.u3dbedwars.framework.power.Power

/**
 * The account service as registered with the router, looked up on each use.
 */
object ServiceHolder {
    val accountService: IAccountService?
        get() = Power.router.navigation(IAccountService::class.java)
}
