/*
 * Three account operations that callers invoke on the provider; forceMakeRole accepts a null
 * Activity.
 */
package cn.quametia.blockmango.user_bridge.service

import android.app.Activity
import android.content.Context

import com.alibaba.android.arouter.facade.template.IProvider

/**
 * The account module's service, found through Power.router.
 */
interface IAccountService : IProvider {
    fun forceMakeRole(activity: Activity?)
    fun closeLoginLoadingDialog()
    fun openLoginPage(context: Context)
}
