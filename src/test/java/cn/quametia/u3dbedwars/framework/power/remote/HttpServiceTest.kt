/*
 * Checks the HTTP stack that Storage.getHttpService builds, through a small Retrofit interface
 * pointed at an OkHttp MockWebServer. The tests cover request signing, the single retry with the
 * server's time, how rejected answers become NetworkResponse values and are reported, and how a
 * network failure raises a NetworkErrorEvent. Responses are queued in order before the calls, and
 * the recorded requests are taken back in that order to inspect their headers and bodies.
 */
package cn.quametia.u3dbedwars.framework.power.remote

import android.os.Looper
import android.util.Base64
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import cn.quametia.u3dbedwars.framework.entity.AppInfo
import cn.quametia.u3dbedwars.framework.event.NetworkErrorEvent
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.framework.power.remote.interceptor.SignInterceptor
import cn.quametia.u3dbedwars.framework.power.remote.response.ErrorResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.HttpResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse
import cn.quametia.u3dbedwars.framework.power.storage.Storage
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

@RunWith(RobolectricTestRunner::class)
class HttpServiceTest {
    private interface Api {
        @GET
        suspend fun get(@Url url: String): NetworkResponse<HttpResponse<Any>, ErrorResponse>
        @POST
        suspend fun post(@Url url: String, @Body body: @JvmSuppressWildcards List<Map<String, Int>>): NetworkResponse<HttpResponse<Any>, ErrorResponse>
    }

    /**
     * JUnit makes a new test object for each test, so each test has its own server, which tearDown
     * shuts down.
     */
    private val server = MockWebServer()

    private fun api() = Storage.getHttpService(server.url("/").toString()).create(Api::class.java)

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun signsRequestsAndRetriesOnceWithServerTime(): Unit = runBlocking {
        val serverTime = System.currentTimeMillis() / 1000 + 1000
        // The first answer is a 400 whose data is a server time 1000 s ahead of the local clock.
        // Two plain successes follow, one for the retry and one for the game-map call.
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"code":100001,"data":$serverTime}"""))
        repeat(2) { server.enqueue(MockResponse().setBody("""{"code":1}""")) }
        try {
            // The caller sees Success despite the first 400, so the retry happened inside the
            // stack.
            assertTrue(api().get("/user/api/v5/account/auth-token") is NetworkResponse.Success)
            api().get("/game-map/list")
        } finally {
            // The server time is global, so it is set back to the local clock to keep the offset
            // out of later tests.
            SignInterceptor.setServerTime(System.currentTimeMillis() / 1000)
        }
        val first = server.takeRequest()
        val retry = server.takeRequest()
        val gameMap = server.takeRequest()
        assertEquals(3, server.requestCount)
        for (name in listOf("userId", "packageNameFull", "OS", "adid", "X-ApiKey", "X-Nonce", "Access-Token")) {
            assertNotNull(name, first.getHeader(name))
        }
        assertEquals("/user/api/v5/account/auth-token", first.getHeader("X-UrlPath"))
        assertTrue(first.getHeader("X-Sign")!!.isNotEmpty())
        // The q parameter must decode from Base64 to exactly 128 bytes.
        assertEquals(128, Base64.decode(first.requestUrl!!.queryParameter("q"), Base64.DEFAULT).size)
        // The retry's X-Time matches the server time to within 2 s, so the stack took its time
        // from the error body.
        assertTrue(abs(retry.getHeader("X-Time")!!.toLong() - serverTime) <= 2)
        // q carries the nonce, so the retry keeps it.
        assertEquals(first.getHeader("X-Nonce"), retry.getHeader("X-Nonce"))
        // The game-map path is signed but carries no userId header, unlike the auth-token path.
        assertNull(gameMap.getHeader("userId"))
        assertNotNull(gameMap.getHeader("X-Sign"))
    }

    @Test
    fun rejectedAnswersReachTheCallerAndArraysAreSignedSorted(): Unit = runBlocking {
        server.enqueue(MockResponse().setResponseCode(400).setBody("<html>Bad gateway</html>"))
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"code":100003,"message":"bad sign"}"""))
        server.enqueue(MockResponse())
        // Reports go to shushuServiceUrl, pointed at the same mock server, so the third queued
        // response answers the bad-sign report.
        AppInfo.shushuServiceUrl = server.url("").toString().trimEnd('/')
        val proxyPage = api().get("/a") as NetworkResponse.UnknownError
        // A non-JSON 400 becomes UnknownError holding the HttpException.
        assertEquals(400, (proxyPage.error as HttpException).code())
        val rejected = api().post("/b", listOf(linkedMapOf("b" to 1, "a" to 2))) as NetworkResponse.ApiError
        assertEquals(400 to 100003, rejected.code to rejected.body.code)
        // Skips the two API requests so that the next one taken is the report.
        repeat(2) { server.takeRequest() }
        // The bad-sign report carries the signed params: the array's objects with sorted keys.
        val report = server.takeRequest().body.readUtf8()
        assertTrue(report, """[{\"a\":2,\"b\":1}]""" in report)
    }

    @Test
    fun mapsAnswersErrorsAndNetworkFailures(): Unit = runBlocking {
        server.enqueue(MockResponse().setBody("""{"code":1,"data":"ok"}"""))
        server.enqueue(MockResponse().setBody("""{"code":1002,"message":"no user"}"""))
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"code":7,"message":"bad"}"""))
        val api = api()
        assertEquals("ok", (api.get("/a") as NetworkResponse.Success).body.data)
        val success = api.get("/b")
        assertTrue(success is NetworkResponse.Success)
        // A 200 whose body code is 1002 stays Success until tempApiTransform turns it into an
        // ApiError.
        assertEquals(1002, (success.tempApiTransform() as NetworkResponse.ApiError).body.code)
        val error = api.get("/c") as NetworkResponse.ApiError
        // A 500 with a JSON body gives ApiError with both the HTTP code and the body code.
        assertEquals(500 to 7, error.code to error.body.code)

        server.shutdown()
        val events = mutableListOf<NetworkErrorEvent?>()
        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.CREATED }
        }
        Power.eventbus.register(owner, NetworkErrorEvent::class.java) { events.add(it) }
        // With the server shut down, the call cannot connect and returns NetworkError. The event
        // it posts is read after the main looper is drained, and its code is -1.
        assertTrue(api.get("/d") is NetworkResponse.NetworkError)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(-1, events.single()!!.errorCode)
        owner.lifecycle.currentState = Lifecycle.State.DESTROYED
    }
}
