/*
 * Opens Profile → Настройки through the UI and checks that appearance, tab order, plan section
 * order and behaviour switches reach both the settings flows and the screen. openSettings waits
 * for "Оформление", so later taps run on a loaded screen. Each order test moves the first row down
 * with moveFirstDown, checks the labels and the stored order, then resets and compares with the
 * enum's entry order.
 */
package com.dalritor.app.jobs

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.dalritor.app.data.AccentPreset
import com.dalritor.app.data.AppTab
import com.dalritor.app.data.ColorSchemeOption
import com.dalritor.app.data.PlanSectionID
import org.junit.Assert.assertEquals
import org.junit.Test

/** Jobs 41–44: Profile → Настройки. */
class SettingsJobsTest : LocalJobTest() {

    private fun openSettings() {
        startLocal()
        tap("Профиль")
        tap("Настройки")
        waitText("Оформление")
    }

    private fun moveFirstDown(firstRow: String) {
        // Several rows have their own "Ниже" button, so the click is scoped to the row labelled
        // firstRow.
        inRowOf(firstRow, hasText("Ниже") and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    @Test
    fun appearanceSchemeAccentCompactAndReset() {
        openSettings()
        tap("Тёмная")
        tap("Акцент"); tap("Океан")
        toggle("Компактная панель вкладок")
        // Turning the compact switch off gives the full "Календарь" label.
        waitFor("tab bar") { "Календарь" in tabLabels() }
        assertEquals(ColorSchemeOption.DARK, settings.colorSchemeOption.value)
        assertEquals(AccentPreset.OCEAN, settings.accentPreset.value)

        tap("Сбросить оформление")
        // After the reset the short "Календ." label returns, so the reset restores compact mode
        // along with SYSTEM and PLUM.
        waitFor("tab bar") { "Календ." in tabLabels() }
        assertEquals(ColorSchemeOption.SYSTEM, settings.colorSchemeOption.value)
        assertEquals(AccentPreset.PLUM, settings.accentPreset.value)
    }

    @Test
    fun tabOrderMoveAndReset() {
        openSettings()
        tap("Порядок вкладок")
        moveFirstDown("1. Сегодня")
        waitText("1. Календарь")
        // Moving HOME down one place swaps it with CALENDAR; only the first two entries change.
        assertEquals(listOf(AppTab.CALENDAR, AppTab.HOME), settings.tabOrder.value.take(2))
        assertEquals(listOf("Календ.", "Сегодня"), tabLabels().take(2))
        tap("Сбросить порядок")
        waitText("1. Сегодня")
        assertEquals(AppTab.entries.toList(), settings.tabOrder.value)
    }

    @Test
    fun planSectionOrderMoveAndReset() {
        openSettings()
        tap("Порядок разделов плана")
        moveFirstDown("1. Доходы")
        waitText("1. Расходы")
        assertEquals(listOf(PlanSectionID.EXPENSES, PlanSectionID.INCOMES), settings.planSectionOrder.value.take(2))
        tap("План")
        waitText("Расходов пока нет")   // the first section in the new order is the one shown
        // The Plan tab replaced the settings screen, so the order screen is reopened through
        // Profile before resetting.
        tap("Профиль"); tap("Настройки"); tap("Порядок разделов плана")
        tap("Сбросить порядок")
        waitText("1. Доходы")
        assertEquals(PlanSectionID.entries.toList(), settings.planSectionOrder.value)
    }

    @Test
    fun behaviourSwitchesAreStored() {
        openSettings()
        val s = settings
        val switches = listOf(
            "Виброотклик" to s.hapticsEnabled, "Округлять суммы" to s.roundMoney, "Пульс недели" to s.showWeekPulse,
            "Прогноз" to s.showOverviewForecast, "Подтверждать покупку" to s.confirmShoppingCheck,
            "Скрывать купленное" to s.hidePurchasedItems, "Неделя с понедельника" to s.weekStartsOnMonday,
            "Рассрочки в пульсе" to s.pulseIncludeInstallments,
        )
        // Reads each flow before and after its toggle; the title is passed as the assertion
        // message so a failure names the switch.
        for ((title, flow) in switches) {
            val before = flow.value
            toggle(title)
            assertEquals(title, !before, flow.value)
        }
    }
}
