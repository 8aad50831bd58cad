/*
 * Builds financial summaries from incomes, fixed expenses, one-time transactions, spending records
 * and budgets. summary resolves the period bounds and expands recurring items into dated events
 * through RecurrenceEngine. It then splits each side at the start of today into received or paid
 * versus expected or upcoming, and adds actual spending, overlapping budgets and merged category
 * totals. weekPulse works only from spending records and active budgets, and the equivalent
 * helpers convert recurring amounts to monthly or yearly figures. The object holds no state;
 * results depend on the arguments plus the system clock and default time zone.
 */
package com.dalritor.app.domain

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object AnalyticsEngine {

    /** Сводка доходов и расходов за период (месяц или год). */
    fun summary(
        incomes: List<Income>,
        expenses: List<FixedExpense>,
        oneTime: List<OneTimeTransaction>,
        spending: List<SpendingRecord> = emptyList(),
        budgets: List<FlexibleBudget> = emptyList(),
        installments: List<InstallmentPlan> = emptyList(),
        period: Period,
        referenceMillis: Long = DateUtils.nowMillis()
    ): PeriodSummary {
        val (start, end) = periodBounds(period, referenceMillis)
        val today = DateUtils.startOfDay(referenceMillis)

        // Income one-time transactions are always kept, but expense ones only when dated after
        // today, so past one-time expenses never reach the fixed expense events or their totals.
        val futureOneTime = oneTime.filter {
            it.isIncome || DateUtils.startOfDay(it.dateMillis) > today
        }

        val events = RecurrenceEngine.events(incomes, expenses, futureOneTime, start, end)
        val incomeEvents = events.filter { it.isIncome }
        val fixedExpenseEvents = events.filter { !it.isIncome }

        // An event dated today counts as received, because comparison is by start of day with <=.
        // The matching > filter below puts every event into exactly one of the two sums.
        val incomeReceived = incomeEvents
            .filter { DateUtils.startOfDay(it.dateMillis) <= today }
            .fold(BigDecimal.ZERO) { acc, e -> acc + e.amount }
        val incomeExpected = incomeEvents
            .filter { DateUtils.startOfDay(it.dateMillis) > today }
            .fold(BigDecimal.ZERO) { acc, e -> acc + e.amount }
        val incomeTotal = incomeReceived + incomeExpected

        val expensePaidFixed = fixedExpenseEvents
            .filter { DateUtils.startOfDay(it.dateMillis) <= today }
            .fold(BigDecimal.ZERO) { acc, e -> acc + e.amount }
        val expenseUpcomingFixed = fixedExpenseEvents
            .filter { DateUtils.startOfDay(it.dateMillis) > today }
            .fold(BigDecimal.ZERO) { acc, e -> acc + e.amount }
        val plannedExpenseTotal = expensePaidFixed + expenseUpcomingFixed

        // Both ends are inclusive, and the record date is compared by its start of day.
        val periodSpending = spending.filter { DateUtils.startOfDay(it.dateMillis) in start..end }
        val actualSpendingTotal = periodSpending.fold(BigDecimal.ZERO) { acc, record -> acc + record.amount }
        val plannedSpendingTotal = periodSpending
            .filter { it.isPlanned }
            .fold(BigDecimal.ZERO) { acc, record -> acc + record.amount }
        val unplannedSpendingTotal = periodSpending
            .filter { !it.isPlanned }
            .fold(BigDecimal.ZERO) { acc, record -> acc + record.amount }
        // The literal category "Рассрочка" selects a subset of actualSpendingTotal, so this amount
        // is already inside that total rather than added to it.
        val installmentSpendingTotal = periodSpending
            .filter { it.category == "Рассрочка" }
            .fold(BigDecimal.ZERO) { acc, record -> acc + record.amount }

        // A budget counts if its days overlap the period at all. Its full spent and total amounts
        // are then added, without prorating to the overlapping days.
        val activeBudgetsInPeriod = budgets.filter { budget ->
            val bStart = DateUtils.startOfDay(budget.startDateMillis)
            val bEnd = DateUtils.startOfDay(budget.endDateMillis)
            bEnd >= start && bStart <= end
        }
        val budgetSpentTotal = activeBudgetsInPeriod.fold(BigDecimal.ZERO) { acc, budget ->
            acc + budget.spentAmount
        }
        val budgetTotal = activeBudgetsInPeriod.fold(BigDecimal.ZERO) { acc, budget ->
            acc + budget.totalAmount
        }

        // Budget amounts are reported separately and do not enter expenseTotal.
        val expenseTotal = plannedExpenseTotal + actualSpendingTotal

        // Spending is merged into the fixed-expense categories by exact category name. A matching
        // name adds to the existing entry, a new name is appended, and the list is re-sorted by
        // amount afterwards.
        val expenseCategories = byCategory(fixedExpenseEvents, isIncome = false).toMutableList()
        periodSpending.forEach { record ->
            val index = expenseCategories.indexOfFirst { it.category == record.category }
            if (index >= 0) {
                val old = expenseCategories[index]
                expenseCategories[index] = CategoryTotal(old.category, old.amount + record.amount, isIncome = false)
            } else {
                expenseCategories.add(CategoryTotal(record.category, record.amount, isIncome = false))
            }
        }
        if (expenseCategories.size > 1) {
            expenseCategories.sortByDescending { it.amount }
        }

        return PeriodSummary(
            incomeReceived = incomeReceived,
            incomeExpected = incomeExpected,
            expensePaidFixed = expensePaidFixed,
            expenseUpcomingFixed = expenseUpcomingFixed,
            incomeTotal = incomeTotal,
            expenseTotal = expenseTotal,
            incomeByCategory = byCategory(incomeEvents, isIncome = true),
            expenseByCategory = expenseCategories,
            plannedExpenseTotal = plannedExpenseTotal,
            actualSpendingTotal = actualSpendingTotal,
            plannedSpendingTotal = plannedSpendingTotal,
            spontaneousSpendingTotal = unplannedSpendingTotal,
            installmentPaidTotal = installmentSpendingTotal,
            budgetSpentTotal = budgetSpentTotal,
            budgetAllocatedTotal = budgetTotal,
            actualByCategory = byCategoryFromSpending(periodSpending)
        )
    }

    /** Траты за текущую неделю (с понедельника или за последние 7 дней) и недельная доля активных бюджетов. */
    fun weekPulse(
        spending: List<SpendingRecord>,
        budgets: List<FlexibleBudget>,
        includeInstallments: Boolean = true,
        weekStartsOnMonday: Boolean = true
    ): WeekPulseSummary {
        val today = DateUtils.startOfDay()
        // dayOfWeek follows ISO numbering, so on a Wednesday (3) the start moves back 2 days to
        // Monday. The rolling variant covers today plus the six previous days.
        val weekStart = if (weekStartsOnMonday) {
            val dayOfWeek = LocalDate.ofInstant(
                Instant.ofEpochMilli(today),
                ZoneId.systemDefault()
            ).dayOfWeek.value // 1 = Monday
            DateUtils.addDays(today, -(dayOfWeek - 1))
        } else {
            DateUtils.addDays(today, -6)
        }

        // No upper bound is applied, so any record dated after today that passes countsInPulse
        // also enters the week.
        val weekRecords = spending.filter {
            DateUtils.startOfDay(it.dateMillis) >= weekStart && SpendingEngine.countsInPulse(it)
        }

        val installment = weekRecords
            .filter { it.category == "Рассрочка" }
            .fold(BigDecimal.ZERO) { acc, record -> acc + record.amount }
        val daily = weekRecords
            .filter { it.category != "Рассрочка" }
            .fold(BigDecimal.ZERO) { acc, record -> acc + record.amount }
        // installment and daily partition weekRecords, so when includeInstallments is true the
        // total equals the sum of every week record.
        val total = if (includeInstallments) daily + installment else daily

        val plan = budgets
            .filter { it.isActive() }
            .fold(BigDecimal.ZERO) { acc, budget ->
                val bStart = DateUtils.startOfDay(budget.startDateMillis)
                val bEnd = DateUtils.startOfDay(budget.endDateMillis)
                // Budget length is counted in inclusive days and held at no less than 1, so the
                // division never gets zero. A 3000 budget over 30 days gives 3000 × 7 / 30 = 700
                // for the week.
                val totalDays = (DateUtils.daysBetween(bStart, bEnd) + 1).coerceAtLeast(1)
                val weeklyAmount = budget.totalAmount
                    .multiply(BigDecimal(7))
                    .divide(BigDecimal(totalDays), 10, RoundingMode.HALF_UP)
                acc + weeklyAmount
            }

        return WeekPulseSummary(
            spentTotal = total,
            spentInstallments = installment,
            spentDaily = daily,
            plannedFromBudgets = plan
        )
    }

    /** Эквивалент суммы в месяц для заданной периодичности. */
    fun monthlyEquivalent(amount: BigDecimal, recurrence: Recurrence): BigDecimal = when (recurrence) {
        Recurrence.MONTHLY -> amount
        // Divisions keep 10 decimal places with HALF_UP, so YEARLY 1200 gives 100.
        Recurrence.EVERY_6_MONTHS -> amount.divide(BigDecimal(6), 10, RoundingMode.HALF_UP)
        Recurrence.YEARLY -> amount.divide(BigDecimal(12), 10, RoundingMode.HALF_UP)
        Recurrence.EVERY_2_YEARS -> amount.divide(BigDecimal(24), 10, RoundingMode.HALF_UP)
    }

    /**
     * Goes through the monthly value, so rounding can show in the result: EVERY_6_MONTHS 100
     * becomes 16.6666666667 and then 200.0000000004 rather than 200.
     */
    fun yearlyEquivalent(amount: BigDecimal, recurrence: Recurrence): BigDecimal =
        monthlyEquivalent(amount, recurrence).multiply(BigDecimal(12))

    /**
     * These bounds feed both RecurrenceEngine.events and the inclusive spending filter in summary.
     */
    private fun periodBounds(period: Period, referenceMillis: Long): Pair<Long, Long> = when (period) {
        Period.MONTH -> DateUtils.startOfMonth(referenceMillis) to DateUtils.endOfMonth(referenceMillis)
        Period.YEAR -> DateUtils.startOfYear(referenceMillis) to DateUtils.endOfYear(referenceMillis)
    }

    /**
     * Groups spending records only, unlike expenseByCategory in summary, which also holds fixed
     * expense events.
     */
    private fun byCategoryFromSpending(records: List<SpendingRecord>): List<CategoryTotal> {
        return records.groupBy { it.category }
            .map { (category, items) ->
                CategoryTotal(category, items.fold(BigDecimal.ZERO) { acc, record -> acc + record.amount }, isIncome = false)
            }
            .sortedByDescending { it.amount }
    }

    /**
     * Categories are grouped by exact string. The isIncome flag is copied onto every total rather
     * than read from the events.
     */
    private fun byCategory(events: List<CalendarEvent>, isIncome: Boolean): List<CategoryTotal> =
        events.groupBy { it.category }
            .map { (cat, list) -> CategoryTotal(cat, list.fold(BigDecimal.ZERO) { acc, e -> acc + e.amount }, isIncome) }
            .sortedByDescending { it.amount }

    /**
     * label holds the display text for each period.
     */
    enum class Period(val label: String) { MONTH("Месяц"), YEAR("Год") }
}
