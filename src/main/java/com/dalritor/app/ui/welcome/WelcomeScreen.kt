/*
 * Shows the signed-out start screen as a centred column: logo, app name, a one-line summary and
 * two full-width buttons. It holds no state, and each button only calls the callback it was given,
 * so what signing in or local use leads to is decided by the caller. spacedBy with
 * CenterVertically puts 16 dp between the children and centres the whole group vertically in the
 * surface.
 */
package com.dalritor.app.ui.welcome

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalritor.app.R

/**
 * First screen while signed out: sign in with PlumID, or keep the data only on this device.
 */
@Composable
fun WelcomeScreen(onGoToLogin: () -> Unit, onContinueWithoutAccount: () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) {
            // clip comes after size, so the 24 dp rounded corners are cut from the 96 dp square.
            Image(
                painter = painterResource(R.drawable.app_logo),
                contentDescription = "Dalritor",
                modifier = Modifier.size(96.dp).clip(RoundedCornerShape(24.dp)),
            )
            Text("Dalritor", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            // The summary is dimmed with onSurface at 60% alpha, the same dimming SettingSwitch
            // uses for its subtitles.
            Text(
                "Бюджет до зарплаты, платежи, цели и календарь в одном месте",
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            )
            // Both buttons share fillMaxWidth and a 16 dp corner, so they line up as a matching
            // pair.
            Button(onClick = onGoToLogin, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
                Text("Войти через PlumID")
            }
            OutlinedButton(onClick = onContinueWithoutAccount, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
                Text("Продолжить без аккаунта")
            }
        }
    }
}
