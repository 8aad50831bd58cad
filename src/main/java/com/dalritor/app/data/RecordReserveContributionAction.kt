/*
 * Records a reserve contribution of the given amount for a fixed expense, passing both with the
 * repository's spending actions to SpendingEngine, which does all the work.
 */
package com.dalritor.app.data

import com.dalritor.app.domain.FixedExpense
import com.dalritor.app.domain.SpendingEngine
import java.math.BigDecimal

internal class RecordReserveContributionAction(
    private val expense: FixedExpense,
    private val amount: BigDecimal,
    private val repository: FinanceRepository
) {
    suspend operator fun invoke() {
        SpendingEngine.recordReserveContribution(expense, amount, repository.spendingActions)
    }
}
