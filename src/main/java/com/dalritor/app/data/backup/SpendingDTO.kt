/*
 * Backup record of one spending entry; amount, both timestamps and the planned flag pass through
 * custom snapshot serializers.
 */
package com.dalritor.app.data.backup

import kotlinx.serialization.Serializable

/**
 * budgetCategory alone has a default, so only it may be missing when decoding.
 */
@Serializable
data class SpendingDTO(
    val title: String,
    @Serializable(with = SnapshotStringSerializer::class)
    val amount: String,
    @Serializable(with = SnapshotDateSerializer::class)
    val date: Long,
    val category: String,
    val budgetCategory: String? = null,
    @Serializable(with = SnapshotBoolSerializer::class)
    val isPlanned: Boolean,
    val note: String,
    @Serializable(with = SnapshotDateSerializer::class)
    val createdAt: Long,
)
