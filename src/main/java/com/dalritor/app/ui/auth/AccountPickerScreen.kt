package com.dalritor.app.ui.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalritor.app.model.SavedPlumAccount
import com.dalritor.app.ui.components.DalritorSection
import com.dalritor.app.ui.components.ProfileAvatar
import com.dalritor.app.ui.theme.DalritorColors

/** Saved PlumID accounts: tap one to switch to it, remove it, or log in with another account. */
@Composable
fun AccountPickerScreen(
    accounts: List<SavedPlumAccount>,
    currentUserId: String?,
    onSelectAccount: (SavedPlumAccount) -> Unit,
    onLoginWithWeb: () -> Unit,
    onRemoveAccount: (SavedPlumAccount) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        DalritorSection("Сохранённые аккаунты") {
            accounts.forEach { account ->
                val isCurrent = account.id == currentUserId
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelectAccount(account) }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ProfileAvatar(avatarURL = account.avatarURL, displayName = account.displayName, size = 44.dp, cornerRadius = 12.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            account.displayName,
                            fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                            color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                        )
                        Text(
                            if (isCurrent) "${account.email} · текущий" else account.email,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                        )
                    }
                    TextButton(onClick = { onRemoveAccount(account) }) {
                        Text("Удалить", color = DalritorColors.danger)
                    }
                }
            }
        }
        Button(onClick = onLoginWithWeb, modifier = Modifier.fillMaxWidth()) {
            Text("Войти в другой аккаунт")
        }
    }
}
