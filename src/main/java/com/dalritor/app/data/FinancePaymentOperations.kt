package com.dalritor.app.data

import com.dalritor.app.domain.FixedExpense
import com.dalritor.app.domain.InstallmentPlan
import com.dalritor.app.domain.ShoppingItem
import com.dalritor.app.domain.SpendingRecord
import java.math.BigDecimal

/**
 * Runs the payment actions for FinanceRepository, which passes itself as ops from inside its
 * guards, so the actions' DAO and spendingActions writes are not checked a second time.
 */
object FinancePaymentOperations {
    suspend fun toggleInstallmentPayment(ops: FinanceRepository, plan: InstallmentPlan, amount: BigDecimal?) =
        ToggleInstallmentPaymentAction(plan, amount, ops)()

    suspend fun addOneTimeTransaction(
        ops: FinanceRepository,
        title: String,
        amount: BigDecimal,
        dateMillis: Long,
        isIncome: Boolean,
        category: String,
        note: String,
    ) = AddOneTimeAction(title, amount, dateMillis, isIncome, category, note, ops)()

    suspend fun toggleShoppingPurchased(ops: FinanceRepository, item: ShoppingItem, totalPrice: BigDecimal?) =
        ToggleShoppingPurchasedAction(item, totalPrice, ops)()

    suspend fun toggleReserveContribution(ops: FinanceRepository, expense: FixedExpense, amount: BigDecimal?) =
        ToggleReserveContributionAction(expense, amount, ops)()

    suspend fun recordReserveContribution(ops: FinanceRepository, expense: FixedExpense, amount: BigDecimal) =
        RecordReserveContributionAction(expense, amount, ops)()

    suspend fun recordInstallmentPayment(ops: FinanceRepository, plan: InstallmentPlan, amount: BigDecimal) =
        RecordInstallmentPaymentAction(plan, amount, ops)()

    suspend fun undoInstallmentPayment(ops: FinanceRepository, record: SpendingRecord, plan: InstallmentPlan) =
        UndoInstallmentPaymentAction(record, plan, ops)()
}
