/*
 * Supports a WebView sign-in flow. It wipes cookies so the login form appears, spots the redirect
 * that marks a finished sign-in, then reads the user id and token from the cookie store.
 * isAuthSuccessUrl depends on isAllowedHost, and capturePlumCredentials tries candidate URLs
 * through parseCredentials until one yields both values. All state lives in the platform
 * CookieManager singleton.
 */
package com.dalritor.app.auth

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import com.dalritor.app.data.ApiConfig

/**
 * WebView login session helpers.
 */
object PlumWebSession {

    /** Login page URL that logs out first. */
    val freshLoginUrl: String
        get() = ApiConfig.AUTH_URL

    /** Clears all WebView cookies so the next load shows the login form. */
    fun clearPlumnetCookies(onCleared: (() -> Unit)? = null) {
        val manager = CookieManager.getInstance()
        manager.removeAllCookies {
            manager.flush()
            // The removal callback may run off the main thread. So onCleared runs directly only
            // when already on the main looper, and is posted to it otherwise.
            onCleared?.let { callback ->
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    callback()
                } else {
                    Handler(Looper.getMainLooper()).post { callback() }
                }
            }
        }
    }

    fun isAllowedHost(host: String?): Boolean {
        if (host.isNullOrBlank()) return false
        val normalized = host.lowercase()
        // Accepts the bare domain or any subdomain. The leading dot rejects lookalikes, so
        // "evilfinhub.example" fails.
        return normalized == "finhub.example" || normalized.endsWith(".finhub.example")
    }

    fun isAuthSuccessUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val parsed = try {
            Uri.parse(url)
        } catch (_: Throwable) {
            return false
        }
        if (!isAllowedHost(parsed.host)) return false
        val path = parsed.path?.lowercase().orEmpty()
        // "/auth" and "/x/auth" pass, but "/auth/" fails.
        if (path != "/auth" && !path.endsWith("/auth")) return false
        val done = parsed.getQueryParameter("done")
        // "1" or "true" in any case passes; an absent parameter is null and fails.
        return done == "1" || done.equals("true", ignoreCase = true)
    }

    /**
     * Reads the userid and auth_token cookies of the page and the auth hosts.
     */
    fun capturePlumCredentials(pageUrl: String? = null): Pair<String, String>? {
        val manager = CookieManager.getInstance()
        manager.flush()
        // The page URL is tried first so its cookies win, and distinct drops it if it repeats a
        // fixed host.
        val urls = buildList {
            pageUrl?.let { add(it) }
            add("https://wallet.auth.finhub.example")
            add("https://finhub.example")
            add("https://api.finhub.example")
        }.distinct()

        for (url in urls) {
            val cookieHeader = manager.getCookie(url) ?: continue
            parseCredentials(cookieHeader)?.let { return it }
        }
        return null
    }

    private fun parseCredentials(cookieHeader: String): Pair<String, String>? {
        val cookies = cookieHeader.split(";")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // The first matching cookie wins. substringAfter splits at the first "=", so a value like
        // "a=b" stays whole.
        val userId = cookies.firstOrNull { it.startsWith("userid=") }
            ?.substringAfter("=")
            ?.trim()
        val authToken = cookies.firstOrNull { it.startsWith("auth_token=") }
            ?.substringAfter("=")
            ?.trim()
        if (userId.isNullOrEmpty() || authToken.isNullOrEmpty()) return null
        return userId to authToken
    }
}
