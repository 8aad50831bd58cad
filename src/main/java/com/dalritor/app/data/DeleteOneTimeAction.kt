/*
 * Removes a one-time transaction: SpendingEngine first undoes its spending actions, then the DAO
 * deletes the stored row by its id.
 */
package com.dalritor.app.data

import com.dalritor.app.domain.OneTimeTransaction
import com.dalritor.app.domain.SpendingEngine

internal class DeleteOneTimeAction(
    private val tx: OneTimeTransaction,
    private val repository: FinanceRepository
) {
    suspend operator fun invoke() {
        SpendingEngine.removeOneTimeTransaction(tx, repository.spendingActions)
        repository.dao.deleteOneTime(tx.id)
    }
}
