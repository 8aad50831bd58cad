/*
 * Shows savings goals as cards with a progress bar, saved versus target, and a plan line from
 * SavingsCalculator. canAdd controls both the add button and whether cards open the deposit sheet.
 * The new-goal sheet is shown from a local flag. The deposit sheet is chosen by goal id and is
 * shown only while a goal with that id is still in uiState. All changes go through
 * FinanceViewModel, and the cards redraw from the updated uiState.
 */
package com.dalritor.app.ui.savings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalritor.app.domain.MoneyInput
import com.dalritor.app.domain.SavingsCalculator
import com.dalritor.app.domain.SavingsGoal
import com.dalritor.app.ui.components.BooleanSegmentedPicker
import com.dalritor.app.ui.components.DalritorCard
import com.dalritor.app.ui.components.DalritorFormSheet
import com.dalritor.app.ui.components.DalritorScreen
import com.dalritor.app.ui.components.FormDeleteButton
import com.dalritor.app.ui.components.FormLabeledRow
import com.dalritor.app.ui.components.FormSection
import com.dalritor.app.ui.components.MoneyTextField
import com.dalritor.app.ui.components.formatMoney
import com.dalritor.app.ui.theme.DalritorColors
import com.dalritor.app.ui.viewmodel.FinanceViewModel
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Savings goals with their progress and plan. canAdd covers adding, depositing and deleting.
 */
@Composable
fun SavingsScreen(viewModel: FinanceViewModel, canAdd: Boolean = true) {
    val uiState by viewModel.uiState.collectAsState()
    var showAdd by remember { mutableStateOf(false) }
    var selectedGoalId by remember { mutableStateOf<String?>(null) }

    DalritorScreen(
        title = "Копилка",
        floatingActionButton = {
            if (canAdd) {
                // Without canAdd the button is left out entirely, not just disabled.
                ExtendedFloatingActionButton(
                    onClick = { showAdd = true },
                    icon = { Icon(Icons.Default.Add, contentDescription = null) },
                    text = { Text("Новая цель") },
                )
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (uiState.goals.isEmpty()) {
                Text(
                    "Целей пока нет — добавь первую кнопкой «Новая цель»",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                )
            }
            // clickable(enabled = canAdd) keeps the card shape but ignores taps when adding is not
            // allowed. That also blocks deposits and deletion.
            uiState.goals.forEach { goal ->
                DalritorCard(modifier = Modifier.clickable(enabled = canAdd) { selectedGoalId = goal.id }) {
                    GoalContent(goal, viewModel)
                }
            }
        }
    }

    // The add sheet closes itself through onDismiss, which clears the flag.
    if (showAdd) {
        AddSavingsGoalScreen(viewModel = viewModel, onDismiss = { showAdd = false })
    }
    // Looked up by id so the sheet follows the stored goal; it closes when the goal is gone.
    uiState.goals.firstOrNull { it.id == selectedGoalId }?.let { goal ->
        GoalDepositScreen(goal = goal, viewModel = viewModel, onDismiss = { selectedGoalId = null })
    }
}

@Composable
private fun GoalContent(goal: SavingsGoal, viewModel: FinanceViewModel) {
    val settings = viewModel.appSettings
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(goal.title, fontWeight = FontWeight.SemiBold)
        // The percentage is truncated, not rounded, so a progress of 0.999 shows 99%. It is not
        // capped, so saving past the target shows more than 100%.
        Text("${(goal.progress * 100).toInt()}%", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Medium)
    }
    // The bar turns to the success colour once progress reaches 1.0.
    LinearProgressIndicator(
        progress = { goal.progress.toFloat() },
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        color = if (goal.progress >= 1.0) DalritorColors.success else MaterialTheme.colorScheme.primary,
    )
    Text(
        "${formatMoney(goal.savedAmount, settings)} из ${formatMoney(goal.targetAmount, settings)}",
        style = MaterialTheme.typography.bodyMedium,
    )
    // The plan is computed from target, saved amount, target date and planned monthly amount. When
    // it returns null, the line below falls back to plain remaining-amount text.
    val plan = SavingsCalculator.plan(
        target = goal.targetAmount,
        saved = goal.savedAmount,
        targetDateMillis = goal.targetDateMillis,
        monthly = goal.plannedMonthly,
    )
    // With no plan, a remaining amount of exactly zero counts as achieved. Any other value shows
    // how much is left.
    Text(
        if (plan == null) {
            if (goal.remaining.signum() == 0) "Цель достигнута" else "Осталось ${formatMoney(goal.remaining, settings)}"
        } else {
            "${formatMoney(plan.monthlyNeeded, settings)} в месяц · ${plan.monthsNeeded} мес. · к ${formatDate(plan.targetDateMillis)}"
        },
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
    )
}

/** Deposit to a goal or set its saved amount directly; also deletes the goal. */
@Composable
private fun GoalDepositScreen(goal: SavingsGoal, viewModel: FinanceViewModel, onDismiss: () -> Unit) {
    var isDeposit by remember { mutableStateOf(true) }
    var amountText by remember { mutableStateOf("") }
    // newSaved is null until the text parses. In deposit mode it adds to the current amount: 3 000
    // saved plus 500 gives 3 500. In set mode it replaces it: 500 gives 500.
    val parsed = MoneyInput.parse(amountText)
    val newSaved = parsed?.let { if (isDeposit) goal.savedAmount + it else it }

    // Save is allowed only for a parsed result of zero or more. A negative deposit that would take
    // the total below zero is therefore blocked.
    DalritorFormSheet(
        title = goal.title,
        onDismiss = onDismiss,
        onSave = {
            if (newSaved != null) {
                // The stored goal changes, and the card updates from uiState. The null check
                // repeats the saveEnabled guard for the smart cast.
                viewModel.updateGoalSavedAmount(goal, newSaved)
                onDismiss()
            }
        },
        saveEnabled = newSaved != null && newSaved.signum() >= 0,
    ) {
        FormSection("Накоплено") {
            FormLabeledRow("Сейчас", formatMoney(goal.savedAmount, viewModel.appSettings))
            FormLabeledRow("Цель", formatMoney(goal.targetAmount, viewModel.appSettings))
            // Switching modes keeps the typed text, so the preview below immediately recomputes
            // with the other formula.
            BooleanSegmentedPicker(
                options = listOf("Пополнить" to true, "Изменить сумму" to false),
                selected = isDeposit,
                onSelected = { isDeposit = it },
            )
            // The label follows the mode: in deposit mode the field holds the amount to add, in
            // set mode the new total.
            MoneyTextField(if (isDeposit) "Сумма пополнения" else "Накоплено всего", amountText, { amountText = it }, "5 000")
            if (newSaved != null) {
                FormLabeledRow("Станет", formatMoney(newSaved, viewModel.appSettings), MaterialTheme.colorScheme.primary)
            }
        }
        FormSection {
            // Deleting happens at once, with no confirmation, and closes the sheet. The card
            // disappears when uiState no longer holds the goal.
            FormDeleteButton("Удалить цель") {
                viewModel.deleteGoal(goal.id)
                onDismiss()
            }
        }
    }
}

/**
 * Used in the plan line. It prints the full Russian month name in the device's time zone.
 */
private fun formatDate(millis: Long): String =
    LocalDate.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("ru")))
