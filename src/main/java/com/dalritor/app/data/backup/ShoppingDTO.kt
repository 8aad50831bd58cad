/*
 * Serializable shopping-list item whose quantity, prices and purchased flag pass through custom
 * snapshot serializers.
 */
package com.dalritor.app.data.backup

import kotlinx.serialization.Serializable

/**
 * Only the two prices have defaults, so input that lacks them still decodes, with those prices set
 * to null.
 */
@Serializable
data class ShoppingDTO(
    val name: String,
    @Serializable(with = SnapshotIntSerializer::class) val quantity: Int,
    @Serializable(with = NullableSnapshotStringSerializer::class) val unitPrice: String? = null,
    @Serializable(with = NullableSnapshotStringSerializer::class) val totalPrice: String? = null,
    @Serializable(with = SnapshotBoolSerializer::class) val isPurchased: Boolean,
    val budgetCategory: String
)
