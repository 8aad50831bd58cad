/*
 * Both order screens collect an ordered list from AppSettings, reduce it to titles and hand it to
 * one shared page, together with the matching move and reset functions. The page lists each title
 * with its position and Выше/Ниже buttons that call onMove(from, to) with neighbouring indices.
 * The reordered list then returns through the flow and recomposes the page, so the page itself
 * holds no order state.
 */
package com.dalritor.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalritor.app.data.AppSettings
import com.dalritor.app.ui.components.DalritorSection

@Composable
fun TabOrderSettingsScreen(appSettings: AppSettings, onBack: () -> Unit) {
    // Only titles reach the page, so a move is identified by index alone, and those indices follow
    // this list's order.
    val order by appSettings.tabOrder.collectAsState()
    OrderSettingsPage("Порядок вкладок", order.map { it.title }, appSettings::moveTab, appSettings::resetTabOrder, onBack)
}

@Composable
fun PlanOrderSettingsScreen(appSettings: AppSettings, onBack: () -> Unit) {
    val order by appSettings.planSectionOrder.collectAsState()
    OrderSettingsPage("Порядок разделов плана", order.map { it.title }, appSettings::movePlanSection, appSettings::resetPlanOrder, onBack)
}

/** The current order, each item with up/down moves, and a reset to the default order. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OrderSettingsPage(
    title: String,
    titles: List<String>,
    onMove: (Int, Int) -> Unit,
    onReset: () -> Unit,
    onBack: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { TextButton(onClick = onBack) { Text("Назад") } }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            DalritorSection {
                titles.forEachIndexed { i, item ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // The displayed number is 1-based, while i stays 0-based for onMove.
                        Text("${i + 1}. $item", modifier = Modifier.weight(1f))
                        // Disabled on the first row, so onMove never receives -1. With three
                        // items, the first row's Выше is off and its Ниже calls onMove(0, 1).
                        TextButton(onClick = { onMove(i, i - 1) }, enabled = i > 0) { Text("Выше") }
                        // Disabled on the last row, so the target never reaches titles.size. With
                        // a single item, both buttons are off.
                        TextButton(onClick = { onMove(i, i + 1) }, enabled = i < titles.lastIndex) { Text("Ниже") }
                    }
                }
            }
            OutlinedButton(onClick = onReset, modifier = Modifier.fillMaxWidth()) { Text("Сбросить порядок") }
        }
    }
}
