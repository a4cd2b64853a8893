package cn.quametia.u3dbedwars.framework.event

/**
 * A request that could not reach the server; errorCode is -1 as there is no HTTP status.
 */
class NetworkErrorEvent(val url: String, val errorCode: Int, val errorMsg: String?)
