/*
 * Starts the app as Android would, with MainActivity set up under Robolectric against the local
 * server, and checks its start flow. This covers landscape orientation, the welcome notice and
 * version text, the move to the login page, forced updates, logging a stored user back in to start
 * the game, and error reporting. Answers arrive on background threads, so waitFor and idleFor
 * alternate between draining the main looper and sleeping, and waitForStartedActivity polls the
 * application's started intents. post and get reach the server directly, both to set its state
 * through /__reset and to read what the app sent.
 */
package cn.quametia.u3dbedwars

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import cn.quametia.blockmango.user.ui.login.LoginActivity
import cn.quametia.blockmango.user_bridge.account.AccountInfo
import cn.quametia.u3dbedwars.framework.event.NetworkErrorEvent
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.ui.MainActivity

import com.lanlalin.blockunity.GameActivity
import com.tencent.bugly.crashreport.CrashReport

import java.net.HttpURLConnection
import java.net.URL

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

import testsupport.StandInServer

/** The app's start as Android runs it (App, then MainActivity) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            // start returns the cached URL once the server runs, so only the first call in the JVM
            // starts a process.
            System.setProperty("server.url", StandInServer.start())
        }
    }

    @Before
    fun reset() {
        // Each test starts from reset server data and with no current account.
        StandInServer.reset()
        AccountInfo.clear()
    }

    @Test
    fun startShowsWelcomeNoticeAndThenLoginPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        val next = waitForStartedActivity()
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // By the time the login page has been started, the single progress bar shows 100.
        assertEquals(100, progress(activity.window.decorView))
        assertTrue(texts(activity.window.decorView).contains("Android_1.1.13_Eng_10025_Res_11012"))
        val notice = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        // The notice texts are the assertion message, so a failure prints all of them.
        assertTrue(notice.toString(), notice.any { "Servers restart on Sunday" in it })
    }

    @Test
    fun forcedUpdateWithoutPlayServicesStopsAndNormalUpdateGoesOn() {
        val forced = """{"newVersionCode": 10114, "smallerThanVersion": 10000, "forceUpdateMinVersionCode": 10000,
            "forceUpdateMaxVersionCode": 10200, "content": {"en": "New!"}}"""
        // The server answers the version check with a forced update range. Without Play Services
        // the app shows the install tip and stops: 1.5 s later the progress is still under 21 and
        // nothing has been started.
        post("/__reset", """{"appVersion": $forced}""")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tips = activity.getString(R.string.app_system_install_google_play_tips)
        waitFor { ShadowToast.getTextOfLatestToast() == tips }
        idleFor(1500)
        assertTrue(progress(activity.window.decorView) < 21)
        assertNull(shadowOf(activity.application).nextStartedActivity)

        // With a newer version but no force fields, the start goes on to the login page.
        post("/__reset", """{"appVersion": {"newVersionCode": 10114, "content": {"en": "New!"}}}""")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(LoginActivity::class.java.name, waitForStartedActivity().component?.className)
    }

    @Test
    fun storedUserLogsInAgainAndStartsTheGame() {
        // Logs player1 in directly against the server to get a real access token. The uid and that
        // token are then stored as after a login, and the regex takes accessToken from the raw
        // JSON.
        val login = post("/user/api/v4/account/login", """{"account": "player1", "password": "e10adc3949ba59abbe56e057f20f883e"}""")
        AccountInfo.storeCurrentLoginUid(10001)
        AccountInfo.updateLoginAccountInfo()
        AccountInfo.token = Regex("\"accessToken\": \"(\\w+)\"").find(login)!!.groupValues[1]
        // With a stored user and token, the start skips the login page and passes userId and token
        // to GameActivity.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val game = waitForStartedActivity()
        assertEquals(GameActivity::class.java.name, game.component?.className)
        assertEquals(10001L, game.getLongExtra("userId", 0))
        assertEquals(AccountInfo.token, game.getStringExtra("token"))
        assertTrue(AccountInfo.token.isNotEmpty())
    }

    @Test
    fun networkErrorsAreReportedAndLogsReachBugly() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The test expects Bugly's user id to read 0 while nobody is logged in.
        assertEquals("0", CrashReport.getUserId())
        Power.logger.d("J15", "log line for bugly")
        // A debug call through Power.logger is expected in the Android log at INFO level.
        assertTrue(ShadowLog.getLogsForTag("J15").any { it.type == Log.INFO && it.msg == "log line for bugly" })

        // A NetworkErrorEvent on the bus is expected to reach the server's report endpoint as a
        // common_network_error event carrying the failed URL. The test polls the server's event
        // list until both texts appear.
        Power.eventbus.postEvent(NetworkErrorEvent("http://unreachable.test/x", -1, "timeout"))
        waitFor { "common_network_error" in get("/report/api/v1/events") && "unreachable.test" in get("/report/api/v1/events") }
    }

    /**
     * Takes the application's next started intent and removes it, so each call waits for a later
     * start.
     */
    private fun waitForStartedActivity(): Intent {
        var next: Intent? = null
        waitFor {
            next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            next != null
        }
        return next!!
    }

    /**
     * The condition is checked before any idle, so one that already holds returns at once.
     * Otherwise the loop idles 50 ms between checks and fails after 30 s.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idleFor(50)
        }
    }

    /**
     * The do-while drains the looper at least once even for 0 ms, then sleeps in 20 ms steps until
     * the time is up.
     */
    private fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * single() requires exactly one ProgressBar on the screen.
     */
    private fun progress(view: View) = views(view).filterIsInstance<ProgressBar>().single().progress

    private fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * readText throws on an error status instead of returning the body.
     */
    private fun get(path: String) = URL(StandInServer.start() + path).readText()

    private fun post(path: String, json: String): String {
        val connection = URL(StandInServer.start() + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(json.toByteArray()) }
        // Reading inputStream sends the request and throws if the status is an error.
        return connection.inputStream.bufferedReader().readText()
    }
}
