/*
 * Models the root of a backup snapshot: an export time, read and written through
 * SnapshotDateSerializer, plus one list for each kind of record.
 */
package com.dalritor.app.data.backup

import kotlinx.serialization.Serializable

/**
 * exportedAt has no default, so decoding fails without it; absent list keys become empty lists,
 * but an absent spending key stays null, unlike an empty spending list.
 */
@Serializable
data class SnapshotDTO(
    @Serializable(with = SnapshotDateSerializer::class) val exportedAt: Long,
    val incomes: List<IncomeDTO> = emptyList(),
    val expenses: List<ExpenseDTO> = emptyList(),
    val installments: List<InstallmentDTO> = emptyList(),
    val budgets: List<BudgetDTO> = emptyList(),
    val oneTime: List<OneTimeDTO> = emptyList(),
    val goals: List<GoalDTO> = emptyList(),
    val shopping: List<ShoppingDTO> = emptyList(),
    // Необязательный раздел: если ключа в файле нет, остаётся null.
    val spending: List<SpendingDTO>? = null,
)
