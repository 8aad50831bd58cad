package com.dalritor.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

// Throwaway smoke test of the screens helper; deleted after running.
@RunWith(AndroidJUnit4::class)
class ScreensSmokeTmp {
    init { com.dalritor.stubs.StubServers.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitText(t: String, substring: Boolean = false) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(t, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun type(index: Int, text: String) =
        rule.onAllNodes(hasSetTextAction())[index].performTextInput(text)

    private fun dump(tag: String) = println("=== $tag\n" + rule.onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).printToString())

    @Test
    fun screens() {
        waitText("Продолжить без аккаунта")
        rule.onNodeWithText("Продолжить без аккаунта").performClick()
        waitText("Сегодня осталось")
        // Record a spend
        rule.onNodeWithText("Потратил сегодня").performClick()
        rule.waitForIdle()
        dump("after spend click")
        waitText("На что")
        type(0, "Кофе"); type(1, "250")
        rule.onNodeWithText("Сохранить").performClick()
        waitText("Сегодня потрачено", substring = true)
        dump("home")
        rule.onNodeWithText("Удалить").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Сегодня потрачено", substring = true).fetchSemanticsNodes().isEmpty() }

        // Savings
        rule.onNodeWithText("Копилка").performClick()
        waitText("Новая цель")
        rule.onNodeWithText("Новая цель").performClick()
        waitText("Нужно накопить")
        type(0, "Ноутбук"); type(1, "100000"); type(2, "10000")
        waitText("Расчёт")
        rule.onNodeWithText("Сохранить").performClick()
        waitText("Ноутбук")
        waitText("10%")
        rule.onNodeWithText("Ноутбук").performClick()
        waitText("Сумма пополнения")
        type(0, "15000")
        rule.onNodeWithText("Сохранить").performClick()
        waitText("25%")
        dump("savings")
        rule.onNodeWithText("Ноутбук").performClick()
        waitText("Удалить цель")
        rule.onNodeWithText("Удалить цель").performScrollTo().performClick()
        waitText("Целей пока нет", substring = true)

        // Overview
        rule.onNodeWithText("Обзор").performClick()
        waitText("Доходы")
        rule.onNodeWithText("Год").performClick()
        waitText("Пульс недели")
        dump("overview")
        // Calendar: add, edit, delete a one-time entry
        rule.onNodeWithText("Календ.").performClick()
        waitText("Итого за месяц")
        rule.onNodeWithText("15").performClick()
        waitText("+ Добавить")
        rule.onNodeWithText("+ Добавить").performClick()
        waitText("Детали")
        type(0, "Премия"); type(1, "5000")
        rule.onNodeWithText("Доход").performClick()
        rule.onNodeWithText("Сохранить").performClick()
        waitText("Премия")
        dump("day")
        rule.onNodeWithText("Премия").performClick()
        waitText("Изменить")
        rule.onNodeWithText("Удалить операцию").performScrollTo().performClick()
        waitText("Пустой день")

    }
}
