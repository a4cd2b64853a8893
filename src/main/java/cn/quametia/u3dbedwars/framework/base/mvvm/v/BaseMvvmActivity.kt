package cn.quametia.u3dbedwars.framework.base.mvvm.v

import android.os.Bundle
import android.view.LayoutInflater

import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding

import cn.quametia.u3dbedwars.framework.base.BaseActivity
import cn.quametia.u3dbedwars.framework.base.mvvm.vm.BaseViewModel
import cn.quametia.u3dbedwars.framework.base.mvvm.vm.BaseViewModelFactory

/**
 * A screen with a binding of class [VB], inflated through its static `inflate(LayoutInflater)`
 * and set as content before [onBindViewModel], and a view model of class [VM].
 */
abstract class BaseMvvmActivity<VB : ViewBinding, VM : BaseViewModel> : BaseActivity() {

    lateinit var mViewBinding: VB

    abstract val mViewModel: VM

    override fun onCreateContent(savedInstanceState: Bundle?) {
        @Suppress("UNCHECKED_CAST")
        mViewBinding = typeArgument<VB>(ViewBinding::class.java)
            .getMethod("inflate", LayoutInflater::class.java)
            .invoke(null, layoutInflater) as VB
        setContentView(mViewBinding.root)
        onBindViewModel()
    }

    open fun onBindViewModel() {
    }

    /**
     * The view model of class [VM], made on first use with the intent's extras as its bundle.
     */
    fun getViewModels(): Lazy<VM> = lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(this, BaseViewModelFactory(application, intent.extras))
            .get(typeArgument<VM>(BaseViewModel::class.java))
    }
}
