/*
 * Checks AnalyticsEngine on hand-built lists: a month summary at a fixed reference day, the
 * seven-day week pulse in rolling and Monday-start forms, and recurrence equivalents. The date,
 * money, spend, budget and assertMoney helpers used here are defined at package level. Each
 * expected total below can be traced from the listed rows.
 */
package com.dalritor.app.rules

import com.dalritor.app.domain.AnalyticsEngine
import com.dalritor.app.domain.DateUtils
import com.dalritor.app.domain.FixedExpense
import com.dalritor.app.domain.Income
import com.dalritor.app.domain.OneTimeTransaction
import com.dalritor.app.domain.Recurrence
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Test

class AnalyticsEngineTest {

    @Test
    fun monthSummarySplitsReceivedFromExpectedAndAddsActualSpending() {
        // Reference day 10 March 2024: the summary counts incomes and fixed expenses due on or
        // before day 10 as received or paid, and later ones as expected or upcoming.
        val ref = date(2024, 3, 10)
        val s = AnalyticsEngine.summary(
            incomes = listOf(
                Income("i1", "Аванс", money("1000"), 10, anchorDateMillis = 0L, isActive = true, createdAtMillis = 0L),
                Income("i2", "Зарплата", money("2000"), 25, anchorDateMillis = 0L, isActive = true, createdAtMillis = 0L),
            ),
            expenses = listOf(
                FixedExpense("e1", "Квартира", money("300"), 1, "Жильё", anchorDateMillis = 0L, isActive = true, createdAtMillis = 0L),
                FixedExpense("e2", "Телефон", money("400"), 20, "Связь", anchorDateMillis = 0L, isActive = true, createdAtMillis = 0L),
            ),
            oneTime = listOf(
                OneTimeTransaction("o1", "Подарок", money("500"), date(2024, 3, 15), true, "Подарки", "", 0L),
                OneTimeTransaction("o2", "Обед", money("50"), date(2024, 3, 3), false, "Еда", "", 0L),
            ),
            spending = listOf(
                spend("s1", "50", date(2024, 3, 3), "Еда"),
                spend("s2", "70", date(2024, 3, 8), "Связь", planned = false),
                spend("s3", "100", date(2024, 3, 9), "Рассрочка"),
                spend("feb", "999", date(2024, 2, 29), "Еда"),
            ),
            budgets = listOf(
                budget("b1", "Еда", "Еда", "3000", "450", date(2024, 2, 20), date(2024, 3, 5)),
                budget("b2", "Апрель", "Еда", "9999", "9", date(2024, 4, 1), date(2024, 4, 30)),
            ),
            period = AnalyticsEngine.Period.MONTH,
            referenceMillis = ref,
        )

        // Only the day-10 advance counts as received, so a due day equal to the reference day
        // counts as already received.
        assertMoney("1000", s.incomeReceived)
        // 2000 salary on the 25th plus the 500 one-time gift on the 15th gives 2500.
        assertMoney("2500", s.incomeExpected)
        assertMoney("300", s.expensePaidFixed)
        assertMoney("400", s.expenseUpcomingFixed)
        // 50 + 70 + 100 = 220; the 29 February record is outside the month, and the one-time
        // "Обед" does not add a further 50.
        assertMoney("220", s.actualSpendingTotal)
        // Planned 50 + 100 = 150 and spontaneous 70; installment spending counts as planned here.
        assertMoney("150", s.plannedSpendingTotal)
        assertMoney("70", s.spontaneousSpendingTotal)
        assertMoney("100", s.installmentPaidTotal)
        // 300 paid fixed + 220 spending + 400 upcoming fixed = 920.
        assertMoney("920", s.expenseTotal)
        // netNow is 1000 received − 300 paid − 220 spent = 480; netForecast is 1000 + 2500 − 920 =
        // 2580.
        assertMoney("480", s.netNow)
        assertMoney("2580", s.netForecast)
        // Only b1 overlaps March; the April budget b2 is left out of both totals.
        assertMoney("450", s.budgetSpentTotal)
        assertMoney("3000", s.budgetAllocatedTotal)
        // The phone's upcoming 400 joins the 70 spent on "Связь" to give 470, and the categories
        // come out largest first.
        assertEquals(
            listOf("Связь" to "470", "Жильё" to "300", "Рассрочка" to "100", "Еда" to "50"),
            s.expenseByCategory.map { it.category to it.amount.toPlainString() },
        )
    }

    @Test
    fun weekPulseCountsTheWeekWindowWithoutReservesAndCanLeaveOutInstallments() {
        val today = DateUtils.startOfDay()
        val spending = listOf(
            spend("today", "300", today),
            spend("sixAgo", "100", DateUtils.addDays(today, -6)),
            spend("sevenAgo", "1000", DateUtils.addDays(today, -7)),
            spend("inst", "200", today, "Рассрочка"),
            spend("reserve", "500", today, "Накопление"),
        )
        val budgets = listOf(budget("b", "Еда", "Еда", "3000", "0", DateUtils.addDays(today, -10), DateUtils.addDays(today, 19)))

        // With includeInstallments false, 300 + 100 from today and six days back make 400, the
        // record seven days back is outside the window, the 200 installment is reported
        // separately, and the 500 "Накопление" record is left out.
        val rolling = AnalyticsEngine.weekPulse(spending, budgets, includeInstallments = false, weekStartsOnMonday = false)

        assertMoney("400", rolling.spentDaily)
        assertMoney("200", rolling.spentInstallments)
        assertMoney("400", rolling.spentTotal)
        // The 3000 budget runs 30 days inclusive, 100 a day, so seven days give 700.
        assertMoney("700", rolling.plannedFromBudgets)
    }

    @Test
    fun weekPulseFromMondayStartsOnThisWeeksMonday() {
        val zone = ZoneId.systemDefault()
        val monday = LocalDate.now(zone).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val mondayMillis = monday.atStartOfDay(zone).toInstant().toEpochMilli()
        val spending = listOf(
            spend("monday", "100", mondayMillis),
            spend("sunday", "1000", DateUtils.addDays(mondayMillis, -1)),
            spend("inst", "50", mondayMillis, "Рассрочка"),
        )

        val pulse = AnalyticsEngine.weekPulse(spending, emptyList(), includeInstallments = true, weekStartsOnMonday = true)

        // The Sunday before is outside the week; 100 + 50 with installments included gives 150,
        // and no budgets give 0 planned.
        assertMoney("150", pulse.spentTotal)
        assertMoney("0", pulse.plannedFromBudgets)
    }

    @Test
    fun equivalentsConvertThroughTheMonthlyAmount() {
        // 600 every six months is 100 a month and 1200 a year; 1200 every two years is 50 a month.
        assertMoney("100", AnalyticsEngine.monthlyEquivalent(money("600"), Recurrence.EVERY_6_MONTHS))
        assertMoney("1200", AnalyticsEngine.yearlyEquivalent(money("600"), Recurrence.EVERY_6_MONTHS))
        assertMoney("50", AnalyticsEngine.monthlyEquivalent(money("1200"), Recurrence.EVERY_2_YEARS))
        assertMoney("1200", AnalyticsEngine.yearlyEquivalent(money("1200"), Recurrence.YEARLY))
    }
}
