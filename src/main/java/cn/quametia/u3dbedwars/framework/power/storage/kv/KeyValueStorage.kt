package cn.quametia.u3dbedwars.framework.power.storage.kv

import android.content.Context
import android.content.SharedPreferences

/**
 * A named key-value store on SharedPreferences; "" names the app's own store. The preferences are
 * opened on first use, so init(context) must have run by then.
 */
class KeyValueStorage(storageName: String, multiProcess: Boolean) {

    @Suppress("DEPRECATION")
    private val prefs: SharedPreferences by lazy {
        context!!.getSharedPreferences(storageName.ifEmpty { "app" },
            if (multiProcess) Context.MODE_MULTI_PROCESS else Context.MODE_PRIVATE)
    }

    fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    fun getString(key: String, default: String): String? = prefs.getString(key, default)

    companion object {
        private var context: Context? = null

        val initialized: Boolean
            get() = context != null

        fun init(context: Context) {
            this.context = context.applicationContext
        }
    }
}
