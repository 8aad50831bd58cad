/*
 * Keeps the saved PLUM accounts as one JSON array in private shared preferences and mirrors that
 * list in a StateFlow for observers. The list is read once when the store is built. Every change
 * goes through persist, which updates the flow and then writes the whole list back. upsert orders
 * by most recent use, and remove keeps the current order.
 */
package com.dalritor.app.data

import android.content.Context
import com.dalritor.app.model.SavedPlumAccount
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class PlumAccountStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Filled from storage at construction, so prefs and json must stay declared above it, because
     * property initializers run in declaration order.
     */
    private val _accounts = MutableStateFlow(loadAccounts())
    val accounts: StateFlow<List<SavedPlumAccount>> = _accounts.asStateFlow()

    fun upsert(userID: String, authToken: String, displayName: String, email: String, avatarURL: String?) {
        val now = System.currentTimeMillis()
        val current = _accounts.value.toMutableList()
        // Accounts match by id only; a found entry gets lastUsedAt set to now, which the sort
        // below moves to the front.
        val index = current.indexOfFirst { it.id == userID }
        if (index >= 0) {
            current[index] = current[index].copy(
                authToken = authToken,
                displayName = displayName,
                email = email,
                avatarURL = avatarURL,
                lastUsedAt = now,
            )
        } else {
            current.add(
                SavedPlumAccount(
                    id = userID,
                    authToken = authToken,
                    displayName = displayName,
                    email = email,
                    avatarURL = avatarURL,
                    lastUsedAt = now,
                )
            )
        }
        persist(current.sortedByDescending { it.lastUsedAt })
    }

    fun remove(id: String) {
        val updated = _accounts.value.filterNot { it.id == id }
        persist(updated)
    }

    fun account(id: String): SavedPlumAccount? = _accounts.value.firstOrNull { it.id == id }

    private fun loadAccounts(): List<SavedPlumAccount> {
        // A missing key or a value that fails to decode both give an empty list, and the next
        // persist overwrites the stored value.
        val raw = prefs.getString(KEY_ACCOUNTS, null) ?: return emptyList()
        return runCatching { json.decodeFromString<List<SavedPlumAccount>>(raw) }
            .getOrDefault(emptyList()).sortedByDescending { it.lastUsedAt }
    }

    private fun persist(accounts: List<SavedPlumAccount>) {
        _accounts.value = accounts
        // apply() writes in the background, so the flow shows the change before it reaches disk.
        prefs.edit().putString(KEY_ACCOUNTS, json.encodeToString(accounts)).apply()
    }

    companion object {
        private const val PREFS_NAME = "plum_accounts"
        private const val KEY_ACCOUNTS = "plumSavedAccounts"
    }
}
