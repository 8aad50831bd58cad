/*
 * Writes a local backup of the current app settings on the view model's scope, then reports the
 * file name or the failure.
 */
package com.dalritor.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun FinanceViewModel.saveLocalBackup(onResult: (Result<String>) -> Unit) {
    viewModelScope.launch {
        val result = runCatching {
            val file = repository.saveLocalBackup(getApplication<Application>(), appSettings)
            // Only the file name reaches the caller, not the File object or its path.
            file.name
        }
        onResult(result)
    }
}
