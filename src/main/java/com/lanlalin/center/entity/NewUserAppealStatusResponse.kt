package com.lanlalin.center.entity

/**
 * status: 0 no appeal, 1 an appeal waits.
 */
data class NewUserAppealStatusResponse(
    val userId: Long,
    val status: Int,
    val submitTime: Long
)
