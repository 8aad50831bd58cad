/*
 * Maps each repeat interval to a stored raw string and to full and short Russian labels, and
 * parses stored strings back into an interval.
 */
package com.dalritor.app.domain

enum class Recurrence(val rawValue: String) {
    MONTHLY("monthly"),
    EVERY_6_MONTHS("every6Months"),
    YEARLY("yearly"),
    EVERY_2_YEARS("every2Years");

    val label: String get() = when (this) {
        MONTHLY -> "Каждый месяц"
        EVERY_6_MONTHS -> "Раз в полгода"
        YEARLY -> "Раз в год"
        EVERY_2_YEARS -> "Раз в 2 года"
    }

    val shortLabel: String get() = when (this) {
        MONTHLY -> "мес."
        EVERY_6_MONTHS -> "6 мес."
        YEARLY -> "год"
        EVERY_2_YEARS -> "2 года"
    }

    companion object {
        /**
         * Match on rawValue is exact and case-sensitive, and any unmatched string falls back to
         * MONTHLY, so "weekly" or "Yearly" both give MONTHLY.
         */
        fun fromRaw(raw: String): Recurrence =
            entries.firstOrNull { it.rawValue == raw } ?: MONTHLY
    }
}
