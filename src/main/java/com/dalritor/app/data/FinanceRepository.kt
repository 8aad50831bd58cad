/*
 * Keeps the app's finance data in a DAO-backed store. It gives the UI observable lists, forwards
 * calculations to the domain engines, and handles backup and sync. Each add, edit or delete runs
 * through a guard. The guard asks the current HouseholdAccess for permission first and calls
 * notifyMutation after the write. The class also implements SpendingActions with raw DAO calls and
 * hands itself to SpendingEngine and FinancePaymentOperations. Their compound writes then happen
 * inside a single guard. Sync, backup and the calculation methods take no guard.
 */
package com.dalritor.app.data

import android.content.Context
import com.dalritor.app.data.backup.BackupRepository
import com.dalritor.app.data.db.FinanceDao
import com.dalritor.app.data.db.toDomain
import com.dalritor.app.data.db.toEntity
import com.dalritor.app.data.sync.DalritorSyncRepository
import com.dalritor.app.domain.AnalyticsEngine
import com.dalritor.app.domain.BudgetCalculator
import com.dalritor.app.domain.BudgetSnapshot
import com.dalritor.app.domain.CalendarEvent
import com.dalritor.app.domain.DateUtils
import com.dalritor.app.domain.FixedExpense
import com.dalritor.app.domain.FlexibleBudget
import com.dalritor.app.domain.Income
import com.dalritor.app.domain.InstallmentPlan
import com.dalritor.app.domain.OneTimeTransaction
import com.dalritor.app.domain.PeriodSummary
import com.dalritor.app.domain.Recurrence
import com.dalritor.app.domain.RecurrenceEngine
import com.dalritor.app.domain.SavingsGoal
import com.dalritor.app.domain.ShoppingItem
import com.dalritor.app.domain.SpendingActions
import com.dalritor.app.domain.SpendingEngine
import com.dalritor.app.domain.SpendingRecord
import com.dalritor.app.domain.WeekPulseSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.io.File
import java.io.FileNotFoundException
import java.math.BigDecimal
import java.util.UUID

/**
 * The household gate starts as LocalHouseholdAccess and can be swapped later; every guarded call
 * reads whichever instance is current at the moment it runs.
 */
class FinanceRepository(
    internal val dao: FinanceDao,
    private val backupRepository: BackupRepository,
    private val syncRepository: DalritorSyncRepository,
    private var householdAccess: HouseholdAccess = LocalHouseholdAccess,
) : SpendingActions {
    /**
     * Replaces the gate used by all later guarded calls; calls already past their permission check
     * keep the instance they began with for notifyMutation only if it was not swapped in between.
     */
    fun attachHouseholdAccess(access: HouseholdAccess) {
        householdAccess = access
    }

    /**
     * The permission check runs before the block, so an exception from it stops the write.
     * notifyMutation runs inside also, so it fires only when the block returns normally and is
     * skipped if the block throws.
     */
    private suspend fun <T> guardAdd(block: suspend () -> T): T {
        householdAccess.ensureCanAdd()
        return block().also { householdAccess.notifyMutation() }
    }

    private suspend fun <T> guardEdit(block: suspend () -> T): T {
        householdAccess.ensureCanEdit()
        return block().also { householdAccess.notifyMutation() }
    }

    private suspend fun <T> guardDelete(block: suspend () -> T): T {
        householdAccess.ensureCanDelete()
        return block().also { householdAccess.notifyMutation() }
    }

    /**
     * Runs without any guard. Shopping checkmarks are reconciled through spendingActions first,
     * then household data is pulled, so no permission check or notifyMutation applies to writes
     * made here.
     */
    suspend fun onAppResume() {
        SpendingEngine.syncShoppingCheckmarks(dao.getAllShopping().map { it.toDomain() }, spendingActions)
        householdAccess.pullIfSignedIn()
    }

    /**
     * Each flow maps every DAO emission to domain objects; map adds no caching, so each collector
     * repeats the conversion.
     */
    val incomes: Flow<List<Income>> = dao.observeIncomes().map { it.map { e -> e.toDomain() } }
    val expenses: Flow<List<FixedExpense>> = dao.observeExpenses().map { it.map { e -> e.toDomain() } }
    val installments: Flow<List<InstallmentPlan>> = dao.observeInstallments().map { it.map { e -> e.toDomain() } }
    val budgets: Flow<List<FlexibleBudget>> = dao.observeBudgets().map { it.map { e -> e.toDomain() } }
    val oneTime: Flow<List<OneTimeTransaction>> = dao.observeOneTime().map { it.map { e -> e.toDomain() } }
    val goals: Flow<List<SavingsGoal>> = dao.observeGoals().map { it.map { e -> e.toDomain() } }
    val shopping: Flow<List<ShoppingItem>> = dao.observeShopping().map { it.map { e -> e.toDomain() } }
    val spending: Flow<List<SpendingRecord>> = dao.observeSpending().map { it.map { e -> e.toDomain() } }

    /**
     * The annotation only declares the checked exception for Java callers; Kotlin callers are not
     * forced to handle it.
     */
    @Throws(FileNotFoundException::class)
    suspend fun saveLocalBackup(context: Context, appSettings: AppSettings): File =
        backupRepository.saveToDocuments(context, appSettings)

    suspend fun exportBackupJson(): String = backupRepository.exportJson()

    /**
     * Takes plain lists rather than the flows above, so callers pass whatever latest values they
     * have combined.
     */
    fun computeSnapshot(
        incomes: List<Income>,
        expenses: List<FixedExpense>,
        budgets: List<FlexibleBudget>,
        oneTime: List<OneTimeTransaction>,
        spending: List<SpendingRecord>,
    ): BudgetSnapshot = BudgetCalculator.snapshot(incomes, expenses, budgets, oneTime, spending)

    fun computePeriodSummary(
        incomes: List<Income>,
        expenses: List<FixedExpense>,
        oneTime: List<OneTimeTransaction>,
        spending: List<SpendingRecord>,
        budgets: List<FlexibleBudget>,
        installments: List<InstallmentPlan>,
        period: AnalyticsEngine.Period,
    ): PeriodSummary = AnalyticsEngine.summary(
        incomes, expenses, oneTime, spending, budgets, installments, period,
    )

    fun computeWeekPulse(
        spending: List<SpendingRecord>,
        budgets: List<FlexibleBudget>,
        includeInstallments: Boolean,
        weekStartsOnMonday: Boolean,
    ): WeekPulseSummary = AnalyticsEngine.weekPulse(
        spending, budgets, includeInstallments, weekStartsOnMonday,
    )

    /**
     * The id is a fresh random UUID on every call, so calling twice creates two separate incomes.
     */
    suspend fun addIncome(title: String, amount: BigDecimal, dayOfMonth: Int, category: String = "Зарплата", recurrence: Recurrence = Recurrence.MONTHLY) {
        guardAdd {
            val now = DateUtils.nowMillis()
            // The day is clamped, for example 0 becomes 1 and 45 becomes 31. The same now value is
            // passed twice along with true; these arguments are positional, so check Income's
            // parameter order before changing them.
            dao.insertIncome(
                Income(
                    UUID.randomUUID().toString(),
                    title,
                    amount,
                    dayOfMonth.coerceIn(1, 31),
                    category,
                    recurrence.rawValue,
                    now,
                    true,
                    now,
                ).toEntity(),
            )
        }
    }

    suspend fun deleteIncome(id: String) {
        guardDelete { dao.deleteIncome(id) }
    }

    suspend fun addExpense(
        title: String,
        amount: BigDecimal,
        dayOfMonth: Int,
        category: String = "Другое",
        recurrence: Recurrence = Recurrence.MONTHLY,
    ) {
        guardAdd {
            val now = DateUtils.nowMillis()
            // The same clamp and timestamp pattern as addIncome, except the last timestamp is
            // passed by name as createdAtMillis.
            dao.insertExpense(
                FixedExpense(
                    UUID.randomUUID().toString(),
                    title,
                    amount,
                    dayOfMonth.coerceIn(1, 31),
                    category,
                    recurrence.rawValue,
                    now,
                    true,
                    createdAtMillis = now,
                ).toEntity(),
            )
        }
    }

    suspend fun deleteExpense(id: String) {
        guardDelete { dao.deleteExpense(id) }
    }

    suspend fun addInstallment(title: String, monthlyPayment: BigDecimal, totalAmount: BigDecimal, endDateMillis: Long) {
        guardAdd {
            val now = DateUtils.nowMillis()
            // A new plan starts with BigDecimal.ZERO in the slot after totalAmount and uses now
            // twice. All arguments are positional and must follow InstallmentPlan's constructor
            // order.
            dao.insertInstallment(
                InstallmentPlan(
                    UUID.randomUUID().toString(),
                    title,
                    monthlyPayment,
                    totalAmount,
                    BigDecimal.ZERO,
                    now,
                    endDateMillis,
                    true,
                    now,
                ).toEntity(),
            )
        }
    }

    suspend fun deleteInstallment(id: String) {
        guardDelete { dao.deleteInstallment(id) }
    }

    suspend fun toggleInstallmentPayment(plan: InstallmentPlan, amount: BigDecimal? = null) {
        // FinancePaymentOperations receives this repository and writes through it. The whole
        // toggle counts as one edit with one notifyMutation.
        guardEdit { FinancePaymentOperations.toggleInstallmentPayment(this, plan, amount) }
    }

    suspend fun addBudget(
        title: String,
        totalAmount: BigDecimal,
        startDateMillis: Long,
        endDateMillis: Long,
        category: String = "Еда",
    ) {
        guardAdd {
            val now = DateUtils.nowMillis()
            // spentAmount starts at zero, and the start and end dates are stored exactly as given,
            // with no check that the end falls after the start.
            dao.insertBudget(
                FlexibleBudget(
                    id = UUID.randomUUID().toString(),
                    title = title,
                    totalAmount = totalAmount,
                    spentAmount = BigDecimal.ZERO,
                    startDateMillis = startDateMillis,
                    endDateMillis = endDateMillis,
                    category = category,
                    createdAtMillis = now,
                ).toEntity(),
            )
        }
    }

    suspend fun deleteBudget(id: String) {
        guardDelete { dao.deleteBudget(id) }
    }

    suspend fun addOneTime(
        title: String,
        amount: BigDecimal,
        dateMillis: Long,
        isIncome: Boolean,
        category: String = "Другое",
        note: String = "",
    ) {
        guardAdd {
            // Passes this as ops, so the helper's writes go through this class's unguarded
            // SpendingActions methods inside this single add guard.
            FinancePaymentOperations.addOneTimeTransaction(
                ops = this,
                title = title,
                amount = amount,
                dateMillis = dateMillis,
                isIncome = isIncome,
                category = category,
                note = note,
            )
        }
    }

    suspend fun deleteOneTime(tx: OneTimeTransaction) {
        guardDelete {
            // The engine runs before the row is deleted, so any lookup it makes through
            // spendingActions still finds the transaction.
            SpendingEngine.removeOneTimeTransaction(tx, spendingActions)
            dao.deleteOneTime(tx.id)
        }
    }

    suspend fun addGoal(title: String, targetAmount: BigDecimal) {
        guardAdd {
            val now = DateUtils.nowMillis()
            // A goal starts with a zero saved amount and two positional nulls, in SavingsGoal's
            // constructor order.
            dao.insertGoal(
                SavingsGoal(
                    UUID.randomUUID().toString(),
                    title,
                    targetAmount,
                    BigDecimal.ZERO,
                    null,
                    null,
                    now,
                ).toEntity(),
            )
        }
    }

    suspend fun deleteGoal(id: String) {
        guardDelete { dao.deleteGoal(id) }
    }

    suspend fun addShoppingItem(name: String, budgetCategory: String = "Еда") {
        guardAdd {
            val now = DateUtils.nowMillis()
            // New items start as a single unpriced, unpurchased unit; prices are filled in later
            // by toggleShoppingPurchased or saveShopping.
            dao.insertShopping(
                ShoppingItem(
                    id = UUID.randomUUID().toString(),
                    name = name,
                    quantity = 1,
                    unitPrice = null,
                    totalPrice = null,
                    isPurchased = false,
                    budgetCategory = budgetCategory,
                    createdAtMillis = now,
                ).toEntity(),
            )
        }
    }

    suspend fun toggleShoppingPurchased(item: ShoppingItem, totalPrice: BigDecimal?) {
        guardEdit { FinancePaymentOperations.toggleShoppingPurchased(this, item, totalPrice) }
    }

    suspend fun deleteShopping(id: String) {
        guardDelete { dao.deleteShopping(id) }
    }

    suspend fun clearAllData() {
        // Treated as a delete, so clearing everything needs delete permission and triggers one
        // notifyMutation.
        guardDelete { dao.clearAll() }
    }

// ─── Единый учёт трат ─────────────────────────────────────────────────────

    suspend fun recordSpending(
        title: String,
        amount: BigDecimal,
        category: String,
        budgetCategory: String?,
        budgetTitle: String? = null,
        isPlanned: Boolean,
    ) {
        guardAdd {
            // The engine performs all of its writes through spendingActions, so however many rows
            // it touches, they sit behind one add check.
            SpendingEngine.record(
                actions = spendingActions,
                title = title,
                amount = amount,
                category = category,
                budgetCategory = budgetCategory,
                budgetTitle = budgetTitle,
                isPlanned = isPlanned,
            )
        }
    }

// ─── Редактирование ───────────────────────────────────────────────────────

    suspend fun saveIncome(income: Income) {
        // Edits reuse the insert calls with the object's existing id instead of a separate update
        // call.
        guardEdit { dao.insertIncome(income.toEntity()) }
    }

    suspend fun saveExpense(expense: FixedExpense) {
        guardEdit { dao.insertExpense(expense.toEntity()) }
    }

    suspend fun saveInstallment(plan: InstallmentPlan) {
        guardEdit { dao.insertInstallment(plan.toEntity()) }
    }

    suspend fun saveBudget(budget: FlexibleBudget) {
        guardEdit { dao.insertBudget(budget.toEntity()) }
    }

    suspend fun saveGoal(goal: SavingsGoal) {
        guardEdit { dao.insertGoal(goal.toEntity()) }
    }

    suspend fun saveShopping(item: ShoppingItem) {
        guardEdit { dao.insertShopping(item.toEntity()) }
    }

    suspend fun updateOneTime(tx: OneTimeTransaction) {
        guardEdit {
            // The row is saved before the engine syncs, so the engine reads the new amount and
            // date of the transaction.
            dao.insertOneTime(tx.toEntity())
            SpendingEngine.syncOneTimeTransaction(tx, spendingActions)
        }
    }

    suspend fun deleteSpendingRecord(record: SpendingRecord) {
        // This public overload takes the whole record and is guarded. The SpendingActions override
        // below takes only an id and deletes without a guard.
        guardDelete {
            SpendingEngine.deleteSpendingRecord(record, spendingActions)
        }
    }

    suspend fun toggleReserveContribution(expense: FixedExpense, amount: BigDecimal? = null) {
        guardEdit { FinancePaymentOperations.toggleReserveContribution(this, expense, amount) }
    }

    suspend fun recordReserveContribution(expense: FixedExpense, amount: BigDecimal) {
        guardEdit { FinancePaymentOperations.recordReserveContribution(this, expense, amount) }
    }

    suspend fun recordInstallmentPayment(plan: InstallmentPlan, amount: BigDecimal) {
        guardEdit { FinancePaymentOperations.recordInstallmentPayment(this, plan, amount) }
    }

    suspend fun undoInstallmentPayment(record: SpendingRecord, plan: InstallmentPlan) {
        // Undoing a payment needs delete permission, while toggling or recording a payment needs
        // only edit permission.
        guardDelete { FinancePaymentOperations.undoInstallmentPayment(this, record, plan) }
    }

    /**
     * Exposes this instance as the SpendingActions handed to the engines. It is read only inside
     * methods, which run after construction, so the self-reference is already set.
     */
    internal val spendingActions: SpendingActions = this

    /**
     * No household guard applies here; canPush is passed straight to the sync layer, which handles
     * conflict retries.
     */
    suspend fun pushSync(userId: String, authToken: String, canPush: Boolean = true) {
        syncRepository.pushWithConflictRetry(userId, authToken, canPush)
    }

    suspend fun pullSync(userId: String, authToken: String, autoOnly: Boolean = false) {
        // The pulled snapshot is imported through backupRepository, so restoring from sync and
        // restoring from a backup share one import path.
        syncRepository.pull(userId, authToken, autoOnly) { backupRepository.importSnapshot(it) }
    }

    fun calendarEvents(
        incomes: List<Income>,
        expenses: List<FixedExpense>,
        oneTime: List<OneTimeTransaction>,
        fromMillis: Long,
        toMillis: Long,
    ): List<CalendarEvent> = RecurrenceEngine.events(incomes, expenses, oneTime, fromMillis, toMillis)

    /**
     * The SpendingActions implementation from here down calls the DAO directly, with no permission
     * check and no notifyMutation. Its callers are the engines inside already guarded methods,
     * plus onAppResume.
     */
    override suspend fun getSpendingRecords(): List<SpendingRecord> =
        dao.getAllSpending().map { it.toDomain() }

    override suspend fun getBudgets(): List<FlexibleBudget> =
        dao.getAllBudgets().map { it.toDomain() }

    override suspend fun getShoppingItems(): List<ShoppingItem> =
        dao.getAllShopping().map { it.toDomain() }

    override suspend fun getOneTimeTransactions(): List<OneTimeTransaction> =
        dao.getAllOneTime().map { it.toDomain() }

    override suspend fun insertSpendingRecord(record: SpendingRecord) {
        dao.insertSpending(record.toEntity())
    }

    override suspend fun deleteSpendingRecord(id: String) {
        dao.deleteSpending(id)
    }

    override suspend fun deleteOneTime(id: String) {
        dao.deleteOneTime(id)
    }

    override suspend fun updateBudgetSpentAmount(id: String, spentAmount: BigDecimal) {
        dao.updateBudgetSpentAmount(id, spentAmount)
    }

    override suspend fun updateShoppingItem(item: ShoppingItem) {
        // An item update goes through the same insert call that saveShopping uses, keyed by the
        // item's id.
        dao.insertShopping(item.toEntity())
    }

    override suspend fun updateInstallmentPaidAmount(id: String, paidAmount: BigDecimal) {
        // Only the stored amount column is changed; the rest of the plan row stays untouched.
        dao.updateInstallmentPaidAmount(id, paidAmount)
    }

    override suspend fun updateExpenseReservedAmount(id: String, reservedAmount: BigDecimal) {
        dao.updateExpenseReservedAmount(id, reservedAmount)
    }
}
