package cn.quametia.u3dbedwars.framework.power.remote.response

/**
 * The server's envelope; code 1 is success.
 */
data class HttpResponse<T>(val code: Int, val message: String?, val data: T?)
