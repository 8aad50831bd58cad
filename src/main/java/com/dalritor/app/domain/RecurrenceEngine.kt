/*
 * Expands active recurring incomes and fixed expenses, plus one-time transactions, into dated
 * calendar events within an inclusive day range, then groups events into per-day income and
 * expense totals. events calls occurrenceDates for each rule, which uses monthlyDates for MONTHLY
 * and anchoredDates with a 6, 12 or 24 month step otherwise. Bounds and dates pass through
 * DateUtils.startOfDay, so range checks compare day starts. The object keeps no state between
 * calls.
 */
package com.dalritor.app.domain

import java.math.BigDecimal

/**
 * Ядро календарной логики — чистый Kotlin, без зависимостей от Android.
 */
object RecurrenceEngine {

    fun events(
        incomes: List<Income>,
        expenses: List<FixedExpense>,
        oneTime: List<OneTimeTransaction>,
        fromMillis: Long,
        toMillis: Long,
    ): List<CalendarEvent> {
        val from = DateUtils.startOfDay(fromMillis)
        val to = DateUtils.startOfDay(toMillis)
        val out = ArrayList<CalendarEvent>()

        // Inactive incomes and expenses produce no events; one-time transactions below have no
        // such filter.
        for (i in incomes.filter { it.isActive }) {
            for (d in occurrenceDates(i.recurrence, i.dayOfMonth, i.anchorDateMillis, from, to)) {
                // The date is part of the id, so each occurrence of one rule gets its own id, such
                // as income-7 followed by that day's millis.
                out += CalendarEvent(
                    id = "income-${i.id}-$d",
                    dateMillis = d,
                    title = i.title,
                    amount = i.amount,
                    isIncome = true,
                    category = i.category,
                    source = "recurring",
                )
            }
        }
        for (e in expenses.filter { it.isActive }) {
            for (d in occurrenceDates(e.recurrence, e.dayOfMonth, e.anchorDateMillis, from, to)) {
                out += CalendarEvent(
                    id = "expense-${e.id}-$d",
                    dateMillis = d,
                    title = e.title,
                    amount = e.amount,
                    isIncome = false,
                    category = e.category,
                    source = "recurring",
                )
            }
        }
        for (t in oneTime) {
            val d = DateUtils.startOfDay(t.dateMillis)
            // Both ends are inclusive, so a transaction on the last day of the range is kept.
            if (d in from..to) {
                out += CalendarEvent(
                    id = "once-${t.id}",
                    dateMillis = d,
                    title = t.title,
                    amount = t.amount,
                    isIncome = t.isIncome,
                    category = t.category,
                    source = "oneTime",
                )
            }
        }
        // sortedBy is stable, so events on the same day stay in the order incomes, expenses,
        // one-time.
        return out.sortedBy { it.dateMillis }
    }

    /**
     * Days with no events in range get no summary, so the result skips empty days.
     */
    fun daySummaries(events: List<CalendarEvent>, fromMillis: Long, toMillis: Long): List<DaySummary> {
        val from = DateUtils.startOfDay(fromMillis)
        val to = DateUtils.startOfDay(toMillis)
        val byDay = LinkedHashMap<Long, MutableList<CalendarEvent>>()
        for (e in events) {
            val d = DateUtils.startOfDay(e.dateMillis)
            // Events outside the range are dropped even if the list was built for a wider one.
            if (d in from..to) byDay.getOrPut(d) { ArrayList() } += e
        }
        // Each total starts from BigDecimal.ZERO, so a day with only incomes reports an expense of
        // zero.
        return byDay.map { (d, evs) ->
            DaySummary(
                dateMillis = d,
                income = evs.filter { it.isIncome }.fold(BigDecimal.ZERO) { a, e -> a + e.amount },
                expense = evs.filter { !it.isIncome }.fold(BigDecimal.ZERO) { a, e -> a + e.amount },
                events = evs,
            )
        }.sortedBy { it.dateMillis }
    }

    /**
     * Список startOfDay-дат вхождений правила в [from..to] (всё в local time).
     * MONTHLY: для каждого месяца dayOfMonth, зажатый к доступным дням месяца.
     * YEARLY/EVERY_6_MONTHS / EVERY_2_YEARS: шаг в месяцах от anchorDateMillis, попадающие в [from..to].
     */
    fun occurrenceDates(
        recurrence: Recurrence,
        dayOfMonth: Int,
        anchorDateMillis: Long,
        fromMillis: Long,
        toMillis: Long,
    ): List<Long> {
        val from = DateUtils.startOfDay(fromMillis)
        val to = DateUtils.startOfDay(toMillis)
        return when (recurrence) {
            Recurrence.MONTHLY -> monthlyDates(dayOfMonth, from, to)
            Recurrence.YEARLY -> anchoredDates(anchorDateMillis, 12, from, to)
            Recurrence.EVERY_6_MONTHS -> anchoredDates(anchorDateMillis, 6, from, to)
            Recurrence.EVERY_2_YEARS -> anchoredDates(anchorDateMillis, 24, from, to)
        }
    }

    private fun monthlyDates(dayOfMonth: Int, from: Long, to: Long): List<Long> {
        val out = ArrayList<Long>()
        var monthStart = DateUtils.startOfMonth(from)
        while (monthStart <= to) {
            val y = DateUtils.year(monthStart)
            val m = DateUtils.month(monthStart)
            // A dayOfMonth past the month end is clamped: 31 in a 30-day month falls on day 30.
            val day = dayOfMonth.coerceAtMost(DateUtils.daysInMonth(y, m))
            val candidate = DateUtils.dateFromParts(y, m, day)
            if (candidate in from..to) out += candidate
            monthStart = DateUtils.addMonths(monthStart, 1)
        }
        return out
    }

    /**
     * Dates before the anchor are never produced, and an anchor after to yields an empty list.
     * intervalMonths must be positive or the loops never end; occurrenceDates passes only 6, 12 or
     * 24.
     */
    private fun anchoredDates(anchorMillis: Long, intervalMonths: Int, from: Long, to: Long): List<Long> {
        val out = ArrayList<Long>()
        // Начинаем с якоря; двигаемся к первому вхождению >= from, потом фиксированным шагом.
        var current = DateUtils.startOfDay(anchorMillis)
        // Each date is counted from the anchor, so a day cut short by a short month comes back.
        val anchor = current
        var step = 0
        // For an anchor in month 1 with step 6 and from in month 8, step 1 gives month 7, which is
        // still before from, and step 2 gives month 13.
        if (current < from) {
            // Перепрыгиваем вперёд до первого вхождения >= from.
            while (current < from) current = DateUtils.addMonths(anchor, ++step * intervalMonths)
        }
        while (current <= to) {
            if (current >= from) out += current
            current = DateUtils.addMonths(anchor, ++step * intervalMonths)
        }
        return out
    }
}
