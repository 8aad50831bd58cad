/*
 * Converts each of the eight Room entity types to its domain model and back. Each conversion
 * copies the listed fields one to one, with no defaults, checks or calculation. Each pair passes
 * the same fields in the same order in both directions, so the mapping stays symmetric. Adding a
 * column means changing both functions of its pair.
 */
package com.dalritor.app.data.db

import com.dalritor.app.data.db.entity.FixedExpenseEntity
import com.dalritor.app.data.db.entity.FlexibleBudgetEntity
import com.dalritor.app.data.db.entity.IncomeEntity
import com.dalritor.app.data.db.entity.InstallmentEntity
import com.dalritor.app.data.db.entity.OneTimeEntity
import com.dalritor.app.data.db.entity.SavingsGoalEntity
import com.dalritor.app.data.db.entity.ShoppingItemEntity
import com.dalritor.app.data.db.entity.SpendingRecordEntity
import com.dalritor.app.domain.FixedExpense
import com.dalritor.app.domain.FlexibleBudget
import com.dalritor.app.domain.Income
import com.dalritor.app.domain.InstallmentPlan
import com.dalritor.app.domain.OneTimeTransaction
import com.dalritor.app.domain.SavingsGoal
import com.dalritor.app.domain.ShoppingItem
import com.dalritor.app.domain.SpendingRecord

/**
 * Arguments are positional, so they must follow each constructor's parameter order. Swapping two
 * fields of the same type, such as anchorDateMillis and createdAtMillis if they share a type,
 * would still compile and silently move data between them.
 */
fun IncomeEntity.toDomain() = Income(id, title, amount, dayOfMonth, category, recurrenceRaw, anchorDateMillis, isActive, createdAtMillis)
fun Income.toEntity() = IncomeEntity(id, title, amount, dayOfMonth, category, recurrenceRaw, anchorDateMillis, isActive, createdAtMillis)
/**
 * The three reserve fields copy as they are. Because the DAO also writes reservedAmount on its
 * own, inserting a domain object read before that write would put back the older reservedAmount.
 */
fun FixedExpenseEntity.toDomain() = FixedExpense(id, title, amount, dayOfMonth, category, recurrenceRaw, anchorDateMillis, isActive, monthlyReserveEnabled, monthlyReserveAmount, reservedAmount, createdAtMillis)
fun FixedExpense.toEntity() = FixedExpenseEntity(id, title, amount, dayOfMonth, category, recurrenceRaw, anchorDateMillis, isActive, monthlyReserveEnabled, monthlyReserveAmount, reservedAmount, createdAtMillis)
/**
 * The domain name InstallmentPlan differs from InstallmentEntity. paidAmount is also changed on
 * its own by the DAO, so the same stale-copy caution applies.
 */
fun InstallmentEntity.toDomain() = InstallmentPlan(id, title, monthlyPayment, totalAmount, paidAmount, startDateMillis, endDateMillis, isActive, createdAtMillis)
fun InstallmentPlan.toEntity() = InstallmentEntity(id, title, monthlyPayment, totalAmount, paidAmount, startDateMillis, endDateMillis, isActive, createdAtMillis)
/**
 * spentAmount is likewise updated on its own by the DAO.
 */
fun FlexibleBudgetEntity.toDomain() = FlexibleBudget(id, title, totalAmount, spentAmount, startDateMillis, endDateMillis, category, createdAtMillis)
fun FlexibleBudget.toEntity() = FlexibleBudgetEntity(id, title, totalAmount, spentAmount, startDateMillis, endDateMillis, category, createdAtMillis)
fun OneTimeEntity.toDomain() = OneTimeTransaction(id, title, amount, dateMillis, isIncome, category, note, createdAtMillis)
fun OneTimeTransaction.toEntity() = OneTimeEntity(id, title, amount, dateMillis, isIncome, category, note, createdAtMillis)
fun SavingsGoalEntity.toDomain() = SavingsGoal(id, title, targetAmount, savedAmount, targetDateMillis, plannedMonthly, createdAtMillis)
fun SavingsGoal.toEntity() = SavingsGoalEntity(id, title, targetAmount, savedAmount, targetDateMillis, plannedMonthly, createdAtMillis)
/**
 * totalPrice is copied as stored and is not recomputed from quantity and unitPrice.
 */
fun ShoppingItemEntity.toDomain() = ShoppingItem(id, name, quantity, unitPrice, totalPrice, isPurchased, purchasedAtMillis, budgetCategory, createdAtMillis)
fun ShoppingItem.toEntity() = ShoppingItemEntity(id, name, quantity, unitPrice, totalPrice, isPurchased, purchasedAtMillis, budgetCategory, createdAtMillis)
/**
 * category and budgetCategory are two separate fields, each copied to its own counterpart.
 */
fun SpendingRecordEntity.toDomain() = SpendingRecord(id, title, amount, dateMillis, category, budgetCategory, isPlanned, note, createdAtMillis)
fun SpendingRecord.toEntity() = SpendingRecordEntity(id, title, amount, dateMillis, category, budgetCategory, isPlanned, note, createdAtMillis)
