/*
 * Sync push body: a snapshot plus its base version, serialized under the key base_version.
 */
package com.dalritor.app.data.backup

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncPushRequest(
    val snapshot: SnapshotDTO,
    @SerialName("base_version") val baseVersion: Int,
)
