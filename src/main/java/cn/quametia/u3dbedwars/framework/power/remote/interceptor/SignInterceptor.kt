/*
 * Signs outgoing OkHttp requests: intercept gathers a fresh nonce, the server-adjusted time in
 * seconds, the access token, the encoded URL path and a canonical parameter string, hands them to
 * getSign, and attaches the results as X-ApiKey, X-Nonce, X-Time, X-Sign, X-UrlPath and
 * Access-Token headers. The canonical string comes from parseParamsStr, which sorts query pairs by
 * key and rewrites JSON bodies with sorted keys through MapTypeAdapter and
 * TreeMapTypeAdapterFactory. Paths in addQParamsPathSet also get an RSA-encrypted q query
 * parameter before signing. A 400 reply is inspected: a time error updates the shared clock offset
 * in the companion and the request is re-signed and sent once more, while header and sign errors
 * are reported as events.
 */
package cn.quametia.u3dbedwars.framework.power.remote.interceptor

import android.text.TextUtils
import cn.quametia.u3dbedwars.framework.base.BaseApp
import cn.quametia.u3dbedwars.framework.entity.AppInfo
import cn.quametia.u3dbedwars.framework.report.EventConstant
import cn.quametia.u3dbedwars.framework.power.Power
import cn.quametia.u3dbedwars.framework.upperlayer.UpperLayerManager
import cn.quametia.u3dbedwars.framework.utils.CommonHelper
import cn.quametia.u3dbedwars.framework.utils.MD5Util
import cn.quametia.u3dbedwars.framework.utils.SystemHelper
import cn.quametia.u3dbedwars.framework.utils.rsa.RSAUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.lanlalin.center.entity.Http400ErrorResp
import java.io.IOException
import java.math.BigDecimal
import java.net.URLDecoder
import java.util.TreeMap
import java.util.UUID
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer

class SignInterceptor : Interceptor {

    /**
     * Encoded paths, matched exactly, whose X-Sign header carries the raw sign from
     * UpperLayerManager.getUrlSign instead of its MD5 with androidId; see containsFilterUrl and
     * getSign. A path must equal an entry character for character, so a trailing slash or a
     * different version segment counts as a different path.
     */
    private val pathSet = hashSetOf(
        "/user/api/v1/account/invalid/check",
        "/game/api/v1/appeal/game/list/get",
        "/user/api/v1/appeal/info/handle",
        "/user/api/v1/appeal/other/info/save",
        "/user/api/v1/appeal/password/reset",
        "/user/api/v1/user/random/nickname",
        "/user/api/v3/users/verify/user/security/settings",
        "/user/api/v1/vc/cimage",
        "/user/api/v1/user/details/info/get",
        "/pay/api/v1/coda/shop/top/up/verify",
        "/pay/api/v1/xiao/mi/pay/notify",
        "/editorproxy/community-api/v1/pub/community_news/detail",
        "/editorproxy/meditor-api/v1/pub/lang_config_info",
        "/activity/api/v1/garena/user/wealth",
        "/user/api/v1/temporary/login",
        "/editorproxy/community-api/v1/pub/community_news/list",
        "/clan/api/v3/clan/tribe/recommendation",
        "/user/api/v1/app/renew",
        "/user/api/v3/app/renew",
        "/user/api/v1/user/data/delete",
        "/editorproxy/meditor-api/v1/editor/version",
        "/user/api/v1/temporary/uniworlds/login",
        "/user/api/v1/login/encrypt",
        "/pay/api/v1/xsolla/pay/billing/update",
        "/user/api/v1/user/nickname/exist",
        "/user/api/v1/users/third-part/info",
        "/editorproxy/gamedata-api/v2/pub/game_manage/new_game_types",
        "/user/api/v3/register",
        "/user/api/v4/account/login",
        "/editorproxy/meditor-api/v1/pub/meditor_templates",
        "/user/api/v1/new/appeal/status",
        "/user/api/v1/bmx/users/security/bind/email",
        "/activity/api/v1/garena/user/game/data",
        "/editorproxy/community-api/v1/pub/community_course/details",
        "/editorproxy/gamedata-api/v1/pub/game_manage/game_types",
        "/pay/api/v1/xsolla/enable",
        "/editorproxy/gamedata-api/v1/game_show/find_game",
        "/editorproxy/meditor-api/v1/pub/temporary_service/info",
        "/user/api/v1/vc/validate",
        "/user/api/v1/ip/region/get",
        "/editorproxy/meditor-api/v1/pub/game/app_engine/check_update",
        "/pay/api/v1/subscribe/notify/ios",
        "/decoration/api/v1/decoration/versions",
        "/user/api/v1/emails/reset-pwd",
        "/user/api/v1/check/region/status",
        "/user/api/v1/users/question/reset/password",
        "/user/api/v1/xiao/mi/login",
        "/pay/api/v1/subscribe/notify/google",
        "/user/api/v2/user/details/info",
        "/api/v1/users/third-part/info",
        "/editorproxy/community-api/v1/pub/community_news/cumulative_view",
        "/activity/api/v1/garena/user/info",
        "/user/api/v1/pre-registration",
        "/user/api/v1/users/security/verify/email/reset",
        "/editorproxy/meditor-api/v1/pub/config/account_retrieve",
        "/editorproxy/community-api/v1/pub/community_course/cumulative_view",
        "/pay/api/v1/xsolla/billing/update",
        "/user/api/v1/users/third-part/info/",
        "/clan/api/v1/clan/tribe/recommendation",
        "/activity/api/v1/recharge/count/info",
        "/user/api/v1/account/auth-token",
        "/user/api/v3/account/auth-token",
        "/user/api/v5/account/auth-token",
        "/user/api/v1/temporary/uniworlds/register",
        "/user/api/v1/new/appeal/info/handle",
        "/editorproxy/community-api/v1/pub/material/query_recommended_materials",
        "/user/api/v1/token/info/get",
        "/user/api/v1/emails/reset-pwd/auth",
        "/user/api/v1/emails/password/reset",
        "/datareport/api/v1/inner/statistics/userGameActionData",
        "/datareport/api/v1/app/google/pay/process/get",
        "/user/api/v2/app/renew",
        "/decoration/api/v1/decorations/user-decoration",
        "/user/api/v2/temporary/login",
        "/user/api/v1/visitor",
        "/user/api/v1/users/secret/question",
        "/mailbox/api/v1/garena/mail/send",
        "/notice/api/v1/server-notice/config",
        "/auth/api/v1/users/third-part/info/",
        "/pay/public/pay/api/v1/public/pay/testCountry",
        "/editorproxy/community-api/v1/pub/community_news_sort/list",
        "/user/api/v1/hua/wei/login",
        "/editorproxy/community-api/v1/pub/community_course/list",
        "/editorproxy/meditor-api/v1/pub/meditor_template",
        "/user/api/v1/temporary/lock/region",
        "/user/api/v2/login",
        "/user/api/v1/user/login/change/record",
        "/pay/api/v1/xsolla/validateuser",
        "/user/api/v1/user/mac/id",
        "/msg/api/v1/msg/receive_message",
        "/pay/api/v1/xsolla/verifyuser",
        "/user/api/v3/login",
        "/user/api/v1/temporary/check/nickname/exist",
        "/pay/api/v1/hua/wei/pay/notify",
        "/pay/api/v1/public/pay/notify",
        "/pay/api/v1/subscribe/google/msg/receive",
        "/editorproxy/community-api/v1/pub/material/list",
        "/editorproxy/community-api/v1/pub/material/production_guide_url",
        "/pay/api/v1/codapay/notify",
        "/pay/api/v1/razer/notify",
        "/user/api/v1/lock/region",
        "/pay/api/v1/public/pay/centili/notify",
        "/pay/api/v1/coda/shop/validate/verify",
        "/user/api/v1/check/account/source",
        "/user/api/v3/account/tourist/login",
        "/editorproxy/community-api/v1/pub/community_course_sort/list",
        "/user/api/v1/temporary/register",
        "/editorproxy/version-api/v1/check_launcher_update",
        "/pay/api/v1/xsolla/billing/get",
        "/datareport/api/v1/inner/statistics/userActionData",
        "/msg/api/v1/msg/app/status",
        "/statistic/api/v1/statistic/user/new/add/country",
        "/pay/api/v1/xsolla/verifyUser",
        "/user/api/v2/users/verify/user/security/settings",
        "/pay/api/v1/xsolla/pay",
        "/pay/api/v1/subscribe/ios/msg/receive",
        "/editorproxy/meditor-api/v1/pub/lang_map/list",
        "/user/api/v3/account/register",
        "/editorproxy/community-api/v1/pub/community_course/list/with_page",
        "/game/api/v1/games/so-resource/upgrade",
        "/user/api/v1/users/security/bind/email",
        "/activity/api/v1/garena/web/config",
        "/user/api/v1/alerts/phones",
        "/user/api/v1/region/recommend/list",
        "/activity/api/v1/garena/user/item",
        "/user/api/v1/sms/send/refound",
        "/activity/api/v1/tradplus/reward-video/verify",
        "/user/api/v2/app/login",
        "/api/v1/users/third-part/info",
        "/user/api/v1/user/password",
        "/pay/api/v1/subscribe/garena/notify",
        "/user/api/v1/device/bind/info/get",
        "/user/api/v1/check/region/open/status",
        "/config/files/game/pkg/check-version",
        "/config/files/game/pkg/ad",
        "/config/files/new-bedwar-config"
    )

    /**
     * Encoded paths that get the encrypted q query parameter in intercept; membership also makes
     * the time-error retry in handle400Resp keep the original nonce.
     */
    private val addQParamsPathSet = hashSetOf(
        "/user/api/v5/account/auth-token"
    )

    /**
     * Substrings rather than whole paths: any encoded path containing one of them is treated like
     * a pathSet entry, for example /config/files/anything.
     */
    private val filterUrls = hashSetOf(
        "/config/files/"
    )

    /**
     * 用于RSA加密q参数中的userId、deviceId、nonce
     */
    private val qParamsPublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCLzlsA+3wXCAph80r/xs1bWhVrsJSOQmSBTA0GaBpVIzXqFBaibDmYA3WJDM9rcQ7KpYSyrJ02iFlsN43RnizrHfS+xPtdwuxBQ2Clow5cYPZucqQYL9HIlbBLoighH2eGQqGlVadL7r384iKTz9mmckSUa8hhJzS+WwUAqVO3DwIDAQAB"

    /**
     * 安卓设备唯一标记
     */
    val androidId by lazy {
        // Resolved on first use and then fixed for the life of this interceptor; it is appended to
        // the raw sign before hashing and is sent in reported events.
        CommonHelper.getAndroidId(BaseApp.appContext)
    }

    /**
     * Read once when the interceptor is built; it goes out as X-ApiKey and is also an input of
     * every sign computation.
     */
    val apiKey = AppInfo.apiKey

    /**
     * [prd,test]
     */
    val env = AppInfo.env

    val packageName = BaseApp.appContext?.packageName ?: ""

    /**
     * Runs once per request. The nonce is read into a local exactly once because each read of the
     * nonce property yields a new random UUID, so q, X-Nonce and the sign input all share one
     * value. Headers are added on a builder copied from the request after q is added, so the
     * signed URL and the sent URL match.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        //计算nonce
        val nonce = nonce
        //获取设备参数
        val deviceInfo = SystemHelper.getDeviceInfo(BaseApp.appContext)
        //部分请求需要增加q参数
        if (addQParamsPathSet.contains(request.url.encodedPath)) {
            // A userId header on the request takes precedence over UpperLayerManager.getUserId().
            val userId = request.header("userId") ?: UpperLayerManager.getUserId()
            val deviceId = deviceInfo.deviceId

            // The plain text is userId, deviceId and nonce joined by newlines, encrypted with
            // qParamsPublicKey; because it is added before the URL is read, q itself becomes part
            // of the sorted parameter string that gets signed.
            request = request.newBuilder()
                .url(request.url.newBuilder()
                    .addQueryParameter(Q,
                        RSAUtils.encrypt(qParamsPublicKey, "${userId}\n${deviceId}\n${nonce}")
                    )
                    .build())
                .build()
        }

        //url
        val url = request.url.toString()
        val builder = request.newBuilder()

        if (TextUtils.isEmpty(url)) {
            return chain.proceed(builder.build())
        }

        //提供服务器时间，计算时差差值
        val time = time.toString()
        //ACCESS_TOKEN
        val accessToken = UpperLayerManager.getAccessToken()
        // The encoded path keeps percent escapes, so the path signed and sent in X-UrlPath is the
        // literal wire form, not a decoded one.
        val urlPath = builder.build().url.encodedPath

        // Only application/json bodies produce text; any other body yields an empty string, so
        // only its query parameters are signed.
        val bodyStr = getRequestBodyStr(request.body)

        val params = parseParamsStr(request.method, url, bodyStr)

        //计算时间，签名，token
        val sign = getSign(accessToken, urlPath, apiKey, time, params, nonce, env)

        //addHeaders
        builder.addHeader(X_API_KEY, apiKey)
        builder.addHeader(X_NONCE, nonce)
        builder.addHeader(X_TIME, time)
        // X-Sign takes sign[1], the header form (MD5 or raw), while sign[0] is not sent;
        // Access-Token takes sign[2], which is empty when getUrlSign returned no '|' part.
        builder.addHeader(X_SIGN, sign[1])
        builder.addHeader(X_URL_PATH, urlPath)
        builder.addHeader(ACCESS_TOKEN, sign[2])

        // Debug logging of the signing inputs happens only when env is exactly test.
        if (env == "test") {
            getLoggerD("url = $url")
            getLoggerD("urlPath = $urlPath")
            getLoggerD("sign0 = ${sign[0]}")
            getLoggerD("sign1 = ${sign[1]}")
            getLoggerD("accessToken = $accessToken encToken = ${sign[2]}")
            getLoggerD("body = $bodyStr")
            getLoggerD("params = $params")
            getLoggerD("decode params = ${decodeUnicode(params)}")
        }
        val response = chain.proceed(builder.build())

        // Only a 400 is examined; every other status is returned untouched, and handle400Resp may
        // return a different response from a retried call.
        when (response.code) {
            400 -> return handle400Resp(builder,
                chain,
                response,
                urlPath,
                params,
                time,
                nonce,
                sign,
                url,
                accessToken)
        }
        return response
    }

    private fun handle403Error(response: Response) {
        response.body?.let { responseBody ->
            try {
                val responseString = responseBody.string()
                getLoggerE("response = $responseString")
                val error = Gson().fromJson(responseString, Http400ErrorResp::class.java)
                error.code?.let {
                    if (it == 100006) {
                        Power.dialog.showToast("${error.message} code(${error.code})")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns three strings: index 0 the raw sign from UpperLayerManager.getUrlSign, index 1 the
     * value for X-Sign, index 2 the value for Access-Token. Params pass through decodeUnicode
     * first, and env maps to 1 only for prd, otherwise 0. Slots that are not filled stay empty
     * strings.
     */
    private fun getSign(accessToken: String, urlPath: String, apiKey: String, time: String, params: String, nonce: String, env: String): Array<String> {
        val sign = arrayOf("", "", "")
        val resultStr = UpperLayerManager.getUrlSign(accessToken,
            urlPath,
            apiKey,
            time,
            decodeUnicode(params),
            nonce,
            if (env == "prd") 1 else 0)
        getLoggerE("resultStr = ${resultStr.substringBefore("|")}")
        // Example: a result of abc|tok gives sign[0] = abc and sign[2] = tok; a result without '|'
        // puts the whole string in sign[0] and leaves sign[2] empty. Only the first two pieces of
        // the split are used.
        if (resultStr.contains("|")) {
            val list = resultStr.split("|")
            sign[0] = list[0]
            sign[2] = list[1]
        } else {
            sign[0] = resultStr
        }
        // For paths outside pathSet and filterUrls, X-Sign is the MD5 of the raw sign followed by
        // androidId, e.g. sign abc with id 123 hashes the string abc123; an empty MD5 from a
        // non-empty sign is reported by reportMd5Event.
        if (!containsFilterUrl(urlPath)) {
            getLoggerE("url = $urlPath   add androidId = $androidId")
            val result = MD5Util.getMD5String(sign[0] + androidId)
            sign[1] = result
            reportMd5Event(sign[0], result)
        } else {
            getLoggerE("url = $urlPath")
            //使用原sign进行校验
            sign[1] = sign[0]
        }
        return sign
    }

    /**
     * Receives the builder that produced the failed request plus the original signing inputs, so
     * it can either rebuild that request with fresh time, nonce and sign, or report what was sent.
     * It returns the original response unless a retry is made.
     */
    private fun handle400Resp(requestBuilder: Request.Builder,
                              chain: Interceptor.Chain,
                              response: Response,
                              urlPath: String,
                              params: String,
                              oldTime: String,
                              oldNonce: String,
                              oldSignArray: Array<String>,
                              oldUrl: String,
                              accessToken: String): Response {
        response.body?.let {
            // Peeked, so the caller can still read the error body of a 400 that is returned.
            val responseString = response.peekBody(Long.MAX_VALUE).string()
            getLoggerE("response = $responseString")
            // A body that is not the JSON error (an empty body, a proxy's HTML page) is left to
            // the caller.
            val error = runCatching { Gson().fromJson(responseString, Http400ErrorResp::class.java) }.getOrNull()
            // A missing code, or a code other than the three handled here, falls through, and the
            // original response is returned.
            error?.code?.let { code ->
                when (code) {
                    // Reports the original url, params, time, nonce and signs along with a sign
                    // recomputed now from the same inputs, and does not retry.
                    100000 -> {
                        //请求头校验失败
                        reportEvent(EventConstant.API_INVALID_HEADER_ERR, urlPath, params, oldTime, oldNonce, oldSignArray, oldUrl, accessToken)
                    }
                    100001 -> {
                        //时间戳不准确
                        if (error.data is Double) {
                            // Only data that arrived as a Double is taken as the server time in
                            // seconds and truncated to Long; any other data type leaves the 400 to
                            // be returned as is.
                            val serverTime = error.data.toLong()
                            setServerTime(serverTime)
                            val time = time.toString()
                            requestBuilder.removeHeader(X_TIME)
                            requestBuilder.addHeader(X_TIME, time)
                            // A path with the q parameter keeps its nonce, as q carries it too.
                            val nonce = if (addQParamsPathSet.contains(urlPath)) oldNonce else nonce
                            // The sign is recomputed from the same params and path with the new
                            // time and nonce; the URL and body are unchanged because the builder
                            // still holds them.
                            val sign = getSign(accessToken, urlPath, apiKey, time, params, nonce, env)
                            requestBuilder.removeHeader(X_SIGN)
                            requestBuilder.addHeader(X_SIGN, sign[1])
                            requestBuilder.removeHeader(X_NONCE)
                            requestBuilder.addHeader(X_NONCE, nonce)
                            requestBuilder.removeHeader(ACCESS_TOKEN)
                            requestBuilder.addHeader(ACCESS_TOKEN, sign[2])
                            // The failed response is closed before proceed is called again so its
                            // body is released; the retried response is returned directly without
                            // passing back through this check, so a time error causes at most one
                            // retry per intercept.
                            response.close()
                            return chain.proceed(requestBuilder.build())
                        }
                    }
                    // Same report as the header error, but under API_INVALID_SIGN_ERR; no retry.
                    100003 -> {
                        reportEvent(EventConstant.API_INVALID_SIGN_ERR, urlPath, params, oldTime, oldNonce, oldSignArray, oldUrl, accessToken)
                    }
                }
            }
        }
        return response
    }

    /**
     * GET uses only the sorted query pairs; POST, PUT and DELETE append the sorted body text right
     * after them with no separator, e.g. query a=1 and body {"b":2} give a=1{"b":2}; any other
     * method signs an empty string.
     */
    private fun parseParamsStr(method: String, url: String, body: String): String {
        return when (method.uppercase()) {
            "GET" -> getSortedUrlParamsStr(url)
            "POST", "PUT", "DELETE" -> getSortedUrlParamsStr(url) + getSortedBodyParamsStr(body)
            else -> ""
        }
    }

    /**
     * Sorts query pairs by key with a TreeMap, joins a repeated key's values with commas in their
     * original order, then URL-decodes the result. Example: ?b=2&a=1&b=3 becomes a=1&b=2,3. A URL
     * without '?' gives an empty string.
     */
    private fun getSortedUrlParamsStr(url: String): String {
        try {
            val split = url.split("?")
            return if (split.size < 2) {
                ""
            } else {
                val paramStr = split[1]
                val paramMap = TreeMap<String, MutableList<String>>()
                paramStr.split("&").forEach {
                    // A pair without '=' makes this destructuring throw; the catch below then
                    // reports the URL, and the whole query is signed as an empty string.
                    val (key, value) = it.split("=")
                    paramMap.getOrPut(key) { mutableListOf() }.add(value)
                }
                val list = mutableListOf<String>()
                paramMap.forEach { (key, value) ->
                    when (value.size) {
                        0 -> {}
                        1 -> list.add("$key=${value[0]}")
                        else -> list.add("$key=${value.joinToString(",")}")
                    }
                }
                val paramsStr = list.joinToString("&")
                // Decoding happens after sorting and joining, so %xx escapes and '+' in keys or
                // values appear as their decoded characters in the signed string.
                return URLDecoder.decode(paramsStr, "UTF-8")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            reportParseParamEvent(EventConstant.PARSE_URL_PARAM_ERR, url, e.message)
            return ""
        }
    }

    private fun getSortedBodyParamsStr(body: String): String {
        return when {
            // The first character chooses the parser: '{' sorts an object, '[' sorts an array, and
            // anything else, including the empty string from non-JSON bodies, is signed as it
            // stands.
            body.startsWith(OBJECT_START) -> getSortedBodyObjectParamsStr(body)
            body.startsWith(ARRAY_START) -> getSortedBodyArrayParamsStr(body)
            else -> body
        }
    }

    private fun getSortedBodyObjectParamsStr(body: String): String {
        try {
            if (TextUtils.isEmpty(body)) return ""
            val gson = GsonBuilder()
                .registerTypeAdapter(object : TypeToken<Map<String, Any>>() {}.type, MapTypeAdapter()).create()
            // Parsed through MapTypeAdapter so integers keep their exact digits as BigDecimal and
            // JSON null becomes an empty string; a parse failure lands in the catch, is reported
            // and signs as empty.
            val paramsMap: Map<String, Any> = gson.fromJson(body, object : TypeToken<Map<String, Any>>() {}.type)

            return if (paramsMap.isNotEmpty()) {
                GsonBuilder().registerTypeAdapterFactory(TreeMapTypeAdapterFactory()).create().toJson(paramsMap)
            } else ""
        } catch (e: Exception) {
            e.printStackTrace()
            reportParseParamEvent(EventConstant.PARSE_BODY_PARAM_ERR, body, e.message)
        }
        return ""
    }

    private fun getSortedBodyArrayParamsStr(body: String): String {
        try {
            // ArrayList takes no wildcard, so its element type is the registered map type, and
            // MapTypeAdapter reads each object: numbers keep their written form.
            val paramsList: List<Map<String, Any?>> = GsonBuilder()
                .registerTypeAdapter(object : TypeToken<Map<String, Any>>() {}.type, MapTypeAdapter()).create().fromJson(body,
                    object : TypeToken<ArrayList<Map<String, Any>>>() {}.type)

            // Each element must be a JSON object; an array of plain values fails in
            // MapTypeAdapter.read and is reported, and an empty array signs as an empty string.
            return if (paramsList.isNotEmpty()) {
                GsonBuilder().registerTypeAdapterFactory(TreeMapTypeAdapterFactory()).create().toJson(paramsList)
            } else ""
        } catch (e: Exception) {
            e.printStackTrace()
            reportParseParamEvent(EventConstant.PARSE_BODY_PARAM_ERR, body, e.message)
        }
        return ""
    }

    /**
     * 获取body中的json字符串参数
     */
    private fun getRequestBodyStr(requestBody: RequestBody?): String {
        // writeTo copies the body into a separate Buffer that is read as UTF-8; a content type
        // such as application/json; charset=utf-8 matches because only type and subtype are
        // compared. A null body or a missing content type gives an empty string.
        return requestBody?.run {
            var bodyStr = ""
            contentType()?.also {
                if (it.type == "application" && it.subtype == "json") {
                    val buffer = Buffer()
                    writeTo(buffer)
                    bodyStr = buffer.readUtf8()
                }
            }
            bodyStr
        } ?: ""
    }

    /**
     * Unicode转义序列转为字符
     */
    private fun decodeUnicode(input: String): String {
        val unicodePattern = Regex("\\\\u([0-9a-fA-F]{4})")
        return unicodePattern.replace(input) { matchResult ->
            val unicode = matchResult.groupValues[1]
            unicode.toInt(16).toChar().toString()
        }
    }

    /**
     * True for an exact pathSet entry or for any path containing a filterUrls substring; only then
     * does getSign skip the androidId MD5.
     */
    private fun containsFilterUrl(url: String): Boolean {
        if (pathSet.contains(url)) {
            return true
        }
        filterUrls.forEach {
            if (url.contains(it)) {
                return true
            }
        }
        return false
    }

    /**
     * 获取一次请求的唯一编码
     */
    private val nonce: String
        get() = UUID.randomUUID().toString()

    private fun getLoggerD(log: String, tag: String = "SignInterceptor") {
        Power.logger.d(tag, log)
    }

    private fun getLoggerE(log: String, tag: String = "SignInterceptor") {
        Power.logger.e(tag, log)
    }

    /**
     * Read-only adapter that turns a JSON object into a LinkedHashMap in source order, recursing
     * through readValue for nested objects and arrays; writing does nothing.
     */
    class MapTypeAdapter: TypeAdapter<Map<String, Any>>() {
        override fun read(reader: JsonReader): Map<String, Any> {
            val map = LinkedHashMap<String, Any>()
            reader.beginObject()
            while (reader.hasNext()) {
                val name: String = reader.nextName()
                val value: Any =  readValue(reader)
                map[name] = value
            }
            reader.endObject()
            return map
        }

        override fun write(writer: JsonWriter, value: Map<String, Any>?) {
            //仅用于解析，无需实现写出
        }

        @Throws(IOException::class)
        private fun readValue(reader: JsonReader): Any {
            // Any other token throws; the body parsers catch it, report the body and sign it as
            // empty.
            return when (reader.peek()) {
                JsonToken.STRING -> reader.nextString()
                JsonToken.NUMBER -> {
                    // nextString returns a number's literal text, so the choice rests on what was
                    // written: 10 becomes BigDecimal 10 and serializes back as 10,
                    // 12345678901234567890 stays exact, while 2.50 becomes Double 2.5.
                    val numberStr = reader.nextString()

                    if (numberStr.contains('.')) {
                        numberStr.toDouble()
                    } else {
                        BigDecimal(numberStr)
                    }
                }
                JsonToken.BOOLEAN -> reader.nextBoolean()
                JsonToken.BEGIN_OBJECT -> read(reader)
                JsonToken.BEGIN_ARRAY -> readArray(reader)
                // JSON null is stored as an empty string, so a null field signs as "".
                JsonToken.NULL -> {
                    reader.nextNull()
                    ""
                }
                else -> throw IllegalStateException("Unexpected token: ${reader.peek()}")
            }
        }

        @Throws(IOException::class)
        private fun readArray(reader: JsonReader): List<Any> {
            val list = ArrayList<Any>()
            reader.beginArray()
            while (reader.hasNext()) {
                list.add(readValue(reader))
            }
            reader.endArray()
            return list
        }
    }

    /**
     * Wraps Gson's own adapter for each Map type so that writing goes through a TreeMap copy; it
     * returns null for other types, so Gson uses its default adapter for them.
     */
    class TreeMapTypeAdapterFactory: TypeAdapterFactory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
            if (Map::class.java.isAssignableFrom(type.rawType)) {
                val delegateAdapter: TypeAdapter<T> = gson.getDelegateAdapter(this, type)
                return createCustomTypeAdapter(delegateAdapter)
            }
            return null
        }

        @Suppress("UNCHECKED_CAST")
        private fun <T> createCustomTypeAdapter(delegate: TypeAdapter<T>): TypeAdapter<T> {
            return object : TypeAdapter<Any?>() {
                override fun write(out: JsonWriter, value: Any?) {
                    val map = value as Map<*, *>
                    // The copy sorts String keys in natural order. Nested maps are sorted too,
                    // because Gson resolves each nested value's adapter through this same factory.
                    delegate.write(out, TreeMap(map) as T)
                }

                /**
                 * Reading passes through unchanged; only the output order is affected.
                 */
                override fun read(reader: JsonReader): Any? {
                    return delegate.read(reader)
                }
            } as TypeAdapter<T>
        }
    }

    /**
     * 上报MD5签名异常埋点
     */
    private fun reportMd5Event(sign: String, signStr: String) {
        // Reports only when hashing produced an empty string from a non-empty raw sign.
        if (signStr.isEmpty() && sign.isNotEmpty()) {
            UpperLayerManager.report(EventConstant.MD5_SIGN_DEVICE_ID_ERR, linkedMapOf<String, Any>().apply {
                put("sign", sign)
                put("android_id", androidId)
            })
        }
    }

    /**
     * Besides what was sent, it calls getSign again with the old time and nonce, so the report
     * shows the old and recomputed signs side by side; this call also logs and may trigger
     * reportMd5Event.
     */
    private fun reportEvent(event: String, urlPath: String, params: String, oldTime: String, oldNonce: String, oldSignArray: Array<String>, oldUrl: String, accessToken: String) {
        UpperLayerManager.report(event, linkedMapOf<String, Any>().apply {
            put("url", oldUrl)
            put("url_path", urlPath)
            put("params", decodeUnicode(params))
            put("time", oldTime)
            put("nonce", oldNonce)
            put("device_id", androidId)
            put("old_sign0", oldSignArray[0])
            put("old_sign1", oldSignArray[1])
            val newSign = getSign(accessToken, urlPath, apiKey, oldTime, params, oldNonce, env)
            put("new_sign0", newSign[0])
            put("new_sign1", newSign[1])
        })
    }

    /**
     * 上报参数解析异常埋点
     */
    private fun reportParseParamEvent(event: String,
                                      param: String,
                                      msg: String?) {
        // The message may be null, hence a map of Any? values.
        UpperLayerManager.report(event, linkedMapOf<String, Any?>().apply {
            put("err_param", param)
            put("err_msg", msg)
        })
    }

    companion object {
        /**
         * HTTP请求头
         */
        const val X_API_KEY = "X-ApiKey"
        const val X_TIME = "X-Time"
        const val X_SIGN = "X-Sign"
        const val X_URL_PATH = "X-UrlPath"
        const val X_NONCE = "X-Nonce"
        const val ACCESS_TOKEN = "Access-Token"

        const val ARRAY_START = "["
        const val OBJECT_START = "{"

        /**
         * Name of the query parameter that carries the encrypted userId, deviceId and nonce.
         */
        const val Q = "q"

        /**
         * 服务器时间与本地时间的差值
         */
        @Volatile
        private var diffTime: Long = 0

        /**
         * 设置服务器时间戳
         */
        fun setServerTime(serverTime: Long) {
            // Stores only the offset in seconds from the local clock, and time adds it back on
            // each read. Example: server time 1000 with local time 990 gives diffTime 10, and a
            // later local reading of 995 yields time 1005. The offset lives in the companion, so
            // all instances share it, and it starts at 0.
            diffTime = serverTime - System.currentTimeMillis() / 1000
        }

        /**
         * 动态获取当前时间戳（单位：秒）
         */
        val time: Long
            get() = System.currentTimeMillis() / 1000 + diffTime
    }
}
