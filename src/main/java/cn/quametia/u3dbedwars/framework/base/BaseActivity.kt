package cn.quametia.u3dbedwars.framework.base

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * The app's base screen. onCreate runs [onActivityPreCreate] (window features, before the
 * activity is created), super.onCreate, the content, [onActivityInit] and [onObserveUIEvent].
 */
open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        onActivityPreCreate()
        super.onCreate(savedInstanceState)
        onCreateContent(savedInstanceState)
        onActivityInit()
        onObserveUIEvent()
    }

    override fun onResume() {
        super.onResume()
        onActivityResume()
    }

    override fun onPause() {
        super.onPause()
        onActivityPause()
    }

    /**
     * Sets the content view; the base screens that own one override this.
     */
    protected open fun onCreateContent(savedInstanceState: Bundle?) {
    }

    open fun onActivityPreCreate() {
    }

    open fun onActivityInit() {
    }

    open fun onObserveUIEvent() {
    }

    open fun onActivityResume() {
    }

    open fun onActivityPause() {
    }
}
