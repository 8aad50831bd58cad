/*
 * Holds a day's events, income and expense; net is income minus expense.
 */
package com.dalritor.app.domain

import java.math.BigDecimal

data class DaySummary(
    val dateMillis: Long,
    val income: BigDecimal,
    val expense: BigDecimal,
    val events: List<CalendarEvent>,
) {
    val net: BigDecimal get() = income.subtract(expense)
}
