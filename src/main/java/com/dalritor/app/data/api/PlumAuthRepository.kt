/*
 * Keeps the Plum sign-in session and household state as StateFlows, and implements HouseholdAccess
 * so data code can check add, edit and delete rights and start cloud sync. Each sign-in path
 * fetches the current user, stores the user and token, reloads the household and then marks the
 * session active. Household calls go through DalritorApiClient and then reload the household,
 * whose JSON sets the members, the owner flag and the rights flags. notifyMutation and
 * pullIfSignedIn do nothing until attachSync has supplied the sync and backup repositories.
 * getInstance hands out one shared instance.
 */
package com.dalritor.app.data.api

import android.content.Context

import com.dalritor.app.data.AppSettings
import com.dalritor.app.data.HouseholdAccess
import com.dalritor.app.data.HouseholdAccessException
import com.dalritor.app.data.PlumAccountStore
import com.dalritor.app.data.backup.BackupRepository
import com.dalritor.app.data.sync.DalritorSyncRepository
import com.dalritor.app.model.SavedPlumAccount

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * The ensure checks let everything through while no one is signed in, so local-only use keeps full
 * rights. Only a signed-in user can be refused.
 */
class PlumAuthRepository(
    private val appSettings: AppSettings,
    val accountStore: PlumAccountStore,
    private val apiService: PlumApiService = PlumApiService()
) : HouseholdAccess {

    /**
     * Together with the token and user id, this decides isPlumSignedIn. applySignedInUser sets all
     * three, and signOutCurrentUser clears them.
     */
    private val _currentUser = MutableStateFlow<PlumUser?>(null)
    val currentUser: StateFlow<PlumUser?> = _currentUser.asStateFlow()

    private val _authToken = MutableStateFlow<String?>(null)
    val authToken: StateFlow<String?> = _authToken.asStateFlow()

    private val _userId = MutableStateFlow<String?>(null)
    val userId: StateFlow<String?> = _userId.asStateFlow()

    private val _household = MutableStateFlow<PlumHousehold?>(null)
    val household: StateFlow<PlumHousehold?> = _household.asStateFlow()
    /**
     * Replaced as a whole on each household load and emptied by clearHousehold, never changed one
     * item at a time.
     */
    private val _members = MutableStateFlow<List<PlumMember>>(emptyList())
    val members: StateFlow<List<PlumMember>> = _members.asStateFlow()
    private val _isHouseholdOwner = MutableStateFlow(false)
    val isHouseholdOwner: StateFlow<Boolean> = _isHouseholdOwner.asStateFlow()

    /**
     * Starts false. clearHousehold sets it to the signed-in state, and applyHouseholdJson sets it
     * from the server's permissions. canEdit and canDelete follow the same rules.
     */
    private val _canAdd = MutableStateFlow(false)
    val canAddFlow: StateFlow<Boolean> = _canAdd.asStateFlow()
    override val canAdd: Boolean get() = _canAdd.value

    private val _canEdit = MutableStateFlow(false)
    val canEditFlow: StateFlow<Boolean> = _canEdit.asStateFlow()
    override val canEdit: Boolean get() = _canEdit.value

    private val _canDelete = MutableStateFlow(false)
    val canDeleteFlow: StateFlow<Boolean> = _canDelete.asStateFlow()
    override val canDelete: Boolean get() = _canDelete.value

    private val _householdLoadError = MutableStateFlow<String?>(null)
    val householdLoadError: StateFlow<String?> = _householdLoadError.asStateFlow()

    /**
     * All three parts must be present. A token and user id with a null currentUser still counts as
     * signed out, so the ensure checks return early and no push happens.
     */
    override val isPlumSignedIn: Boolean
        get() = !_authToken.value.isNullOrBlank() &&
            !_userId.value.isNullOrBlank() &&
            _currentUser.value != null

    /**
     * Set only by attachSync and null before it. Sync calls quietly return while it is null.
     */
    private var syncRepository: DalritorSyncRepository? = null
    private var backupRepository: BackupRepository? = null

    fun attachSync(syncRepository: DalritorSyncRepository, backupRepository: BackupRepository) {
        this.syncRepository = syncRepository
        this.backupRepository = backupRepository
    }

    /**
     * Throws HouseholdAccessException only when a signed-in user lacks the add right.
     * ensureCanEdit and ensureCanDelete below do the same for their own right.
     */
    override suspend fun ensureCanAdd() {
        if (!isPlumSignedIn) return
        if (!_canAdd.value) throw HouseholdAccessException("Нет права добавлять семейные данные")
    }

    override suspend fun ensureCanEdit() {
        if (!isPlumSignedIn) return
        if (!_canEdit.value) throw HouseholdAccessException("Нет права редактировать семейные данные")
    }

    override suspend fun ensureCanDelete() {
        if (!isPlumSignedIn) return
        if (!_canDelete.value) throw HouseholdAccessException("Нет права удалять семейные данные")
    }

    /**
     * Reached past the rights check only when at least one right is held. A push failure is not
     * rethrown; its message, or a fixed fallback, goes into syncStatus instead.
     */
    override suspend fun notifyMutation() {
        if (!isPlumSignedIn) return
        if (!_canEdit.value && !_canAdd.value && !_canDelete.value) return
        val userId = _userId.value ?: return
        val token = _authToken.value ?: return
        val sync = syncRepository ?: return
        val canPush = _canEdit.value || _canAdd.value || _canDelete.value
        runCatching {
            sync.pushWithConflictRetry(userId = userId, authToken = token, canPush = canPush)
        }.onFailure {
            sync.syncStatus = it.message ?: "Ошибка синхронизации"
        }
    }

    /**
     * Pulls the cloud snapshot and hands it to backup.importSnapshot. Any pull or import failure
     * is swallowed with no status set.
     */
    override suspend fun pullIfSignedIn() {
        if (!isPlumSignedIn) return
        val userId = _userId.value ?: return
        val token = _authToken.value ?: return
        val sync = syncRepository ?: return
        val backup = backupRepository ?: return
        runCatching {
            sync.pull(userId, token) { snapshot ->
                backup.importSnapshot(snapshot)
            }
        }
    }

    /**
     * Picks the account saved under appSettings.userId first, then the first stored account. With
     * no stored accounts it does nothing.
     */
    suspend fun restoreSessionIfNeeded() = withContext(Dispatchers.IO) {
        if (isPlumSignedIn) return@withContext
        val activeAccount = appSettings.userId.value?.let { accountStore.account(it) }
            ?: accountStore.accounts.value.firstOrNull()
            ?: return@withContext
        // Any failure here signs out, clearing the saved user, cloud version and backup date; a
        // cancelled caller is no failure and keeps the saved session. refreshHousehold catches its
        // own errors, so only fetchCurrentUser or the local writes get here.
        val result = runCatching {
            val user = apiService.fetchCurrentUser(activeAccount.id, activeAccount.authToken)
            // The session flag is set only after the user and household steps below have run.
            applySignedInUser(user, activeAccount.authToken, activateSession = false)
            refreshHousehold()
            appSettings.setPlumSessionActive(true)
        }
        if (result.isFailure) {
            (result.exceptionOrNull() as? CancellationException)?.let { throw it }
            signOutCurrentUser()
        }
    }

    /**
     * Unlike restoreSessionIfNeeded, a failed fetch propagates to the caller and signs nothing
     * out. State stays as it was before the call.
     */
    suspend fun completeWebSignIn(userID: String, authToken: String) = withContext(Dispatchers.IO) {
        val user = apiService.fetchCurrentUser(userID, authToken)
        applySignedInUser(user, authToken, activateSession = false)
        refreshHousehold()
        appSettings.setPlumSessionActive(true)
    }

    /**
     * Uses the stored id and token of the chosen account. On success, applySignedInUser writes a
     * refreshed entry back into the account store.
     */
    suspend fun activateSavedAccount(account: SavedPlumAccount) = withContext(Dispatchers.IO) {
        val user = apiService.fetchCurrentUser(account.id, account.authToken)
        applySignedInUser(user, account.authToken, activateSession = false)
        refreshHousehold()
        appSettings.setPlumSessionActive(true)
    }

    /**
     * Marks the session active with no user, so isPlumSignedIn stays false and every ensure check
     * passes.
     */
    fun continueWithoutLogin() {
        appSettings.setPlumSessionActive(true)
    }

    /**
     * The user, token and id are cleared before clearHousehold. Because clearHousehold then sees
     * isPlumSignedIn as false, it sets all rights to false. Saved accounts in accountStore are
     * kept.
     */
    fun signOutCurrentUser() {
        _currentUser.value = null
        _authToken.value = null
        _userId.value = null
        clearHousehold()
        appSettings.clearUser()
        appSettings.setCloudVersion(0)
        appSettings.setLastBackupDate(null)
    }

    fun removeAccount(account: SavedPlumAccount) {
        accountStore.remove(account.id)
        // Signs out only when the removed account is the active one. Removing another saved
        // account leaves the session as it is.
        if (_userId.value == account.id) signOutCurrentUser()
    }

    /**
     * Upserts the account so its saved token matches the one just used. Every caller in this class
     * passes activateSession = false.
     */
    private fun applySignedInUser(user: PlumUser, authToken: String, activateSession: Boolean = true) {
        _currentUser.value = user
        _userId.value = user.id
        _authToken.value = authToken
        appSettings.setUser(user.id, user.displayName)
        accountStore.upsert(
            userID = user.id,
            authToken = authToken,
            displayName = user.displayName,
            email = user.email,
            avatarURL = user.avatarURL
        )
        if (activateSession) appSettings.setPlumSessionActive(true)
    }

    /**
     * Does nothing without a user id and token. Load errors are stored in householdLoadError
     * rather than thrown, so an invite or member change that succeeded still returns normally even
     * if this reload fails.
     */
    suspend fun refreshHousehold(): Unit = withContext(Dispatchers.IO) {
        val userId = _userId.value ?: return@withContext
        val token = _authToken.value ?: return@withContext
        runCatching {
            val json = DalritorApiClient.request("household", "GET", userId, token)
            DalritorApiClient.ensureSuccess(json)
            applyHouseholdJson(json)
            _householdLoadError.value = null
        }.onFailure {
            _householdLoadError.value = it.message
        }
    }

    suspend fun inviteMember(email: String, canAdd: Boolean, canEdit: Boolean, canDelete: Boolean) = withContext(Dispatchers.IO) {
        // Throws IllegalArgumentException, unlike the DalritorApiException thrown for a missing
        // login. The owner flag comes from the last household load.
        require(isHouseholdOwner.value) { "Только владелец может приглашать" }
        val userId = _userId.value ?: throw DalritorApiException("Не авторизован")
        val token = _authToken.value ?: throw DalritorApiException("Не авторизован")
        val body = JSONObject()
            .put("email", email.trim())
            .put("can_add", canAdd)
            .put("can_edit", canEdit)
            .put("can_delete", canDelete)
        val json = DalritorApiClient.request("household/invite", "POST", userId, token, body)
        DalritorApiClient.ensureSuccess(json)
        refreshHousehold()
    }

    /**
     * Same steps as inviteMember: owner check, then login check, then a PATCH on the member's
     * path, then a household reload.
     */
    suspend fun updateMemberPermissions(memberId: String, canAdd: Boolean, canEdit: Boolean, canDelete: Boolean) = withContext(Dispatchers.IO) {
        require(isHouseholdOwner.value) { "Только владелец может менять права" }
        val userId = _userId.value ?: throw DalritorApiException("Не авторизован")
        val token = _authToken.value ?: throw DalritorApiException("Не авторизован")
        val body = JSONObject()
            .put("can_add", canAdd)
            .put("can_edit", canEdit)
            .put("can_delete", canDelete)
        val json = DalritorApiClient.request("household/members/$memberId", "PATCH", userId, token, body)
        DalritorApiClient.ensureSuccess(json)
        refreshHousehold()
    }

    /**
     * Owner only. The member is deleted on the server and the list is then reloaded.
     */
    suspend fun removeMember(memberId: String) = withContext(Dispatchers.IO) {
        require(isHouseholdOwner.value) { "Только владелец может удалять участников" }
        val userId = _userId.value ?: throw DalritorApiException("Не авторизован")
        val token = _authToken.value ?: throw DalritorApiException("Не авторизован")
        val json = DalritorApiClient.request("household/members/$memberId", "DELETE", userId, token)
        DalritorApiClient.ensureSuccess(json)
        refreshHousehold()
    }

    /**
     * Has no owner check. clearHousehold runs before the reload, so old members go away even if
     * the reload fails. Rights go back to true while signed in until the reload replaces them.
     */
    suspend fun leaveHousehold() = withContext(Dispatchers.IO) {
        val userId = _userId.value ?: throw DalritorApiException("Не авторизован")
        val token = _authToken.value ?: throw DalritorApiException("Не авторизован")
        val json = DalritorApiClient.request("household/leave", "POST", userId, token)
        DalritorApiClient.ensureSuccess(json)
        clearHousehold()
        refreshHousehold()
    }

    private fun applyHouseholdJson(json: JSONObject) {
        val householdObj = json.optJSONObject("household")
        // A response without a household object clears the household rather than keeping the old
        // one.
        if (householdObj != null) {
            _household.value = PlumHousehold(
                id = householdObj.optString("id"),
                name = householdObj.optString("name", "Семья"),
                ownerId = householdObj.optString("owner_user_id")
            )
        } else {
            _household.value = null
        }
        val membersArr = json.optJSONArray("members")
        _members.value = buildList {
            if (membersArr != null) {
                for (i in 0 until membersArr.length()) {
                    val obj = membersArr.getJSONObject(i)
                    val userId = obj.optString("user_id")
                    val displayName = obj.optString("display_name").trim()
                    // An email that is blank after trimming becomes null.
                    val invitedEmail = obj.optString("invited_email").trim().ifBlank { null }
                    add(PlumMember(
                        id = obj.optString("id"),
                        userId = userId,
                        displayName = displayName.ifEmpty {
                            // For example, empty display_name and invited_email with user_id "42"
                            // give "Пользователь #42". When all three are empty, the name is
                            // "Участник".
                            invitedEmail ?: if (userId.isNotEmpty()) "Пользователь #$userId" else "Участник"
                        },
                        invitedEmail = invitedEmail,
                        role = obj.optString("role", "member"),
                        status = obj.optString("status", "active"),
                        canAdd = obj.optBoolean("can_add"),
                        canEdit = obj.optBoolean("can_edit"),
                        canDelete = obj.optBoolean("can_delete")
                    ))
                }
            }
        }
        // No permissions object makes the owner flag false.
        _isHouseholdOwner.value = json.optJSONObject("permissions")?.optBoolean("is_owner") ?: false
        val permissions = json.optJSONObject("permissions")
        // The owner flag is used only when the permissions object is missing. If the object exists
        // but lacks a key, optBoolean gives false. So {"is_owner":true} with no can_add gives
        // can_add false.
        _canAdd.value = permissions?.optBoolean("can_add") ?: _isHouseholdOwner.value
        _canEdit.value = permissions?.optBoolean("can_edit") ?: _isHouseholdOwner.value
        _canDelete.value = permissions?.optBoolean("can_delete") ?: _isHouseholdOwner.value
        // Lower the local cloud version when the server reports an older snapshot version
        json.optJSONObject("snapshotMeta")?.let { meta ->
            val serverVersion = meta.optInt("version", 0)
            // Only lowers the value: local 7 and server 5 becomes 5, while server 9 leaves 7
            // unchanged.
            if (appSettings.cloudVersion.value > serverVersion) {
                appSettings.setCloudVersion(serverVersion)
            }
        }
    }

    private fun clearHousehold() {
        _household.value = null
        _members.value = emptyList()
        _isHouseholdOwner.value = false
        // Signed-in users keep full rights until a household load sets them. Signed-out users get
        // false here, which the ensure checks ignore.
        _canAdd.value = isPlumSignedIn
        _canEdit.value = isPlumSignedIn
        _canDelete.value = isPlumSignedIn
        _householdLoadError.value = null
    }

    companion object {
        /**
         * Volatile, so the unlocked read in getInstance sees an instance another thread has fully
         * built.
         */
        @Volatile
        private var instance: PlumAuthRepository? = null

        /**
         * The lock is taken only while no instance exists, and the second null check inside stops
         * two threads both building one. Later calls ignore the context, and applicationContext is
         * used so no shorter-lived context is held.
         */
        fun getInstance(context: Context): PlumAuthRepository {
            return instance ?: synchronized(this) {
                instance ?: run {
                    val appSettings = AppSettings.getInstance(context.applicationContext)
                    val accountStore = PlumAccountStore(context.applicationContext)
                    PlumAuthRepository(appSettings, accountStore).also { instance = it }
                }
            }
        }
    }
}
