/*
 * A singleton policy that permits all changes: every ensure check, the pull hook and
 * notifyMutation return Unit at once, and isPlumSignedIn is always false.
 */
package com.dalritor.app.data

object LocalHouseholdAccess : HouseholdAccess {
    override val canAdd: Boolean = true
    override val canEdit: Boolean = true
    override val canDelete: Boolean = true

    override suspend fun ensureCanAdd() = Unit
    override suspend fun ensureCanEdit() = Unit
    override suspend fun ensureCanDelete() = Unit
    override suspend fun pullIfSignedIn() = Unit
    override suspend fun notifyMutation() = Unit
    override val isPlumSignedIn: Boolean = false
}
