/*
 * Builds the main app shell: a Scaffold with a configurable bottom tab bar and a body that shows
 * the screen for the chosen tab. Tab order and bar compactness come from the finance view model's
 * settings. Add, edit and delete rights are merged from the Plum auth state before being passed to
 * each tab screen. Every flow is collected as Compose state, so a change in settings or sign-in
 * recomposes both the bar and the current screen.
 */
package com.dalritor.app.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.dalritor.app.auth.PlumAuthViewModel
import com.dalritor.app.data.AppTab
import com.dalritor.app.ui.calendar.CalendarScreen
import com.dalritor.app.ui.components.DalritorTabBar
import com.dalritor.app.ui.home.HomeScreen
import com.dalritor.app.ui.overview.OverviewScreen
import com.dalritor.app.ui.plan.PlanScreen
import com.dalritor.app.ui.profile.ProfileScreen
import com.dalritor.app.ui.savings.SavingsScreen
import com.dalritor.app.ui.viewmodel.FinanceViewModel

@Composable
fun MainAppScreen(
    financeViewModel: FinanceViewModel,
    authViewModel: PlumAuthViewModel,
    onShowAuth: () -> Unit,
) {
    val tabOrder by financeViewModel.appSettings.tabOrder.collectAsState()
    val compactTabBar by financeViewModel.appSettings.compactTabBar.collectAsState()
    val isSignedInWithPlum by authViewModel.isPlumSignedIn.collectAsState()
    val authCanAdd by authViewModel.canAdd.collectAsState()
    val authCanEdit by authViewModel.canEdit.collectAsState()
    val authCanDelete by authViewModel.canDelete.collectAsState()
    // Without a Plum sign-in every right is granted locally; once signed in, each right follows
    // its own auth flag. For example, signed in with add true, edit false and delete false gives
    // canAdd true, canEdit false and canDelete false.
    val canAdd = !isSignedInWithPlum || authCanAdd
    val canEdit = !isSignedInWithPlum || authCanEdit
    val canDelete = !isSignedInWithPlum || authCanDelete
    val readOnly = isSignedInWithPlum && !authCanAdd && !authCanEdit
    // The selection is kept as the enum name, a String that rememberSaveable can restore after
    // configuration changes.
    var selected by rememberSaveable { mutableStateOf(AppTab.HOME.name) }
    // If the saved name is no longer among the configured tabs, the body falls back to HOME.
    val currentTab = tabOrder.firstOrNull { it.name == selected } ?: AppTab.HOME

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        bottomBar = {
            Column {
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f))
                DalritorTabBar(
                    tabs = tabOrder,
                    selected = currentTab,
                    compact = compactTabBar,
                    onSelect = { selected = it.name },
                )
            }
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            when (currentTab) {
                // Screens taking a single edit flag get add-or-edit, so add rights alone enable
                // it; in the example above, HomeScreen gets canEdit true and canDelete false.
                AppTab.HOME -> HomeScreen(financeViewModel, canEdit = canAdd || canEdit, canDelete = canDelete)
                AppTab.CALENDAR -> CalendarScreen(financeViewModel, canEdit = canAdd || canEdit, canDelete = canDelete)
                AppTab.OVERVIEW -> OverviewScreen(financeViewModel)
                AppTab.SAVINGS -> SavingsScreen(financeViewModel, canAdd = canAdd || canEdit)
                AppTab.PLAN -> PlanScreen(financeViewModel, canEdit = canAdd || canEdit, canDelete = canDelete)
                AppTab.PROFILE -> ProfileScreen(financeViewModel, authViewModel, onShowAuth)
            }
        }
    }
}
