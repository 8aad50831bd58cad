/*
 * Holds a member's identity, role and status strings, an optional invited email, and add, edit and
 * delete permission flags.
 */
package com.dalritor.app.data.api

data class PlumMember(
    val id: String,
    val userId: String,
    val displayName: String,
    val invitedEmail: String?,
    val role: String,
    val status: String,
    val canAdd: Boolean,
    val canEdit: Boolean,
    val canDelete: Boolean,
)
