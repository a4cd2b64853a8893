package cn.quametia.u3dbedwars.user.databinding

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.viewbinding.ViewBinding
import cn.quametia.blockmango.user.ui.dialog.CodeVerifyDialog
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.databinding.watch
import cn.quametia.u3dbedwars.user.R
import java.net.URL

/**
 * Binding of user_dialog_code_verify, as the data-binding compiler would make it: the dialog's
 * fields show on the views, the captcha image is loaded from codeUrl, and the views call the
 * dialog's handlers. The refresh button gives way to the countdown while it runs.
 */
class UserDialogCodeVerifyBinding private constructor(private val rootView: View) : ViewBinding {

    private val ivCode: ImageView = rootView.findViewById(R.id.iv_code)
    private val etCode: EditText = rootView.findViewById(R.id.et_code)
    private val tvErrorTip: TextView = rootView.findViewById(R.id.tv_error_tip)
    private val tvCountDown: TextView = rootView.findViewById(R.id.tv_count_down)
    private val btnRefresh: Button = rootView.findViewById(R.id.btn_refresh)
    private val btnSure: Button = rootView.findViewById(R.id.btn_sure)

    var viewModel: CodeVerifyDialog? = null
        set(value) {
            field = value
            val vm = value ?: return
            vm.codeUrl.watch(rootView) { loadImage(it) }
            vm.errorTip.watch(rootView) { tvErrorTip.text = it }
            vm.countDownText.watch(rootView) { tvCountDown.text = it }
            vm.showCountDownText.watch(rootView) {
                tvCountDown.visibility = if (it == true) View.VISIBLE else View.GONE
                btnRefresh.visibility = if (it == true) View.GONE else View.VISIBLE
            }
            vm.btnEnable.watch(rootView) { btnSure.isEnabled = it == true }
            etCode.doAfterTextChanged { vm.codeAfterTextChanged(it.toString()) }
            btnSure.setOnClickListener { vm.onBtnSure() }
            btnRefresh.setOnClickListener {
                // The URL is the same each time; clearing it first makes the image load again.
                vm.codeUrl.set("")
                vm.onRefreshClick()
            }
            rootView.findViewById<View>(R.id.btn_close).setOnClickListener { vm.onClose() }
        }

    override fun getRoot(): View = rootView

    /** Fetched off the main thread; shown when it arrives. */
    private fun loadImage(url: String?) {
        if (url.isNullOrEmpty()) return
        Power.threadPool.ioPool.execute {
            val bitmap = runCatching { URL(url).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
            Power.threadPool.postMainThread { ivCode.setImageBitmap(bitmap) }
        }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): UserDialogCodeVerifyBinding =
            UserDialogCodeVerifyBinding(inflater.inflate(R.layout.user_dialog_code_verify, null, false))
    }
}
