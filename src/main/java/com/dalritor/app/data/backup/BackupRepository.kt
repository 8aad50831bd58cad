/*
 * Converts the whole finance database into a serializable snapshot, restores the database from
 * one, and writes a snapshot as JSON to a file. Export reads each table through the DAO, maps
 * every row to a DTO whose money fields are strings from MoneyFormat.decimalString, and gathers
 * the lists into a SnapshotDTO stamped with the current time. Import goes the other way inside one
 * DAO transaction: it clears all tables, then parses each DTO back into an entity with a newly
 * generated id. exportJson and importJson only add JSON encoding or decoding around these two
 * methods. saveToDocuments chains exportJson, a file write and an update of the last-backup date.
 */
package com.dalritor.app.data.backup

import android.content.Context
import com.dalritor.app.data.AppSettings
import com.dalritor.app.data.db.FinanceDao
import com.dalritor.app.data.db.entity.FixedExpenseEntity
import com.dalritor.app.data.db.entity.FlexibleBudgetEntity
import com.dalritor.app.data.db.entity.IncomeEntity
import com.dalritor.app.data.db.entity.InstallmentEntity
import com.dalritor.app.data.db.entity.OneTimeEntity
import com.dalritor.app.data.db.entity.SavingsGoalEntity
import com.dalritor.app.data.db.entity.ShoppingItemEntity
import com.dalritor.app.data.db.entity.SpendingRecordEntity
import com.dalritor.app.domain.DateUtils
import com.dalritor.app.domain.MoneyFormat
import kotlinx.serialization.json.Json
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID

/**
 * The repository holds no state beyond the DAO and the Json instance. ignoreUnknownKeys lets
 * decoding accept snapshots with keys that SnapshotDTO does not declare, and prettyPrint makes the
 * exported text indented rather than a single line.
 */
class BackupRepository(
    private val dao: FinanceDao,
    private val json: Json = Json { ignoreUnknownKeys = true; prettyPrint = true },
) {
    // Each table is read with its own DAO call. None of the DTO constructors below receives a row
    // id, so ids never leave the database.
    suspend fun exportSnapshot(): SnapshotDTO {
        // This is read once, before any table is read, so the snapshot carries a single export
        // time no matter how long the reads take.
        val nowMillis = DateUtils.nowMillis()
        val incomes = dao.getAllIncomes().map {
            IncomeDTO(it.title, MoneyFormat.decimalString(it.amount), it.dayOfMonth, it.category, it.recurrenceRaw, it.anchorDateMillis, it.isActive)
        }
        // Optional money fields such as monthlyReserveAmount stay null rather than being
        // formatted; only amounts that are present go through decimalString.
        val expenses = dao.getAllExpenses().map {
            ExpenseDTO(
                it.title,
                MoneyFormat.decimalString(it.amount),
                it.dayOfMonth,
                it.category,
                it.recurrenceRaw,
                it.anchorDateMillis,
                it.isActive,
                it.monthlyReserveEnabled,
                it.monthlyReserveAmount?.let(MoneyFormat::decimalString),
                MoneyFormat.decimalString(it.reservedAmount),
            )
        }
        val installments = dao.getAllInstallments().map {
            InstallmentDTO(
                it.title,
                MoneyFormat.decimalString(it.monthlyPayment),
                MoneyFormat.decimalString(it.totalAmount),
                MoneyFormat.decimalString(it.paidAmount),
                it.startDateMillis,
                it.endDateMillis,
                it.isActive,
            )
        }
        val budgets = dao.getAllBudgets().map {
            BudgetDTO(
                it.title,
                MoneyFormat.decimalString(it.totalAmount),
                MoneyFormat.decimalString(it.spentAmount),
                it.startDateMillis,
                it.endDateMillis,
                it.category,
            )
        }
        val oneTime = dao.getAllOneTime().map {
            OneTimeDTO(it.title, MoneyFormat.decimalString(it.amount), it.dateMillis, it.isIncome, it.category, it.note)
        }
        val goals = dao.getAllGoals().map {
            GoalDTO(
                it.title,
                MoneyFormat.decimalString(it.targetAmount),
                MoneyFormat.decimalString(it.savedAmount),
                it.targetDateMillis,
                it.plannedMonthly?.let(MoneyFormat::decimalString),
            )
        }
        val shopping = dao.getAllShopping().map {
            ShoppingDTO(it.name, it.quantity, it.unitPrice?.let(MoneyFormat::decimalString), it.totalPrice?.let(MoneyFormat::decimalString), it.isPurchased, it.budgetCategory)
        }
        // Spending is the only record type whose DTO carries its own creation time; import uses
        // that value again instead of the import time.
        val spending = dao.getAllSpending().map {
            SpendingDTO(it.title, MoneyFormat.decimalString(it.amount), it.dateMillis, it.category, it.budgetCategory, it.isPlanned, it.note, it.createdAtMillis)
        }
        return SnapshotDTO(
            nowMillis,
            incomes = incomes,
            expenses = expenses,
            installments = installments,
            budgets = budgets,
            oneTime = oneTime,
            goals = goals,
            shopping = shopping,
            spending = spending,
        )
    }

    // The output is the format that importJson reads back, since both use the same serializer and
    // Json instance.
    suspend fun exportJson(): String = json.encodeToString(SnapshotDTO.serializer(), exportSnapshot())

    suspend fun importSnapshot(snapshot: SnapshotDTO) = dao.inTransaction {
        // Everything is cleared first, so importing replaces the current data rather than merging
        // with it; running the same snapshot twice does not duplicate rows. Clearing and inserting
        // share one transaction, so an import that fails midway leaves the current data as it was.
        dao.clearAll()
        // One timestamp is shared by every row inserted below except spending records, which keep
        // createdAt from the snapshot.
        val now = DateUtils.nowMillis()
        // Every row gets a new random UUID, so ids after an import never match those before it.
        // Money strings have any comma replaced by a dot before MoneyFormat.parse, so "12,50" is
        // parsed as "12.50". dayOfMonth is clamped to 1..31, so 0 becomes 1 and 40 becomes 31.
        for (dto in snapshot.incomes) {
            dao.insertIncome(
                IncomeEntity(
                    UUID.randomUUID().toString(),
                    dto.title,
                    MoneyFormat.parse(dto.amount.replace(",", ".")),
                    dto.dayOfMonth.coerceIn(1, 31),
                    dto.category,
                    dto.recurrenceRaw,
                    dto.anchorDate,
                    dto.isActive,
                    now,
                ),
            )
        }
        // A null monthlyReserveAmount stays null, while reservedAmount is always present and
        // always parsed.
        for (dto in snapshot.expenses) {
            dao.insertExpense(
                FixedExpenseEntity(
                    UUID.randomUUID().toString(),
                    dto.title,
                    MoneyFormat.parse(dto.amount.replace(",", ".")),
                    dto.dayOfMonth.coerceIn(1, 31),
                    dto.category,
                    dto.recurrenceRaw,
                    dto.anchorDate,
                    dto.isActive,
                    dto.monthlyReserveEnabled,
                    dto.monthlyReserveAmount?.let { MoneyFormat.parse(it.replace(",", ".")) },
                    MoneyFormat.parse(dto.reservedAmount.replace(",", ".")),
                    now,
                ),
            )
        }
        // Unlike incomes and expenses, installments have no clamping: the start and end dates and
        // all three amounts are copied exactly as the snapshot gives them.
        for (dto in snapshot.installments) {
            dao.insertInstallment(
                InstallmentEntity(
                    UUID.randomUUID().toString(),
                    dto.title,
                    MoneyFormat.parse(dto.monthlyPayment.replace(",", ".")),
                    MoneyFormat.parse(dto.totalAmount.replace(",", ".")),
                    MoneyFormat.parse(dto.paidAmount.replace(",", ".")),
                    dto.startDate,
                    dto.endDate,
                    dto.isActive,
                    now,
                ),
            )
        }
        for (dto in snapshot.budgets) {
            dao.insertBudget(
                FlexibleBudgetEntity(
                    UUID.randomUUID().toString(),
                    dto.title,
                    MoneyFormat.parse(dto.totalAmount.replace(",", ".")),
                    MoneyFormat.parse(dto.spentAmount.replace(",", ".")),
                    dto.startDate,
                    dto.endDate,
                    dto.category,
                    now,
                ),
            )
        }
        for (dto in snapshot.oneTime) {
            dao.insertOneTime(
                OneTimeEntity(
                    UUID.randomUUID().toString(),
                    dto.title,
                    MoneyFormat.parse(dto.amount.replace(",", ".")),
                    dto.date,
                    dto.isIncome,
                    dto.category,
                    dto.note,
                    now,
                ),
            )
        }
        // A null plannedMonthly stays null; the target and saved amounts are always parsed.
        for (dto in snapshot.goals) {
            dao.insertGoal(
                SavingsGoalEntity(
                    UUID.randomUUID().toString(),
                    dto.title,
                    MoneyFormat.parse(dto.targetAmount.replace(",", ".")),
                    MoneyFormat.parse(dto.savedAmount.replace(",", ".")),
                    dto.targetDate,
                    dto.plannedMonthly?.let { MoneyFormat.parse(it.replace(",", ".")) },
                    now,
                ),
            )
        }
        // Quantity is raised to at least 1, so a stored 0 or -3 becomes 1. The literal null
        // argument is written for every item regardless of what the snapshot holds.
        for (dto in snapshot.shopping) {
            dao.insertShopping(
                ShoppingItemEntity(
                    UUID.randomUUID().toString(),
                    dto.name,
                    dto.quantity.coerceAtLeast(1),
                    dto.unitPrice?.let { MoneyFormat.parse(it.replace(",", ".")) },
                    dto.totalPrice?.let { MoneyFormat.parse(it.replace(",", ".")) },
                    dto.isPurchased,
                    null,
                    dto.budgetCategory,
                    now,
                ),
            )
        }
        // orEmpty lets a snapshot whose spending list is null import with no spending records
        // instead of failing on that field.
        for (dto in snapshot.spending.orEmpty()) {
            dao.insertSpending(
                SpendingRecordEntity(
                    UUID.randomUUID().toString(),
                    dto.title,
                    MoneyFormat.parse(dto.amount.replace(",", ".")),
                    dto.date,
                    dto.category,
                    dto.budgetCategory,
                    dto.isPlanned,
                    dto.note,
                    dto.createdAt,
                ),
            )
        }
    }

    // Decoding finishes before importSnapshot starts, so malformed JSON throws here before
    // clearAll runs and the existing data stays in place.
    suspend fun importJson(data: String) {
        val snapshot = json.decodeFromString(SnapshotDTO.serializer(), data)
        importSnapshot(snapshot)
    }

    @Throws(FileNotFoundException::class)
    suspend fun saveToDocuments(context: Context, appSettings: AppSettings): File {
        // A single file in the app's private files directory. Each save overwrites the previous
        // backup.
        val file = File(context.filesDir, "dalritor-backup.json")
        // The snapshot is built and encoded completely before the file is touched, so an export
        // that throws leaves the previous backup file as it was.
        val payload = exportJson()
        file.writeText(payload)
        // The last-backup date is recorded only after writeText returns, so a write that throws
        // leaves the previous date stored.
        appSettings.setLastBackupDate(DateUtils.nowMillis())
        return file
    }
}
