/*
 * Drives the Home tab in local mode: it seeds a one-week budget and checks the figures the
 * dashboard derives from it. The budget runs from today to today + 6, seven days inclusive, which
 * makes the daily allowance 7 000 / 7 = 1 000. Spending is entered through the Потратил сегодня
 * form and checked both on screen and in the stored budget and spending flows.
 */
package com.dalritor.app.jobs

import com.dalritor.app.domain.DateUtils
import com.dalritor.app.domain.MoneyFormat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal

/** Jobs 16–18: the Home tab. */
class HomeJobsTest : LocalJobTest() {
    private val today = DateUtils.startOfDay()

    /** A 7-day budget of 7 000, so 1 000 a day. */
    private fun seedBudget() = runBlocking {
        repo.addBudget("Продукты", BigDecimal(7000), today, DateUtils.addDays(today, 6), "Еда")
    }

    @Test
    fun todayDashboardShowsAllowanceFreeBalanceBudgetsPaymentsAndNextIncome() {
        seedBudget()
        runBlocking {
            // The income lands in 10 days and the rent in 3, giving the two countdowns checked
            // below. Both are stored by day of month, so their day numbers are taken from dates
            // relative to today.
            repo.addIncome("Аванс", BigDecimal(50000), DateUtils.dayOfMonth(DateUtils.addDays(today, 10)))
            repo.addExpense("Аренда", BigDecimal(20000), DateUtils.dayOfMonth(DateUtils.addDays(today, 3)))
        }
        startLocal()
        waitText("Аванс")
        assertTrue(shown(MoneyFormat.format(BigDecimal(1000))))   // allowance left today
        assertTrue(shown(MoneyFormat.format(BigDecimal(23000))))  // 50 000 - 20 000 - 7 000
        assertTrue(shown("Активные бюджеты") && shown("Продукты"))
        assertTrue(shown("Ближайшие платежи") && shown("Аренда") && shown("Через 3 дн."))
        assertTrue(shown("Следующий доход") && shown("Через 10 дн."))
    }

    @Test
    fun recordPlannedAndUnplannedSpend() {
        seedBudget()
        startLocal()
        tap("Потратил сегодня")
        type("На что", "Кофе"); type("Сумма", "250")
        tap("Сохранить")
        // A planned spend is charged to the budget: spentAmount becomes 250, and today's allowance
        // drops from 1 000 to 750.
        waitStored(repo.budgets) { it.single().spentAmount.compareTo(BigDecimal(250)) == 0 }
        waitText(MoneyFormat.format(BigDecimal(750))) // allowance left today: 1 000 − 250

        tap("Потратил сегодня")
        type("На что", "Такси"); type("Сумма", "400")
        tap("Вне плана (спонтанно)")
        tap("Сохранить")
        waitStored(repo.spending) { it.size == 2 }
        val byTitle = stored(repo.spending).associateBy { it.title }
        assertTrue(byTitle.getValue("Кофе").isPlanned)
        assertEquals(false, byTitle.getValue("Такси").isPlanned)
        // The unplanned taxi is stored but not charged to the budget, so spentAmount is still 250
        // after both entries.
        assertEquals(0, BigDecimal(250).compareTo(stored(repo.budgets).single().spentAmount))
        waitText("Сегодня потрачено · " + MoneyFormat.format(BigDecimal(250)))
        assertTrue(shown("Такси"))
    }

    @Test
    fun deleteSpendFromTodayList() {
        seedBudget()
        runBlocking { repo.recordSpending("Кофе", BigDecimal(250), "Еда", "Еда", "Продукты", true) }
        startLocal()
        waitText("Кофе")
        tap("Удалить")
        waitGone("Кофе")
        waitStored(repo.spending) { it.isEmpty() }
        // Deleting the spend also refunds the budget, so spentAmount returns to zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(stored(repo.budgets).single().spentAmount))
    }
}
