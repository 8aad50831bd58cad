/*
 * Enumerates the two auth steps, Picker and WebLogin, and carries no data or behaviour.
 */
package com.dalritor.app.ui.auth

enum class AuthStep {
    Picker,
    WebLogin
}
