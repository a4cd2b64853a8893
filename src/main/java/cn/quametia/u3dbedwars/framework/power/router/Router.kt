package cn.quametia.u3dbedwars.framework.power.router

import cn.quametia.u3dbedwars.framework.base.BaseApp
import com.alibaba.android.arouter.facade.template.IProvider

/**
 * Providers found by their interface, from a registry the app fills at start. As with ARouter, a
 * registered provider's init(context) runs once, when it is first looked up.
 */
class Router {
    private val providers = HashMap<Class<*>, IProvider>()
    private val initialized = HashSet<Class<*>>()

    @Synchronized
    fun <T : IProvider> register(clazz: Class<T>, provider: T) {
        providers[clazz] = provider
        initialized.remove(clazz)
    }

    @Synchronized
    fun <T> navigation(clazz: Class<T>): T? {
        val provider = providers[clazz] ?: return null
        if (initialized.add(clazz)) provider.init(BaseApp.appContext)
        return clazz.cast(provider)
    }
}
