/*
 * Chooses the top-level screen from a saved auth-flow flag and the settings session flag: the auth
 * flow comes first, then the welcome screen when no session is active, and otherwise the main app.
 * In the main branch, two effects keyed on Plum sign-in, user id and token either run a backup or
 * pull server data once and then poll quietly. A lifecycle observer passes resume events to the
 * finance view model.
 */
package com.dalritor.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalritor.app.DalritorApplication
import com.dalritor.app.auth.PlumAuthViewModel
import com.dalritor.app.ui.auth.AuthFlowScreen
import com.dalritor.app.ui.main.MainAppScreen
import com.dalritor.app.ui.viewmodel.FinanceViewModel
import com.dalritor.app.ui.viewmodel.FinanceViewModelFactory
import com.dalritor.app.ui.welcome.WelcomeScreen
import kotlinx.coroutines.delay

@Composable
fun AppNavigation(
    authViewModel: PlumAuthViewModel = viewModel()
) {
    val context = LocalContext.current
    // The cast throws if the application object is not a DalritorApplication.
    val appContext = context.applicationContext as DalritorApplication
    val appSettings = appContext.appSettings
    val isSignedIn by appSettings.plumSessionActive.collectAsState()
    // rememberSaveable keeps the flag across configuration changes, so a rotation does not drop
    // the user out of the auth flow.
    var showAuthFlow by rememberSaveable { mutableStateOf(false) }

    when {
        showAuthFlow -> {
            SystemBackHandler { showAuthFlow = false }
            AuthFlowScreen(
                viewModel = authViewModel,
                onDismiss = { showAuthFlow = false }
            )
        }
        !isSignedIn -> {
            WelcomeScreen(
                onGoToLogin = { showAuthFlow = true },
                onContinueWithoutAccount = { appSettings.setPlumSessionActive(true) }
            )
        }
        else -> {
            // The factory is used only when the view model is first created for this owner; later
            // recompositions get the same instance.
            val financeViewModel: FinanceViewModel = viewModel(factory = FinanceViewModelFactory(appContext))
            val apiToken by authViewModel.authToken.collectAsState()
            val plumUserId by authViewModel.currentUserId.collectAsState()
            val plumSignedIn by authViewModel.isPlumSignedIn.collectAsState()

            // Без входа в Plum — автобэкап; иначе через короткую паузу подтягиваем данные с сервера.
            LaunchedEffect(plumSignedIn, plumUserId, apiToken) {
                // If any one of the three values is missing, the backup runs instead of the sync.
                if (!plumSignedIn || plumUserId.isNullOrBlank() || apiToken.isNullOrBlank()) {
                    financeViewModel.performAutoBackupIfNeeded(false)
                    return@LaunchedEffect
                }
                delay(800)
                // If any key changes during the delay, the coroutine is cancelled and this pull
                // never runs.
                financeViewModel.pullSync(plumUserId!!, apiToken!!)
            }

            // Fallback-polling каждые 4 секунды
            LaunchedEffect(plumSignedIn, plumUserId, apiToken) {
                if (!plumSignedIn || plumUserId.isNullOrBlank() || apiToken.isNullOrBlank()) return@LaunchedEffect
                // The first quiet poll comes 4 s after start, about 3.2 s after the 800 ms pull.
                // The loop stops only when the keys change or the branch leaves composition, which
                // cancels it at a delay.
                delay(4_000)
                while (true) {
                    financeViewModel.pullSyncQuiet(plumUserId!!, apiToken!!)
                    delay(4_000)
                }
            }

            val lifecycleOwner = LocalLifecycleOwner.current
            DisposableEffect(lifecycleOwner) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME) {
                        // An observer added while the owner is already resumed also gets ON_RESUME
                        // right away, so this runs once on entry as well.
                        financeViewModel.onAppResume()
                    }
                }
                lifecycleOwner.lifecycle.addObserver(observer)
                // Removing the observer here stops a disposed composition from holding the view
                // model through the lifecycle.
                onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
            }

            MainAppScreen(
                financeViewModel = financeViewModel,
                authViewModel = authViewModel,
                onShowAuth = { showAuthFlow = true }
            )
        }
    }
}
