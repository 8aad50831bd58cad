/*
 * Registers a back callback for a composition's lifetime and forwards system back presses to the
 * newest onBack lambda.
 */
package com.dalritor.app.ui.navigation

import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalLifecycleOwner

/**
 * Compose-обёртка над [androidx.activity.OnBackPressedDispatcher]: пока [enabled], перехватывает
 * системный возврат и вызывает последнюю переданную [onBack].
 */
@Composable
fun SystemBackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    // Skipping the effect when disabled makes it leave composition, so its onDispose removes any
    // earlier callback.
    if (!enabled) return
    val dispatcher = checkNotNull(LocalOnBackPressedDispatcherOwner.current) {
        "OnBackPressedDispatcherOwner not found"
    }.onBackPressedDispatcher
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect reads the current lambda without restarting on every recomposition.
    val latestOnBack by rememberUpdatedState(onBack)
    DisposableEffect(dispatcher, lifecycleOwner) {
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = latestOnBack()
        }
        // Tying the callback to lifecycleOwner limits it to that owner's lifecycle.
        dispatcher.addCallback(lifecycleOwner, callback)
        // This runs on dispose and on key changes, so callbacks never pile up.
        onDispose { callback.remove() }
    }
}
