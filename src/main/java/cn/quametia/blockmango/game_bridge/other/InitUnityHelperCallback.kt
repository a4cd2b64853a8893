package cn.quametia.blockmango.game_bridge.other

/**
 * Receives the key/value pairs that the engine's native library writes through UnityHelper.
 */
interface InitUnityHelperCallback {
    fun onSetStringForKey(key: String, value: String)
}
