/*
 * Defines two internal plan modes, each carrying a Russian text label.
 */
package com.dalritor.app.ui.savings

internal enum class PlanMode(val label: String) {
    BY_DEADLINE("К дате"),
    BY_MONTHLY("Сумма в месяц"),
}
