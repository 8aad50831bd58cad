package com.dalritor.app.rules

import com.dalritor.app.domain.DateUtils
import com.dalritor.app.domain.FlexibleBudget
import com.dalritor.app.domain.SpendingRecord
import java.math.BigDecimal
import org.junit.Assert.assertEquals

/** Small shared builders for the rule tests. */
internal fun money(v: String) = BigDecimal(v)

/** Compares by value, so 100 and 100.00 are equal. */
internal fun assertMoney(expected: String, actual: BigDecimal?) =
    assertEquals("expected $expected, was $actual", 0, BigDecimal(expected).compareTo(actual))

internal fun date(y: Int, m: Int, d: Int) = DateUtils.dateFromParts(y, m, d)

internal fun budget(
    id: String, title: String, category: String, total: String, spent: String, start: Long, end: Long,
) = FlexibleBudget(id, title, money(total), money(spent), start, end, category, 0L)

internal fun spend(
    id: String, amount: String, day: Long, category: String = "Еда", planned: Boolean = true,
    note: String = "", budgetCategory: String? = null,
) = SpendingRecord(id, "t-$id", money(amount), day, category, budgetCategory, planned, note, 0L)

/** A new AppSettings reading the saved preferences, as after a restart (the singleton would keep old values). */
internal fun newAppSettings(context: android.content.Context): com.dalritor.app.data.AppSettings =
    com.dalritor.app.data.AppSettings::class.java.getDeclaredConstructor(android.content.Context::class.java)
        .apply { isAccessible = true }.newInstance(context)
