package com.quametia.blockmango.report_bridge.manager

import cn.quametia.u3dbedwars.framework.entity.AppInfo
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.framework.power.storage.Storage

import com.google.gson.Gson

import java.util.UUID

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends analytics events with their properties to the report server at AppInfo.shushuServiceUrl.
 * A plain client, not HttpService: its signing reports events itself.
 */
object ReportServiceManager {
    private const val KEY_DISTINCT_ID = "shushu_report_distinct_id"

    private val client by lazy { OkHttpClient() }

    fun report(event: String) {
        report(event, emptyMap())
    }

    /** Posted on the io pool; a failed send is dropped. */
    fun report(event: String, props: Map<String, Any?>) {
        val json = Gson().toJson(mapOf("event" to event,
            "distinctId" to getShushuReportDistinctId(), "properties" to props))
        Power.threadPool.ioPool.execute {
            Power.safe.safeRun {
                client.newCall(Request.Builder()
                    .url("${AppInfo.shushuServiceUrl}/report/api/v1/events")
                    .post(json.toRequestBody("application/json".toMediaType()))
                    .build()).execute().close()
            }
        }
    }

    fun reportError(event: String, params: Map<String, Any?>?, code: Int, msg: String?) {
        report(event, (params ?: emptyMap()) + mapOf("code" to code, "msg" to msg))
    }

    /** Made once per installation and kept in the key-value store. */
    fun getShushuReportDistinctId(): String {
        val storage = Storage.getKeyValueStorage()
        return storage.getString(KEY_DISTINCT_ID, "").takeUnless { it.isNullOrEmpty() }
            ?: UUID.randomUUID().toString().also { storage.putString(KEY_DISTINCT_ID, it) }
    }
}
