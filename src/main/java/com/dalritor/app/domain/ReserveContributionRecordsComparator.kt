package com.dalritor.app.domain

import java.util.Comparator

// Orders spending records by date, newest first.
class ReserveContributionRecordsComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val aVal = (a as SpendingRecord).dateMillis
        val bVal = (b as SpendingRecord).dateMillis
        // Swapped arguments sort newest first; a null or non-SpendingRecord argument throws.
        return compareValues(bVal, aVal)
    }
}
