/*
 * Calls SystemApiService's notice, version and server-time endpoints against the freshly reset
 * local server, and checks the values the test expects it to answer with.
 */
package cn.quametia.u3dbedwars.http

import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.StandInServer

@RunWith(RobolectricTestRunner::class)
class SystemApiServiceTest {

    @Before
    fun setUp() {
        StandInServer.pointAppAtFreshServer()
    }

    @Test
    fun systemCallsGetTheServersAnswers() = runBlocking {
        val notice = SystemApiService.getSystemNotice() as NetworkResponse.Success
        assertEquals("Maintenance", notice.body.data!!.title)
        val version = SystemApiService.checkAppVersion() as NetworkResponse.Success
        assertEquals(10113, version.body.data!!.newVersionCode)
        val serverTime = SystemApiService.getServerTime() as NetworkResponse.Success
        // Both sides are seconds since the epoch, and the 5 s tolerance covers the round trip.
        assertTrue(abs(serverTime.body.data!! - System.currentTimeMillis() / 1000) <= 5)
    }
}
