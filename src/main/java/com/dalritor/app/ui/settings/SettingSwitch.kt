/*
 * Lays out one labelled switch row. The text column takes the width left over after the switch, so
 * a long title or subtitle wraps instead of pushing the switch off screen.
 */
package com.dalritor.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** A setting row: title and dimmed subtitle on the left, its switch on the right. */
@Composable
fun SettingSwitch(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title)
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            )
        }
        // The switch is controlled: it shows checked and only reports taps, so it moves only when
        // the caller feeds the new value back in.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
