/*
 * Shows a full-screen image-code check built from a JSON host description and bound to its own
 * observable fields. The constructor parses the JSON, points codeUrl at the image endpoint and
 * registers a listener with the companion's five-second refresh countdown. Typing updates code and
 * btnEnable, and the sure button hands the parsed info to verifyCode in the activity's lifecycle
 * scope. The countdown, its current second and the single listener live in the companion, so they
 * outlive any one dialog and a newer dialog takes over the listener.
 */
package cn.quametia.blockmango.user.ui.dialog

import android.content.Context
import android.content.ContextWrapper
import android.os.CountDownTimer

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.ObservableField
import androidx.lifecycle.lifecycleScope

import cn.quametia.blockmango.user.account.AccountManager
import cn.quametia.blockmango.user.http.entity.VerifyHostInfo
import cn.quametia.u3dbedwars.framework.base.dialog.FullScreenDialog
import cn.quametia.u3dbedwars.framework.entity.AppInfo
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.user.R
import cn.quametia.u3dbedwars.user.databinding.UserDialogCodeVerifyBinding

import com.google.gson.Gson

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

import kotlinx.coroutines.launch

class CodeVerifyDialog(
    context: Context,
    hostJsonStr: String,
    internal val onVerifySuccess: (() -> Unit)? = null
) : FullScreenDialog(context) {
    // 验证码
    var code: String = ""

    val errorTip = ObservableField("")
    val codeUrl = ObservableField("")
    val countDownText = ObservableField("")
    val showCountDownText = ObservableField(false)
    val btnEnable = ObservableField(false)
    /**
     * Computed once per dialog on first use, so every image URL this dialog builds carries the
     * same sign and device id.
     */
    private val sign: String by lazy {
        createSign()
    }
    private val androidId: String? by lazy {
        createAndroidId()
    }
    /**
     * Created on first access, which is initView in the init block.
     */
    val binding: UserDialogCodeVerifyBinding by lazy {
        createBinding(context)
    }
    private var verifyHostInfo: VerifyHostInfo? = null
    private var timeListener: OnGetTimeListener? = null
    companion object {
        private var listener: OnGetTimeListener? = null
        private var countDownTimer: CountDownTimer? = null
        /**
         * Seconds left in the shared countdown: 5 when it starts, 0 when idle, and replayed to
         * each new listener by register.
         */
        private var currentTime = 0

        /**
         * 创建对话框
         *
         */
        fun create(
            context: Context,
            hostJsonStr: String,
            onVerifySuccess: (() -> Unit)? = null
        ): CodeVerifyDialog {
            return CodeVerifyDialog(context, hostJsonStr, onVerifySuccess)
        }

        fun fetchContent(hostJsonStr: String): VerifyHostInfo? {
            val gson = Gson()
            return try {
                gson.fromJson(hostJsonStr, VerifyHostInfo::class.java)
            }catch (e: Exception){
                null
            }
        }

        /**
         * Does nothing while a countdown is running, so repeated refresh taps neither restart nor
         * shorten the wait; only onFinish clears countDownTimer.
         */
        private fun startCountDown() {
            if (countDownTimer == null) {
                currentTime = 5
                countDownTimer = newCountDownTimer()
                countDownTimer?.start()
            }
        }
        /**
         * Reports the current second at once, so a dialog opened mid-countdown shows what is left
         * (say 3), or 0 when idle.
         */
        private fun register(ls: OnGetTimeListener) {
            listener = ls
            listener?.getTime(currentTime)
        }

        private fun unregister(ls: OnGetTimeListener?) {
            // Only the dialog that registered the listener drops it; a newer dialog keeps its own.
            if (listener === ls) listener = null
        }

        /** Counts 5 seconds down to the listener; when done, a later refresh may start another. */
        private fun newCountDownTimer() = object : CountDownTimer(currentTime * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up to whole seconds: 4001 ms left gives (4001+999)/1000 = 5 and 3999 ms
                // gives 4, so the display doesn't drop a second early.
                currentTime = ((millisUntilFinished + 999) / 1000).toInt()
                listener?.getTime(currentTime)
            }

            override fun onFinish() {
                currentTime = 0
                countDownTimer = null
                listener?.onFinish()
            }
        }

        interface OnGetTimeListener {
            fun getTime(second: Int)
            fun onFinish()
        }
    }

    init {
        initView()
        // If the JSON doesn't parse, verifyHostInfo stays null, so getUrlPic leaves codeUrl unset
        // and verify only disables the button.
        verifyHostInfo = fetchContent(hostJsonStr)
        getUrlPic()
        register(object : OnGetTimeListener {
            override fun getTime(second: Int) {
                countDownText.set("$second")
            }
            override fun onFinish() {
                countDownText.set("0")
                showCountDownText.set(false)
            }
        }.also { timeListener = it })
    }

    /**
     * Runs on each text change; the sure button is enabled only while the code is non-empty.
     */
    val codeAfterTextChanged: (String) -> Unit = {
        code = it
        btnEnable.set(it.isNotEmpty())
    }

    private fun initView() {
        binding.viewModel = this
        setContentView(binding.root)
    }

    fun onBtnSure() {
        // 发起验证
        verify()
    }

    fun onClose() {
        dismiss()
    }

    /**
     * The shared countdown keeps running after dismiss; only this dialog's listener is dropped.
     */
    override fun dismiss() {
        super.dismiss()
        unregister(timeListener)
    }

    override fun onBackPressed() {
        // disable backPressed
    }

    /**
     * Sets codeUrl on every tap, but the countdown starts only when none is running, so taps
     * during it don't reset the count.
     */
    fun onRefreshClick() {
        showCountDownText.set(true)
        startCountDown()
        getUrlPic()
    }

    private fun verify() {
        if (code.isEmpty()) {
            Power.dialog.showToast(R.string.user_dialog_code_verify_empty)
            return
        }
        // Disabled before the request so it can't be sent twice; typing in the field again
        // re-enables it.
        btnEnable.set(false)
        // The dialog's context wraps the one it was built with; throws ClassCastException unless
        // that was an AppCompatActivity.
        val activity: AppCompatActivity = (context as ContextWrapper).baseContext as AppCompatActivity
        verifyHostInfo?.let {
            activity.lifecycleScope.launch {
                verifyCode(verifyHostInfo = it, dialog = this@CodeVerifyDialog, activity = activity)
            }
        }
    }

    internal fun getUrlPic() {
        if (verifyHostInfo != null) {
            try {
                // With userId 42 the URL ends in
                // cimage?uid=42&bmg-device-id=<androidId>&bmg-sign=<encoded sign>; only the sign
                // is URL-encoded, and a null androidId appears as the text null.
                val url = AppInfo.baseUrl +
                        "/user/api/v1/vc/cimage?uid=" + verifyHostInfo?.userId +
                        "&bmg-device-id=" + androidId +
                        "&bmg-sign=" + URLEncoder.encode(sign, "UTF-8")
                codeUrl.set(url)
            }catch (e: UnsupportedEncodingException) {
            }
        }
    }

    internal fun showFailed(activity: AppCompatActivity){
        // verifyHostInfo is passed through as is, even when the JSON failed to parse and it is
        // null.
        AccountManager.getVerifyStatus(activity, verifyHostInfo)
        dismiss()
    }

    /**
     * Same parsing as the companion's fetchContent; the unqualified call in init resolves to this
     * member, and any parse error yields null instead of throwing.
     */
    private fun fetchContent(hostJsonStr: String): VerifyHostInfo? {
        val gson = Gson()
        return try {
            gson.fromJson(hostJsonStr, VerifyHostInfo::class.java)
        }catch (e: Exception){
            null
        }
    }
}
