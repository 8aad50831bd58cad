/*
 * Merges every repository data flow with two pieces of local selection state (overview period and
 * calendar month) and two sync flags into one FinanceUiState stream. Each emission recomputes the
 * derived figures: snapshot, period summary, week pulse and the chosen month's calendar events.
 * User actions go to the repository in viewModelScope coroutines, and the repository's flows then
 * carry the changes back through uiState. The push and pull sync calls also drive isSyncing and
 * syncError, which feed into the same state.
 */
package com.dalritor.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalritor.app.DalritorApplication
import com.dalritor.app.data.AppSettings
import com.dalritor.app.data.FinanceRepository
import com.dalritor.app.data.sync.DalritorSyncRepository
import com.dalritor.app.domain.AnalyticsEngine
import com.dalritor.app.domain.DateUtils
import com.dalritor.app.domain.FixedExpense
import com.dalritor.app.domain.FlexibleBudget
import com.dalritor.app.domain.Income
import com.dalritor.app.domain.InstallmentPlan
import com.dalritor.app.domain.OneTimeTransaction
import com.dalritor.app.domain.SavingsGoal
import com.dalritor.app.domain.ShoppingItem
import com.dalritor.app.domain.SpendingEngine
import com.dalritor.app.domain.SpendingRecord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.math.BigDecimal

class FinanceViewModel(
    application: Application,
    internal val repository: FinanceRepository,
    private val syncRepository: DalritorSyncRepository,
    val appSettings: AppSettings
) : AndroidViewModel(application) {

    /**
     * The selected overview period feeds into uiState, so changing it recomputes the period
     * summary on the next emission.
     */
    private val _overviewPeriod = MutableStateFlow(AnalyticsEngine.Period.MONTH)
    val overviewPeriod: StateFlow<AnalyticsEngine.Period> = _overviewPeriod.asStateFlow()

    /**
     * Holds the start of the month the calendar shows, beginning with the current month; the month
     * buttons move it, and uiState works out that month's bounds from it.
     */
    private val _calendarMonthMillis = MutableStateFlow(DateUtils.startOfMonth(DateUtils.nowMillis()))
    val calendarMonthMillis: StateFlow<Long> = _calendarMonthMillis.asStateFlow()

    /**
     * Null means no error. pushSync and pullSync clear it when they start and set it to the thrown
     * exception's message on failure, and that message can itself be null. pullSyncQuiet never
     * touches it.
     */
    private val _syncError = MutableStateFlow<String?>(null)
    val syncError: StateFlow<String?> = _syncError.asStateFlow()

    /**
     * True only while pushSync or pullSync is running; pullSyncQuiet leaves it unchanged.
     */
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    // Ten sources exceed the five-flow combine, so each half is packed into a list and unpacked below;
    // the two sync flags are combined beside them.
    @Suppress("UNCHECKED_CAST")
    val uiState: StateFlow<FinanceUiState> = combine(
        combine(
            repository.incomes,
            repository.expenses,
            repository.installments,
            repository.budgets,
            repository.oneTime
        ) { incomes, expenses, installments, budgets, oneTime ->
            listOf(incomes, expenses, installments, budgets, oneTime)
        },
        combine(
            repository.goals,
            repository.shopping,
            repository.spending,
            _overviewPeriod,
            _calendarMonthMillis
        ) { goals, shopping, spending, period, calendarMonth ->
            listOf(goals, shopping, spending, period, calendarMonth)
        },
        _syncError,
        _isSyncing
    ) { firstHalf, secondHalf, syncError, isSyncing ->
        val incomes = firstHalf[0] as List<Income>
        // These indices must follow the order in which each list was packed above. If either side
        // is reordered, a value lands under the wrong type, and the unchecked List casts only fail
        // later, when an element is used.
        val expenses = firstHalf[1] as List<FixedExpense>
        val installments = firstHalf[2] as List<InstallmentPlan>
        val budgets = firstHalf[3] as List<FlexibleBudget>
        val oneTime = firstHalf[4] as List<OneTimeTransaction>
        val goals = secondHalf[0] as List<SavingsGoal>
        val shopping = secondHalf[1] as List<ShoppingItem>
        val spending = secondHalf[2] as List<SpendingRecord>
        val period = secondHalf[3] as AnalyticsEngine.Period
        val calendarMonth = secondHalf[4] as Long

        // The derived values below are recomputed on every emission from any of the combined
        // sources, including changes to the sync flags and the calendar month.
        val snapshot = repository.computeSnapshot(incomes, expenses, budgets, oneTime, spending)
        val summary = repository.computePeriodSummary(incomes, expenses, oneTime, spending, budgets, installments, period)
        // The two settings are read with .value at computation time and are not combined sources,
        // so a settings change only shows up in weekPulse the next time some combined source
        // emits.
        val weekPulse = repository.computeWeekPulse(
            spending,
            budgets,
            appSettings.pulseIncludeInstallments.value,
            appSettings.weekStartsOnMonday.value
        )
        // Only events between the first and last moment of the selected month are requested. For
        // example, after one prevCalendarMonth from the current month, they cover the whole
        // previous month.
        val monthStart = DateUtils.startOfMonth(calendarMonth)
        val monthEnd = DateUtils.endOfMonth(calendarMonth)
        val calendarEvents = repository.calendarEvents(incomes, expenses, oneTime, monthStart, monthEnd)
        FinanceUiState(
            incomes = incomes,
            expenses = expenses,
            installments = installments,
            budgets = budgets,
            oneTime = oneTime,
            goals = goals,
            shopping = shopping,
            spending = spending,
            snapshot = snapshot,
            periodSummary = summary,
            weekPulse = weekPulse,
            overviewPeriod = period,
            calendarMonthMillis = calendarMonth,
            calendarEvents = calendarEvents,
            syncStatus = syncRepository.syncStatus,
            syncError = syncError,
            isSyncing = isSyncing
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), FinanceUiState())

    /**
     * The repository's resume work runs once when the view model is created; onAppResume repeats
     * it on later resumes.
     */
    init {
        viewModelScope.launch { repository.onAppResume() }
    }

    fun onAppResume() {
        viewModelScope.launch { repository.onAppResume() }
    }

    /**
     * Does nothing when the caller reports being signed in or cloud sync is off. Any failure of
     * the backup is caught and dropped, so the caller gets no result.
     */
    fun performAutoBackupIfNeeded(isPlumSignedIn: Boolean) {
        if (isPlumSignedIn || !appSettings.cloudSyncEnabled.value) return
        viewModelScope.launch {
            runCatching { repository.saveLocalBackup(getApplication(), appSettings) }
        }
    }

    /**
     * Reports the absolute path of the backup file that was written, or the failure wrapped in
     * Result; the callback runs inside the launched coroutine.
     */
    fun saveLocalBackup(onResult: (Result<String>) -> Unit) {
        viewModelScope.launch {
            onResult(runCatching { repository.saveLocalBackup(getApplication(), appSettings).absolutePath })
        }
    }

    /**
     * Builds the full backup JSON only to report its length in characters, not bytes.
     */
    fun exportBackupJsonSize(onResult: (Result<Int>) -> Unit) {
        viewModelScope.launch {
            onResult(runCatching { repository.exportBackupJson().length })
        }
    }

    fun setOverviewPeriod(period: AnalyticsEngine.Period) {
        _overviewPeriod.value = period
    }

    /**
     * Same as changeCalendarMonth(-1); nextCalendarMonth matches changeCalendarMonth(1).
     */
    fun prevCalendarMonth() {
        _calendarMonthMillis.value = DateUtils.addMonths(_calendarMonthMillis.value, -1)
    }

    fun nextCalendarMonth() {
        _calendarMonthMillis.value = DateUtils.addMonths(_calendarMonthMillis.value, 1)
    }

    fun changeCalendarMonth(delta: Int) {
        _calendarMonthMillis.value = DateUtils.addMonths(_calendarMonthMillis.value, delta)
    }

    /**
     * Each of these add, save and delete wrappers returns the launched Job, so a caller can wait
     * for it or ignore it. The result reaches the screen through the repository flows, not through
     * a return value.
     */
    fun addIncome(title: String, amount: BigDecimal, day: Int) =
        viewModelScope.launch { repository.addIncome(title, amount, day) }

    fun addExpense(title: String, amount: BigDecimal, day: Int) =
        viewModelScope.launch { repository.addExpense(title, amount, day) }

    fun addInstallment(title: String, monthly: BigDecimal, total: BigDecimal, endMillis: Long) =
        viewModelScope.launch { repository.addInstallment(title, monthly, total, endMillis) }

    fun addBudget(title: String, total: BigDecimal, start: Long, end: Long, category: String) =
        viewModelScope.launch { repository.addBudget(title, total, start, end, category) }

    fun addGoal(title: String, target: BigDecimal) =
        viewModelScope.launch { repository.addGoal(title, target) }

    fun addShopping(name: String) =
        viewModelScope.launch { repository.addShoppingItem(name) }

    /**
     * Category and note have defaults, so callers may pass just title, amount, date and direction.
     */
    fun addOneTime(
        title: String,
        amount: BigDecimal,
        dateMillis: Long,
        isIncome: Boolean,
        category: String = "Другое",
        note: String = ""
    ) = viewModelScope.launch {
        repository.addOneTime(title, amount, dateMillis, isIncome, category, note)
    }

    /**
     * A non-null budgetCategory ties the spending to a budget, and budgetTitle is optional.
     * isPlanned has no default, so every caller must say whether the spending was planned.
     */
    fun recordSpending(
        title: String,
        amount: BigDecimal,
        category: String,
        budgetCategory: String?,
        budgetTitle: String? = null,
        isPlanned: Boolean
    ) = viewModelScope.launch {
        repository.recordSpending(title, amount, category, budgetCategory, budgetTitle, isPlanned)
    }

    fun saveIncome(income: Income) = viewModelScope.launch { repository.saveIncome(income) }
    fun saveExpense(expense: FixedExpense) = viewModelScope.launch { repository.saveExpense(expense) }
    fun saveInstallment(plan: InstallmentPlan) = viewModelScope.launch { repository.saveInstallment(plan) }
    fun saveBudget(budget: FlexibleBudget) = viewModelScope.launch { repository.saveBudget(budget) }
    fun saveGoal(goal: SavingsGoal) = viewModelScope.launch { repository.saveGoal(goal) }
    fun saveShopping(item: ShoppingItem) = viewModelScope.launch { repository.saveShopping(item) }
    fun updateOneTime(tx: OneTimeTransaction) = viewModelScope.launch { repository.updateOneTime(tx) }

    /**
     * Saves a copy of the passed goal with only savedAmount replaced, so every other field is
     * stored exactly as the caller's copy has it.
     */
    fun updateGoalSavedAmount(goal: SavingsGoal, saved: BigDecimal) =
        viewModelScope.launch {
            repository.saveGoal(goal.copy(savedAmount = saved))
        }

    /**
     * With a null amount, the repository decides what amount the toggle uses.
     */
    fun toggleReserve(expense: FixedExpense, amount: BigDecimal? = null) =
        viewModelScope.launch { repository.toggleReserveContribution(expense, amount) }

    fun recordReserveContribution(expense: FixedExpense, amount: BigDecimal) =
        viewModelScope.launch { repository.recordReserveContribution(expense, amount) }

    fun toggleInstallment(plan: InstallmentPlan, amount: BigDecimal? = null) =
        viewModelScope.launch { repository.toggleInstallmentPayment(plan, amount) }

    fun recordInstallmentPayment(plan: InstallmentPlan, amount: BigDecimal) =
        viewModelScope.launch { repository.recordInstallmentPayment(plan, amount) }

    fun undoInstallmentPayment(record: SpendingRecord, plan: InstallmentPlan) =
        viewModelScope.launch { repository.undoInstallmentPayment(record, plan) }

    fun deleteSpending(record: SpendingRecord) =
        viewModelScope.launch { repository.deleteSpendingRecord(record) }

    fun toggleShopping(item: ShoppingItem, price: BigDecimal?) =
        viewModelScope.launch { repository.toggleShoppingPurchased(item, price) }

    fun deleteOneTime(tx: OneTimeTransaction) = viewModelScope.launch { repository.deleteOneTime(tx) }
    fun deleteIncome(id: String) = viewModelScope.launch { repository.deleteIncome(id) }
    fun deleteExpense(id: String) = viewModelScope.launch { repository.deleteExpense(id) }
    fun deleteInstallment(id: String) = viewModelScope.launch { repository.deleteInstallment(id) }
    fun deleteBudget(id: String) = viewModelScope.launch { repository.deleteBudget(id) }
    fun deleteGoal(id: String) = viewModelScope.launch { repository.deleteGoal(id) }
    fun deleteShopping(id: String) = viewModelScope.launch { repository.deleteShopping(id) }
    fun clearAllData() = viewModelScope.launch { repository.clearAllData() }

    /**
     * Records purchases as a bank SMS would report them: against an active budget of the same
     * category when there is one, otherwise as unplanned spending.
     */
    fun injectTestSms() = viewModelScope.launch {
        // Only active budgets count, so an expired budget of the same category does not make a
        // purchase planned.
        val budgets = repository.getBudgets().filter { it.isActive() }
        listOf(
            Triple("Пятёрочка", BigDecimal("1247.50"), "Еда"),
            Triple("Кофе Хауз", BigDecimal("320"), "Еда"),
            Triple("Яндекс Такси", BigDecimal("456"), "Транспорт"),
        ).forEach { (title, amount, category) ->
            val planned = budgets.any { it.category == category }
            // For example, with an active budget of category "Еда", the first two purchases are
            // recorded as planned with budgetCategory "Еда". The taxi purchase stays unplanned,
            // with a null budgetCategory, unless an active "Транспорт" budget exists. budgetTitle
            // is always null here.
            repository.recordSpending(title, amount, category, category.takeIf { planned }, null, planned)
        }
    }

    /**
     * The flags are set before the push and reset after runCatching, so isSyncing returns to false
     * whether the push succeeds or fails. canPush is passed to the repository unchanged.
     */
    fun pushSync(userId: String, authToken: String, canPush: Boolean = true) {
        viewModelScope.launch {
            _isSyncing.value = true
            _syncError.value = null
            runCatching {
                repository.pushSync(userId, authToken, canPush)
            }.onFailure { _syncError.value = it.message }
            _isSyncing.value = false
        }
    }

    fun pullSync(userId: String, authToken: String) {
        viewModelScope.launch {
            _isSyncing.value = true
            _syncError.value = null
            runCatching {
                repository.pullSync(userId, authToken)
            }.onFailure { _syncError.value = it.message }
            _isSyncing.value = false
        }
    }

    /**
     * Pulls with the repository's third argument set to true and swallows any failure, without
     * touching isSyncing or syncError, so the UI shows no progress or error for it.
     */
    fun pullSyncQuiet(userId: String, authToken: String) {
        viewModelScope.launch {
            runCatching {
                repository.pullSync(userId, authToken, true)
            }
        }
    }

    /**
     * Reads the current uiState.value rather than collecting it. Until the first combined
     * emission, that value is the empty default FinanceUiState. Because of WhileSubscribed(5_000),
     * once no one has collected for five seconds, the value stops updating.
     */
    fun todaySpending(): List<SpendingRecord> = SpendingEngine.todayRecords(uiState.value.spending)

    /**
     * Reads the same uiState.value snapshot as todaySpending, with the same staleness when nothing
     * is collecting.
     */
    fun todayBudgetSpent(): BigDecimal = SpendingEngine.todayBudgetSpent(uiState.value.spending)

    companion object {
        // Dependencies come from the application-level DalritorApplication, so every view model
        // built here shares the same repository, sync repository and settings.
        fun create(application: Application): FinanceViewModel {
            val app = DalritorApplication.from(application)
            return FinanceViewModel(
                application = app,
                repository = app.financeRepository,
                syncRepository = app.syncRepository,
                appSettings = app.appSettings
            )
        }
    }
}
