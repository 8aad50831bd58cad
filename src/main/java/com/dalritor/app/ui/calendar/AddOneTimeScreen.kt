/*
 * Compose form that creates or edits one dated one-time income or expense. The fields start from
 * the existing transaction, whose stored note SpendingEngine splits into user text, a budget title
 * and a planned flag, or from defaults for a new entry. For expenses dated today or earlier, it
 * also asks whether the spend comes from the plan and which active budget it draws on, and an
 * effect picks a budget automatically. On save, the note is re-encoded when needed and passed to
 * updateOneTime or addOneTime, then the sheet is dismissed.
 */
package com.dalritor.app.ui.calendar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.dalritor.app.domain.DateUtils
import com.dalritor.app.domain.MoneyInput
import com.dalritor.app.domain.OneTimeTransaction
import com.dalritor.app.domain.SpendingEngine
import com.dalritor.app.ui.components.FormDeleteButton
import com.dalritor.app.ui.components.FormLabeledRow
import com.dalritor.app.ui.components.FormSection
import com.dalritor.app.ui.components.formatMoney
import com.dalritor.app.ui.theme.DalritorColors
import com.dalritor.app.ui.components.DalritorFormSheet
import com.dalritor.app.ui.viewmodel.FinanceViewModel
import java.math.BigDecimal

/**
 * The first entry of each list is the default category. Switching the type resets the category to
 * the first entry of the other list.
 */
internal val expenseCategories = listOf("Покупки", "Жильё", "Здоровье", "Развлечения", "Другое")
internal val incomeCategories = listOf("Зарплата", "Фриланс", "Подарки", "Другое")

@Composable
fun AddOneTimeScreen(
    viewModel: FinanceViewModel,
    preselectedDateMillis: Long,
    existing: OneTimeTransaction? = null,
    canDelete: Boolean = true,
    onDismiss: () -> Unit
) {
    val state by viewModel.uiState.collectAsState()
    val isEditing = existing != null
    val initialUserNote = existing?.note.orEmpty().let(SpendingEngine::userNoteFromStored)
    val initialBudgetTitle = existing?.note.orEmpty().let(SpendingEngine::budgetTitleFromNote)
    // Income is never planned. A stored expense is planned unless its note marks it explicitly
    // unplanned, and a new entry starts as planned.
    val initialIsPlanned = existing?.let {
        !it.isIncome && !SpendingEngine.isExplicitlyUnplanned(it.note.orEmpty())
    } ?: true

    // Keying remember on existing resets every field when a different transaction is opened in the
    // same sheet.
    var title by remember(existing) { mutableStateOf(existing?.title ?: "") }
    var amountText by remember(existing) {
        mutableStateOf(existing?.amount?.let(MoneyInput::formatForField) ?: "")
    }
    // A new entry starts at the start of the preselected day. An existing entry keeps its stored
    // timestamp.
    var dateMillis by remember(existing, preselectedDateMillis) {
        mutableStateOf(existing?.dateMillis ?: DateUtils.startOfDay(preselectedDateMillis))
    }
    var isIncome by remember(existing) { mutableStateOf(existing?.isIncome ?: false) }
    var category by remember(existing) {
        mutableStateOf(existing?.category ?: expenseCategories.first())
    }
    var note by remember(existing) { mutableStateOf(initialUserNote) }
    var isPlanned by remember(existing) { mutableStateOf(initialIsPlanned) }
    var selectedBudgetTitle by remember(existing) { mutableStateOf<String?>(initialBudgetTitle) }

    val categories = if (isIncome) incomeCategories else expenseCategories
    val parsedAmount = MoneyInput.parse(amountText)
    // Saving needs a non-blank title and an amount that MoneyInput can parse. A title of only
    // spaces keeps Save disabled.
    val canSave = title.trim().isNotEmpty() && parsedAmount != null

    val normalizedExpenseDate = DateUtils.startOfDay(dateMillis)
    val todayStart = DateUtils.startOfDay()
    // Only expenses dated today or earlier get the planned section. An expense dated tomorrow, or
    // any income, skips it.
    val affectsTodaySpending = !isIncome && normalizedExpenseDate <= todayStart

    // Budgets are filtered by whether they are active on the chosen date, and the list is
    // recomputed when the budgets or the date change.
    val activeBudgets = remember(state.budgets, dateMillis) {
        state.budgets.filter { it.isActive(dateMillis) }
    }

    // The effect reruns on a change of category, active budgets or planned flag. It replaces the
    // selection only when the selection is missing or no longer active, so a manual choice
    // survives. Example: category Жильё with active budgets A (Покупки) and B (Жильё) selects B.
    // With no budget in that category it selects A, and with no active budgets it selects null.
    LaunchedEffect(category, activeBudgets, isPlanned) {
        if (!isPlanned) return@LaunchedEffect
        // Pick a budget for the category when nothing valid is selected among the active ones
        if (selectedBudgetTitle == null || activeBudgets.none { it.title == selectedBudgetTitle }) {
            selectedBudgetTitle =
                activeBudgets.firstOrNull { it.category == category }?.title
                    ?: activeBudgets.firstOrNull()?.title
        }
    }

    val selectedBudget = activeBudgets.firstOrNull { it.title == selectedBudgetTitle }

    DalritorFormSheet(
        title = if (isEditing) "Изменить" else "На дату",
        onDismiss = onDismiss,
        onSave = {
            if (parsedAmount == null) return@DalritorFormSheet
            val cleanTitle = title.trim()
            val normalizedDate = DateUtils.startOfDay(dateMillis)
            val resolvedNote = if (isIncome || normalizedDate > todayStart) {
                // Income and future-dated expenses store the plain user note, with no budget link
                // or planned flag encoded.
                note
            } else {
                // The budget title is encoded only when the expense is planned. An unplanned
                // expense stores a null title with the flag set to false.
                SpendingEngine.encodeOneTimeNote(
                    note,
                    if (isPlanned) selectedBudget?.title else null,
                    isPlanned
                )
            }
            if (existing != null) {
                // copy keeps every field of the existing transaction that the form does not edit.
                viewModel.updateOneTime(
                    existing.copy(
                        title = cleanTitle,
                        amount = parsedAmount,
                        dateMillis = normalizedDate,
                        isIncome = isIncome,
                        category = category,
                        note = resolvedNote
                    )
                )
            } else {
                viewModel.addOneTime(
                    title = cleanTitle,
                    amount = parsedAmount,
                    dateMillis = normalizedDate,
                    isIncome = isIncome,
                    category = category,
                    note = resolvedNote
                )
            }
            onDismiss()
        },
        saveEnabled = canSave
    ) {
        FormSection(label = "Тип") {
            // The category must be reset when the type changes, because the two lists differ.
            // Otherwise an expense category could stay selected on an income.
            typeSection(isIncome, existing, category, onIncomeChange = {
                isIncome = it
                category = if (it) incomeCategories.first() else expenseCategories.first()
            })
        }
        FormSection(label = "Детали") {
            detailsSection(title, amountText, dateMillis, categories, category, note, onTitleChange = {
                title = it
            }, onAmountChange = {
                amountText = it
            }, onDateChange = {
                dateMillis = it
            }, onCategoryChange = {
                category = it
            }, onNoteChange = {
                note = it
            })
        }
        if (affectsTodaySpending) {
            FormSection(label = "Из плана?") {
                plannedSection(isPlanned, activeBudgets, selectedBudget, onPlannedChange = {
                    isPlanned = it
                }, onBudgetSelected = {
                    selectedBudgetTitle = it
                })
            }
            // The preview needs a planned expense, a resolved budget and a parsed amount. Example:
            // remaining 500 and an amount of 700 give -200.
            if (isPlanned && selectedBudget != null && parsedAmount != null) {
                val remainingAfter = selectedBudget.remaining.subtract(parsedAmount)
                FormSection(label = "После траты") {
                    afterSpendingSection(remainingAfter, viewModel)
                }
            }
        }
        // Delete is offered only when editing an existing transaction and the caller allows it.
        if (isEditing && canDelete) {
            FormSection {
                deleteSection(viewModel, existing, onDismiss)
            }
        }
    }
}

/** What stays in the chosen budget after this expense; shown clamped at zero, in red when overspent. */
@Composable
internal fun ColumnScope.afterSpendingSection(remainingAfter: BigDecimal, viewModel: FinanceViewModel) {
    FormLabeledRow(
        "Останется в бюджете",
        formatMoney(remainingAfter.max(BigDecimal.ZERO), viewModel.appSettings),
        if (remainingAfter.signum() < 0) DalritorColors.danger else MaterialTheme.colorScheme.onSurface
    )
}

@Composable
internal fun ColumnScope.deleteSection(viewModel: FinanceViewModel, existing: OneTimeTransaction?, onDismiss: () -> Unit) {
    FormDeleteButton("Удалить операцию") {
        existing?.let { viewModel.deleteOneTime(it) }
        onDismiss()
    }
}
