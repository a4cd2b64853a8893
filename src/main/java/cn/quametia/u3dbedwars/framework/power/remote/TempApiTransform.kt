package cn.quametia.u3dbedwars.framework.power.remote

import cn.quametia.u3dbedwars.framework.power.remote.response.ErrorResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.HttpResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse

/**
 * A 2xx answer whose envelope code is not 1 becomes an ApiError with the envelope's fields.
 */
fun <T> NetworkResponse<HttpResponse<T>, ErrorResponse>.tempApiTransform(): NetworkResponse<HttpResponse<T>, ErrorResponse> {
    if (this is NetworkResponse.Success && body.code != 1) {
        return NetworkResponse.ApiError(ErrorResponse(body.code, body.message, body.data), body.code)
    }
    return this
}
