/*
 * Serializable goal record whose amounts and dates are encoded through custom snapshot
 * serializers.
 */
package com.dalritor.app.data.backup

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing targetDate or plannedMonthly falls back to null, while the other three
 * fields are required.
 */
@Serializable
data class GoalDTO(
    val title: String,
    @Serializable(with = SnapshotStringSerializer::class) val targetAmount: String,
    @Serializable(with = SnapshotStringSerializer::class) val savedAmount: String,
    @Serializable(with = NullableSnapshotDateSerializer::class) val targetDate: Long? = null,
    @Serializable(with = NullableSnapshotStringSerializer::class) val plannedMonthly: String? = null
)
