/*
 * A command object that binds one spending record to an installment plan. Invoking it forwards
 * both, with the repository's spending actions, to SpendingEngine.undoInstallmentPayment.
 */
package com.dalritor.app.data

import com.dalritor.app.domain.InstallmentPlan
import com.dalritor.app.domain.SpendingEngine
import com.dalritor.app.domain.SpendingRecord

/** Отмена оплаты взноса по рассрочке. */
class UndoInstallmentPaymentAction(
    private val record: SpendingRecord,
    private val plan: InstallmentPlan,
    private val repository: FinanceRepository,
) {
    suspend operator fun invoke() {
        SpendingEngine.undoInstallmentPayment(record, plan, repository.spendingActions)
    }
}
