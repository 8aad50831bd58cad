package com.dalritor.app.ui.auth

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.dalritor.app.auth.PlumWebSession

private const val DESKTOP_USER_AGENT =
    "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36"

/**
 * The PlumID login page in a WebView. Navigation stays on the PlumID hosts; on the success page the
 * userid / auth_token cookies are read and handed to onLoginSuccess, once per view.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun AuthWebView(
    url: String,
    desktopMode: Boolean,
    onCanGoBackChanged: (Boolean) -> Unit,
    onLoginSuccess: (String, String) -> Unit,
    onPageError: (String) -> Unit,
    onWebViewReady: (WebView) -> Unit,
    modifier: Modifier = Modifier
) {
    // The client is built once with the view, so it reads the latest callbacks through these.
    val canGoBackChanged by rememberUpdatedState(onCanGoBackChanged)
    val loginSuccess by rememberUpdatedState(onLoginSuccess)
    val pageError by rememberUpdatedState(onPageError)

    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                CookieManager.getInstance().setAcceptCookie(true)
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                if (desktopMode) {
                    settings.userAgentString = DESKTOP_USER_AGENT
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = true
                }
                var done = false
                // True once the credentials of a success page were handed over.
                fun captureIfSuccess(pageUrl: String?): Boolean {
                    if (done || !PlumWebSession.isAuthSuccessUrl(pageUrl)) return done
                    val (userId, token) = PlumWebSession.capturePlumCredentials(pageUrl) ?: return false
                    done = true
                    loginSuccess(userId, token)
                    return true
                }
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                        captureIfSuccess(request.url.toString()) || !PlumWebSession.isAllowedHost(request.url.host)

                    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                        captureIfSuccess(url)
                    }

                    override fun onPageFinished(view: WebView, url: String?) {
                        if (!captureIfSuccess(url) && PlumWebSession.isAuthSuccessUrl(url)) {
                            pageError("Не удалось получить данные входа")
                        }
                    }

                    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                        if (request.isForMainFrame) pageError(error.description?.toString() ?: "Не удалось загрузить страницу")
                    }

                    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                        canGoBackChanged(view.canGoBack())
                    }
                }
                onWebViewReady(this)
                loadUrl(url)
            }
        },
        onRelease = { it.destroy() }
    )
}
