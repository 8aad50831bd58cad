/*
 * Holds one installment plan for backup snapshots. Amounts are kept as strings and dates as Long
 * values, and each field except the title is read and written through its snapshot serializer
 * instead of the default one.
 */
package com.dalritor.app.data.backup

import kotlinx.serialization.Serializable

@Serializable
data class InstallmentDTO(
    val title: String,
    @Serializable(with = SnapshotStringSerializer::class)
    val monthlyPayment: String,
    @Serializable(with = SnapshotStringSerializer::class)
    val totalAmount: String,
    @Serializable(with = SnapshotStringSerializer::class)
    val paidAmount: String,
    @Serializable(with = SnapshotDateSerializer::class)
    val startDate: Long,
    @Serializable(with = SnapshotDateSerializer::class)
    val endDate: Long,
    @Serializable(with = SnapshotBoolSerializer::class)
    val isActive: Boolean
)
