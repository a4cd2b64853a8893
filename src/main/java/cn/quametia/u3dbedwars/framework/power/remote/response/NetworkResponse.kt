/*
 * A service method declared to return NetworkResponse gets this adapter; NetworkResponseCall sorts
 * each reply or failure into one of the four cases and returns it as a successful Retrofit
 * Response, so callers get failures as values rather than exceptions.
 */
package cn.quametia.u3dbedwars.framework.power.remote.response

import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.Request
import okhttp3.ResponseBody
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit

/**
 * The outcome of an API call: the body of a 2xx answer, the parsed error body of another status,
 * an IO failure, or anything else.
 */
sealed class NetworkResponse<out T : Any, out U : Any> {
    data class Success<T : Any>(val body: T) : NetworkResponse<T, Nothing>()
    data class ApiError<U : Any>(val body: U, val code: Int) : NetworkResponse<Nothing, U>()
    data class NetworkError(val error: Throwable?) : NetworkResponse<Nothing, Nothing>()
    data class UnknownError(val error: Throwable?) : NetworkResponse<Nothing, Nothing>()
}

/**
 * Lets Retrofit services (suspend functions included) return [NetworkResponse].
 */
class NetworkResponseAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Null lets Retrofit try other adapters; a suspend function reaches here as Call of its
        // declared return type.
        if (getRawType(returnType) != Call::class.java) return null
        val responseType = getParameterUpperBound(0, returnType as ParameterizedType)
        if (getRawType(responseType) != NetworkResponse::class.java) return null
        // For NetworkResponse<HttpResponse<Data>, ErrorResponse>, bodyType is HttpResponse<Data>
        // and errorType is ErrorResponse; responseType() gives bodyType to Retrofit so Gson parses
        // success bodies into it.
        val bodyType = getParameterUpperBound(0, responseType as ParameterizedType)
        val errorType = getParameterUpperBound(1, responseType)
        // Looked up once per service method, when Retrofit builds the adapter.
        val errorConverter = retrofit.nextResponseBodyConverter<Any>(null, errorType, annotations)
        return object : CallAdapter<Any, Call<NetworkResponse<Any, Any>>> {
            override fun responseType() = bodyType
            override fun adapt(call: Call<Any>): Call<NetworkResponse<Any, Any>> = NetworkResponseCall(call, errorConverter)
        }
    }
}

private class NetworkResponseCall<S : Any, E : Any>(
    private val delegate: Call<S>,
    private val errorConverter: Converter<ResponseBody, E>
) : Call<NetworkResponse<S, E>> {

    override fun enqueue(callback: Callback<NetworkResponse<S, E>>) {
        delegate.enqueue(object : Callback<S> {
            override fun onResponse(call: Call<S>, response: Response<S>) {
                // Both paths report through onResponse, so callers never get onFailure from this
                // call.
                callback.onResponse(this@NetworkResponseCall, Response.success(map(response)))
            }

            override fun onFailure(call: Call<S>, t: Throwable) {
                callback.onResponse(this@NetworkResponseCall, Response.success(failure(t)))
            }
        })
    }

    override fun execute(): Response<NetworkResponse<S, E>> = Response.success(
        try {
            map(delegate.execute())
        } catch (e: Exception) {
            failure(e)
        })

    /**
     * IO problems such as timeouts or a failed backup retry become NetworkError; anything else,
     * e.g. a parse failure, becomes UnknownError.
     */
    private fun failure(t: Throwable) = if (t is IOException) NetworkResponse.NetworkError(t) else NetworkResponse.UnknownError(t)

    private fun map(response: Response<S>): NetworkResponse<S, E> {
        if (response.isSuccessful) {
            // A 2xx with no body, as for 204, becomes UnknownError(null).
            return response.body()?.let { NetworkResponse.Success(it) } ?: NetworkResponse.UnknownError(null)
        }
        // A missing or unparsable error body gives null, so such a 500 becomes UnknownError
        // holding an HttpException.
        val error = runCatching { response.errorBody()?.let { errorConverter.convert(it) } }.getOrNull()
        return error?.let { NetworkResponse.ApiError(it, response.code()) } ?: NetworkResponse.UnknownError(HttpException(response))
    }

    /**
     * Wraps a clone of the delegate, since a Retrofit call runs only once.
     */
    override fun clone(): Call<NetworkResponse<S, E>> = NetworkResponseCall(delegate.clone(), errorConverter)
    override fun isExecuted() = delegate.isExecuted
    override fun cancel() = delegate.cancel()
    override fun isCanceled() = delegate.isCanceled
    override fun request(): Request = delegate.request()
    override fun timeout(): Timeout = delegate.timeout()
}
