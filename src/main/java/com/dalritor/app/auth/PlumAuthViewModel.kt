/*
 * Exposes Plum sign-in, account and household state from a shared repository as StateFlows for the
 * UI, and forwards user actions back to that repository. Creating the view model starts a session
 * restore in the background. Most flows use WhileSubscribed(5_000L), so their upstream keeps
 * running for five seconds after the last collector leaves and shows the given initial value until
 * the first emission. Actions that report back do so through callbacks on viewModelScope rather
 * than through returned values.
 */
package com.dalritor.app.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalritor.app.data.AppSettings
import com.dalritor.app.data.api.PlumAuthRepository
import com.dalritor.app.model.SavedPlumAccount
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PlumAuthViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = PlumAuthRepository.getInstance(application)
    private val accountStore = repository.accountStore

    /**
     * The restore runs in a coroutine, so construction doesn't wait for it; the flows below start
     * from their initial values and change once the repository emits.
     */
    init {
        viewModelScope.launch {
            repository.restoreSessionIfNeeded()
        }
    }

    val accounts = accountStore.accounts.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), emptyList())
    val currentUserId = repository.userId.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), null)
    val currentUserName = repository.currentUser
        .map { it?.displayName }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), null)
    /**
     * Blank emails become null, so an empty address and a missing user look the same to observers.
     */
    val currentUserEmail = repository.currentUser
        .map { it?.email?.takeIf(String::isNotBlank) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), null)
    val currentUserAvatar = repository.currentUser
        .map { it?.avatarURL }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), null)
    val authToken = repository.authToken
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), null)
    val household = repository.household.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), null)
    val members = repository.members.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), emptyList())
    val isHouseholdOwner = repository.isHouseholdOwner
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), false)
    val canAdd = repository.canAddFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), false)
    val canEdit = repository.canEditFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), false)
    val canDelete = repository.canDeleteFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), false)
    val householdLoadError = repository.householdLoadError
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), null)
    /**
     * Read from app settings rather than from the repository's user data, so it can differ from
     * isPlumSignedIn below.
     */
    val isSignedIn = AppSettings.getInstance(application).plumSessionActive
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), false)

    // Signed in only when a user, a non-blank token and a non-blank id are all present.
    val isPlumSignedIn = combine(repository.currentUser, repository.authToken, repository.userId) { user, token, id ->
        user != null && !token.isNullOrBlank() && !id.isNullOrBlank()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, repository.isPlumSignedIn)

    fun continueWithoutLogin() {
        repository.continueWithoutLogin()
    }

    fun completeWebSignIn(
        userID: String,
        authToken: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) {
        viewModelScope.launch {
            // On any exception the current user is signed out before onError runs. onError gets
            // the exception message, or the fixed Russian fallback text when the message is null.
            runCatching {
                repository.completeWebSignIn(userID, authToken)
            }.onSuccess {
                onSuccess()
            }.onFailure { error ->
                repository.signOutCurrentUser()
                onError(error.message ?: "Не удалось войти")
            }
        }
    }

    fun activateSavedAccount(
        account: SavedPlumAccount,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        onNeedWebLogin: () -> Unit,
    ) {
        viewModelScope.launch {
            // Unlike completeWebSignIn, a failure here does not sign out. It calls onError and
            // then onNeedWebLogin, in that order, so the UI can show the message and then fall
            // back to web login.
            runCatching {
                repository.activateSavedAccount(account)
            }.onSuccess {
                onSuccess()
            }.onFailure { error ->
                onError(error.message ?: "Не удалось войти")
                onNeedWebLogin()
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread with no coroutine, as does signOut.
     */
    fun removeAccount(account: SavedPlumAccount) {
        repository.removeAccount(account)
    }

    fun signOut() {
        repository.signOutCurrentUser()
    }

    fun refreshHousehold() {
        viewModelScope.launch {
            repository.refreshHousehold()
        }
    }

    fun inviteMember(
        email: String,
        canAdd: Boolean,
        canEdit: Boolean,
        canDelete: Boolean,
        onResult: (Result<Unit>) -> Unit,
    ) {
        viewModelScope.launch {
            // runCatching turns an exception into Result.failure, so the caller gets either
            // success or the error through onResult.
            onResult(runCatching { repository.inviteMember(email, canAdd, canEdit, canDelete) })
        }
    }

    fun updateMemberPermissions(
        memberId: String,
        canAdd: Boolean,
        canEdit: Boolean,
        canDelete: Boolean,
    ) {
        // Nothing reports success or failure back to the caller, and the same holds for
        // removeMember and refreshHousehold.
        viewModelScope.launch {
            repository.updateMemberPermissions(memberId, canAdd, canEdit, canDelete)
        }
    }

    fun removeMember(memberId: String) {
        viewModelScope.launch {
            repository.removeMember(memberId)
        }
    }

    fun leaveHousehold(onResult: (Result<Unit>) -> Unit) {
        viewModelScope.launch {
            // Like inviteMember, both outcomes of leaving the household reach the caller through
            // onResult.
            onResult(runCatching { repository.leaveHousehold() })
        }
    }
}
