package cn.quametia.u3dbedwars.framework.power.res

import androidx.annotation.StringRes

import cn.quametia.u3dbedwars.framework.base.BaseApp

/**
 * Resources of [cn.quametia.u3dbedwars.framework.power.Power.res], read from the application.
 */
class ResService {

    fun getString(@StringRes id: Int): String = BaseApp.appContext!!.getString(id)
}
