/*
 * Checks BudgetCalculator.snapshot at 10 March 2024: days until the next payday, the free balance
 * until then, upcoming expenses, and daily limits for active budgets. The builders give each row
 * an id from its day or name, so rows on the same day would clash. The expected figures below are
 * traced from the rows passed in.
 */
package com.dalritor.app.rules

import com.dalritor.app.domain.BudgetCalculator
import com.dalritor.app.domain.FixedExpense
import com.dalritor.app.domain.Income
import com.dalritor.app.domain.OneTimeTransaction
import org.junit.Assert.assertEquals
import org.junit.Test

class BudgetCalculatorTest {
    private val ref = date(2024, 3, 10)

    private fun income(day: Int, amount: String) =
        Income("i$day", "Аванс", money(amount), day, anchorDateMillis = 0L, isActive = true, createdAtMillis = 0L)

    private fun expense(day: Int, amount: String) =
        FixedExpense("e$day", "Аренда $day", money(amount), day, anchorDateMillis = 0L, isActive = true, createdAtMillis = 0L)

    private fun oneTime(id: String, day: Long, amount: String) =
        OneTimeTransaction(id, "Разово $id", money(amount), day, false, "Другое", "", 0L)

    @Test
    fun freeBalanceCoversTodayUntilNextPaydayLessFixedBudgetsAndUnplanned() {
        val snap = BudgetCalculator.snapshot(
            incomes = listOf(income(25, "5000")),
            // Day 28 falls after payday, so it belongs to the next period.
            expenses = listOf(expense(15, "1000"), expense(28, "300")),
            // A budget that ended months ago holds no money of this period.
            budgets = listOf(
                budget("b", "Еда", "Еда", "3100", "100", date(2024, 3, 1), date(2024, 3, 31)),
                budget("old", "Отпуск", "Отдых", "9000", "0", date(2023, 6, 1), date(2023, 8, 31)),
            ),
            // A one-time expense dated today is already counted through its spending record.
            oneTime = listOf(oneTime("future", date(2024, 3, 20), "200"), oneTime("today", ref, "999")),
            spending = listOf(
                spend("u", "200", ref, planned = false),
                spend("p", "999", ref, planned = true),
                spend("past", "999", date(2024, 3, 9), planned = false),
            ),
            referenceMillis = ref,
        )

        // The income on the 25th is 15 days after the 10th.
        assertEquals(15, snap.daysUntilPayday)
        assertEquals("Аванс", snap.nextIncomeTitle)
        assertMoney("5000", snap.nextIncomeAmount)
        // 5000 − 1000 − 200 − 3100 − 200
        assertMoney("500", snap.freeBalance)
        // Rent on the 15th is 5 days away and the one-time item on the 20th is 10; the day-28
        // expense and today's one-time item are not listed.
        assertEquals(listOf("Аренда 15" to 5, "Разово future" to 10), snap.upcomingExpenses.map { it.title to it.daysUntil })
    }

    @Test
    fun dailyLimitSpreadsRemainingOverDaysLeftIncludingTheEndDay() {
        val snap = BudgetCalculator.snapshot(
            incomes = emptyList(),
            expenses = emptyList(),
            budgets = listOf(
                budget("b1", "Еда", "Еда", "3100", "100", date(2024, 3, 1), date(2024, 3, 31)),
                budget("b2", "Кафе", "Кафе", "100", "150", date(2024, 3, 1), date(2024, 3, 10)),
                budget("b3", "Отпуск", "Отдых", "900", "0", date(2024, 3, 11), date(2024, 3, 20)),
            ),
            referenceMillis = ref,
        )

        // No income within 60 days: the period runs 30 days.
        assertEquals(30, snap.daysUntilPayday)
        // b3 has not started and b2 ends today but is still active.
        assertEquals(listOf("Еда", "Кафе"), snap.activeBudgets.map { it.title })
        val food = snap.activeBudgets[0]
        // The 10th to the 31st inclusive is 22 days; 3100 − 100 = 3000 spread over 22 gives
        // 136.3636363636, kept to ten decimal places.
        assertEquals(22, food.daysLeft)
        assertMoney("136.3636363636", food.dailyLimit)
        val cafe = snap.activeBudgets[1]
        // An end date equal to today still counts as one day left; 150 spent of 100 gives
        // remaining 0 and progress held at 1.0.
        assertEquals(1, cafe.daysLeft)
        assertMoney("0", cafe.remaining)
        assertEquals(1.0, cafe.progress, 0.0)
        // The overspent cafe budget adds 0, so the total equals the food limit.
        assertMoney("136.3636363636", snap.totalDailyLimit)
    }

    @Test
    fun dailyLimitStartsFromWhatWasLeftBeforeTodaysSpendsOnTheBudget() {
        val snap = BudgetCalculator.snapshot(
            incomes = emptyList(),
            expenses = emptyList(),
            budgets = listOf(
                // 700 spent yesterday and 1250 today: 14 000 was left this morning for 7 days.
                budget("p", "Продукты", "Еда", "14700", "1950", date(2024, 3, 9), date(2024, 3, 16)),
                budget("k", "Кафе", "Кафе", "3000", "200", date(2024, 3, 10), date(2024, 3, 19)),
            ),
            spending = listOf(
                spend("y", "700", date(2024, 3, 9), note = "budget:Продукты"),
                spend("p", "1250", ref, note = "budget:Продукты"),
                spend("k", "200", ref, category = "Кафе", budgetCategory = "Кафе"),
            ),
            referenceMillis = ref,
        )

        // Remaining is 14700 − 1950 = 12750, after today's spending.
        assertMoney("12750", snap.activeBudgets[0].remaining)
        // Today's 1250 is added back: 14000 over the 10th to the 16th inclusive, 7 days, gives
        // 2000.
        assertMoney("2000", snap.activeBudgets[0].dailyLimit)
        // 3000 − 200 + 200 today = 3000 over the 10th to the 19th, 10 days, gives 300.
        assertMoney("300", snap.activeBudgets[1].dailyLimit)
        // The home card subtracts today's 1450 from this once: 850 left today.
        assertMoney("2300", snap.totalDailyLimit)
    }
}
