/*
 * Interceptors run in the order added: send comes first, so its retry wraps the header step and
 * SignInterceptor, and a retried request gets headers and a signature again for the backup host.
 * Retrofit uses this client with Gson bodies and the NetworkResponse call adapter, so services
 * return NetworkResponse values.
 */
package cn.quametia.u3dbedwars.framework.power.remote

import cn.quametia.u3dbedwars.framework.event.NetworkErrorEvent
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.framework.power.remote.interceptor.InterceptorFilter
import cn.quametia.u3dbedwars.framework.power.remote.interceptor.SignInterceptor
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponseAdapterFactory
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit services for one server. Each request gets InterceptorFilter's headers and is signed by
 * SignInterceptor. A request that fails on IO is tried once more on the backup URL's host; with
 * shouldSwitchToUpdatedDomain, a backup that answered serves the later requests too. A request that
 * still fails posts a NetworkErrorEvent.
 */
class HttpService(baseUrl: String, backupUrl: String, private val shouldSwitchToUpdatedDomain: Boolean) {

    /**
     * Null when the backup URL does not parse, which turns off both the retry and the switch.
     */
    private val backup = backupUrl.toHttpUrlOrNull()

    /**
     * Once true it stays true; volatile so requests on every thread see it.
     */
    @Volatile
    private var switched = false

    private val client = OkHttpClient.Builder()
        .addInterceptor { send(it) }
        .addInterceptor { chain ->
            val builder = chain.request().newBuilder()
            InterceptorFilter.filterUrl(chain.request().url.toString(), builder)
            chain.proceed(builder.build())
        }
        .addInterceptor(SignInterceptor())
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(NetworkResponseAdapterFactory())
        .build()

    fun <T> create(service: Class<T>): T = retrofit.create(service)

    private fun send(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val onBackup = backup?.let {
            request.newBuilder().url(request.url.newBuilder().scheme(it.scheme).host(it.host).port(it.port).build()).build()
        }
        val first = if (switched && onBackup != null) onBackup else request
        try {
            return chain.proceed(first)
        } catch (e: IOException) {
            // No second try when there is no backup or the first try already went to the backup
            // host.
            if (onBackup == null || onBackup.url == first.url) throw networkError(request, e)
            try {
                return chain.proceed(onBackup).also { switched = shouldSwitchToUpdatedDomain }
            } catch (e: IOException) {
                throw networkError(request, e)
            }
        }
    }

    private fun networkError(request: Request, e: IOException): IOException {
        Power.eventbus.postEvent(NetworkErrorEvent(request.url.toString(), -1, e.message))
        return e
    }
}
