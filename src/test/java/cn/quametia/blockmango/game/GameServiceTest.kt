/*
 * Robolectric tests for the IGameService got from Power.router. They cover native URL signing,
 * signed HTTP headers, client-info JSON, game info from the asset and the cache, starting
 * GameActivity, failure reporting and the resource update check. All run against the server that
 * StandInServer.start() launches once per class. Callback results are turned into values by await,
 * and each test sets the AccountInfo fields it needs.
 */
package cn.quametia.blockmango.game

import android.os.Looper
import cn.quametia.blockmango.game.utils.ClientInfoUtils
import cn.quametia.blockmango.game_bridge.other.GetGameInfoCallback
import cn.quametia.blockmango.game_bridge.other.InitUnityHelperCallback
import cn.quametia.blockmango.game_bridge.services.IGameService
import cn.quametia.blockmango.user_bridge.account.AccountInfo
import cn.quametia.u3dbedwars.framework.base.BaseActivity
import cn.quametia.u3dbedwars.framework.entity.AppInfo
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.framework.power.storage.Storage
import cn.quametia.u3dbedwars.framework.utils.CommonHelper
import cn.quametia.u3dbedwars.framework.utils.MD5Util
import cn.quametia.u3dbedwars.framework.utils.SystemHelper
import cn.quametia.u3dbedwars.http.SystemRemoteService
import com.lanlalin.blockunity.GameActivity
import com.lanlalin.blockunity.UnityHelper
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.StandInServer

@RunWith(RobolectricTestRunner::class)
class GameServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val game = Power.router.navigation(IGameService::class.java)!!

    /**
     * Polls up to 200 times at 25 ms, about 5 s, idling the main looper each round so posted
     * callbacks run. It returns the first non-null value.
     */
    private fun <T> await(get: () -> T?): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(25)
        }
        fail("timed out")
        // Never reached: fail throws, but Kotlin types it as returning Unit, so a throw is needed
        // to end the function.
        throw AssertionError()
    }

    private fun gameInfo(): List<Any> {
        var info: List<Any>? = null
        game.getGameInfo(object : GetGameInfoCallback {
            override fun callback(gameId: String, engineVersion: Long, resVersion: String,
                                  resVersionLong: Long, isSuccess: Boolean, msg: String) {
                // Only gameId, both versions and isSuccess are kept; msg is ignored.
                info = listOf(gameId, engineVersion, resVersion, resVersionLong, isSuccess)
            }
        })
        return await { info }
    }

    /**
     * setup() takes the activity through create, start and resume.
     */
    private fun activity() = Robolectric.buildActivity(BaseActivity::class.java).setup().get()

    @Test
    fun urlSignComesFromTheNativeLibrary() {
        game.initUnityHelper("android-id", object : InitUnityHelperCallback {
            override fun onSetStringForKey(key: String, value: String) {}
        })
        val sign = game.getUrlSign("tok", "/a", "key", "1", "p=1", "n", 1)
        // The sign is 16 hex digits, a bar and the token; changing the params or the last argument
        // must change the hex part.
        assertTrue(sign, sign.matches(Regex("[0-9a-f]{16}\\|tok")))
        assertNotEquals(sign, game.getUrlSign("tok", "/a", "key", "1", "p=2", "n", 1))
        assertNotEquals(sign, game.getUrlSign("tok", "/a", "key", "1", "p=1", "n", 0))
    }

    @Test
    fun requestsCarryTheNativeSignAndTheToken() = runBlocking {
        AccountInfo.token = "tok-13"
        MockWebServer().use { server ->
            repeat(2) { server.enqueue(MockResponse().setBody("{\"code\":1}")) }
            val api = Storage.getHttpService(server.url("/").toString())
                .create(SystemRemoteService::class.java)
            api.getServerTime()
            api.checkBedWarAppVersion()
            // Requests are taken in order. The first, getServerTime, must carry an MD5 of the sign
            // plus the Android id; the second carries the raw native sign.
            for (raw in listOf(false, true)) {
                val request = server.takeRequest()
                // The sign is rebuilt from the request's own path and headers with empty params,
                // passing 1 on prd and 0 elsewhere. Only the hex part before the bar is compared.
                val sign = UnityHelper.getUrlSign("tok-13", request.path,
                    request.getHeader("X-ApiKey"), request.getHeader("X-Time"), "",
                    request.getHeader("X-Nonce"), if (AppInfo.env == "prd") 1 else 0)
                    .substringBefore("|")
                assertEquals(if (raw) sign else MD5Util.getMD5String(sign +
                        CommonHelper.getAndroidId(app)), request.getHeader("X-Sign"))
                assertEquals("tok-13", request.getHeader("Access-Token"))
            }
        }
    }

    @Test
    fun clientInfoHasAccountAndDeviceFields() {
        AccountInfo.userId = 10001
        AccountInfo.country = "BR"
        val device = SystemHelper.getDeviceInfo(app)
        val info = JSONObject(ClientInfoUtils.getClientInfo(app))
        assertEquals(10001L, info.getLong("user_id"))
        assertEquals("BR", info.getString("country"))
        assertEquals("android", info.getString("os_platform"))
        assertEquals(device.packageName, info.optString("package_name", null))
        // With an empty AccountInfo country, the client info falls back to the device country.
        AccountInfo.country = ""
        assertEquals(device.country,
            JSONObject(ClientInfoUtils.getClientInfo(app)).optString("country", null))
    }

    @Test
    fun gameInfoReadsTheAssetAndANewerLocalResVersion() {
        // These values come from the bundled asset. A res_version.txt in the external-cache
        // game-res dir with a larger number then wins for the long version.
        assertEquals(listOf("g1046", 10025L, "1.1.12", 11012L, true), gameInfo())
        val dir = File(app.externalCacheDir, SystemHelper.getDeviceInfo(app).gameResFileName)
        dir.mkdirs()
        // 11020 is above the asset's 11012, so it is picked.
        File(dir, "res_version.txt").writeText("11020")
        assertEquals(11020L, gameInfo()[3])
    }

    @Test
    fun loggedInUserStartsTheGameActivity() {
        AccountInfo.userId = 10001
        AccountInfo.token = "tok-5"
        AccountInfo.nickName.value = "Steve"
        val activity = activity()
        // The failure callback must not run for a logged-in user; the activity starts after async
        // work, hence await.
        game.startGameActivity(activity, "sig", 123L) { fail("failed") }
        val intent = await { shadowOf(activity).nextStartedActivity }
        assertEquals(GameActivity::class.java.name, intent.component?.className)
        assertEquals("g1046", intent.getStringExtra("gameId"))
        assertEquals(10001L, intent.getLongExtra("userId", 0))
        assertEquals("Steve", intent.getStringExtra("nickName"))
        assertEquals("tok-5", intent.getStringExtra("token"))
        assertEquals("sig", intent.getStringExtra("signature"))
        assertEquals(123L, intent.getLongExtra("timestamp", 0))
        assertEquals(10001L, JSONObject(intent.getStringExtra("clientInfo")!!).getLong("user_id"))
    }

    @Test
    fun noUserReportsTheFailureToTheReportServer() {
        AccountInfo.clear()
        val activity = activity()
        var failed = false
        game.startGameActivity(activity, "sig", 123L) { failed = true }
        // With no user, failure is reported synchronously, before any looper idling.
        assertTrue(failed)
        // Reads back the events the report server received, polling until the one with this reason
        // appears, since the report is posted on the io pool.
        val events = await {
            URL("${AppInfo.shushuServiceUrl}/report/api/v1/events").readText()
                .takeIf { it.contains("userId less than 0") }
        }
        assertTrue(events, events.contains("start_game_flow_failed") && events.contains("302"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun resUpdateCheckAnswersFromTheServer() {
        var answer: List<Any>? = null
        game.checkGameResUpdate(activity(), { needUpdate, version, id, _, _, _, _ ->
            answer = listOf(needUpdate, version, id)
        }, { code, msg -> fail("$code $msg") })
        assertEquals(listOf(true, "1.1.13", 11013L), await { answer })
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Set before any test, so the app's URLs point at this server.
            System.setProperty("server.url", StandInServer.start())
        }
    }
}
