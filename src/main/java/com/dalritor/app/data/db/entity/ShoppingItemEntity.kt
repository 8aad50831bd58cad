/*
 * Defines the Room row for shopping_items, keyed by a string id; both prices and purchasedAtMillis
 * are nullable, so they may be left unset.
 */
package com.dalritor.app.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal

@Entity(tableName = "shopping_items")
data class ShoppingItemEntity(
    @PrimaryKey val id: String,
    val name: String,
    val quantity: Int,
    val unitPrice: BigDecimal?,
    val totalPrice: BigDecimal?,
    val isPurchased: Boolean,
    val purchasedAtMillis: Long?,
    val budgetCategory: String,
    val createdAtMillis: Long
)
