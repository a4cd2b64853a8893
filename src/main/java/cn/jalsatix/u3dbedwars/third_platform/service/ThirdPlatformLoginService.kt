/*
 * Drives Facebook and Google sign-in from an Android activity and reports each outcome through a
 * ThirdPlatformLoginResultListener. Facebook login initializes the SDK and a callback manager if
 * needed, registers a callback, then starts login. Google login checks for Play services, builds a
 * client once and launches the sign-in activity. Both flows finish only when the host activity
 * forwards its result to handleActivityResult, which routes by platform code 201 (Facebook) or 101
 * (Google). The Google listener waits in a field until that result arrives, while the Facebook
 * listener is held by the registered callback.
 */
package cn.jalsatix.u3dbedwars.third_platform.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import cn.quametia.u3dbedwars.framework.base.BaseApp
import cn.jalsatix.u3dbedwars.third_platform.R
import cn.jalsatix.u3dbedwars.third_platform_bridge.service.IThirdPlatformLoginService
import cn.jalsatix.u3dbedwars.third_platform_bridge.service.ThirdPlatformLoginResultListener

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException

class ThirdPlatformLoginService : IThirdPlatformLoginService {
    /**
     * Created by init and null until init succeeds, so until then the Facebook branch of
     * handleActivityResult does nothing.
     */
    private var facebookCallbackManager: CallbackManager? = null
    /**
     * Built on the first Google login and reused afterward, so options built on later calls are
     * not applied.
     */
    private var googleSignInClient: GoogleSignInClient? = null

    /**
     * Holds the listener from the latest callGoogleLogin so handleActivityResult can report to it;
     * a newer call replaces it.
     */
    private var googleThirdPlatformLoginResultListener: ThirdPlatformLoginResultListener? = null

    /**
     * Set only when init finishes without an exception; otherwise the next Facebook login calls
     * init again.
     */
    private var isInit = false

    override fun callFacebookLogin(activity: Activity, listener: ThirdPlatformLoginResultListener) {
        if (!isInit) {
            init(activity.application)
        }

        try {
            // On success the callback reports the user id, an empty name, the access token and
            // platform code 201; cancel and error both report failure 400 with 201.
            LoginManager.getInstance().registerCallback(facebookCallbackManager,
                    object : FacebookCallback<LoginResult> {
                        override fun onSuccess(result: LoginResult) {
                            listener.loginSuccess(result.accessToken.userId,
                                    "",
                                    result.accessToken.token,
                                    201)
                        }

                        override fun onCancel() {
                            listener.loginFailed(400, "facebook login canceled", 201)
                        }

                        override fun onError(error: FacebookException) {
                            listener.loginFailed(400, "facebook login failed", 201)
                        }
                    })
            // Only public_profile is requested, and the result reaches the callback once the
            // activity result is forwarded with platform code 201.
            LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile"))
        } catch (e: Exception) {
            // Any exception while registering or starting login is reported to the listener at
            // once as a failure.
            Log.e("Facebook", "facebook login failed")
            listener.loginFailed(400,
                    "facebook login failed",
                    201)
        }
    }

    override fun callGoogleLogin(activity: Activity, listener: ThirdPlatformLoginResultListener) {
        googleThirdPlatformLoginResultListener = listener

        val googleApiAvailability = GoogleApiAvailability.getInstance()

        // Without available Play services the listener gets failure code 400 with platform 101 and
        // no sign-in screen opens.
        if (googleApiAvailability.isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
            listener.loginFailed(400,
                    "Please Install Google Play Service",
                    101)
            return
        }

        // Configure sign-in to request the user's ID, email address, and basic
// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(BaseApp.app?.getString(R.string.server_client_id) ?: "")
                .requestProfile()
                .requestEmail()
                .build()

        // Build a GoogleSignInClient with the options specified by gso.
        if (googleSignInClient == null) {
            googleSignInClient = GoogleSignIn.getClient(activity, gso)
        }


        val signInIntent = googleSignInClient!!.signInIntent
        // The host activity must forward this result to handleActivityResult with
        // thirdPlatformType 101 to reach the Google branch.
        activity.startActivityForResult(signInIntent, 101)
    }

    override fun callTwitterLogin(activity: Activity, listener: ThirdPlatformLoginResultListener) {
    }

    /**
     * The branch is chosen by thirdPlatformType, not requestCode, and any other type value is
     * ignored.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, intentData: Intent, thirdPlatformType: Int) {
        when(thirdPlatformType) {
            201 -> {
                facebookCallbackManager?.onActivityResult(requestCode, resultCode, intentData)
            }
            101 -> {
                // The Task returned from this call is always completed, no need to attach
                // a listener.
                try {
                    val task = GoogleSignIn.getSignedInAccountFromIntent(intentData)
                    // getResult throws ApiException when sign-in fails; a null id, name or token
                    // is passed on as an empty string.
                    val account = task.getResult(ApiException::class.java)
                    googleThirdPlatformLoginResultListener?.loginSuccess(account.id ?: "",
                            account.displayName ?: "",
                            account.idToken ?: "",
                            thirdPlatformType)
                } catch (e: ApiException) {
                    // The ApiException status code indicates the detailed failure reason.
                    // Please refer to the GoogleSignInStatusCodes class reference for more information.
                    e.printStackTrace()
                    googleThirdPlatformLoginResultListener?.loginFailed(400,
                            "Google login failed, code: " + e.message,
                            101)
                }
            }
        }
    }

    /**
     * A null context leaves the service uninitialized; VerifyError is caught separately because it
     * is an Error, not an Exception, and both leave isInit false.
     */
    override fun init(context: Context?) {
        if (context != null) {
            try {
                FacebookSdk.sdkInitialize(context)
                facebookCallbackManager = CallbackManager.Factory.create()
                isInit = true
            } catch (e: VerifyError) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
