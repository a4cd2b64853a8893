package cn.quametia.u3dbedwars.framework.base.mvvm.vm

import android.app.Application
import android.os.Bundle

import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * The base view model: it gets the screen's arguments as [bundle].
 */
open class BaseViewModel(app: Application, val bundle: Bundle?) : AndroidViewModel(app) {

    fun getString(@StringRes resId: Int, vararg formatArgs: Any): String =
        getApplication<Application>().getString(resId, *formatArgs)
}

/**
 * Builds [BaseViewModel] subclasses through their (Application, Bundle?) constructor.
 */
class BaseViewModelFactory(private val app: Application, private val bundle: Bundle?) :
    ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        modelClass.getConstructor(Application::class.java, Bundle::class.java).newInstance(app, bundle)
}
