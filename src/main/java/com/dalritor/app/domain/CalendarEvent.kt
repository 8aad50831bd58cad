package com.dalritor.app.domain

import java.math.BigDecimal

/** Событие календаря: доход или расход на определённую дату. */
data class CalendarEvent(
    val id: String,
    val dateMillis: Long,
    val title: String,
    val amount: BigDecimal,
    val isIncome: Boolean,
    val category: String,
    val source: String,
) {
    /**
     * Income keeps its sign; an expense of 250 gives -250.
     */
    val signedAmount: BigDecimal
        get() = if (isIncome) amount else amount.negate()
}
