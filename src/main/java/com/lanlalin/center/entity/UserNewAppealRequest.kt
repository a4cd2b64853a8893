/*
 * Body of an appeal post: user id, email and optional content.
 */
package com.lanlalin.center.entity

data class UserNewAppealRequest(
    val userId: Long,
    val email: String,
    val content: String?
)
