/*
 * Bridges Java to the native BlockUnity library, which loads when the class initializes. init
 * hands native code the application context, the APK path and a screenshot path, and stores a
 * callback that setStringForKey later forwards key/value pairs to.
 */
package com.lanlalin.blockunity;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class UnityHelper {

    static {
        System.loadLibrary("BlockUnity");
    }

    /**
     * Set only after both native calls return, so a later init is ignored but a throwing one can
     * be retried.
     */
    private static boolean isInit = false;

    public static Callback mCallback = null;

    /**
     * 初始化
     */
    public static void init(Context context, String screenshotPath, Callback callback) {
        if (isInit) return;
        mCallback = callback;
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // The application context lives as long as the process, unlike an activity.
        nativeSetContext(context.getApplicationContext());
        nativeSetApkPath(applicationInfo.sourceDir, screenshotPath);
        isInit = true;
    }

    public static void setStringForKey(String key,String value){
        // Before init, or with a null callback, values are dropped silently.
        if(mCallback != null){
            mCallback.onSetStringForKey(key,value);
        }
    }

    public static String getUrlSign(String httpUrl, String appId, String url, String nonceStr, String timestamp, String extendStr, int tag) {
        // tag reaches native code as its signDestroy parameter.
        return nativeGetUrlSign(httpUrl, appId, url, nonceStr, timestamp, extendStr, tag);
    }

    public static void takeIconResult(String name) {
    }

    public static void checkResourceResult(int isComplete, boolean isShowDialogTips, String updateTip, String buttonNames) {
    }

    private static native void nativeSetApkPath(String apkPath, String screenshotPath);

    private static native void nativeSetContext(Object context);

    /**
     * unity获取域名签名
     */
    private static native String nativeGetUrlSign(String httpUrl, String appId, String url, String nonceStr, String timestamp, String extendStr, int signDestroy);

    public interface Callback {
        void onSetStringForKey(String key, String value);
    }
}
