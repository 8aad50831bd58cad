/*
 * A Compose form sheet creates a savings goal from a title, a target amount, an already saved
 * amount and a chosen plan mode. Text fields keep raw strings. On every recomposition,
 * MoneyInput.parse turns them into amounts and SavingsCalculator.plan builds a preview from them.
 * The preview feeds the calculation section and decides whether saving is enabled. On save, it
 * supplies the goal's monthly figure and, in monthly mode, its date.
 */
package com.dalritor.app.ui.savings

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.dalritor.app.domain.DateUtils
import com.dalritor.app.domain.MoneyInput
import com.dalritor.app.domain.SavingsCalculator
import com.dalritor.app.domain.SavingsGoal
import com.dalritor.app.ui.components.FormDateField
import com.dalritor.app.ui.components.FormLabeledRow
import com.dalritor.app.ui.components.FormSection
import com.dalritor.app.ui.components.FormSegmentedPicker
import com.dalritor.app.ui.components.FormTextField
import com.dalritor.app.ui.components.DalritorFormSheet
import com.dalritor.app.ui.components.MoneyTextField
import com.dalritor.app.ui.components.formatMoney
import com.dalritor.app.ui.viewmodel.FinanceViewModel
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

@Composable
fun AddSavingsGoalScreen(viewModel: FinanceViewModel, onDismiss: () -> Unit) {
    var title by remember { mutableStateOf("") }
    var targetAmount by remember { mutableStateOf("") }
    var savedAmount by remember { mutableStateOf("") }
    var planMode by remember { mutableStateOf(PlanMode.BY_DEADLINE) }
    // The deadline starts at DateUtils.addMonths applied to the current time with 6. It is
    // remembered separately from the monthly amount, so each mode keeps its own input.
    var targetDateMillis by remember { mutableStateOf(DateUtils.addMonths(DateUtils.nowMillis(), 6)) }
    var monthlyAmount by remember { mutableStateOf("") }

    val target = MoneyInput.parse(targetAmount)
    // An empty or unparseable "already saved" field counts as zero, so only the target field can
    // block the preview.
    val saved = MoneyInput.parse(savedAmount) ?: BigDecimal.ZERO
    val monthly = MoneyInput.parse(monthlyAmount)
    // The preview is null when the target does not parse, and also when plan yields null. Only the
    // input of the selected mode is passed, and the other one is null, so the calculator works
    // from either a date or a monthly amount.
    val preview = target?.let {
        SavingsCalculator.plan(
            target = it,
            saved = saved,
            targetDateMillis = if (planMode == PlanMode.BY_DEADLINE) targetDateMillis else null,
            monthly = if (planMode == PlanMode.BY_MONTHLY) monthly else null,
        )
    }
    // A title made only of spaces does not count, because it is trimmed before the check.
    val canSave = title.trim().isNotEmpty() && target != null && preview != null

    DalritorFormSheet(
        title = "Новая цель",
        onDismiss = onDismiss,
        onSave = {
            if (target != null && preview != null) {
                // Target and preview are checked again inside the lambda, since it reads the
                // captured values. In monthly mode the stored date is the one the preview
                // computed. The monthly figure always comes from the preview.
                viewModel.saveGoal(
                    SavingsGoal(
                        id = UUID.randomUUID().toString(),
                        title = title.trim(),
                        targetAmount = target,
                        savedAmount = saved,
                        targetDateMillis = if (planMode == PlanMode.BY_DEADLINE) targetDateMillis else preview.targetDateMillis,
                        plannedMonthly = preview.monthlyNeeded,
                        createdAtMillis = DateUtils.nowMillis(),
                    )
                )
                // The sheet closes only after the goal has been handed to the view model.
                onDismiss()
            }
        },
        saveEnabled = canSave,
    ) {
        FormSection("Цель") {
            FormTextField("Название", title, { title = it }, placeholder = "MacBook Pro")
            MoneyTextField("Нужно накопить", targetAmount, { targetAmount = it }, placeholder = "150 000")
            MoneyTextField("Уже есть", savedAmount, { savedAmount = it }, placeholder = "0")
        }

        FormSection("Как копить") {
            FormSegmentedPicker(
                options = PlanMode.entries,
                selected = planMode,
                label = { it.label },
                onSelect = { planMode = it },
            )
            // Switching modes only swaps the visible input. The hidden value stays in state and
            // reappears when the user switches back.
            if (planMode == PlanMode.BY_DEADLINE) {
                // The earliest selectable value is DateUtils.startOfDay().
                FormDateField(
                    label = "К какой дате",
                    value = targetDateMillis,
                    onValueChange = { targetDateMillis = it },
                    minMillis = DateUtils.startOfDay(),
                )
            } else {
                MoneyTextField("Откладывать в месяц", monthlyAmount, { monthlyAmount = it }, "15 000")
            }
        }

        // The calculation section disappears whenever the inputs give no preview.
        if (preview != null) {
            FormSection("Расчёт") {
                FormLabeledRow("Осталось", formatMoney(preview.remaining, viewModel.appSettings))
                FormLabeledRow(
                    "В месяц",
                    formatMoney(preview.monthlyNeeded, viewModel.appSettings),
                    color = MaterialTheme.colorScheme.primary,
                )
                FormLabeledRow("Срок", "${preview.monthsNeeded} мес.")
                // The preview's epoch millis are turned into a local date in the system time zone.
                // The date is then formatted with a Russian full month name, in the form day,
                // month, year.
                val readyDate = LocalDate.ofInstant(
                    Instant.ofEpochMilli(preview.targetDateMillis),
                    ZoneId.systemDefault(),
                ).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("ru")))
                FormLabeledRow("Готово к", readyDate)
            }
        }
    }
}
