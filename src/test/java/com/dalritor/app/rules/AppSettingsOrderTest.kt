/*
 * Checks that AppSettings keeps tab order and plan section order in shared preferences. Most
 * assertions read through a freshly built instance from restarted(), so a value must have been
 * written, not only held in memory. A corrupt or unknown stored value must give the enum's default
 * order.
 */
package com.dalritor.app.rules

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalritor.app.data.AppTab
import com.dalritor.app.data.PlanSectionID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsOrderTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun restarted() = newAppSettings(context)

    @Test
    fun moveTabReordersAndSurvivesRestartUntilReset() {
        val settings = restarted()
        // HOME is taken from index 0 and put at index 2, so CALENDAR and OVERVIEW each move up one
        // place.
        settings.moveTab(0, 2)

        val moved = listOf(AppTab.CALENDAR, AppTab.OVERVIEW, AppTab.HOME, AppTab.SAVINGS, AppTab.PLAN, AppTab.PROFILE)
        assertEquals(moved, settings.tabOrder.value)
        assertEquals(moved, restarted().tabOrder.value)

        settings.resetTabOrder()
        assertEquals(AppTab.entries.toList(), restarted().tabOrder.value)
    }

    @Test
    fun movePlanSectionToFrontAndIgnoreOutOfRangeMoves() {
        val settings = restarted()
        settings.movePlanSection(5, 0)
        // With six entries, target 6 and source −1 are out of range; neither call changes the
        // order left by the first move.
        settings.movePlanSection(0, 6)
        settings.movePlanSection(-1, 0)

        assertEquals(
            listOf(PlanSectionID.SHOPPING, PlanSectionID.INCOMES, PlanSectionID.EXPENSES, PlanSectionID.RESERVES, PlanSectionID.INSTALLMENTS, PlanSectionID.BUDGETS),
            restarted().planSectionOrder.value,
        )
        settings.resetPlanOrder()
        assertEquals(PlanSectionID.entries.toList(), restarted().planSectionOrder.value)
    }

    @Test
    fun unreadableStoredOrderFallsBackToDefault() {
        // Writes a truncated tab list and a plan list with an unknown name; commit writes at once,
        // so the fresh instance reads them.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("tabOrder", "[\"HOME\",").putString("planSectionOrder", "[\"GONE\"]").commit()

        assertEquals(AppTab.entries.toList(), restarted().tabOrder.value)
        assertEquals(PlanSectionID.entries.toList(), restarted().planSectionOrder.value)
    }
}
