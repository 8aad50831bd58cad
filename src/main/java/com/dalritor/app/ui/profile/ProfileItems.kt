/*
 * Provides small profile-screen pieces: the top bar, the account row, navigation rows and a plan
 * summary. The rows take callbacks and leave navigation to the caller. PlanSectionContent reads
 * the finance state and the saved section order from the view model. It emits its rows straight
 * into the caller's layout, one row per section in that order, with the item count for each.
 */
package com.dalritor.app.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalritor.app.data.PlanSectionID
import com.dalritor.app.ui.components.ProfileAvatar
import com.dalritor.app.ui.viewmodel.FinanceViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileTopBar() {
    TopAppBar(
        title = { Text("Профиль", fontWeight = FontWeight.Bold) },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
    )
}

@Composable
fun ItemProfileAccount(accountLabel: String, accountAvatar: String?, statusText: String, onTap: () -> Unit) {
    // The whole row, avatar included, is the tap target. The weighted text column pushes the
    // chevron to the right edge.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onTap).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ProfileAvatar(avatarURL = accountAvatar, displayName = accountLabel, size = 56.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(accountLabel, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(statusText, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
        }
        Text("›", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
    }
}

/**
 * Both items are NavRow with fixed titles, so they share its look and tap behaviour.
 */
@Composable
fun ItemSettings(onClick: () -> Unit) = NavRow("Настройки", onClick)

@Composable
fun ItemDeveloper(onClick: () -> Unit) = NavRow("Для разработчика", onClick)

/** A tappable row with a title and a chevron. */
@Composable
internal fun NavRow(title: String, onClick: () -> Unit) {
    // Vertical padding is inside the clickable modifier, so it is part of the tap area.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, modifier = Modifier.weight(1f))
        Text("›", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
    }
}

/** The plan at a glance: each section in the saved order with how many items it holds. */
@Composable
fun PlanSectionContent(vm: FinanceViewModel) {
    val state by vm.uiState.collectAsState()
    val order by vm.appSettings.planSectionOrder.collectAsState()
    Text("План", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
    // Sections appear in the order stored in the settings, and only the sections in that list
    // appear.
    order.forEach { section ->
        val count = when (section) {
            PlanSectionID.INCOMES -> state.incomes.size
            PlanSectionID.EXPENSES -> state.expenses.size
            // Reserves are not stored separately. They are counted from expenses with monthly
            // reserve enabled, the same filter the reserves section uses.
            PlanSectionID.RESERVES -> state.expenses.count { it.monthlyReserveEnabled }
            PlanSectionID.INSTALLMENTS -> state.installments.size
            PlanSectionID.BUDGETS -> state.budgets.size
            // The shopping count includes bought items, even when the list hides them.
            PlanSectionID.SHOPPING -> state.shopping.size
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            Text(section.title, modifier = Modifier.weight(1f))
            Text("$count", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
        }
    }
}
