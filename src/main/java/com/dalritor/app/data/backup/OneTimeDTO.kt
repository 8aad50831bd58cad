/*
 * Describes one titled income or expense entry as a serializable record; amount, date and income
 * flag go through custom snapshot serializers.
 */
package com.dalritor.app.data.backup

import kotlinx.serialization.Serializable

@Serializable
data class OneTimeDTO(
    val title: String,
    @Serializable(with = SnapshotStringSerializer::class) val amount: String,
    @Serializable(with = SnapshotDateSerializer::class) val date: Long,
    @Serializable(with = SnapshotBoolSerializer::class) val isIncome: Boolean,
    val category: String,
    val note: String
)
