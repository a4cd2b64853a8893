package cn.quametia.u3dbedwars.framework.utils

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import cn.quametia.u3dbedwars.framework.base.BaseApp

object CommonHelper {

    /**
     * MD5 of the app's signing certificate, "" when it has none.
     */
    @Suppress("DEPRECATION")
    fun getSignature(): String {
        val context = BaseApp.appContext ?: return ""
        val signatures = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        return signatures?.firstOrNull()?.let { MD5Util.getMD5String(it.toCharsString()) } ?: ""
    }

    /**
     * The last part of a package name: "a.b.game" gives "game".
     */
    fun splitPackageName(packageName: String) = packageName.substringAfterLast('.')

    fun getAndroidId(context: Context?): String =
        context?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) } ?: ""
}
