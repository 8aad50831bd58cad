/*
 * Immutable shopping-list entry: quantity defaults to 1, while unit price, total price and
 * purchase time are optional and default to null.
 */
package com.dalritor.app.domain

import java.math.BigDecimal

data class ShoppingItem(
    val id: String,
    val name: String,
    val quantity: Int = 1,
    val unitPrice: BigDecimal? = null,
    val totalPrice: BigDecimal? = null,
    val isPurchased: Boolean,
    val purchasedAtMillis: Long? = null,
    val budgetCategory: String,
    val createdAtMillis: Long
)
