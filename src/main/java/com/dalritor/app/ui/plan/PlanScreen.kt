/*
 * Shows the financial plan as a row of section chips, laid out in the order held in app settings,
 * above the view for the selected section, plus a floating button that opens an "add" form for
 * that section. Local remembered state ties these together. The button sets a show flag. A tap in
 * a section view stores the tapped item in an editing slot. The forms composed after
 * DalritorScreen appear while their flag is true or their slot is non-null. Each form's dismiss
 * lambda clears its own flag or slot.
 */
package com.dalritor.app.ui.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalritor.app.data.PlanSectionID
import com.dalritor.app.domain.FixedExpense
import com.dalritor.app.domain.FlexibleBudget
import com.dalritor.app.domain.Income
import com.dalritor.app.domain.InstallmentPlan
import com.dalritor.app.domain.ShoppingItem
import com.dalritor.app.ui.components.DalritorScreen
import com.dalritor.app.ui.viewmodel.FinanceViewModel

@Composable
fun PlanScreen(
    viewModel: FinanceViewModel,
    canEdit: Boolean = true,
    canDelete: Boolean = true
) {
    // Both flows are collected as Compose state, so a change in the finance data or the section
    // order recomposes the screen.
    val uiState by viewModel.uiState.collectAsState()
    val sections by viewModel.appSettings.planSectionOrder.collectAsState()
    // Keyed on sections, so a new section order resets the selection to its first entry. An empty
    // order falls back to INCOMES, which then renders with no chip shown.
    var currentSection by remember(sections) {
        mutableStateOf(sections.firstOrNull() ?: PlanSectionID.INCOMES)
    }

    // Each flag opens a form in "add" mode, which it gets by passing null as the item. The flags
    // use plain remember, so they survive recomposition but not recreation of the activity.
    var showAddIncome by remember { mutableStateOf(false) }
    var showAddExpense by remember { mutableStateOf(false) }
    var showAddBudget by remember { mutableStateOf(false) }
    var showAddInstallment by remember { mutableStateOf(false) }
    var showAddShopping by remember { mutableStateOf(false) }

    // A non-null value opens the same form as the matching add flag, pre-filled with this item.
    // Setting it back to null closes the form.
    var editingIncome by remember { mutableStateOf<Income?>(null) }
    var editingExpense by remember { mutableStateOf<FixedExpense?>(null) }
    var editingBudget by remember { mutableStateOf<FlexibleBudget?>(null) }
    var editingInstallment by remember { mutableStateOf<InstallmentPlan?>(null) }
    var editingShopping by remember { mutableStateOf<ShoppingItem?>(null) }
    // These hold the expense or plan picked for a custom payment from the reserves and
    // installments sections. They are separate from the editing slots, so the same object can open
    // a different form.
    var customReserveExpense by remember { mutableStateOf<FixedExpense?>(null) }
    var customInstallmentPlan by remember { mutableStateOf<InstallmentPlan?>(null) }

    // Reserves have no add form, and read-only users get no button at all.
    val showFab = currentSection != PlanSectionID.RESERVES && canEdit

    DalritorScreen(
        title = "План",
        floatingActionButton = {
            if (showFab) {
                FloatingActionButton(
                    onClick = {
                        when (currentSection) {
                            PlanSectionID.INCOMES -> showAddIncome = true
                            PlanSectionID.EXPENSES -> showAddExpense = true
                            PlanSectionID.INSTALLMENTS -> showAddInstallment = true
                            PlanSectionID.BUDGETS -> showAddBudget = true
                            PlanSectionID.SHOPPING -> showAddShopping = true
                            // This empty branch keeps the when covering every section ID. While
                            // showFab excludes RESERVES, it is never taken.
                            PlanSectionID.RESERVES -> {}
                        }
                    }
                ) {
                    Icon(Icons.Default.Add, contentDescription = "Добавить")
                }
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Chips follow the settings order exactly. Tapping one only changes
                // currentSection, and that swaps the content below.
                for (section in sections) {
                    val isSelected = currentSection == section
                    // The selected chip gets the primary colour with white semibold text. The
                    // others get surfaceVariant with onSurface text.
                    Text(
                        section.title,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(
                                if (isSelected) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.surfaceVariant
                            )
                            .clickable { currentSection = section }
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Every tap callback checks canEdit again before filling an editing slot. A
                // read-only user therefore never opens an edit form, whatever the section view
                // does with the flag it receives.
                when (currentSection) {
                    PlanSectionID.INCOMES -> IncomesSectionView(uiState, viewModel.appSettings, canEdit) { if (canEdit) editingIncome = it }
                    PlanSectionID.EXPENSES -> ExpensesSectionView(uiState, viewModel.appSettings, canEdit) { if (canEdit) editingExpense = it }
                    // Reserves supply two callbacks. The first edits the underlying FixedExpense
                    // through the same slot the expenses section uses, and the second opens the
                    // custom reserve payment form.
                    PlanSectionID.RESERVES -> ReservesSectionView(uiState, viewModel.appSettings, viewModel, canEdit, { if (canEdit) editingExpense = it }, { if (canEdit) customReserveExpense = it })
                    // The second callback opens the custom installment payment form instead of the
                    // edit form.
                    PlanSectionID.INSTALLMENTS -> InstallmentsSectionView(uiState, viewModel.appSettings, viewModel, canEdit, { if (canEdit) editingInstallment = it }, { if (canEdit) customInstallmentPlan = it })
                    PlanSectionID.BUDGETS -> BudgetsSectionView(uiState, viewModel.appSettings, canEdit) { if (canEdit) editingBudget = it }
                    PlanSectionID.SHOPPING -> ShoppingSectionView(uiState, viewModel.appSettings, viewModel, canEdit) { if (canEdit) editingShopping = it }
                }
            }
        }
    }

    // Add and edit forms share one composable, and the second argument picks the mode. canDelete
    // is passed to every add and edit form here except the shopping forms.
    if (showAddIncome) AddIncomeForm(viewModel, null, canDelete) { showAddIncome = false }
    editingIncome?.let { AddIncomeForm(viewModel, it, canDelete) { editingIncome = null } }
    if (showAddExpense) AddExpenseForm(viewModel, null, canDelete) { showAddExpense = false }
    editingExpense?.let { AddExpenseForm(viewModel, it, canDelete) { editingExpense = null } }
    if (showAddBudget) AddBudgetForm(viewModel, null, canDelete) { showAddBudget = false }
    editingBudget?.let { AddBudgetForm(viewModel, it, canDelete) { editingBudget = null } }
    if (showAddInstallment) AddInstallmentForm(viewModel, null, canDelete) { showAddInstallment = false }
    editingInstallment?.let { AddInstallmentForm(viewModel, it, canDelete) { editingInstallment = null } }
    if (showAddShopping) AddShoppingForm(viewModel, null) { showAddShopping = false }
    editingShopping?.let { AddShoppingForm(viewModel, it) { editingShopping = null } }
    // The custom payment forms take only the target object, and closing them clears the slot that
    // opened them.
    customReserveExpense?.let { CustomReservePaymentForm(viewModel, it) { customReserveExpense = null } }
    customInstallmentPlan?.let { CustomInstallmentPaymentForm(viewModel, it) { customInstallmentPlan = null } }
}
