/*
 * A server notice's title and text; either may be absent.
 */
package cn.quametia.u3dbedwars.http.entity

data class ServerNoticeResponse(
    val title: String?,
    val content: String?
)
