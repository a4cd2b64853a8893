/*
 * The parsed error body; tempApiTransform also builds one from a failed envelope.
 */
package cn.quametia.u3dbedwars.framework.power.remote.response

data class ErrorResponse(val code: Int, val message: String?, val data: Any?)
