/*
 * Lets ViewModelProvider build a FinanceViewModel from the stored Application through
 * FinanceViewModel.create, and rejects any other requested class with an exception.
 */
package com.dalritor.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class FinanceViewModelFactory(
    private val application: Application
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked, but the assignability test below guarantees the created object fits
     * T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This also passes when a supertype such as ViewModel itself is requested.
        if (modelClass.isAssignableFrom(FinanceViewModel::class.java)) {
            return FinanceViewModel.create(application) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
