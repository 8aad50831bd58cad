/*
 * Drives the Calendar tab end to end in local mode. Data is seeded straight into the repository,
 * the UI is entered through the welcome screen, and assertions read both the screen and the stored
 * flows. Every test centres on the 15th of the current month, the month the calendar is checked to
 * open on. Adding, editing and deleting go through the day sheet opened by tapping that day.
 */
package com.dalritor.app.jobs

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.dalritor.app.domain.DateUtils
import com.dalritor.app.domain.MoneyFormat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Jobs 19–23: the Calendar tab and its day sheet. */
class CalendarJobsTest : LocalJobTest() {
    private val now = LocalDate.now()
    private val day15 = DateUtils.dateFromParts(now.year, now.monthValue, 15)

    /**
     * LLLL gives the standalone, nominative Russian month name rather than the genitive form that
     * MMMM gives. Its first letter is upper-cased to match the calendar header.
     */
    private fun monthLabel(d: LocalDate) =
        d.format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale("ru"))).replaceFirstChar { it.titlecase(Locale("ru")) }

    private fun seedBonus() = runBlocking { repo.addOneTime("Премия", BigDecimal(5000), day15, true, "Подарки") }

    private fun openDay15() {
        startLocal()
        tap("Календ.")
        // tap takes the first clickable node reading exactly "15". Waiting for "+ Добавить"
        // confirms the day sheet opened before the test goes on.
        tap("15")
        waitText("+ Добавить")
    }

    @Test
    fun browseMonthsWithDayTotalsAndMonthBalance() {
        seedBonus()
        // The dinner falls a month later, so this month shows only the bonus: +5к on the day and a
        // Сальдо of 5 000. The next month shows -1к and a Дефицит of -1 200.
        runBlocking { repo.addOneTime("Ужин", BigDecimal(1200), DateUtils.addMonths(day15, 1), false, "Развлечения") }
        startLocal()
        tap("Календ.")
        waitText(monthLabel(now))
        waitText("+5к")
        assertTrue(rowShows("Сальдо", MoneyFormat.format(BigDecimal(5000))))

        compose.onNodeWithContentDescription("Вперёд").performClick()
        waitText(monthLabel(now.plusMonths(1)))
        waitText("-1к")
        assertFalse(shown("+5к"))
        assertTrue(rowShows("Дефицит", MoneyFormat.format(BigDecimal(-1200))))

        compose.onNodeWithContentDescription("Назад").performClick()
        waitText(monthLabel(now))
        waitText("+5к")
    }

    @Test
    fun daySheetListsOneTimeEntriesAndPlannedEvents() {
        seedBonus()
        runBlocking { repo.addIncome("Зарплата ООО", BigDecimal(80000), 15) }
        openDay15()
        waitText("Премия")
        assertTrue(shown("Разовые — нажми, чтобы изменить"))
        assertTrue(shown("Регулярные — из Плана") && shown("Зарплата ООО"))
        // The sheet header uses the genitive MMMM form with day and year, unlike the month label
        // used above.
        assertTrue(shown(now.withDayOfMonth(15).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("ru")))))
    }

    @Test
    fun addOneTimeIncomeOnDay() {
        openDay15()
        waitText("Пустой день")
        tap("+ Добавить")
        type("Название", "Премия"); type("Сумма", "5000")
        tap("Доход")
        tap("Сохранить")
        waitStored(repo.oneTime) { it.isNotEmpty() }
        val tx = stored(repo.oneTime).single()
        assertTrue(tx.isIncome)
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so
        // 5000 and 5000.00 would not be equal.
        assertEquals(0, BigDecimal(5000).compareTo(tx.amount))
        // The stored millis are reduced to their day, so the check passes whatever time of day was
        // saved, as long as the entry landed on the 15th.
        assertEquals(day15, DateUtils.startOfDay(tx.dateMillis))
        waitText("Премия")
    }

    @Test
    fun editOneTimeEntry() {
        seedBonus()
        openDay15()
        tap("Премия")
        waitText("Изменить")
        type("Название", "Бонус"); type("Сумма", "7000")
        tap("Сохранить")
        waitStored(repo.oneTime) { it.singleOrNull()?.title == "Бонус" }
        assertEquals(0, BigDecimal(7000).compareTo(stored(repo.oneTime).single().amount))
        waitText("Бонус")
    }

    @Test
    fun deleteOneTimeEntry() {
        seedBonus()
        openDay15()
        tap("Премия")
        tap("Удалить операцию")
        waitStored(repo.oneTime) { it.isEmpty() }
        waitText("Пустой день")
    }
}
