package com.dalritor.app.data.api

import kotlinx.serialization.Serializable

/** Пользователь из ответа plumbear `/users/{id}`; обязателен только `id`. */
@Serializable
data class PlumMeUser(
    val id: Int,
    val name: String? = null,
    val surname: String? = null,
    val nick: String? = null,
    val email: String? = null,
    val avatar: String? = null,
)
