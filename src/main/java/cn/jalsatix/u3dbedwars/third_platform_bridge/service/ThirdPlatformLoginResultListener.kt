package cn.jalsatix.u3dbedwars.third_platform_bridge.service

/**
 * Result of a third-party sign-in; type is the platform code (101 Google, 201 Facebook).
 */
interface ThirdPlatformLoginResultListener {
    fun loginSuccess(userId: String, name: String, token: String, type: Int)

    fun loginFailed(code: Int, msg: String, type: Int)
}
