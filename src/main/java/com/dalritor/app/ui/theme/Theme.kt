/*
 * Builds a Material 3 color scheme from optional user settings and applies it with MaterialTheme.
 * The accent comes from the chosen preset's hex value, and light or dark comes from the scheme
 * option, falling back to the system setting. Together they pick one of two palettes whose neutral
 * roles are fixed.
 */
package com.dalritor.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import com.dalritor.app.data.AccentPreset
import com.dalritor.app.data.AppSettings
import com.dalritor.app.data.ColorSchemeOption

/**
 * Builds the Material 3 color scheme from the user's accent preset +
 * colour-scheme option (light / dark / follow system).
 *
 * Without [AppSettings] the Plum accent and the system color scheme are used.
 */
@Composable
fun DalritorTheme(
    appSettings: AppSettings? = null,
    content: @Composable () -> Unit,
) {
    // When settings are present, the preset flow is collected as state, so choosing a new preset
    // recomposes with the new accent.
    val accent = if (appSettings != null) {
        val preset by appSettings.accentPreset.collectAsState()
        Color(preset.colorHex)
    } else {
        Color(AccentPreset.PLUM.colorHex)
    }
    // A null settings object short-circuits this chain to null, which the elvis operator turns
    // into SYSTEM.
    val scheme = appSettings?.colorSchemeOption?.collectAsState()?.value
        ?: ColorSchemeOption.SYSTEM
    val isDark = when (scheme) {
        ColorSchemeOption.DARK -> true
        ColorSchemeOption.LIGHT -> false
        // Only this case reads the device setting; DARK and LIGHT ignore it.
        ColorSchemeOption.SYSTEM -> isSystemInDarkTheme()
    }
    // Both branches use the accent only for primary, with white on it; every other role is a fixed
    // neutral.
    val colors = if (isDark) {
        darkColorScheme(
            primary = accent,
            onPrimary = Color.White,
            background = Color(0xFF000000),
            onBackground = DalritorColors.ScreenBackground,  // #F2F2F7
            surface = DalritorColors.CardBackgroundDark,     // #1C1C1E
            onSurface = DalritorColors.ScreenBackground,     // #F2F2F7
            surfaceVariant = DalritorColors.TertiaryFillDark,// #2C2C2E
            onSurfaceVariant = Color(0xFFAEAEB2),
            outline = Color(0xFF38383A),
        )
    } else {
        lightColorScheme(
            primary = accent,
            onPrimary = Color.White,
            background = DalritorColors.ScreenBackground,  // #F2F2F7
            onBackground = Color(0xFF1C1C1E),
            surface = DalritorColors.CardBackground,       // #FFFFFF
            onSurface = Color(0xFF1C1C1E),
            surfaceVariant = DalritorColors.TertiaryFill,  // #E5E5EA
            onSurfaceVariant = Color(0xFF8E8E93),
            outline = Color(0xFFC6C6C8),
        )
    }
    MaterialTheme(colorScheme = colors, typography = dalritorTypography, content = content)
}
