/*
 * Three color scheme choices, each carrying a Russian display label.
 */
package com.dalritor.app.data

enum class ColorSchemeOption(val label: String) {
    SYSTEM("Системная"),
    LIGHT("Светлая"),
    DARK("Тёмная"),
}
