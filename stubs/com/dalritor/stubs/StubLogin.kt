// Stand-in for the PlumID login page (https://wallet.auth.finhub.example/auth), which can't be had
// here and which Robolectric's WebView could not load anyway. Like the real page after a
// successful sign-in, it sets the userid / auth_token cookies and sends the WebView to the success
// URL; the user and session come from the accounts API stand-in (AccountsStub).
package com.dalritor.stubs

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Shadows

object StubLogin {
    const val SUCCESS_URL = "https://wallet.auth.finhub.example/auth?done=1"
    private const val PAGE_HOST = "https://wallet.auth.finhub.example"

    /**
     * Registers [name] / [email] with the accounts stand-in (once per e-mail) and issues a new
     * session, without a page. Returns the user id and token, as the cookies would carry them.
     */
    fun register(name: String, email: String): Pair<String, String> {
        StubServers.start()
        return synchronized(StubServers.lock) { AccountsStub.signIn(name, email) }
    }

    /**
     * Signs in on the login page shown by the app's AuthWebView [webView]: sets the cookies and
     * hands the success URL to the view's WebViewClient. Returns the user id and token.
     */
    fun signIn(webView: WebView, name: String, email: String): Pair<String, String> {
        val (userId, token) = register(name, email)
        CookieManager.getInstance().apply {
            setCookie(PAGE_HOST, "userid=$userId; path=/")
            setCookie(PAGE_HOST, "auth_token=$token; path=/")
            flush()
        }
        val client = Shadows.shadowOf(webView).webViewClient
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(SUCCESS_URL)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        }
        // As a WebView does: offer the navigation to the client, and load it when not taken.
        if (!client.shouldOverrideUrlLoading(webView, request)) {
            client.onPageStarted(webView, SUCCESS_URL, null)
            client.onPageFinished(webView, SUCCESS_URL)
        }
        return userId to token
    }
}
