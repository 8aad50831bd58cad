/*
 * A command object that holds a fixed expense and an optional amount. Invoking it passes both,
 * with the repository's spending actions, to SpendingEngine.toggleReserveContribution, which does
 * all the work.
 */
package com.dalritor.app.data

import com.dalritor.app.domain.FixedExpense
import com.dalritor.app.domain.SpendingEngine
import java.math.BigDecimal

/** Отметка взноса в накопительный резерв. */
class ToggleReserveContributionAction(
    private val expense: FixedExpense,
    private val amount: BigDecimal?,
    private val repository: FinanceRepository,
) {
    suspend operator fun invoke() {
        SpendingEngine.toggleReserveContribution(expense, amount, repository.spendingActions)
    }
}
