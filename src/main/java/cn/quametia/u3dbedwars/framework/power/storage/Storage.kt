/*
 * Central factory for key-value stores, databases and HTTP services. The key-value backend is set
 * up from the app context on the first request for a store.
 */
package cn.quametia.u3dbedwars.framework.power.storage

import cn.quametia.u3dbedwars.framework.base.BaseApp
import cn.quametia.u3dbedwars.framework.power.db.Database
import cn.quametia.u3dbedwars.framework.power.remote.Downloader
import cn.quametia.u3dbedwars.framework.power.remote.HttpService
import cn.quametia.u3dbedwars.framework.power.storage.kv.KeyValueStorage

object Storage {

    @JvmOverloads
    fun getKeyValueStorage(storageName: String = ""): KeyValueStorage {
        // Setup happens on the first request only. If BaseApp.appContext is still null, setup is
        // skipped and the store is built anyway.
        if (!KeyValueStorage.initialized) {
            BaseApp.appContext?.let { KeyValueStorage.init(it) }
        }
        return KeyValueStorage(storageName, false)
    }

    @JvmOverloads
    fun getKeyValueStorageWithMultiProcessMode(storageName: String = ""): KeyValueStorage {
        if (!KeyValueStorage.initialized) {
            BaseApp.appContext?.let { KeyValueStorage.init(it) }
        }
        // Same as the single-process getter, except the second constructor argument is true, which
        // selects multi-process mode.
        return KeyValueStorage(storageName, true)
    }

    fun getDatabase(
        databaseName: String,
    ): Database {
        return Database(databaseName)
    }

    /**
     * When backupUrl is omitted it defaults to baseUrl, so primary and backup point at the same
     * host.
     */
    @JvmOverloads
    fun getHttpService(
        baseUrl: String,
        backupUrl: String = baseUrl,
        shouldSwitchToUpdatedDomain: Boolean = false,
    ): HttpService {
        return HttpService(baseUrl, backupUrl, shouldSwitchToUpdatedDomain)
    }

    fun getDownload(
        baseUrl: String
    ): Downloader {
        return Downloader
    }
}
