/*
 * Selectable accent colours, each pairing a display label with a colour packed into a Long.
 */
package com.dalritor.app.data

enum class AccentPreset(val label: String, val colorHex: Long) {
    PLUM("Слива", 0xFF734FEB),
    EMERALD("Изумруд", 0xFF1FAE85),
    SUNSET("Закат", 0xFFF27347),
    OCEAN("Океан", 0xFF337AEB),
    ROSE("Роза", 0xFFE0527A)
}
