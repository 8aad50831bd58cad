/*
 * Holds a user's id, email, display name and an optional avatar URL.
 */
package com.dalritor.app.data.api

data class PlumUser(
    val id: String,
    val email: String,
    val displayName: String,
    val avatarURL: String?,
)
