/*
 * Defines the Room row stored in the installments table, keyed by a string id, with BigDecimal
 * money fields and dates held as Long values.
 */
package com.dalritor.app.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal

@Entity(tableName = "installments")
data class InstallmentEntity(
    @PrimaryKey val id: String,
    val title: String,
    val monthlyPayment: BigDecimal,
    val totalAmount: BigDecimal,
    val paidAmount: BigDecimal,
    val startDateMillis: Long,
    val endDateMillis: Long,
    val isActive: Boolean,
    val createdAtMillis: Long
)
