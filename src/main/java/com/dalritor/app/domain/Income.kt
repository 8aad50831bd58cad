/*
 * Models a recurring income entry; the recurrence is parsed from the stored raw value on each read
 * and is monthly unless set otherwise.
 */
package com.dalritor.app.domain

import java.math.BigDecimal

data class Income(
    val id: String,
    val title: String,
    val amount: BigDecimal,
    val dayOfMonth: Int,
    val category: String = "Зарплата",
    val recurrenceRaw: String = Recurrence.MONTHLY.rawValue,
    val anchorDateMillis: Long,
    val isActive: Boolean,
    val createdAtMillis: Long
) {
    val recurrence: Recurrence get() = Recurrence.fromRaw(recurrenceRaw)
}
