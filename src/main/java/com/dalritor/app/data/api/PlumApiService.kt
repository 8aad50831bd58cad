/*
 * Loads the signed-in user's profile with two blocking GET requests that share one cookie built
 * from the user ID and auth token. The session check runs first, and only a 200 lets the profile
 * request go ahead. Any failed step throws PlumApiException. A successful body is decoded,
 * ignoring unknown keys, and mapped to PlumUser with a readable display name and an absolute
 * avatar URL.
 */
package com.dalritor.app.data.api

import kotlinx.serialization.json.Json
import java.net.HttpURLConnection
import java.net.URL

class PlumApiService {

    private val json = Json { ignoreUnknownKeys = true }

    fun fetchCurrentUser(userID: String, authToken: String): PlumUser {
        val cookie = cookieHeader(userID, authToken)
        // Any status other than 200 stops here, so the profile endpoint is never called with a
        // rejected cookie.
        val authStatus = getStatusCode("https://api.accounts.example/plumbear/v1/auth/me", cookie)
        if (authStatus != 200) {
            throw PlumApiException("Сессия недействительна")
        }
        // getBody returns null for any non-200 status, and that null becomes this error.
        val profileBody = getBody("https://api.accounts.example/plumbear/v1/users/$userID", cookie)
            ?: throw PlumApiException("Не удалось загрузить профиль")
        val profile = json.decodeFromString<PlumUserResponse>(profileBody)
        if (profile.success != true || profile.user == null) {
            throw PlumApiException("Профиль не найден")
        }
        return mapUser(profile.user)
    }

    private fun cookieHeader(userID: String, authToken: String): String =
        "userid=$userID; auth_token=$authToken"

    private fun mapUser(raw: PlumMeUser): PlumUser {
        // Joins the trimmed name parts and skips blank ones. For example, " Anna " and null give
        // "Anna". If both are blank, the trimmed nick is used, then "PlumID".
        val displayName = listOfNotNull(raw.name, raw.surname)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" ")
            .ifEmpty {
                raw.nick?.trim()?.takeIf { it.isNotEmpty() } ?: "PlumID"
            }
        return PlumUser(
            id = raw.id.toString(),
            email = raw.email?.trim().orEmpty(),
            displayName = displayName,
            avatarURL = resolveAvatarURL(raw.avatar)
        )
    }

    private fun resolveAvatarURL(path: String?): String? {
        val value = path?.trim().orEmpty()
        if (value.isEmpty()) return null
        if (value.startsWith("http://") || value.startsWith("https://")) return value
        if (value.startsWith("//")) return "https:$value"
        val normalized = if (value.startsWith("/")) value else "/$value"
        return "https://accounts.example$normalized"
    }

    private fun getStatusCode(url: String, cookie: String): Int {
        val connection = openConnection(url, cookie)
        return try {
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }

    private fun getBody(url: String, cookie: String): String? {
        val connection = openConnection(url, cookie)
        return try {
            // The early return still runs the finally block, so the connection is always
            // disconnected.
            if (connection.responseCode != 200) return null
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun openConnection(url: String, cookie: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.setRequestProperty("Cookie", cookie)
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        return connection
    }
}
