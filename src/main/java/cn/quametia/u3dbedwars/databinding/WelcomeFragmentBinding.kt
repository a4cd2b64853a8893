package cn.quametia.u3dbedwars.databinding

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.viewbinding.ViewBinding

import cn.quametia.u3dbedwars.R
import cn.quametia.u3dbedwars.ui.welcome.WelcomeFragmentViewModel

/**
 * Binding of res/layout/welcome_fragment.xml, written by hand as the data-binding compiler would
 * make it: the view model's status, versionInfo and localBgUrl are shown as they change.
 */
class WelcomeFragmentBinding private constructor(private val rootView: View) : ViewBinding {

    val ivBg: ImageView = rootView.findViewById(R.id.iv_bg)
    val tvStatus: TextView = rootView.findViewById(R.id.tv_status)
    val tvVersionInfo: TextView = rootView.findViewById(R.id.tv_version_info)
    val progressBar: ProgressBar = rootView.findViewById(R.id.progress_bar)

    var viewModel: WelcomeFragmentViewModel? = null
        set(value) {
            field = value
            value ?: return
            value.status.watch(rootView) { tvStatus.text = it }
            value.versionInfo.watch(rootView) { tvVersionInfo.text = it }
            // Keeps the placeholder background when there is no readable image file.
            value.localBgUrl.watch(rootView) { path ->
                if (!path.isNullOrEmpty()) BitmapFactory.decodeFile(path)?.let { ivBg.setImageBitmap(it) }
            }
        }

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): WelcomeFragmentBinding {
            return WelcomeFragmentBinding(inflater.inflate(R.layout.welcome_fragment, parent, attachToParent))
        }
    }
}
