/*
 * Holds one expense as a flat kotlinx-serializable record for backup data, with most fields
 * encoded by custom serializers rather than the default ones.
 */
package com.dalritor.app.data.backup

import kotlinx.serialization.Serializable

/**
 * Only title, category and recurrenceRaw use default encoding; monthlyReserveAmount alone is
 * nullable with a null default, so input lacking that key still decodes.
 */
@Serializable
data class ExpenseDTO(
    val title: String,
    @Serializable(with = SnapshotStringSerializer::class)
    val amount: String,
    @Serializable(with = SnapshotIntSerializer::class)
    val dayOfMonth: Int,
    val category: String,
    val recurrenceRaw: String,
    @Serializable(with = SnapshotDateSerializer::class)
    val anchorDate: Long,
    @Serializable(with = SnapshotBoolSerializer::class)
    val isActive: Boolean,
    @Serializable(with = SnapshotBoolSerializer::class)
    val monthlyReserveEnabled: Boolean,
    @Serializable(with = NullableSnapshotStringSerializer::class)
    val monthlyReserveAmount: String? = null,
    @Serializable(with = SnapshotStringSerializer::class)
    val reservedAmount: String
)
