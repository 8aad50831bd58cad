/*
 * Exercises RecurrenceEngine, which expands recurring incomes and fixed expenses into dated
 * occurrences within an inclusive range. It merges them with one-time transactions into id-tagged
 * events, and daySummaries totals those events per day into income, expense and net.
 * occurrenceDates takes a rule, a day of month, an anchor and the range bounds.
 */
package com.dalritor.app.rules

import com.dalritor.app.domain.FixedExpense
import com.dalritor.app.domain.Income
import com.dalritor.app.domain.OneTimeTransaction
import com.dalritor.app.domain.Recurrence
import com.dalritor.app.domain.RecurrenceEngine
import org.junit.Assert.assertEquals
import org.junit.Test

class RecurrenceEngineTest {

    @Test
    fun monthlyDayIsClampedToEachMonthsLength() {
        // With day 31 and a zero anchor, months shorter than 31 days get their last day, so the
        // leap February gives the 29th and April the 30th.
        val dates = RecurrenceEngine.occurrenceDates(Recurrence.MONTHLY, 31, 0L, date(2024, 1, 1), date(2024, 4, 30))
        assertEquals(listOf(date(2024, 1, 31), date(2024, 2, 29), date(2024, 3, 31), date(2024, 4, 30)), dates)
    }

    @Test
    fun anchoredRulesStepFromTheAnchorAndNeverBeforeIt() {
        // The anchor lies years before the range, and only its anniversaries that fall inside the
        // range are returned, on the anchor's month and day.
        val yearly = RecurrenceEngine.occurrenceDates(Recurrence.YEARLY, 1, date(2021, 5, 20), date(2024, 1, 1), date(2025, 12, 31))
        assertEquals(listOf(date(2024, 5, 20), date(2025, 5, 20)), yearly)

        val halfYear = RecurrenceEngine.occurrenceDates(Recurrence.EVERY_6_MONTHS, 1, date(2023, 11, 10), date(2024, 5, 10), date(2025, 5, 9))
        assertEquals(listOf(date(2024, 5, 10), date(2024, 11, 10)), halfYear)

        // An anchor on a 31st returns to day 31 whenever the month allows it, rather than staying
        // on the clamped 28th or 29th.
        val monthEnd = RecurrenceEngine.occurrenceDates(Recurrence.EVERY_6_MONTHS, 1, date(2023, 8, 31), date(2024, 1, 1), date(2025, 12, 31))
        assertEquals(listOf(date(2024, 2, 29), date(2024, 8, 31), date(2025, 2, 28), date(2025, 8, 31)), monthEnd)

        // This anchor falls after the range start, so nothing is produced before it, and two-year
        // steps follow from it.
        val twoYears = RecurrenceEngine.occurrenceDates(Recurrence.EVERY_2_YEARS, 1, date(2025, 3, 1), date(2024, 1, 1), date(2029, 12, 31))
        assertEquals(listOf(date(2025, 3, 1), date(2027, 3, 1), date(2029, 3, 1)), twoYears)
    }

    @Test
    fun eventsExpandActiveRulesKeepOneTimeEntriesAndIncludeTheLastDay() {
        val incomes = listOf(
            Income("i1", "Зарплата", money("50000"), 10, anchorDateMillis = 0L, isActive = true, createdAtMillis = 0L),
            Income("i2", "Старая", money("1"), 10, anchorDateMillis = 0L, isActive = false, createdAtMillis = 0L),
        )
        val expenses = listOf(
            FixedExpense("e1", "Аренда", money("20000"), 5, anchorDateMillis = 0L, isActive = true, createdAtMillis = 0L),
        )
        val oneTime = listOf(
            OneTimeTransaction("o1", "Подарок", money("300"), date(2024, 3, 31), false, "Другое", "", 0L),
            OneTimeTransaction("o2", "Позже", money("1"), date(2024, 4, 1), false, "Другое", "", 0L),
        )

        // The inactive income is skipped, and o2 lies one day past the range end so it is left
        // out, while o1 on the last day is kept. Each id holds the kind, the source id and, for
        // recurring entries, the occurrence date, and the ids come in date order.
        val events = RecurrenceEngine.events(incomes, expenses, oneTime, date(2024, 3, 1), date(2024, 3, 31))

        assertEquals(
            listOf("expense-e1-${date(2024, 3, 5)}", "income-i1-${date(2024, 3, 10)}", "once-o1"),
            events.map { it.id },
        )
    }

    @Test
    fun daySummariesTotalIncomeAndExpensePerDayInRange() {
        val incomes = listOf(Income("i1", "Зарплата", money("50000"), 10, anchorDateMillis = 0L, isActive = true, createdAtMillis = 0L))
        val oneTime = listOf(
            OneTimeTransaction("o1", "Кафе", money("700"), date(2024, 3, 10), false, "Другое", "", 0L),
            OneTimeTransaction("o2", "Такси", money("300.50"), date(2024, 3, 10), false, "Другое", "", 0L),
        )
        // The events run a month past the summary range, so daySummaries must drop the April
        // income occurrence itself.
        val events = RecurrenceEngine.events(incomes, emptyList(), oneTime, date(2024, 3, 1), date(2024, 4, 30))

        val days = RecurrenceEngine.daySummaries(events, date(2024, 3, 1), date(2024, 3, 31))

        assertEquals(listOf(date(2024, 3, 10)), days.map { it.dateMillis })
        assertMoney("50000", days[0].income)
        // 700 + 300.50 on the same day gives 1000.50, and net is 50000 − 1000.50 = 48999.50.
        assertMoney("1000.50", days[0].expense)
        assertMoney("48999.50", days[0].net)
    }
}
