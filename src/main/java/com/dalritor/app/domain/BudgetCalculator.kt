/*
 * Builds a budget snapshot from incomes, fixed expenses, flexible budgets, one-time transactions
 * and spending records, measured from the start of the reference day. snapshot first looks for the
 * next income within 60 days to fix the payday, then projects recurring and one-time events from
 * today to that payday through RecurrenceEngine. The free balance is projected income minus fixed
 * costs, budgets overlapping the period and unplanned spending, while per-budget daily limits are
 * worked out separately and summed.
 */
package com.dalritor.app.domain

import java.math.BigDecimal
import java.math.RoundingMode

object BudgetCalculator {

    fun snapshot(
        incomes: List<Income>,
        expenses: List<FixedExpense>,
        budgets: List<FlexibleBudget>,
        oneTime: List<OneTimeTransaction> = emptyList(),
        spending: List<SpendingRecord> = emptyList(),
        referenceMillis: Long = DateUtils.nowMillis()
    ): BudgetSnapshot {
        val today = DateUtils.startOfDay(referenceMillis)
        val activeIncomes = incomes.filter { it.isActive }
        val activeExpenses = expenses.filter { it.isActive }

        val incomeEvents = RecurrenceEngine.events(
            activeIncomes, emptyList(), oneTime.filter { it.isIncome },
            today, DateUtils.addDays(today, 60)
        ).filter { it.isIncome }

        // The earliest income event in the 60-day window sets the payday; if there is none, payday
        // falls back to 30 days ahead and the snapshot reports a zero income amount.
        val nextIncome = incomeEvents.minByOrNull { it.dateMillis }
        val payday = nextIncome?.dateMillis ?: DateUtils.addDays(today, 30)
        val daysUntilPayday = DateUtils.daysBetween(today, payday).coerceAtLeast(0)

        val periodEnd = payday
        val periodEvents = RecurrenceEngine.events(
            activeIncomes,
            activeExpenses,
            oneTimeForBudgetProjection(oneTime, today),
            today,
            periodEnd
        )

        val totalIncome = periodEvents.filter { it.isIncome }
            .fold(BigDecimal.ZERO) { acc, e -> acc.add(e.amount) }
        val totalFixed = periodEvents.filter { !it.isIncome }
            .fold(BigDecimal.ZERO) { acc, e -> acc.add(e.amount) }

        // Counts any budget that starts by payday and has not ended before today, active or not.
        val allocatedToBudgets = budgets
            .filter { DateUtils.startOfDay(it.startDateMillis) <= periodEnd && DateUtils.startOfDay(it.endDateMillis) >= today }
            .fold(BigDecimal.ZERO) { acc, b -> acc.add(b.totalAmount) }
        // Unplanned spending in the window from today to payday also comes out of the free balance
        // below.
        val unplanned = SpendingEngine.unplannedTotal(spending, today, periodEnd)

        val freeBalance = totalIncome
            .subtract(totalFixed)
            .subtract(allocatedToBudgets)
            .subtract(unplanned)

        // Only expenses dated today or later are listed, earliest first; for example, an event two
        // days ahead gets daysUntil 2.
        val upcoming = periodEvents
            .filter { !it.isIncome && it.dateMillis >= today }
            .map {
                UpcomingExpense(
                    title = it.title,
                    amount = it.amount,
                    dateMillis = it.dateMillis,
                    daysUntil = DateUtils.daysBetween(today, it.dateMillis)
                )
            }
            .sortedBy { it.dateMillis }

        val activeBudgetInfos = budgets.filter { it.isActive(referenceMillis) }.map { b ->
            val end = DateUtils.startOfDay(b.endDateMillis)
            // Counts days inclusively, so a budget ending today gives 0 + 1 = 1, and an already
            // ended one is clamped to 1 so the division below never divides by zero.
            val daysLeft = (DateUtils.daysBetween(today, end) + 1).coerceAtLeast(1)
            // The daily limit is the one at the start of today: what was left before today's
            // spends on this budget, which the home screen then subtracts for today's allowance.
            val spentToday = spending
                .filter { DateUtils.startOfDay(it.dateMillis) == today }
                .filter { SpendingEngine.budgetForRecord(it, today, budgets)?.id == b.id }
                .fold(BigDecimal.ZERO) { acc, r -> acc.add(r.amount) }
            // An overspent budget clamps to zero rather than giving a negative limit; for example,
            // a total of 300 with 250 spent, 20 of it today, and 5 days left gives 70 / 5 = 14 per
            // day.
            val remainingAtStartOfDay = b.totalAmount.subtract(b.spentAmount).add(spentToday).max(BigDecimal.ZERO)
            val daily = remainingAtStartOfDay.divide(BigDecimal(daysLeft), 10, RoundingMode.HALF_UP)
            // Progress is the spent share clamped to the range 0 to 1, and a zero or negative
            // total reports 0 to avoid dividing by zero.
            val progress = if (b.totalAmount.signum() <= 0) 0.0 else {
                (b.spentAmount.toDouble() / b.totalAmount.toDouble()).coerceIn(0.0, 1.0)
            }
            ActiveBudgetInfo(
                title = b.title,
                category = b.category,
                remaining = b.remaining,
                dailyLimit = daily,
                daysLeft = daysLeft,
                progress = progress
            )
        }

        val totalDailyLimit = activeBudgetInfos.fold(BigDecimal.ZERO) { acc, b ->
            acc.add(b.dailyLimit)
        }

        return BudgetSnapshot(
            freeBalance = freeBalance,
            daysUntilPayday = daysUntilPayday,
            nextIncomeTitle = nextIncome?.title ?: "Зарплата",
            nextIncomeAmount = nextIncome?.amount ?: BigDecimal.ZERO,
            upcomingExpenses = upcoming,
            activeBudgets = activeBudgetInfos,
            totalDailyLimit = totalDailyLimit
        )
    }

    // Keeps every one-time income and only those one-time expenses dated after today.
    private fun oneTimeForBudgetProjection(
        oneTime: List<OneTimeTransaction>,
        todayMillis: Long
    ): List<OneTimeTransaction> = oneTime.filter { tx ->
        tx.isIncome || DateUtils.startOfDay(tx.dateMillis) > todayMillis
    }
}
