package com.dalritor.app.data.backup

import kotlinx.serialization.Serializable

// Backup data transfer object for a budget.

@Serializable
data class BudgetDTO(
    val title: String,
    @Serializable(with = SnapshotStringSerializer::class) val totalAmount: String,
    @Serializable(with = SnapshotStringSerializer::class) val spentAmount: String,
    @Serializable(with = SnapshotDateSerializer::class) val startDate: Long,
    @Serializable(with = SnapshotDateSerializer::class) val endDate: Long,
    val category: String,
)
