/*
 * Writes go to the multi-process "shared" store and are applied asynchronously.
 */
package cn.quametia.u3dbedwars.framework.utils

import cn.quametia.u3dbedwars.framework.power.Power

object SharedUtils {
    fun putString(key: String, value: String?) = Power.getSharedStorage().putString(key, value)
}
