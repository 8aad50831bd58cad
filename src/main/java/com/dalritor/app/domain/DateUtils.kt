/*
 * Converts epoch milliseconds to calendar dates in the system default time zone and back, so
 * callers can shift, compare and bound dates by days, months and years. Apart from nowMillis,
 * every method that returns millis yields local midnight of the resulting date, so the input's
 * time of day is dropped. The zone is read once, when the object is first used, so a later change
 * of the device zone goes unseen.
 */
package com.dalritor.app.domain

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** Работа с датами на миллисеках в системном часовом поясе. */
object DateUtils {
    private val zone: ZoneId = ZoneId.systemDefault()

    fun nowMillis(): Long = Instant.now().toEpochMilli()

    fun startOfDay(millis: Long = nowMillis()): Long =
        LocalDate.ofInstant(Instant.ofEpochMilli(millis), zone)
            .atStartOfDay(zone).toInstant().toEpochMilli()

    /**
     * Time of day is dropped: adding 1 day to 15:30 on the 3rd gives midnight of the 4th.
     */
    fun addDays(millis: Long, days: Int): Long =
        LocalDate.ofInstant(Instant.ofEpochMilli(millis), zone)
            .plusDays(days.toLong()).atStartOfDay(zone).toInstant().toEpochMilli()

    /**
     * Overlong days clamp: January 31 plus one month gives midnight of February 28, or 29 in a
     * leap year.
     */
    fun addMonths(millis: Long, months: Int): Long =
        LocalDate.ofInstant(Instant.ofEpochMilli(millis), zone)
            .plusMonths(months.toLong()).atStartOfDay(zone).toInstant().toEpochMilli()

    fun addYears(millis: Long, years: Int): Long =
        LocalDate.ofInstant(Instant.ofEpochMilli(millis), zone)
            .plusYears(years.toLong()).atStartOfDay(zone).toInstant().toEpochMilli()

    /**
     * Compares dates, not instants: 23:00 on the 1st to 01:00 on the 2nd gives 1; an earlier end
     * gives a negative count.
     */
    fun daysBetween(startMillis: Long, endMillis: Long): Int {
        val a = LocalDate.ofInstant(Instant.ofEpochMilli(startMillis), zone)
        val b = LocalDate.ofInstant(Instant.ofEpochMilli(endMillis), zone)
        return ChronoUnit.DAYS.between(a, b).toInt()
    }

    /**
     * Counts complete months only: January 31 to February 28 gives 0.
     */
    fun monthsBetween(startMillis: Long, endMillis: Long): Int {
        val a = LocalDate.ofInstant(Instant.ofEpochMilli(startMillis), zone)
        val b = LocalDate.ofInstant(Instant.ofEpochMilli(endMillis), zone)
        return ChronoUnit.MONTHS.between(a, b).toInt()
    }

    fun isSameDay(a: Long, b: Long): Boolean = startOfDay(a) == startOfDay(b)

    /** Границы календарного месяца. */
    fun startOfMonth(millis: Long): Long =
        LocalDate.ofInstant(Instant.ofEpochMilli(millis), zone)
            .withDayOfMonth(1).atStartOfDay(zone).toInstant().toEpochMilli()

    /**
     * Returns midnight starting the last day, so times later that day fall past this value.
     */
    fun endOfMonth(millis: Long): Long {
        val d = LocalDate.ofInstant(Instant.ofEpochMilli(millis), zone)
        return d.withDayOfMonth(d.lengthOfMonth()).atStartOfDay(zone).toInstant().toEpochMilli()
    }

    /** Границы календарного года. */
    fun startOfYear(millis: Long): Long =
        LocalDate.ofInstant(Instant.ofEpochMilli(millis), zone)
            .withDayOfMonth(1).withMonth(1).atStartOfDay(zone).toInstant().toEpochMilli()

    fun endOfYear(millis: Long): Long =
        LocalDate.ofInstant(Instant.ofEpochMilli(millis), zone)
            .withMonth(12).withDayOfMonth(31).atStartOfDay(zone).toInstant().toEpochMilli()

    fun daysInMonth(year: Int, month: Int): Int = YearMonth.of(year, month).lengthOfMonth()

    fun year(millis: Long): Int = LocalDate.ofInstant(Instant.ofEpochMilli(millis), zone).year
    fun month(millis: Long): Int = LocalDate.ofInstant(Instant.ofEpochMilli(millis), zone).monthValue
    fun dayOfMonth(millis: Long): Int = LocalDate.ofInstant(Instant.ofEpochMilli(millis), zone).dayOfMonth

    /**
     * The day is clamped into the month: 31 in April becomes the 30th, 0 becomes 1.
     */
    fun dateFromParts(year: Int, month: Int, day: Int): Long =
        LocalDate.of(year, month, day.coerceIn(1, daysInMonth(year, month)))
            .atStartOfDay(zone).toInstant().toEpochMilli()
}
