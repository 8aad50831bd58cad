/*
 * Runs a two-step sign-in flow, a picker of saved accounts and a web login, and picks the first
 * step from whether any accounts are saved. The saved accounts and the current user id are
 * collected from the view model's flows. Picking an account or finishing web login calls the view
 * model with success and error callbacks, plus a needs-web-login callback for saved accounts.
 * These callbacks clear the connecting flag and then dismiss the screen, show an error dialog or
 * switch to a fresh web step. While a request is in flight, isConnecting blocks back navigation
 * and repeated taps or login callbacks, and draws a dimmed progress overlay.
 */
package com.dalritor.app.ui.auth

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalritor.app.auth.PlumAuthViewModel
import com.dalritor.app.auth.PlumWebSession
import com.dalritor.app.model.SavedPlumAccount
import com.dalritor.app.ui.navigation.SystemBackHandler

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthFlowScreen(
    viewModel: PlumAuthViewModel,
    onDismiss: () -> Unit
) {
    val accounts by viewModel.accounts.collectAsState()
    val currentUserId by viewModel.currentUserId.collectAsState()
    // Keyed on accounts, so any change to the saved list resets the step: an empty list goes to
    // web login and a non-empty one to the picker. For example, removing the last saved account
    // switches to WebLogin.
    var step by remember(accounts) {
        mutableStateOf(if (accounts.isEmpty()) AuthStep.WebLogin else AuthStep.Picker)
    }
    // Set by the web view's onCanGoBackChanged, so back can first walk the page history before
    // leaving the web step.
    var canGoBack by remember { mutableStateOf(false) }
    var isConnecting by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // The back lambda reads webView.value when it runs, so it sees the view that onWebViewReady
    // stores after the web step has been composed.
    val webView = remember { mutableStateOf<WebView?>(null) }
    // Used as the composition key of the web step, so every increment discards the old web view
    // together with its page state.
    var webLoginKey by remember { mutableStateOf(0) }

    val navigationTitle = when (step) {
        AuthStep.Picker -> "Вход"
        AuthStep.WebLogin -> "PlumID"
    }

    // Bumping the key recreates the web login view from scratch.
    fun openWebLogin() {
        webLoginKey += 1
        step = AuthStep.WebLogin
    }

    // Recreated whenever step, onDismiss or accounts change.
    val onBack: () -> Unit = remember(step, onDismiss, accounts) {
        {
            // While a sign-in request is pending, back does nothing at all.
            if (!isConnecting) {
                when (step) {
                    AuthStep.Picker -> onDismiss()
                    // On the web step, back first goes back in the web view's history. With no
                    // history it leaves the flow if no accounts are saved, and otherwise it
                    // returns to the picker.
                    AuthStep.WebLogin -> when {
                        canGoBack -> webView.value?.goBack()
                        accounts.isEmpty() -> onDismiss()
                        else -> step = AuthStep.Picker
                    }
                }
            }
        }
    }

    // The top bar has no navigation icon, so this handler is the only caller of onBack.
    SystemBackHandler(enabled = !isConnecting, onBack = onBack)

    val screenBackground = MaterialTheme.colorScheme.background

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(navigationTitle) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = screenBackground
                )
            )
        },
        containerColor = screenBackground
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(screenBackground)
        ) {
            when (step) {
                AuthStep.Picker -> {
                    // A second tap while a request is pending is ignored. When the view model
                    // reports that the chosen account needs a web sign-in, the flag is cleared and
                    // a new web login is opened.
                    AccountPickerScreen(
                        accounts = accounts,
                        currentUserId = currentUserId,
                        onSelectAccount = { account ->
                            if (isConnecting) return@AccountPickerScreen
                            isConnecting = true
                            viewModel.activateSavedAccount(
                                account = account,
                                onSuccess = {
                                    isConnecting = false
                                    onDismiss()
                                },
                                onError = { message ->
                                    errorMessage = message
                                    isConnecting = false
                                },
                                onNeedWebLogin = {
                                    isConnecting = false
                                    openWebLogin()
                                }
                            )
                        },
                        onLoginWithWeb = { openWebLogin() },
                        onRemoveAccount = viewModel::removeAccount,
                        modifier = Modifier.background(screenBackground)
                    )
                }

                AuthStep.WebLogin -> key(webLoginKey) {
                    // Duplicate onLoginSuccess calls are dropped while a sign-in is running. If
                    // completeWebSignIn fails, the error is shown and webLoginKey is bumped, so
                    // the user restarts on a new page. A page error does the same but leaves
                    // isConnecting untouched.
                    AuthWebView(
                        url = PlumWebSession.freshLoginUrl,
                        desktopMode = true,
                        onCanGoBackChanged = { canGoBack = it },
                        onLoginSuccess = { userID, authToken ->
                            if (isConnecting) return@AuthWebView
                            isConnecting = true
                            viewModel.completeWebSignIn(
                                userID = userID,
                                authToken = authToken,
                                onSuccess = {
                                    isConnecting = false
                                    onDismiss()
                                },
                                onError = { message ->
                                    errorMessage = message
                                    isConnecting = false
                                    webLoginKey += 1
                                }
                            )
                        },
                        onPageError = { message ->
                            errorMessage = message
                            webLoginKey += 1
                        },
                        onWebViewReady = { webView.value = it },
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }

            // Drawn after the step content inside the same Box, so it sits on top of it and dims
            // the whole area with a 25% scrim.
            if (isConnecting) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            MaterialTheme.colorScheme.scrim.copy(alpha = 0.25f)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Surface(
                        shape = MaterialTheme.shapes.large
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(16.dp)
                        ) {
                            CircularProgressIndicator(strokeWidth = 2.dp)
                            Spacer(Modifier.width(16.dp))
                            Text("Подключение…")
                        }
                    }
                }
            }
        }
    }

    // The dialog is shown whenever errorMessage is non-null. Both OK and an outside dismiss set it
    // back to null, which removes the dialog.
    errorMessage?.let { msg ->
        AlertDialog(
            onDismissRequest = { errorMessage = null },
            confirmButton = {
                TextButton(onClick = { errorMessage = null }) { Text("OK") }
            },
            title = { Text("Ошибка входа") },
            text = { Text(msg) }
        )
    }
}
