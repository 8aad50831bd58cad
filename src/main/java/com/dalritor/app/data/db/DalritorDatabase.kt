/*
 * Declares the Room database over eight entity tables and registers Converters so BigDecimal
 * columns are stored as text. All data access goes through the one DAO it exposes.
 */
package com.dalritor.app.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.dalritor.app.data.db.entity.FixedExpenseEntity
import com.dalritor.app.data.db.entity.FlexibleBudgetEntity
import com.dalritor.app.data.db.entity.IncomeEntity
import com.dalritor.app.data.db.entity.InstallmentEntity
import com.dalritor.app.data.db.entity.OneTimeEntity
import com.dalritor.app.data.db.entity.SavingsGoalEntity
import com.dalritor.app.data.db.entity.ShoppingItemEntity
import com.dalritor.app.data.db.entity.SpendingRecordEntity

@Database(
    entities = [IncomeEntity::class, FixedExpenseEntity::class, InstallmentEntity::class, FlexibleBudgetEntity::class, OneTimeEntity::class, SavingsGoalEntity::class, ShoppingItemEntity::class, SpendingRecordEntity::class],
    version = 1,
    exportSchema = true
)
/**
 * Registered at database level, so this applies to every entity and DAO here: any BigDecimal field
 * or query parameter, such as the amounts in the DAO's update queries, goes through Converters.
 */
@TypeConverters(Converters::class)
abstract class DalritorDatabase : RoomDatabase() {
    abstract fun financeDao(): FinanceDao
}
