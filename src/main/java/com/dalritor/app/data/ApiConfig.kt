/*
 * Fixed service endpoints; AUTH_URL is the page the WebView login loads.
 */
package com.dalritor.app.data

object ApiConfig {
    const val PLUMBEAR_BASE = "https://api.finhub.example/notes/v1"
    const val DALRITOR_BASE = "https://api.finhub.example/wallet/v1"
    const val AUTH_URL = "https://wallet.auth.finhub.example/auth?for=wallet&logout=1"
}
