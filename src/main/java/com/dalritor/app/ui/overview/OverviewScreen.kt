/*
 * Renders the overview tab from the view model's UI state. The period picker writes back through
 * setOverviewPeriod. The period summary, the week pulse and two display flags are read as Compose
 * state, so any change to them recomposes the screen. Until a summary exists, only the picker and
 * a placeholder are shown. After that, sections show income, fixed payments, spending, budgets,
 * category lists and an optional forecast. Every amount goes through formatMoney with the shared
 * app settings, so the rounding setting applies everywhere, and CategoryRows and moneyColor are
 * helpers reused by several sections.
 */
package com.dalritor.app.ui.overview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dalritor.app.domain.AnalyticsEngine
import com.dalritor.app.domain.CategoryTotal
import com.dalritor.app.ui.components.DalritorScreen
import com.dalritor.app.ui.components.DalritorSection
import com.dalritor.app.ui.components.FormLabeledRow
import com.dalritor.app.ui.components.FormSegmentedPicker
import com.dalritor.app.ui.components.formatMoney
import com.dalritor.app.ui.theme.DalritorColors
import com.dalritor.app.ui.viewmodel.FinanceViewModel
import java.math.BigDecimal

/**
 * Month or year summary: income and payment statuses, spending split, categories, budget plan vs
 * actual, plus the forecast and the week pulse when those settings are on.
 */
@Composable
fun OverviewScreen(viewModel: FinanceViewModel) {
    // Each collectAsState call subscribes to its flow. When any of the three emits, the whole
    // screen recomposes with the new value.
    val uiState by viewModel.uiState.collectAsState()
    val showForecast by viewModel.appSettings.showOverviewForecast.collectAsState()
    val showWeekPulse by viewModel.appSettings.showWeekPulse.collectAsState()
    val settings = viewModel.appSettings
    // These are copied into local vals so the null checks below can smart-cast them. A property
    // read through the state delegate could not be smart-cast.
    val s = uiState.periodSummary
    val pulse = uiState.weekPulse

    DalritorScreen(title = "Обзор") { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The picker comes before the null check, so the period can be switched while the
            // summary is still being computed.
            FormSegmentedPicker(
                options = AnalyticsEngine.Period.entries,
                selected = uiState.overviewPeriod,
                label = { it.label },
                onSelect = { viewModel.setOverviewPeriod(it) },
            )
            // return@Column ends only the Column's content lambda. The picker stays on screen and
            // every section below is skipped until a summary arrives.
            if (s == null) {
                Text("Считаем сводку…", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                return@Column
            }
            // The pulse section is skipped when the setting is off or when the state has no pulse
            // data.
            if (showWeekPulse && pulse != null) {
                DalritorSection("Пульс недели") {
                    FormLabeledRow("Потрачено за неделю", formatMoney(pulse.spentTotal, settings))
                    FormLabeledRow("Повседневные траты", formatMoney(pulse.spentDaily, settings))
                    FormLabeledRow("Рассрочки", formatMoney(pulse.spentInstallments, settings))
                    FormLabeledRow("План на неделю по бюджетам", formatMoney(pulse.plannedFromBudgets, settings))
                    // progress is a ratio of spending to plan. The bar is clamped to 0..1, so 1.3
                    // draws a full bar. The colour turns to danger only above 1.0, so exactly 1.0
                    // stays in the primary colour.
                    LinearProgressIndicator(
                        progress = { pulse.progress.toFloat().coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        color = if (pulse.progress > 1.0) DalritorColors.danger else MaterialTheme.colorScheme.primary,
                    )
                }
            }
            DalritorSection("Доходы") {
                FormLabeledRow("Получено", formatMoney(s.incomeReceived, settings), DalritorColors.success)
                FormLabeledRow("Ожидается", formatMoney(s.incomeExpected, settings))
            }
            DalritorSection("Обязательные платежи") {
                FormLabeledRow("Оплачено", formatMoney(s.expensePaidFixed, settings))
                // Upcoming fixed payments are always drawn in the danger colour. Already paid ones
                // use the row's default colour.
                FormLabeledRow("Предстоит", formatMoney(s.expenseUpcomingFixed, settings), DalritorColors.danger)
            }
            DalritorSection("Траты") {
                FormLabeledRow("Всего", formatMoney(s.actualSpendingTotal, settings))
                FormLabeledRow("По плану", formatMoney(s.plannedSpendingTotal, settings))
                FormLabeledRow("Спонтанные", formatMoney(s.spontaneousSpendingTotal, settings))
                FormLabeledRow("Рассрочки оплачено", formatMoney(s.installmentPaidTotal, settings))
            }
            DalritorSection("Бюджеты: план и факт") {
                FormLabeledRow("Заложено", formatMoney(s.budgetAllocatedTotal, settings))
                // BigDecimal's > uses compareTo, which ignores scale, so 100.0 and 100.00 count as
                // equal and are not flagged. An overspent budget shows in danger, and otherwise
                // Color.Unspecified is passed.
                FormLabeledRow(
                    "Потрачено",
                    formatMoney(s.budgetSpentTotal, settings),
                    if (s.budgetSpentTotal > s.budgetAllocatedTotal) DalritorColors.danger else Color.Unspecified,
                )
                // The budget section lists actual spending per category. The next two sections
                // list expense and income totals per category from the same summary.
                CategoryRows(s.actualByCategory, viewModel)
            }
            DalritorSection("Расходы по категориям") {
                CategoryRows(s.expenseByCategory, viewModel)
            }
            DalritorSection("Доходы по категориям") {
                CategoryRows(s.incomeByCategory, viewModel)
            }
            // The forecast block depends only on the setting. Its values come from the summary
            // that is already known to be non-null here.
            if (showForecast) {
                DalritorSection("Прогноз на конец периода") {
                    // Net values are coloured by sign through moneyColor, while the forecast
                    // expense total uses the default colour.
                    FormLabeledRow("Итог сейчас", formatMoney(s.netNow, settings), moneyColor(s.netNow))
                    FormLabeledRow("Расходы с предстоящими", formatMoney(s.expenseForecastTotal, settings))
                    FormLabeledRow("Итог по прогнозу", formatMoney(s.netForecast, settings), moneyColor(s.netForecast))
                }
            }
        }
    }
}

/**
 * An empty list shows a placeholder. Otherwise there is one row per category in list order;
 * forEach on an empty list draws nothing, so no else branch is needed.
 */
@Composable
private fun CategoryRows(totals: List<CategoryTotal>, viewModel: FinanceViewModel) {
    if (totals.isEmpty()) {
        Text("Пока пусто", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
    }
    totals.forEach { FormLabeledRow(it.category, formatMoney(it.amount, viewModel.appSettings)) }
}

/**
 * signum() treats 0 and 0.00 alike, so only negative values get the danger colour. Zero and
 * positive values show as success.
 */
private fun moneyColor(value: BigDecimal): Color =
    if (value.signum() < 0) DalritorColors.danger else DalritorColors.success
