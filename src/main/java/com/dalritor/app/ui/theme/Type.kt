/*
 * Starts from the library's default Typography and copies it, so every style except titleLarge and
 * titleMedium keeps its default size and weight.
 */
package com.dalritor.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.FontWeight

/** Material 3 default type scale, with semibold titles. */
val dalritorTypography: Typography = Typography().let {
    it.copy(
        titleLarge = it.titleLarge.copy(fontWeight = FontWeight.SemiBold),
        titleMedium = it.titleMedium.copy(fontWeight = FontWeight.SemiBold),
    )
}
