/*
 * Serializable response whose success flag and user default to null, so either key may be missing
 * when decoding.
 */
package com.dalritor.app.data.api

import kotlinx.serialization.Serializable

@Serializable
internal data class PlumUserResponse(
    val success: Boolean? = null,
    val user: PlumMeUser? = null,
)
