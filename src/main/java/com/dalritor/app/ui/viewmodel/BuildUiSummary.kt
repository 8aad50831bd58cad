/*
 * Packs savings goals, shopping items, spending records, the analytics period and a month
 * timestamp into one list, in that order.
 */
package com.dalritor.app.ui.viewmodel

import com.dalritor.app.domain.AnalyticsEngine
import com.dalritor.app.domain.SavingsGoal
import com.dalritor.app.domain.ShoppingItem
import com.dalritor.app.domain.SpendingRecord

/**
 * The elements are typed Any, so readers must cast each one by its position.
 */
internal fun buildUiSummary(
    goals: List<SavingsGoal>,
    shoppingItems: List<ShoppingItem>,
    spendingRecords: List<SpendingRecord>,
    period: AnalyticsEngine.Period,
    monthMillis: Long
): List<Any> = listOf(goals, shoppingItems, spendingRecords, period, monthMillis)
