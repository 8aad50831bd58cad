package com.dalritor.app.data.backup

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ответ на синхронизацию.
 */
@Serializable
data class SyncResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val conflict: Boolean? = null,
    val version: Int? = null,
    val snapshot: SnapshotDTO? = null,
    @SerialName("updated_at")
    val updatedAt: String? = null,
)
