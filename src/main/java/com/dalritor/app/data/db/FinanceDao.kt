/*
 * Defines every Room query over the eight finance tables, one block per table with the same shape:
 * a Flow for live observation, a one-shot suspend read with the same ordering, an upsert, a
 * full-table wipe and a delete by id. Three tables also get a single-column update, so a running
 * total can change without rewriting the whole row. Room re-emits an observe flow when its table
 * changes, so writes made through the suspend methods reach observers with no extra wiring.
 * clearAll and inTransaction group several writes into one transaction.
 */
package com.dalritor.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.dalritor.app.data.db.entity.FixedExpenseEntity
import com.dalritor.app.data.db.entity.FlexibleBudgetEntity
import com.dalritor.app.data.db.entity.IncomeEntity
import com.dalritor.app.data.db.entity.InstallmentEntity
import com.dalritor.app.data.db.entity.OneTimeEntity
import com.dalritor.app.data.db.entity.SavingsGoalEntity
import com.dalritor.app.data.db.entity.ShoppingItemEntity
import com.dalritor.app.data.db.entity.SpendingRecordEntity

import java.math.BigDecimal

import kotlinx.coroutines.flow.Flow

@Dao
interface FinanceDao {
    /**
     * observeIncomes and getAllIncomes share one query, so live and one-shot reads list incomes in
     * the same order, dayOfMonth ascending. Ties have no defined order.
     */
    @Query("SELECT * FROM incomes ORDER BY dayOfMonth") fun observeIncomes(): Flow<List<IncomeEntity>>
    @Query("SELECT * FROM incomes ORDER BY dayOfMonth") suspend fun getAllIncomes(): List<IncomeEntity>
    /**
     * REPLACE makes this an upsert: a row that conflicts on a key is removed and the new one is
     * written, so every column takes the entity's values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertIncome(entity: IncomeEntity)
    @Query("DELETE FROM incomes") suspend fun clearIncomes()
    /**
     * An id that matches no row deletes nothing and raises no error.
     */
    @Query("DELETE FROM incomes WHERE id = :id") suspend fun deleteIncome(id: String)

    @Query("SELECT * FROM fixed_expenses ORDER BY dayOfMonth") fun observeExpenses(): Flow<List<FixedExpenseEntity>>
    @Query("SELECT * FROM fixed_expenses ORDER BY dayOfMonth") suspend fun getAllExpenses(): List<FixedExpenseEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertExpense(entity: FixedExpenseEntity)
    @Query("DELETE FROM fixed_expenses") suspend fun clearExpenses()
    @Query("DELETE FROM fixed_expenses WHERE id = :id") suspend fun deleteExpense(id: String)
    /**
     * Changes only reservedAmount and leaves the rest of the row as it is. The amount is bound
     * through Converters as a plain string, so 12.50 is written as 12.50, not 12.5. An unknown id
     * updates nothing.
     */
    @Query("UPDATE fixed_expenses SET reservedAmount = :amount WHERE id = :id") suspend fun updateExpenseReservedAmount(id: String, amount: BigDecimal)

    @Query("SELECT * FROM installments ORDER BY startDateMillis") fun observeInstallments(): Flow<List<InstallmentEntity>>
    @Query("SELECT * FROM installments ORDER BY startDateMillis") suspend fun getAllInstallments(): List<InstallmentEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertInstallment(entity: InstallmentEntity)
    @Query("DELETE FROM installments") suspend fun clearInstallments()
    @Query("DELETE FROM installments WHERE id = :id") suspend fun deleteInstallment(id: String)
    /**
     * Same single-column pattern, writing paidAmount only.
     */
    @Query("UPDATE installments SET paidAmount = :amount WHERE id = :id") suspend fun updateInstallmentPaidAmount(id: String, amount: BigDecimal)

    @Query("SELECT * FROM budgets ORDER BY startDateMillis") fun observeBudgets(): Flow<List<FlexibleBudgetEntity>>
    @Query("SELECT * FROM budgets ORDER BY startDateMillis") suspend fun getAllBudgets(): List<FlexibleBudgetEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertBudget(entity: FlexibleBudgetEntity)
    @Query("DELETE FROM budgets") suspend fun clearBudgets()
    @Query("DELETE FROM budgets WHERE id = :id") suspend fun deleteBudget(id: String)
    @Query("UPDATE budgets SET spentAmount = :amount WHERE id = :id") suspend fun updateBudgetSpentAmount(id: String, amount: BigDecimal)

    /**
     * Descending dateMillis puts the latest transactions first.
     */
    @Query("SELECT * FROM one_time_transactions ORDER BY dateMillis DESC") fun observeOneTime(): Flow<List<OneTimeEntity>>
    @Query("SELECT * FROM one_time_transactions ORDER BY dateMillis DESC") suspend fun getAllOneTime(): List<OneTimeEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertOneTime(entity: OneTimeEntity)
    @Query("DELETE FROM one_time_transactions") suspend fun clearOneTime()
    @Query("DELETE FROM one_time_transactions WHERE id = :id") suspend fun deleteOneTime(id: String)

    /**
     * Ascending targetDateMillis puts the nearest target date first.
     */
    @Query("SELECT * FROM savings_goals ORDER BY targetDateMillis") fun observeGoals(): Flow<List<SavingsGoalEntity>>
    @Query("SELECT * FROM savings_goals ORDER BY targetDateMillis") suspend fun getAllGoals(): List<SavingsGoalEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertGoal(entity: SavingsGoalEntity)
    @Query("DELETE FROM savings_goals") suspend fun clearGoals()
    @Query("DELETE FROM savings_goals WHERE id = :id") suspend fun deleteGoal(id: String)

    /**
     * Ordered by creation time, newest first, not by purchase time.
     */
    @Query("SELECT * FROM shopping_items ORDER BY createdAtMillis DESC") fun observeShopping(): Flow<List<ShoppingItemEntity>>
    @Query("SELECT * FROM shopping_items ORDER BY createdAtMillis DESC") suspend fun getAllShopping(): List<ShoppingItemEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertShopping(entity: ShoppingItemEntity)
    @Query("DELETE FROM shopping_items") suspend fun clearShopping()
    @Query("DELETE FROM shopping_items WHERE id = :id") suspend fun deleteShopping(id: String)

    @Query("SELECT * FROM spending_records ORDER BY dateMillis DESC") fun observeSpending(): Flow<List<SpendingRecordEntity>>
    @Query("SELECT * FROM spending_records ORDER BY dateMillis DESC") suspend fun getAllSpending(): List<SpendingRecordEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertSpending(entity: SpendingRecordEntity)
    @Query("DELETE FROM spending_records") suspend fun clearSpending()
    @Query("DELETE FROM spending_records WHERE id = :id") suspend fun deleteSpending(id: String)

    /**
     * Runs in one transaction, so either all eight tables end up empty or, if any delete fails,
     * none of them are cleared.
     */
    @Transaction suspend fun clearAll() {
        clearIncomes(); clearExpenses(); clearInstallments(); clearBudgets(); clearOneTime(); clearGoals(); clearShopping(); clearSpending()
    }

    /**
     * Runs [block] in one transaction, so a failure midway rolls back every write it made.
     */
    @Transaction suspend fun inTransaction(block: suspend () -> Unit) = block()
}
