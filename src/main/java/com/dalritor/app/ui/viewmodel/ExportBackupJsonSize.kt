/*
 * Measures the size of the backup JSON on the view model's coroutine scope and hands the result to
 * a callback.
 */
package com.dalritor.app.ui.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlin.text.Charsets

fun FinanceViewModel.exportBackupJsonSize(onResult: (Result<Int>) -> Unit) {
    viewModelScope.launch {
        val result = runCatching {
            // This counts UTF-8 bytes, not characters, so each non-ASCII character adds more than
            // one.
            repository.exportBackupJson().toByteArray(Charsets.UTF_8).size
        }
        onResult(result)
    }
}
