package cn.quametia.u3dbedwars.user.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.viewbinding.ViewBinding
import cn.quametia.blockmango.user.ui.login.ThirdPartyLoginVM
import cn.quametia.u3dbedwars.user.R

/**
 * Binding of user_activity_third_login_activity, as the data-binding compiler would make it: the
 * layout is a plain loading view, so the view model binds to nothing on it.
 */
class UserActivityThirdLoginActivityBinding private constructor(private val rootView: View) : ViewBinding {

    var viewModel: ThirdPartyLoginVM? = null

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): UserActivityThirdLoginActivityBinding =
            UserActivityThirdLoginActivityBinding(inflater.inflate(R.layout.user_activity_third_login_activity, null, false))
    }
}
