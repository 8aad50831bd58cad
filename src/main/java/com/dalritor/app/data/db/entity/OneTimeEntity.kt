/*
 * Defines the Room row stored in one_time_transactions, keyed by a string id, with a BigDecimal
 * amount, a Long date and an income flag.
 */
package com.dalritor.app.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal

@Entity(tableName = "one_time_transactions")
data class OneTimeEntity(
    @PrimaryKey val id: String,
    val title: String,
    val amount: BigDecimal,
    val dateMillis: Long,
    val isIncome: Boolean,
    val category: String,
    val note: String,
    val createdAtMillis: Long
)
