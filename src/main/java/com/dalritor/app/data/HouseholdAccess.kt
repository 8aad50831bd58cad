/*
 * Declares add, edit and delete permission flags with matching suspend checks, plus hooks for
 * pulling when signed in and for reporting a mutation.
 */
package com.dalritor.app.data

interface HouseholdAccess {
    val canAdd: Boolean
    val canEdit: Boolean
    val canDelete: Boolean

    suspend fun ensureCanAdd()
    suspend fun ensureCanEdit()
    suspend fun ensureCanDelete()

    suspend fun pullIfSignedIn()
    suspend fun notifyMutation()

    val isPlumSignedIn: Boolean
}
