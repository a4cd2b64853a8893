package cn.quametia.u3dbedwars.framework.fragmentstack

import androidx.viewbinding.ViewBinding

import cn.quametia.u3dbedwars.framework.base.mvvm.v.BaseMvvmFragment
import cn.quametia.u3dbedwars.framework.base.mvvm.vm.BaseViewModel

/**
 * A fragment shown in a [BaseStackFragmentActivity].
 */
abstract class BaseStackMvvmFragment<VB : ViewBinding, VM : BaseViewModel> : BaseMvvmFragment<VB, VM>()
