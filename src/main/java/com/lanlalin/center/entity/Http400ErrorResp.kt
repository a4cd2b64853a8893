/*
 * Holds an HTTP 400 error body; every field is nullable, and data defaults to null.
 */
package com.lanlalin.center.entity

data class Http400ErrorResp(val code: Int?,
                            val message: String?,
                            val data: Any? = null)
