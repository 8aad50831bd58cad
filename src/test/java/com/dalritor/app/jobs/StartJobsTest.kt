/*
 * Checks the first screens. Without startLocal, the welcome screen with its sign-in and continue
 * options shows and the Today screen does not. After continuing without an account,
 * plumSessionActive is true and six short tab labels show. Reordering the tabs and turning off
 * compact mode change the tab bar.
 */
package com.dalritor.app.jobs

import com.dalritor.app.data.AppTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 1–3: start, continue without account, the tab bar. */
class StartJobsTest : LocalJobTest() {

    @Test
    fun startShowsWelcomeWhenSignedOut() {
        waitText("Войти через PlumID")
        assertTrue(shown("Продолжить без аккаунта"))
        assertFalse(shown("Сегодня осталось"))
    }

    @Test
    fun continueWithoutAccountOpensTabsAndIsRemembered() {
        startLocal()
        assertTrue(settings.plumSessionActive.value)
        assertEquals(listOf("Сегодня", "Календ.", "Обзор", "Копилка", "План", "Профиль"), tabLabels())
    }

    @Test
    fun tabBarFollowsSavedOrderSwitchesScreensAndCompactMode() {
        startLocal()
        // Reversing the entries puts Профиль first; the waitFor gives the tab bar time to
        // recompose before the full list is compared.
        compose.runOnUiThread { settings.setTabOrder(AppTab.entries.reversed()) }
        waitFor("tab bar") { tabLabels().first() == "Профиль" }
        assertEquals(listOf("Профиль", "План", "Копилка", "Обзор", "Календ.", "Сегодня"), tabLabels())

        // Each tap waits for a text found on that tab's screen, so a tab that fails to switch
        // times out on the wait.
        tap("Календ."); waitText("Итого за месяц")
        tap("Обзор"); waitText("Месяц")
        tap("Копилка"); waitText("Новая цель")
        tap("План"); waitText("Доходов пока нет")
        tap("Профиль"); waitText("Настройки")
        tap("Сегодня"); waitText("Сегодня осталось")

        // With compact mode off, the full "Календарь" label must show and the short "Календ." must
        // be gone.
        compose.runOnUiThread { settings.setCompactTabBar(false) }
        waitFor("tab bar") { "Календарь" in tabLabels() }
        assertFalse("Календ." in tabLabels())
    }
}
