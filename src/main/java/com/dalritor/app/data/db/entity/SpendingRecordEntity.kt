/*
 * Defines the Room table row for one spending record, keyed by a string id, with its amount held
 * as a BigDecimal.
 */
package com.dalritor.app.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal

@Entity(tableName = "spending_records")
data class SpendingRecordEntity(
  @PrimaryKey val id: String,
  val title: String,
  val amount: BigDecimal,
  val dateMillis: Long,
  val category: String,
  val budgetCategory: String?,
  val isPlanned: Boolean,
  val note: String,
  val createdAtMillis: Long,
)
