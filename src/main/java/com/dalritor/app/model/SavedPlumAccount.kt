package com.dalritor.app.model

import kotlinx.serialization.Serializable

/** Запись сохранённого аккаунта. */
@Serializable
data class SavedPlumAccount(
    val id: String,
    var authToken: String,
    var displayName: String,
    var email: String,
    var avatarURL: String? = null,
    var lastUsedAt: Long = System.currentTimeMillis(),
)
