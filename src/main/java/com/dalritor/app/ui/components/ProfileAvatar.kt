/*
 * Chooses one of three avatar renderings for a profile: an image loaded from the URL, a tinted
 * tile with the name's initial in capitals, or the bundled app logo. The cases are checked in
 * order, so a non-blank URL wins even when a name is also given. All three share the same size,
 * rounded shape and 8 dp shadow, applied after the caller's modifier.
 */
package com.dalritor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dalritor.app.R

@Composable
fun ProfileAvatar(
    avatarURL: String?,
    displayName: String?,
    size: Dp = 64.dp,
    cornerRadius: Dp = 16.dp,
    modifier: Modifier = Modifier,
) {
    // The same shape feeds both shadow and clip, so the shadow's outline matches the rounded
    // corners; shadow runs before clip so it is not cut away.
    val shape = RoundedCornerShape(cornerRadius)
    when {
        !avatarURL.isNullOrBlank() -> {
            AsyncImage(
                model = avatarURL,
                contentDescription = displayName,
                contentScale = ContentScale.Crop,
                modifier = modifier.size(size).shadow(8.dp, shape).clip(shape),
            )
        }
        // A name equal to this literal counts as no name and falls through to the logo.
        !displayName.isNullOrBlank() && displayName != "Гость" -> {
            Box(
                modifier = modifier
                    .size(size)
                    .shadow(8.dp, shape)
                    .clip(shape)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                // The name is non-blank here, so firstOrNull returns a character and "?" is not
                // reached; "anna" shows "A", but " anna" shows a blank space.
                Text(
                    text = displayName.firstOrNull()?.uppercaseChar()?.toString() ?: "?",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        else -> {
            // Only the logo gets a primary-tinted shadow colour, at 25% alpha.
            Image(
                painter = painterResource(R.drawable.app_logo),
                contentDescription = displayName,
                contentScale = ContentScale.Crop,
                modifier = modifier
                    .size(size)
                    .shadow(8.dp, shape, spotColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.25f))
                    .clip(shape),
            )
        }
    }
}
