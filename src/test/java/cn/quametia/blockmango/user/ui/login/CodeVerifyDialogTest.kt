/*
 * Drives the captcha dialog end to end against the server set up by setUpServer. Repeated wrong
 * passwords through LoginVM lead to a captcha. The test then checks its image, the empty-code
 * toast, the refresh countdown, the wrong-code tip and the correct code that retries the login. A
 * second test shows that wrong codes end in the frozen-status dialog.
 */
package cn.quametia.blockmango.user.ui.login

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import cn.quametia.blockmango.user.ui.dialog.CodeVerifyDialog
import cn.quametia.u3dbedwars.framework.entity.AppInfo
import cn.quametia.u3dbedwars.framework.power.remote.response.NetworkResponse
import cn.quametia.u3dbedwars.user.R
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CodeVerifyDialogTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = setUpServer()

    @Test
    fun captchaAfterWrongPasswordsIsVerifiedAndTheLoginRetried() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val vm = LoginVM(app, null)
        val finished = vm.uiEvent.loginFinishEvent.count()
        // Three wrong passwords come first, so the next, correct one is answered with code 1017
        // instead of a login.
        repeat(3) { vm.tryLogin("player1", "65432$it") }
        vm.tryLogin("player1", "123456")
        assertEquals(1017, (vm.uiEvent.loginResult.value as NetworkResponse.ApiError).body.code)
        // As ThirdPartyLoginActivity joins them: a verified code retries the login.
        LoginResultHandler.handleResponse(activity, vm.uiEvent.loginResult.value, { vm.reLogin() }) { _, _ -> }
        val dialog = ShadowDialog.getLatestDialog() as CodeVerifyDialog
        val url = dialog.codeUrl.get()!!
        // The captcha URL names the user and carries a device id.
        assertTrue(url.startsWith("${AppInfo.baseUrl}/user/api/v1/vc/cimage?uid=10001&bmg-device-id="))
        val root = dialog.binding.root
        val image = root.findViewById<ImageView>(R.id.iv_code)
        // The image loads off the main thread, so its drawable is awaited.
        awaitMain { image.drawable != null }

        dialog.onBtnSure()
        assertEquals(app.getString(R.string.user_dialog_code_verify_empty), ShadowToast.getTextOfLatestToast())

        val countDown = root.findViewById<TextView>(R.id.tv_count_down)
        val refresh = root.findViewById<Button>(R.id.btn_refresh)
        // Cleared so the next wait sees a fresh load, not the old bitmap.
        image.setImageDrawable(null)
        refresh.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(countDown.visibility, refresh.visibility))
        // The countdown starts at 5 and hides the refresh button; after 5 s of looper time the two
        // swap back.
        assertEquals("5", countDown.text.toString())
        awaitMain { image.drawable != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(countDown.visibility, refresh.visibility))

        val code = root.findViewById<EditText>(R.id.et_code)
        val sure = root.findViewById<Button>(R.id.btn_sure)
        image.setImageDrawable(null)
        // A wrong code sets the error tip and loads a new image.
        code.setText("x")
        sure.performClick()
        awaitMain { image.drawable != null }
        assertEquals(app.getString(R.string.user_error_wrong_code),
            root.findViewById<TextView>(R.id.tv_error_tip).text.toString())

        // The server sends the right code in the X-Captcha-Code header of the image URL. Entering
        // it retries the login, which finishes once and closes the dialog.
        code.setText(URL(url).openConnection().getHeaderField("X-Captcha-Code"))
        sure.performClick()
        awaitMain { finished.get() == 1 }
        assertFalse(dialog.isShowing)
    }

    @Test
    fun wrongCodesUntilFrozenShowTheFrozenStatus() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dialog = CodeVerifyDialog.create(activity, "{\"userId\": 10001}").apply { show() }
        // Each round clears the tip first, so the wait sees the new error, not the last one.
        repeat(3) {
            dialog.errorTip.set("")
            dialog.code = "x"
            dialog.onBtnSure()
            awaitMain { dialog.errorTip.get() == app.getString(R.string.user_error_wrong_code) }
        }
        // The fourth submit opens a new dialog with the frozen message and closes this one.
        dialog.onBtnSure()
        awaitMain { ShadowDialog.getLatestDialog() != dialog }
        assertFalse(dialog.isShowing)
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView)
            .any { it.startsWith("Too many wrong codes. Try again in") })
    }
}
