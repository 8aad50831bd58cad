/*
 * Checks the Overview tab's month and year summaries and the Savings goal screens in local mode.
 * Goals are seeded as a SavingsGoal with a 100 000 target, so the percentage shown is the saved
 * amount / 100 000: 25 000 gives 25% and 50 000 gives 50%. Figures are matched with rowShows,
 * which pairs a label with a value drawn on the same row to its right.
 */
package com.dalritor.app.jobs

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import com.dalritor.app.domain.DateUtils
import com.dalritor.app.domain.MoneyFormat
import com.dalritor.app.domain.SavingsGoal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal

/** Job 24 (Overview) and jobs 25–28 (Savings). */
class OverviewSavingsJobsTest : LocalJobTest() {
    private fun money(v: Int) = MoneyFormat.format(BigDecimal(v))

    private fun seedGoal(saved: Int) = runBlocking {
        repo.saveGoal(SavingsGoal("g1", "Ноутбук", BigDecimal(100000), BigDecimal(saved),
            DateUtils.addMonths(DateUtils.nowMillis(), 10), null, DateUtils.nowMillis()))
    }

    /**
     * single() throws if more than one goal is stored, so each test seeds or adds at most one.
     */
    private fun savedAmount() = stored(repo.goals).single().savedAmount

    @Test
    fun overviewSummarisesMonthAndYear() {
        val today = DateUtils.startOfDay()
        runBlocking {
            repo.addOneTime("Подарок", BigDecimal(3000), today, true, "Подарки")
            repo.addBudget("Продукты", BigDecimal(7000), today, DateUtils.addDays(today, 6), "Еда")
            repo.recordSpending("Сыр", BigDecimal(500), "Еда", "Еда", "Продукты", true)
        }
        startLocal()
        tap("Обзор")
        // waitRow comes first because the overview figures arrive asynchronously. Once that row is
        // there, the other checks use rowShows without waiting.
        waitRow("Получено", money(3000))
        assertTrue(rowShows("Подарки", money(3000)) && rowShows("Еда", money(500)))   // categories
        // Заложено is the budget's 7 000, and По плану is the 500 spent on it as a planned
        // purchase.
        assertTrue(rowShows("Заложено", money(7000)) && rowShows("По плану", money(500)))
        assertTrue(shown("Пульс недели") && rowShows("Потрачено за неделю", money(500)))
        assertTrue(shown("Прогноз на конец периода") && shown("Предстоит") && shown("Ожидается"))

        tap("Год")
        compose.onNode(hasText("Год") and hasClickAction()).assertIsSelected()
        waitRow("Получено", money(3000))
    }

    @Test
    fun goalsListShowsProgress() {
        seedGoal(25000)
        startLocal()
        tap("Копилка")
        waitText("Ноутбук")
        assertTrue(shown("25%"))
        assertTrue(shown("${money(25000)} из ${money(100000)}"))
    }

    @Test
    fun addGoalWithPlanPreview() {
        startLocal()
        tap("Копилка")
        tap("Новая цель")
        type("Название", "Ноутбук"); type("Нужно накопить", "100000"); type("Уже есть", "10000")
        // Choosing Сумма в месяц makes the monthly field available. With 100 000 needed, 10 000
        // already saved and 15 000 a month, 90 000 remains, and 90 000 / 15 000 = 6 months.
        tap("Сумма в месяц")
        type("Откладывать в месяц", "15000")
        waitRow("Осталось", money(90000))
        assertTrue(rowShows("Срок", "6 мес."))
        tap("Сохранить")
        waitStored(repo.goals) { it.isNotEmpty() }
        val goal = stored(repo.goals).single()
        assertEquals("Ноутбук", goal.title)
        assertEquals(0, BigDecimal(15000).compareTo(goal.plannedMonthly))
        // The new goal starts at 10 000 of 100 000, hence 10%.
        waitText("10%")
    }

    @Test
    fun depositToGoalAndEditItsAmount() {
        seedGoal(10000)
        startLocal()
        tap("Копилка")
        tap("Ноутбук")
        type("Сумма пополнения", "15000")
        tap("Сохранить")
        // A deposit adds to the saved amount: 15 000 onto 10 000 gives 25 000. Изменить сумму, by
        // contrast, replaces the total outright with 50 000.
        waitStored(repo.goals) { savedAmount().compareTo(BigDecimal(25000)) == 0 }
        waitText("25%")

        tap("Ноутбук")
        tap("Изменить сумму")
        type("Накоплено всего", "50000")
        tap("Сохранить")
        waitStored(repo.goals) { savedAmount().compareTo(BigDecimal(50000)) == 0 }
        waitText("50%")
    }

    @Test
    fun deleteGoal() {
        seedGoal(10000)
        startLocal()
        tap("Копилка")
        tap("Ноутбук")
        tap("Удалить цель")
        waitStored(repo.goals) { it.isEmpty() }
        waitText("Целей пока нет", substring = true)
    }
}
