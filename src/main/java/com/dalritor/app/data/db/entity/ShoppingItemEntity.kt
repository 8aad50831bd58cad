package com.dalritor.app.data.db.entity

import java.math.BigDecimal

/**
 * Nothing here ties totalPrice to quantity times unitPrice, and either price may be null.
 */
data class ShoppingItemEntity(
    val id: String,
    val name: String,
    val quantity: Int,
    val unitPrice: BigDecimal?,
    val totalPrice: BigDecimal?,
    val isPurchased: Boolean,
    val purchasedAtMillis: Long?,
    val budgetCategory: String,
    val createdAtMillis: Long
)
