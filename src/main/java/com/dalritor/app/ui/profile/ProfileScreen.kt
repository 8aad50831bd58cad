/*
 * Runs the profile tab as a small router inside one screen. A saveable route value picks which of
 * five screens fills the area, and an account bottom sheet can open on top of the main view only.
 * Child screens move between routes through callbacks that set the route. The system back handler
 * walks the same tree upward: the two order screens go back to settings, and settings or developer
 * go back to main. The main content reads state flows from both view models and works out the
 * shown name and status line.
 */
package com.dalritor.app.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dalritor.app.auth.PlumAuthViewModel
import com.dalritor.app.ui.components.DalritorSection
import com.dalritor.app.ui.navigation.SystemBackHandler
import com.dalritor.app.ui.settings.AppSettingsScreen
import com.dalritor.app.ui.settings.DeveloperScreen
import com.dalritor.app.ui.settings.PlanOrderSettingsScreen
import com.dalritor.app.ui.settings.TabOrderSettingsScreen
import com.dalritor.app.ui.viewmodel.FinanceViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    financeViewModel: FinanceViewModel,
    authViewModel: PlumAuthViewModel,
    onShowAuth: () -> Unit
) {
    // The route uses rememberSaveable, so the open sub-screen survives recreation. The sheet flag
    // uses plain remember, so after recreation the sheet starts closed.
    var route by rememberSaveable { mutableStateOf(ProfileRoute.Main) }
    var showAccount by remember { mutableStateOf(false) }

    // The enabled flag is false only on the plain main view with the sheet closed, which is the
    // one state where this handler has nothing to undo.
    SystemBackHandler(enabled = showAccount || route != ProfileRoute.Main) {
        when {
            // The sheet is closed before any route change, so one back press removes one layer.
            showAccount -> showAccount = false
            else -> route = when (route) {
                ProfileRoute.SettingsTabOrder,
                ProfileRoute.SettingsPlanOrder -> ProfileRoute.Settings
                ProfileRoute.Settings,
                ProfileRoute.Developer -> ProfileRoute.Main
                else -> ProfileRoute.Main
            }
        }
    }

    when (route) {
        // Both order screens share the settings object and return to Settings, not to Main.
        ProfileRoute.SettingsTabOrder -> TabOrderSettingsScreen(
            appSettings = financeViewModel.appSettings,
            onBack = { route = ProfileRoute.Settings }
        )
        ProfileRoute.SettingsPlanOrder -> PlanOrderSettingsScreen(
            appSettings = financeViewModel.appSettings,
            onBack = { route = ProfileRoute.Settings }
        )
        // No back callback is passed here, so leaving Settings for Main goes only through the
        // system back handler above.
        ProfileRoute.Settings -> AppSettingsScreen(
            appSettings = financeViewModel.appSettings,
            onOpenTabOrder = { route = ProfileRoute.SettingsTabOrder },
            onOpenPlanOrder = { route = ProfileRoute.SettingsPlanOrder }
        )
        ProfileRoute.Developer -> DeveloperScreen(
            financeViewModel = financeViewModel,
            appSettings = financeViewModel.appSettings,
            onBack = { route = ProfileRoute.Main }
        )
        ProfileRoute.Main -> ProfileMainContent(
            vm = financeViewModel,
            authVm = authViewModel,
            onOpenAccount = { showAccount = true },
            onOpenSettings = { route = ProfileRoute.Settings },
            onOpenDeveloper = { route = ProfileRoute.Developer }
        )
    }

    // The route check keeps the sheet from drawing over a sub-screen, even while showAccount is
    // still true.
    if (showAccount && route == ProfileRoute.Main) {
        ModalBottomSheet(
            onDismissRequest = { showAccount = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = MaterialTheme.colorScheme.background
        ) {
            Column {
                Text(
                    "Аккаунт",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp)
                )
                AccountSheetContent(
                    vm = financeViewModel,
                    authVm = authViewModel,
                    onSignIn = {
                        showAccount = false
                        onShowAuth()
                    },
                    onDismiss = { showAccount = false }
                )
            }
        }
    }
}

@Composable
private fun ProfileMainContent(
    vm: FinanceViewModel,
    authVm: PlumAuthViewModel,
    onOpenAccount: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenDeveloper: () -> Unit
) {
    // Each collectAsState recomposes this content whenever its flow emits.
    val plumUserName by authVm.currentUserName.collectAsState()
    val plumUserEmail by authVm.currentUserEmail.collectAsState()
    val plumUserAvatar by authVm.currentUserAvatar.collectAsState()
    val appUserName by vm.appSettings.userName.collectAsState()
    val plumSession by vm.appSettings.plumSessionActive.collectAsState()
    val devMode by vm.appSettings.developerModeEnabled.collectAsState()
    val isPlumSignedIn by authVm.isPlumSignedIn.collectAsState()
    // The first non-null value wins. For example, if the PlumID name is null and the app name is
    // set, the app name is shown. If both are null, the fixed guest label is used.
    val displayName = plumUserName ?: appUserName ?: "Гость"
    // Being signed in takes priority over a local session. When signed in, the line shows the
    // email, then the name, then a fixed text, whichever is non-null first.
    val statusText = when {
        isPlumSignedIn -> plumUserEmail ?: plumUserName ?: "PlumID подключён"
        plumSession -> "Локальный режим"
        else -> "Нажми, чтобы войти"
    }

    Scaffold(
        topBar = { ProfileTopBar() },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            // Аккаунт
            DalritorSection {
                ItemProfileAccount(
                    accountLabel = displayName,
                    accountAvatar = plumUserAvatar,
                    statusText = statusText,
                    onTap = onOpenAccount
                )
            }

            Spacer(Modifier.size(20.dp))

            // Настройки
            DalritorSection {
                ItemSettings(onClick = onOpenSettings)
            }

            // Developer mode swaps the plan section for the developer entry, and each branch keeps
            // the same 20dp gap above it.
            if (devMode) {
                Spacer(Modifier.size(20.dp))
                DalritorSection {
                    ItemDeveloper(onClick = onOpenDeveloper)
                }
            } else {
                Spacer(Modifier.size(20.dp))
                DalritorSection {
                    PlanSectionContent(vm = vm)
                }
            }
        }
    }
}
