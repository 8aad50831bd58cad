/*
 * A command object that holds an installment plan and an optional amount. Invoking it passes both,
 * with the repository's spending actions, to SpendingEngine.toggleInstallmentPayment.
 */
package com.dalritor.app.data

import com.dalritor.app.domain.InstallmentPlan
import com.dalritor.app.domain.SpendingEngine
import java.math.BigDecimal

/** Отметка взноса по рассрочке. */
class ToggleInstallmentPaymentAction(
    private val plan: InstallmentPlan,
    private val amount: BigDecimal?,
    private val repository: FinanceRepository,
) {
    suspend operator fun invoke() {
        SpendingEngine.toggleInstallmentPayment(plan, amount, repository.spendingActions)
    }
}
