/*
 * Builds a one-time transaction from the given fields, with a fresh random UUID as its id and the
 * current time as its creation stamp. It stores the transaction's entity through the repository's
 * DAO, then hands the same transaction to SpendingEngine with the repository's spending actions.
 */
package com.dalritor.app.data

import com.dalritor.app.data.db.toEntity
import com.dalritor.app.domain.DateUtils
import com.dalritor.app.domain.OneTimeTransaction
import com.dalritor.app.domain.SpendingEngine
import java.math.BigDecimal
import java.util.UUID

internal class AddOneTimeAction(
    private val title: String,
    private val amount: BigDecimal,
    private val dateMillis: Long,
    private val isIncome: Boolean,
    private val category: String,
    private val note: String,
    private val repository: FinanceRepository
) {
    suspend operator fun invoke() {
        val now = DateUtils.nowMillis()
        // The date goes through DateUtils.startOfDay instead of being stored exactly as passed.
        val tx = OneTimeTransaction(
            id          = UUID.randomUUID().toString(),
            title       = title,
            amount      = amount,
            dateMillis  = DateUtils.startOfDay(dateMillis),
            isIncome    = isIncome,
            category    = category,
            note        = note,
            createdAtMillis = now
        )
        // The insert runs before the engine sync, so if the insert throws, no spending action is
        // synced.
        repository.dao.insertOneTime(tx.toEntity())
        SpendingEngine.syncOneTimeTransaction(tx, repository.spendingActions)
    }
}
