package cn.quametia.u3dbedwars.framework.fragmentstack

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import androidx.viewbinding.ViewBinding

import cn.quametia.u3dbedwars.framework.base.BaseActivity
import cn.quametia.u3dbedwars.framework.base.mvvm.vm.BaseViewModel

/**
 * A screen whose content is a fragment container; on first creation it shows [getRootFragment].
 */
abstract class BaseStackFragmentActivity : BaseActivity() {

    private var containerId = View.NO_ID

    abstract fun getRootFragment(): BaseStackMvvmFragment<out ViewBinding, out BaseViewModel>

    override fun onCreateContent(savedInstanceState: Bundle?) {
        // A re-created screen keeps the container's id, so its restored fragments find it again.
        containerId = savedInstanceState?.getInt(KEY_CONTAINER_ID) ?: View.generateViewId()
        setContentView(FrameLayout(this).apply { id = containerId })
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(containerId, getRootFragment()).commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_CONTAINER_ID, containerId)
    }

    private companion object {
        const val KEY_CONTAINER_ID = "fragmentstack.container_id"
    }
}
