/*
 * Hosts the sheets for adding and editing incomes, fixed expenses, budgets, installment plans and
 * shopping items, plus two sheets for entering a one-off amount. Each form seeds remembered
 * MutableState holders from the existing entity or from defaults. It re-parses its amount text
 * with MoneyInput on every recomposition and uses the parsed values to enable Save. On save it
 * builds a domain object that keeps the existing id and createdAtMillis, or a new UUID and the
 * current time. It passes that object to a FinanceViewModel call and then dismisses the sheet. The
 * field, summary and delete sections receive the same state holders, so an edit in any of them
 * recomposes the whole form. The top-level helpers keep shopping unit and total prices consistent
 * and compute a suggested reserve.
 */
package com.dalritor.app.ui.plan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.dalritor.app.domain.DateUtils
import com.dalritor.app.domain.FixedExpense
import com.dalritor.app.domain.FlexibleBudget
import com.dalritor.app.domain.Income
import com.dalritor.app.domain.InstallmentPlan
import com.dalritor.app.domain.MoneyInput
import com.dalritor.app.domain.Recurrence
import com.dalritor.app.domain.ReserveCalculator
import com.dalritor.app.domain.ShoppingItem
import com.dalritor.app.domain.SpendingEngine
import com.dalritor.app.ui.components.DalritorFormSheet
import com.dalritor.app.ui.components.FormDeleteButton
import com.dalritor.app.ui.components.FormSection
import com.dalritor.app.ui.viewmodel.FinanceViewModel
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

/**
 * Income and expense category lists are shared with the calendar package, so both screens offer
 * the same choices.
 */
internal val incomeCategories = com.dalritor.app.ui.calendar.incomeCategories
internal val expenseCategories = com.dalritor.app.ui.calendar.expenseCategories
/**
 * Budget categories are defined here, and shoppingCategories is the same list.
 */
internal val budgetCategories = listOf("Еда", "Развлечения", "Транспорт", "Быт", "Другое")
// A shopping item is charged to the budget of its category.
internal val shoppingCategories = budgetCategories

/** The reserve ReserveCalculator suggests for an expense with these fields, rounded to kopecks. */
internal fun suggestedMonthlyReserve(amount: BigDecimal, recurrence: Recurrence, day: Int, anchorEpoch: Long): BigDecimal =
    ReserveCalculator.suggestedMonthly(
        FixedExpense(id = "", title = "", amount = amount, dayOfMonth = day, recurrenceRaw = recurrence.rawValue,
            anchorDateMillis = anchorEpoch, isActive = true, createdAtMillis = 0L)
    ).setScale(2, RoundingMode.HALF_UP)

/**
 * Sets total to unit × quantity, for example "150" with quantity 3 gives 450 formatted for the
 * field. Unit text that does not parse clears the total to an empty string.
 */
internal fun updateTotalFromUnit(unitPriceText: MutableState<String>, quantity: MutableIntState, totalPriceText: MutableState<String>) {
    totalPriceText.value = MoneyInput.parse(unitPriceText.value)
        ?.let { MoneyInput.formatForField(it.multiply(BigDecimal(quantity.intValue))) } ?: ""
}

/**
 * Sets unit to total ÷ quantity at 2 decimals with HALF_UP, for example 100 with quantity 3 gives
 * 33.33. Quantity must be non-zero, because BigDecimal.divide throws on a zero divisor.
 * Unparseable total text clears the unit field.
 */
internal fun updateUnitFromTotal(totalPriceText: MutableState<String>, quantity: MutableIntState, unitPriceText: MutableState<String>) {
    unitPriceText.value = MoneyInput.parse(totalPriceText.value)
        ?.let { MoneyInput.formatForField(it.divide(BigDecimal(quantity.intValue), 2, RoundingMode.HALF_UP)) } ?: ""
}

/**
 * The price field the user last typed in is treated as the source, and the other field is
 * recomputed from it. For example, after a quantity change with lastEdited at TOTAL, only the unit
 * price is rewritten.
 */
internal fun recalculateFromLastEdited(
    lastEdited: MutableState<PriceField>,
    unitPriceText: MutableState<String>,
    quantity: MutableIntState,
    totalPriceText: MutableState<String>,
) = when (lastEdited.value) {
    PriceField.UNIT -> updateTotalFromUnit(unitPriceText, quantity, totalPriceText)
    PriceField.TOTAL -> updateUnitFromTotal(totalPriceText, quantity, unitPriceText)
}

/**
 * A null value, as for a new entity or an absent amount, gives an empty field instead of "0".
 */
private fun fieldText(value: BigDecimal?): String = value?.let { MoneyInput.formatForField(it) } ?: ""

/**
 * Form for adding a new income or editing an existing one.
 */
@Composable
fun AddIncomeForm(viewModel: FinanceViewModel, existing: Income?, canDelete: Boolean, onDismiss: () -> Unit) {
    // remember has no keys here, so these fields take their values from existing only once. Later
    // changes to existing do not reset them while the sheet stays composed.
    val title = remember { mutableStateOf(existing?.title ?: "") }
    val amount = remember { mutableStateOf(fieldText(existing?.amount)) }
    val category = remember { mutableStateOf(existing?.category ?: "Зарплата") }
    val recurrence = remember { mutableStateOf(existing?.recurrence ?: Recurrence.MONTHLY) }
    // A new income defaults to today's day of month and to today's start of day as its anchor
    // date.
    val day = remember { mutableIntStateOf(existing?.dayOfMonth ?: DateUtils.dayOfMonth(DateUtils.nowMillis())) }
    val anchorDate = remember { mutableStateOf(existing?.anchorDateMillis ?: DateUtils.startOfDay()) }
    val isActive = remember { mutableStateOf(existing?.isActive ?: true) }
    // parsed is recomputed from the current text on each recomposition. It is null for empty or
    // unparseable text.
    val parsed = MoneyInput.parse(amount.value)

    DalritorFormSheet(
        title = if (existing == null) "Новый доход" else "Изменить доход",
        onDismiss = onDismiss,
        onSave = {
            if (parsed != null) {
                // The null check repeats the saveEnabled condition and also smart-casts parsed for
                // the non-null amount. The title is trimmed, while id and createdAtMillis are kept
                // when editing.
                viewModel.saveIncome(
                    Income(
                        id = existing?.id ?: UUID.randomUUID().toString(),
                        title = title.value.trim(),
                        amount = parsed,
                        dayOfMonth = day.intValue,
                        category = category.value,
                        recurrenceRaw = recurrence.value.rawValue,
                        anchorDateMillis = anchorDate.value,
                        isActive = isActive.value,
                        createdAtMillis = existing?.createdAtMillis ?: DateUtils.nowMillis(),
                    )
                )
                // The sheet closes only after a save was requested. An unparsed amount leaves it
                // open.
                onDismiss()
            }
        },
        saveEnabled = title.value.isNotBlank() && parsed != null && parsed.signum() > 0,
    ) {
        FormSection("Доход") { AddIncomeFormFields(title, amount, category, recurrence, day, anchorDate, isActive) }
        // The summary needs only a parsed amount, so it also shows for zero or negative values
        // while Save stays disabled.
        if (parsed != null) FormSection("Расчёт") { AddIncomeFormSummary(parsed, viewModel, recurrence) }
        // Delete appears only for an existing income, and only when the caller allows it.
        if (existing != null && canDelete) FormSection { AddIncomeFormDelete(viewModel, existing, onDismiss) }
    }
}

/**
 * Form for a fixed expense. It follows the income form's pattern and adds the monthly reserve
 * fields.
 */
@Composable
fun AddExpenseForm(viewModel: FinanceViewModel, existing: FixedExpense?, canDelete: Boolean, onDismiss: () -> Unit) {
    val title = remember { mutableStateOf(existing?.title ?: "") }
    val amount = remember { mutableStateOf(fieldText(existing?.amount)) }
    val category = remember { mutableStateOf(existing?.category ?: "Другое") }
    val recurrence = remember { mutableStateOf(existing?.recurrence ?: Recurrence.MONTHLY) }
    val day = remember { mutableIntStateOf(existing?.dayOfMonth ?: DateUtils.dayOfMonth(DateUtils.nowMillis())) }
    val anchorDate = remember { mutableStateOf(existing?.anchorDateMillis ?: DateUtils.startOfDay()) }
    val isActive = remember { mutableStateOf(existing?.isActive ?: true) }
    val reserveEnabled = remember { mutableStateOf(existing?.monthlyReserveEnabled ?: false) }
    // Reserve text that does not parse is saved as a null monthlyReserveAmount.
    val reserveText = remember { mutableStateOf(fieldText(existing?.monthlyReserveAmount)) }
    val parsed = MoneyInput.parse(amount.value)

    DalritorFormSheet(
        title = if (existing == null) "Новый расход" else "Изменить расход",
        onDismiss = onDismiss,
        onSave = {
            if (parsed != null) {
                // reservedAmount cannot be edited here. It is carried over from the existing
                // expense, or starts at zero for a new one.
                viewModel.saveExpense(
                    FixedExpense(
                        id = existing?.id ?: UUID.randomUUID().toString(),
                        title = title.value.trim(),
                        amount = parsed,
                        dayOfMonth = day.intValue,
                        category = category.value,
                        recurrenceRaw = recurrence.value.rawValue,
                        anchorDateMillis = anchorDate.value,
                        isActive = isActive.value,
                        monthlyReserveEnabled = reserveEnabled.value,
                        monthlyReserveAmount = MoneyInput.parse(reserveText.value),
                        reservedAmount = existing?.reservedAmount ?: BigDecimal.ZERO,
                        createdAtMillis = existing?.createdAtMillis ?: DateUtils.nowMillis(),
                    )
                )
                onDismiss()
            }
        },
        saveEnabled = title.value.isNotBlank() && parsed != null && parsed.signum() > 0,
    ) {
        FormSection("Расход") { AddExpenseFormFields(title, amount, category, recurrence, day, anchorDate, isActive) }
        FormSection("Накопление") {
            // The reserve section is always shown. Without a parsed amount it receives zero, so
            // its suggestion is computed from zero.
            AddExpenseFormReserve(
                monthlyReserveEnabled = reserveEnabled.value,
                onMonthlyReserveEnabledChange = { reserveEnabled.value = it },
                monthlyReserveText = reserveText.value,
                onMonthlyReserveTextChange = { reserveText.value = it },
                parsedAmount = parsed ?: BigDecimal.ZERO,
                recurrence = recurrence.value,
                day = day.intValue,
                anchorEpoch = anchorDate.value,
                viewModel = viewModel,
            )
        }
        if (parsed != null) FormSection("Расчёт") { AddExpenseFormSummary(parsed, viewModel, recurrence) }
        if (existing != null && canDelete) FormSection { AddExpenseFormDelete(viewModel, existing, onDismiss) }
    }
}

/**
 * Form for a flexible budget whose period always ends a chosen number of days after today.
 */
@Composable
fun AddBudgetForm(viewModel: FinanceViewModel, existing: FlexibleBudget?, canDelete: Boolean, onDismiss: () -> Unit) {
    // today is recomputed on each recomposition. It is used both to seed the duration and to
    // derive the end date on save.
    val today = DateUtils.startOfDay()
    val title = remember { mutableStateOf(existing?.title ?: "") }
    val amount = remember { mutableStateOf(fieldText(existing?.totalAmount)) }
    val spentText = remember { mutableStateOf(fieldText(existing?.spentAmount)) }
    val category = remember { mutableStateOf(existing?.category ?: "Еда") }
    // The duration counts the days left from today, both ends included, as the home daily limit does.
    val durationDays = remember {
        // Both ends are counted: an end date 6 days after today gives 7. The result is clamped to
        // 1..60, so a past end date gives 1. A new budget defaults to 7 days.
        mutableIntStateOf(existing?.let { (DateUtils.daysBetween(today, it.endDateMillis) + 1).coerceIn(1, 60) } ?: 7)
    }
    val parsed = MoneyInput.parse(amount.value)
    // An empty or unparseable spent field counts as zero, both in the summary and in what is
    // saved.
    val spent = MoneyInput.parse(spentText.value) ?: BigDecimal.ZERO

    DalritorFormSheet(
        title = if (existing == null) "Новый бюджет" else "Изменить бюджет",
        onDismiss = onDismiss,
        onSave = {
            if (parsed != null) {
                // Editing keeps the original start date but recomputes the end from today.
                // Duration 7 sets the end to today plus 6 days.
                viewModel.saveBudget(
                    FlexibleBudget(
                        id = existing?.id ?: UUID.randomUUID().toString(),
                        title = title.value.trim(),
                        totalAmount = parsed,
                        spentAmount = spent,
                        startDateMillis = existing?.startDateMillis ?: today,
                        endDateMillis = DateUtils.addDays(today, durationDays.intValue - 1),
                        category = category.value,
                        createdAtMillis = existing?.createdAtMillis ?: DateUtils.nowMillis(),
                    )
                )
                onDismiss()
            }
        },
        saveEnabled = title.value.isNotBlank() && parsed != null && parsed.signum() > 0,
    ) {
        FormSection("Бюджет") { AddBudgetFormFields(title, amount, existing, spentText, category, durationDays) }
        if (parsed != null) {
            // The remaining amount is floored at zero, so 5000 planned with 6200 spent shows 0.
            FormSection("Расчёт") { AddBudgetFormSummary((parsed - spent).max(BigDecimal.ZERO), viewModel, durationDays) }
        }
        if (existing != null && canDelete) FormSection { AddBudgetFormDelete(viewModel, existing, onDismiss) }
    }
}

/**
 * Form for an installment plan. For an existing plan it also shows the payment history.
 */
@Composable
fun AddInstallmentForm(viewModel: FinanceViewModel, existing: InstallmentPlan?, canDelete: Boolean, onDismiss: () -> Unit) {
    val uiState by viewModel.uiState.collectAsState()
    // The stored plan, so an undo from the history below works on the current paid amount.
    val current = existing?.let { e -> uiState.installments.firstOrNull { it.id == e.id } ?: e }
    val title = remember { mutableStateOf(existing?.title ?: "") }
    val monthly = remember { mutableStateOf(fieldText(existing?.monthlyPayment)) }
    val total = remember { mutableStateOf(fieldText(existing?.totalAmount)) }
    // Keyed on the stored paid amount. When a payment or an undo changes it, the field resets to
    // the new value and drops any unsaved edit in that field.
    val paid = remember(current?.paidAmount) { mutableStateOf(fieldText(current?.paidAmount)) }
    val startDate = remember { mutableStateOf(existing?.startDateMillis ?: DateUtils.startOfDay()) }
    val endDate = remember { mutableStateOf(existing?.endDateMillis ?: DateUtils.addMonths(DateUtils.startOfDay(), 12)) }
    val parsedMonthly = MoneyInput.parse(monthly.value)
    val parsedTotal = MoneyInput.parse(total.value)
    // An empty or unparseable paid field counts as zero.
    val parsedPaid = MoneyInput.parse(paid.value) ?: BigDecimal.ZERO

    DalritorFormSheet(
        title = if (existing == null) "Новая рассрочка" else "Изменить рассрочку",
        onDismiss = onDismiss,
        onSave = {
            if (parsedMonthly != null && parsedTotal != null) {
                viewModel.saveInstallment(
                    InstallmentPlan(
                        id = existing?.id ?: UUID.randomUUID().toString(),
                        title = title.value.trim(),
                        monthlyPayment = parsedMonthly,
                        totalAmount = parsedTotal,
                        paidAmount = parsedPaid,
                        startDateMillis = startDate.value,
                        endDateMillis = endDate.value,
                        isActive = existing?.isActive ?: true,
                        createdAtMillis = existing?.createdAtMillis ?: DateUtils.nowMillis(),
                    )
                )
                onDismiss()
            }
        },
        saveEnabled = title.value.isNotBlank() && parsedMonthly != null && parsedMonthly.signum() > 0 &&
            parsedTotal != null && parsedTotal.signum() > 0,
    ) {
        FormSection("Рассрочка") { AddInstallmentFormFields(title, monthly, total, paid, startDate, endDate) }
        // The remaining amount is total minus paid, floored at zero. It is shown whenever the
        // total parses.
        if (parsedTotal != null) FormSection { AddInstallmentFormSummary((parsedTotal - parsedPaid).max(BigDecimal.ZERO), viewModel) }
        // History and delete exist only for a saved plan. The history rows are this plan's
        // records, picked out of all spending by plan id.
        if (current != null) {
            FormSection("История платежей") {
                PaymentHistoryColumn(SpendingEngine.installmentPaymentRecords(current.id, uiState.spending), viewModel, current)
            }
            // Delete is given the refreshed plan, not the copy the sheet was opened with.
            if (canDelete) FormSection { DeleteInstallmentBlock(viewModel, current, onDismiss) }
        }
    }
}

/**
 * Form for a shopping list item. It has no canDelete flag, so any existing item can be deleted.
 */
@Composable
fun AddShoppingForm(viewModel: FinanceViewModel, existing: ShoppingItem?, onDismiss: () -> Unit) {
    val name = remember { mutableStateOf(existing?.name ?: "") }
    val quantity = remember { mutableIntStateOf(existing?.quantity ?: 1) }
    // lastEdited always starts at UNIT when the sheet opens, whichever price the existing item
    // had.
    val lastEdited = remember { mutableStateOf(PriceField.UNIT) }
    val unitPriceText = remember { mutableStateOf(fieldText(existing?.unitPrice)) }
    val totalPriceText = remember { mutableStateOf(fieldText(existing?.totalPrice)) }
    val category = remember { mutableStateOf(existing?.budgetCategory ?: "Еда") }

    // Only a non-blank name is needed to save. Either price is saved as null when its text does
    // not parse.
    DalritorFormSheet(
        title = if (existing == null) "Новая покупка" else "Изменить покупку",
        onDismiss = onDismiss,
        onSave = {
            viewModel.saveShopping(
                ShoppingItem(
                    id = existing?.id ?: UUID.randomUUID().toString(),
                    name = name.value.trim(),
                    quantity = quantity.intValue,
                    unitPrice = MoneyInput.parse(unitPriceText.value),
                    totalPrice = MoneyInput.parse(totalPriceText.value),
                    isPurchased = existing?.isPurchased ?: false,
                    purchasedAtMillis = existing?.purchasedAtMillis,
                    budgetCategory = category.value,
                    createdAtMillis = existing?.createdAtMillis ?: DateUtils.nowMillis(),
                )
            )
            onDismiss()
        },
        saveEnabled = name.value.isNotBlank(),
    ) {
        FormSection("Покупка") { AddShoppingFormFields(name, quantity, lastEdited, unitPriceText, totalPriceText, category) }
        FormSection("Цена") { AddShoppingFormPrices(unitPriceText, lastEdited, totalPriceText, quantity) }
        if (existing != null) {
            // The purchased flag and purchase time are not editable here. Deleting removes the
            // item by id and closes the sheet.
            FormSection { FormDeleteButton("Удалить покупку") { viewModel.deleteShopping(existing.id); onDismiss() } }
        }
    }
}

/**
 * Sheet for putting aside a chosen amount toward a fixed expense's reserve.
 */
@Composable
fun CustomReservePaymentForm(viewModel: FinanceViewModel, expense: FixedExpense, onDismiss: () -> Unit) {
    val amountText = remember { mutableStateOf("") }
    val parsed = MoneyInput.parse(amountText.value)
    DalritorFormSheet(
        title = "Отложить сумму",
        onDismiss = onDismiss,
        onSave = {
            if (parsed != null) {
                viewModel.recordReserveContribution(expense, parsed)
                onDismiss()
            }
        },
        saveEnabled = parsed != null && parsed.signum() > 0,
    ) {
        FormSection {
            // The reference amount is the expense's own monthly reserve. Without one, it is the
            // calculator's suggestion rounded to kopecks, which is the same rounding as
            // suggestedMonthlyReserve.
            CustomReservePaymentFormContent(
                expense,
                amountText,
                expense.monthlyReserveAmount ?: ReserveCalculator.suggestedMonthly(expense).setScale(2, RoundingMode.HALF_UP),
                viewModel,
            )
        }
    }
}

/**
 * Sheet for a one-off installment payment. The amount must be positive, and it is recorded against
 * the given plan before the sheet closes.
 */
@Composable
fun CustomInstallmentPaymentForm(viewModel: FinanceViewModel, plan: InstallmentPlan, onDismiss: () -> Unit) {
    val amountText = remember { mutableStateOf("") }
    val parsed = MoneyInput.parse(amountText.value)
    DalritorFormSheet(
        title = "Внести платёж",
        onDismiss = onDismiss,
        onSave = {
            if (parsed != null) {
                viewModel.recordInstallmentPayment(plan, parsed)
                onDismiss()
            }
        },
        saveEnabled = parsed != null && parsed.signum() > 0,
    ) {
        FormSection { CustomInstallmentPaymentFormContent(plan, amountText, viewModel) }
    }
}
