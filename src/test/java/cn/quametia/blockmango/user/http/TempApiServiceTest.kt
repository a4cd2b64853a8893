/*
 * Runs the TempApiService and UserApiService calls against a fresh server before each test, in one
 * flow whose steps depend on each other. Login yields the token that authToken renews, the renewed
 * token authorizes updateInfo, and an account made by renew is then checked. The two helpers cast
 * the response to Success or ApiError, so a response of the other kind throws and fails the test.
 */
package cn.quametia.blockmango.user.http

import cn.quametia.blockmango.user.http.entity.AccountLoginClientRequest
import cn.quametia.blockmango.user.http.entity.SetPasswordForm
import cn.quametia.blockmango.user.utils.AccountUtils
import cn.quametia.blockmango.user_bridge.account.AccountInfo
import cn.quametia.u3dbedwars.framework.power.remote.response.ErrorResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.HttpResponse
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse
import com.lanlalin.center.entity.UserNewAppealRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testsupport.StandInServer

@RunWith(RobolectricTestRunner::class)
class TempApiServiceTest {

    @Before
    fun setUp() {
        StandInServer.pointAppAtFreshServer()
    }

    private fun <T> NetworkResponse<HttpResponse<T>, ErrorResponse>?.data(): T? =
        (this as NetworkResponse.Success).body.data

    private fun NetworkResponse<*, ErrorResponse>?.errorCode() = (this as NetworkResponse.ApiError).body.code

    @Test
    fun accountCallsGetTheServersAnswers() = runBlocking {
        // Only a password passed through signaturePassword logs in; the raw "x" gets error 1003.
        val password = AccountUtils.signaturePassword("123456")
        assertEquals(1003, TempApiService.login(AccountLoginClientRequest("player1", "x")).errorCode())
        val user = TempApiService.login(AccountLoginClientRequest("player1", password)).data()!!
        assertEquals("us", user.region)
        AccountInfo.token = user.accessToken!!
        val renewed = TempApiService.authToken(RuntimeEnvironment.getApplication(), user.userId).data()!!
        // Renewal must issue a different token, which is then used for the later calls.
        assertNotEquals(user.accessToken, renewed.accessToken)
        AccountInfo.token = renewed.accessToken!!
        assertEquals("Steve", UserApiService.updateInfo().data()!!.nickName)
        assertEquals("eu", TempApiService.lockRegion("eu").data())
        assertEquals(listOf("eu", "us", "asia"), TempApiService.recommendList(null, "de").data())
        val guest = TempApiService.touristLogin("guest-1").data()!!
        // The same guest id logs into the same account twice.
        assertEquals(guest.userId, TempApiService.touristLogin("guest-1").data()!!.userId)
        val created = TempApiService.renew("maker", SetPasswordForm(password)).data()!!
        assertEquals(false, TempApiService.accountCheck("maker", created.userId, "account").data())
        assertEquals("player1@example.com", TempApiService.getUserVerifySettingsInfo("10001").data()!!.email)
        assertTrue(TempApiService.getRandomNickName().data()!!.isNotEmpty())
        assertEquals(1005, TempApiService.verifyCode(10001, "0000").errorCode())
        // Follows the wrong code just above, so one failed attempt is counted.
        assertEquals(1, TempApiService.getVerifyStatus(10001).data()!!.failedTimes)
        assertTrue(TempApiService.postAppealInfo(UserNewAppealRequest(10001, "p@example.com", "lost")) is NetworkResponse.Success)
        // The posted appeal is now reported as waiting.
        assertEquals(1, TempApiService.getAppealStatus(10001).data()!!.status)
    }
}
