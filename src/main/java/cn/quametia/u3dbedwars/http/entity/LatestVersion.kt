package cn.quametia.u3dbedwars.http.entity

import java.util.Locale

/**
 * The app version config. content holds the update text by language code.
 */
data class LatestVersion(
    val newVersionCode: Int,
    val smallerThanVersion: Int,
    val forceUpdateMinVersionCode: Int,
    val forceUpdateMaxVersionCode: Int,
    val needTobeForceUpdateVersions: List<String>?,
    val content: Map<String, String>?
) {
    /**
     * The text in the device language when localized, else (or when that language has none) the
     * English one.
     */
    fun getContent(localized: Boolean): String? {
        val language = if (localized) Locale.getDefault().language else "en"
        return content?.get(language) ?: content?.get("en")
    }
}
