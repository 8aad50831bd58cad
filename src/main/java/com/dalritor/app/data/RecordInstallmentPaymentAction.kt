/*
 * Records a payment of the given amount against an installment plan by delegating to
 * SpendingEngine with the repository's spending actions; the amount is not checked here.
 */
package com.dalritor.app.data

import com.dalritor.app.domain.InstallmentPlan
import com.dalritor.app.domain.SpendingEngine
import java.math.BigDecimal

internal class RecordInstallmentPaymentAction(
    private val plan: InstallmentPlan,
    private val amount: BigDecimal,
    private val repository: FinanceRepository
) {
    suspend operator fun invoke() {
        SpendingEngine.recordInstallmentPayment(plan, amount, repository.spendingActions)
    }
}
