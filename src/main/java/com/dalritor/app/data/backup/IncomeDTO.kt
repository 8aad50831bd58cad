/*
 * Holds one income entry as a kotlinx serializable record, with amount, day, anchor date and
 * active flag handled by custom serializers.
 */
package com.dalritor.app.data.backup

import kotlinx.serialization.Serializable

/**
 * Encoded keys are the property names, so renaming a property changes the serialized form.
 */
@Serializable
data class IncomeDTO(
    val title: String,
    @Serializable(with = SnapshotStringSerializer::class) val amount: String,
    @Serializable(with = SnapshotIntSerializer::class) val dayOfMonth: Int,
    val category: String,
    val recurrenceRaw: String,
    @Serializable(with = SnapshotDateSerializer::class) val anchorDate: Long,
    @Serializable(with = SnapshotBoolSerializer::class) val isActive: Boolean,
)
