/*
 * Renders one month of finance events as a calendar: it reads the view model's UI state, lays the
 * month out as a grid of weeks that start on Monday, and adds month totals and a balance below.
 * The month comes from uiState.calendarMonthMillis. The arrow buttons only ask the view model to
 * shift it, and the new state then rebuilds the grid. Per-day income and expense come from
 * RecurrenceEngine.daySummaries over the month bounds, keyed by day start so cells can find them.
 * Tapping a cell stores that day in local state, which shows CalendarDaySheet until it is
 * dismissed.
 */
package com.dalritor.app.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalritor.app.domain.DateUtils
import com.dalritor.app.domain.DaySummary
import com.dalritor.app.domain.MoneyFormat
import com.dalritor.app.domain.RecurrenceEngine
import com.dalritor.app.ui.components.DalritorCard
import com.dalritor.app.ui.components.DalritorScreen
import com.dalritor.app.ui.components.formatMoney
import com.dalritor.app.ui.theme.DalritorColors
import com.dalritor.app.ui.viewmodel.FinanceViewModel
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * canEdit and canDelete are not used by the grid itself; they are only passed on to the day sheet.
 */
@Composable
fun CalendarScreen(
    viewModel: FinanceViewModel,
    canEdit: Boolean = true,
    canDelete: Boolean = true,
) {
    val uiState by viewModel.uiState.collectAsState()
    // Null means no day is open; a non-null value makes the sheet at the end of this function
    // appear. It is held with remember, so it survives recomposition but not leaving composition.
    var selectedDayMillis by remember { mutableStateOf<Long?>(null) }

    val monthMillis = uiState.calendarMonthMillis
    // The standalone month pattern LLLL with a Russian locale yields the nominative month name.
    // Building the formatter once avoids recreating it on every recomposition.
    val formatter = remember { DateTimeFormatter.ofPattern("LLLL yyyy", Locale("ru")) }
    // Keyed on monthMillis, so the label is rebuilt only when the month changes. The first letter
    // is uppercased because Russian month names are formatted in lowercase.
    val monthLabel = remember(monthMillis) {
        LocalDate.ofInstant(Instant.ofEpochMilli(monthMillis), ZoneId.systemDefault())
            .format(formatter)
            .replaceFirstChar { it.titlecase(Locale("ru")) }
    }
    // The bounds, summaries and lookup map are not remembered, so they are recomputed on every
    // recomposition.
    val monthStart = DateUtils.startOfMonth(monthMillis)
    val monthEnd = DateUtils.endOfMonth(monthMillis)
    val daySummaries = RecurrenceEngine.daySummaries(uiState.calendarEvents, monthStart, monthEnd)
    // Lookups come from grid cell values and from the normalized selected day, so both must equal
    // a day start to find a summary. A missing day yields null, and if two summaries fall on one
    // day the later one wins.
    val summaryByDay = daySummaries.associateBy { DateUtils.startOfDay(it.dateMillis) }

    // Read in the system zone, the same zone the month label uses, so the grid and the title agree
    // on the month.
    val first = LocalDate.ofInstant(Instant.ofEpochMilli(monthStart), ZoneId.systemDefault())
    val daysInMonth = first.lengthOfMonth()
    // Number of empty leading cells so that weeks start on Monday
    val mondayOffset = (first.dayOfWeek.value + 6) % 7
    // Null entries are blank cells before day 1. For example, a 31-day month starting on Sunday
    // (dayOfWeek 7) gets (7 + 6) % 7 = 6 blanks, so 37 entries, which split into 6 rows with a
    // final row of 2.
    val monthDays = buildList<Long?> {
        repeat(mondayOffset) { add(null) }
        for (day in 1..daysInMonth) {
            add(DateUtils.dateFromParts(first.year, first.monthValue, day))
        }
    }

    // Totals are folded over calendarEvents directly, not over the per-day summaries. Starting
    // from ZERO means an empty event list gives 0 for both.
    val monthIncome = uiState.calendarEvents.filter { it.isIncome }.fold(BigDecimal.ZERO) { acc, e -> acc + e.amount }
    val monthExpense = uiState.calendarEvents.filter { !it.isIncome }.fold(BigDecimal.ZERO) { acc, e -> acc + e.amount }
    // A negative result switches the card below to the deficit label and the danger color.
    val monthBalance = monthIncome - monthExpense
    // Captured once per composition, then compared with each cell's millis to pick the highlighted
    // cell.
    val today = remember { DateUtils.startOfDay() }

    DalritorScreen(title = "Календарь") { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Passes a month delta of -1 or +1. The shown month changes only when the view
                // model emits a new calendarMonthMillis.
                IconButton(onClick = { viewModel.changeCalendarMonth(-1) }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Назад")
                }
                Text(
                    monthLabel,
                    Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleLarge,
                )
                IconButton(onClick = { viewModel.changeCalendarMonth(1) }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Вперёд")
                }
            }

            // The labels run Monday to Sunday, which must match the leading-blank count used to
            // build monthDays.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс").forEach { d ->
                    Text(
                        d,
                        Modifier.weight(1f),
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                    )
                }
            }

            // Each chunk of 7 is one week row; only the last chunk can be shorter.
            for (row in monthDays.chunked(7)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { dayMillis ->
                        Box(Modifier.weight(1f)) {
                            if (dayMillis == null) {
                                // The blank keeps the same 64.dp height as DayCell, so rows with
                                // leading blanks stay aligned.
                                Box(Modifier.height(64.dp))
                            } else {
                                val summary = summaryByDay[dayMillis]
                                val dayNum = DateUtils.dayOfMonth(dayMillis)
                                // This is an exact millis comparison, so the cell is highlighted
                                // only if its value equals today's day start.
                                val isToday = dayMillis == today
                                DayCell(
                                    day = dayNum,
                                    summary = summary,
                                    isToday = isToday,
                                    onClick = {
                                        selectedDayMillis = DateUtils.startOfDay(dayMillis)
                                    },
                                )
                            }
                        }
                    }
                    // Pads a short final row with weighted empty boxes, so each cell keeps one
                    // seventh of the width. A 2-cell row gets 5 fillers.
                    repeat(7 - row.size) { Box(Modifier.weight(1f)) }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Итого за месяц", fontWeight = FontWeight.SemiBold)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TotalPill("Доходы", monthIncome, DalritorColors.success, viewModel, Modifier.weight(1f))
                    TotalPill("Расходы", monthExpense, DalritorColors.danger, viewModel, Modifier.weight(1f))
                }
                DalritorCard {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // A balance of exactly zero counts as a surplus label, not a deficit.
                        Text(
                            if (monthBalance >= BigDecimal.ZERO) "Сальдо" else "Дефицит",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        )
                        Spacer(Modifier.weight(1f))
                        Text(
                            formatMoney(monthBalance, viewModel.appSettings),
                            fontWeight = FontWeight.Bold,
                            color = if (monthBalance >= BigDecimal.ZERO) DalritorColors.success else DalritorColors.danger,
                        )
                    }
                }
            }
        }
    }

    // The sheet gets that day's events, or an empty list when the day has no summary, plus the
    // full oneTime list from the state. Dismissing it clears the selection, which removes the
    // sheet.
    selectedDayMillis?.let { day ->
        val summary = summaryByDay[day]
        CalendarDaySheet(
            viewModel = viewModel,
            dateMillis = day,
            events = summary?.events.orEmpty(),
            oneTimeTransactions = uiState.oneTime,
            canEdit = canEdit,
            canDelete = canDelete,
            onDismiss = { selectedDayMillis = null },
        )
    }
}

/**
 * Draws one 64.dp day tile with the day number and short signed income and expense lines. Today's
 * tile is tinted and bold. The whole tile is clickable and reports taps through onClick.
 */
@Composable
private fun DayCell(
    day: Int,
    summary: DaySummary?,
    isToday: Boolean,
    onClick: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .height(64.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(
                if (isToday) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                else MaterialTheme.colorScheme.surface,
            )
            .clickable(onClick = onClick)
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            day.toString(),
            fontSize = 14.sp,
            fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
            color = if (isToday) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        )
        // With no summary, only the number is shown. Each amount line appears only when it is
        // above zero, so a day can show both, one, or neither line.
        if (summary != null) {
            if (summary.income > BigDecimal.ZERO) {
                // A single line with ellipsis keeps long amounts from growing the fixed-height
                // cell.
                Text(
                    "+${MoneyFormat.shortMoney(summary.income)}",
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = DalritorColors.success,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (summary.expense > BigDecimal.ZERO) {
                Text(
                    "-${MoneyFormat.shortMoney(summary.expense)}",
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = DalritorColors.danger,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Shows one labelled month total in a card, in the given color. The view model is needed only for
 * its appSettings, which formatMoney uses.
 */
@Composable
private fun TotalPill(
    title: String,
    amount: BigDecimal,
    color: Color,
    viewModel: FinanceViewModel,
    modifier: Modifier = Modifier,
) {
    DalritorCard(modifier = modifier) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            Text(
                formatMoney(amount, viewModel.appSettings),
                Modifier.padding(top = 4.dp),
                color = color,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
