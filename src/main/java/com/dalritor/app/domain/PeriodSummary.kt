package com.dalritor.app.domain

import java.math.BigDecimal

/**
 * Сводка доходов/расходов за период + статусы запланированных + исполнение бюджета.
 */
data class PeriodSummary(
    // Статусы запланированных доходов
    val incomeReceived: BigDecimal,
    val incomeExpected: BigDecimal,

    // Статусы запланированных обязательных расходов
    val expensePaidFixed: BigDecimal,
    val expenseUpcomingFixed: BigDecimal,

    // Итоги периода
    val incomeTotal: BigDecimal,
    val expenseTotal: BigDecimal,
    val incomeByCategory: List<CategoryTotal>,
    val expenseByCategory: List<CategoryTotal>,

    // Детализация расходов
    val plannedExpenseTotal: BigDecimal,
    val actualSpendingTotal: BigDecimal,
    val plannedSpendingTotal: BigDecimal,
    val spontaneousSpendingTotal: BigDecimal,

    // Свод платежей рассрочки, попавших в период
    val installmentPaidTotal: BigDecimal,

    // Исполнение бюджета (план-факт)
    val budgetSpentTotal: BigDecimal,
    val budgetAllocatedTotal: BigDecimal,
    val actualByCategory: List<CategoryTotal>
) {
    /**
     * Upcoming fixed expenses are left out here and only enter the forecast totals.
     */
    val expensePaidTotal: BigDecimal         get() = expensePaidFixed + actualSpendingTotal
    val expenseForecastTotal: BigDecimal    get() = expensePaidTotal + expenseUpcomingFixed
    val netNow: BigDecimal                   get() = incomeReceived - expensePaidTotal
    /**
     * Example: received 100, expected 50, paid fixed 30, actual spending 20 and upcoming fixed 10
     * give netNow 50 and netForecast 90.
     */
    val netForecast: BigDecimal              get() = incomeReceived + incomeExpected - expenseForecastTotal

    /**
     * Built from the period totals rather than planned statuses, so it can differ from netNow.
     */
    val net: BigDecimal                      get() = incomeTotal - expenseTotal
}
