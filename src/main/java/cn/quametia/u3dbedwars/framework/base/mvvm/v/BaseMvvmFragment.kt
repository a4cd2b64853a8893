package cn.quametia.u3dbedwars.framework.base.mvvm.v

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding

import cn.quametia.u3dbedwars.framework.base.mvvm.vm.BaseViewModel
import cn.quametia.u3dbedwars.framework.base.mvvm.vm.BaseViewModelFactory

/**
 * A fragment with a binding of class [VB], inflated through its static
 * `inflate(LayoutInflater, ViewGroup?, Boolean)` and held while the view exists, and a view model
 * of class [VM]. ViewModelProvider(this) builds view models with the fragment's arguments.
 */
abstract class BaseMvvmFragment<VB : ViewBinding, VM : BaseViewModel> : Fragment() {

    var mViewBinding: VB? = null

    abstract val mViewModel: VM

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = BaseViewModelFactory(requireActivity().application, arguments)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        @Suppress("UNCHECKED_CAST")
        val binding = typeArgument<VB>(ViewBinding::class.java)
            .getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType)
            .invoke(null, inflater, container, false) as VB
        mViewBinding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onBindViewModel()
        onFragmentInit()
        onObserveUIEvent()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mViewBinding = null
    }

    open fun onBindViewModel() {
    }

    open fun onFragmentInit() {
    }

    open fun onObserveUIEvent() {
    }
}
