package com.dalritor.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Shared color tokens that aren't part of Material's scheme — semantic
 * indicators, backgrounds and soft fills for light and dark mode.
 */
object DalritorColors {
    /**
     * Status colors have no dark variants; one value serves both modes.
     */
    val success = Color(0xFF2EB887)
    val Warning = Color(0xFFF29B33)
    val danger = Color(0xFFEB545C)

    /** Light-mode background. */
    val ScreenBackground = Color(0xFFF2F2F7)

    /** Light-mode card. */
    val CardBackground = Color(0xFFFFFFFF)

    /** Dark-mode card. */
    val CardBackgroundDark = Color(0xFF1C1C1E)

    /** Light-mode soft fill. */
    val TertiaryFill = Color(0xFFE5E5EA)

    /** Dark-mode equivalent of [TertiaryFill]. */
    val TertiaryFillDark = Color(0xFF2C2C2E)
}
