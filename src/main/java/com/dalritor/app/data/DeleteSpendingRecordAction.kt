/*
 * Deletes a spending record by passing it, along with the repository's spending actions, to
 * SpendingEngine, which does all the work.
 */
package com.dalritor.app.data

import com.dalritor.app.domain.SpendingEngine
import com.dalritor.app.domain.SpendingRecord

internal class DeleteSpendingRecordAction(
    private val record: SpendingRecord,
    private val repository: FinanceRepository
) {
    suspend operator fun invoke() {
        SpendingEngine.deleteSpendingRecord(record, repository.spendingActions)
    }
}
