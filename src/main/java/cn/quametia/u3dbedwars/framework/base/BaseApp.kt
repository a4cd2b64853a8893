package cn.quametia.u3dbedwars.framework.base

import android.app.Application
import android.content.Context

/**
 * The framework's Application: keeps the running application where the other layers reach it.
 */
open class BaseApp : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
        appContext = applicationContext
    }

    companion object {
        var app: Application? = null

        var appContext: Context? = null
    }
}
