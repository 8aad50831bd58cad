/*
 * Contract for reading and changing spending records, budgets, shopping items and one-time
 * transactions, with reads returning whole lists and updates addressing entries by string id.
 */
package com.dalritor.app.domain

import java.math.BigDecimal

interface SpendingActions {
    /**
     * Every member is a suspend function, so callers must invoke it from a coroutine or another
     * suspend function.
     */
    suspend fun getSpendingRecords(): List<SpendingRecord>
    suspend fun getBudgets(): List<FlexibleBudget>
    suspend fun insertSpendingRecord(record: SpendingRecord)
    suspend fun deleteSpendingRecord(id: String)
    suspend fun updateBudgetSpentAmount(id: String, spentAmount: BigDecimal)
    suspend fun getShoppingItems(): List<ShoppingItem>
    suspend fun updateShoppingItem(item: ShoppingItem)
    suspend fun getOneTimeTransactions(): List<OneTimeTransaction>
    suspend fun deleteOneTime(id: String)
    suspend fun updateExpenseReservedAmount(id: String, reservedAmount: BigDecimal)
    suspend fun updateInstallmentPaidAmount(id: String, paidAmount: BigDecimal)
}
