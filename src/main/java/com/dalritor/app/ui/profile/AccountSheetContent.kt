/*
 * Builds the account sheet from the flows of two view models. The auth view model supplies the
 * signed-in user, the household, its members and the current user's rights. The finance view model
 * supplies sync state, the cloud version and backup actions. When signed out, only a sign-in
 * prompt and the local backup section are shown. When signed in, profile, household and sync
 * sections appear above the backup. Results of invite, leave and backup calls come back in
 * callbacks that set local message, error and backupInfo text shown at the bottom or in the
 * section.
 */
package com.dalritor.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalritor.app.auth.PlumAuthViewModel
import com.dalritor.app.ui.components.DalritorSection
import com.dalritor.app.ui.components.FormDeleteButton
import com.dalritor.app.ui.components.FormLabeledRow
import com.dalritor.app.ui.components.FormTextField
import com.dalritor.app.ui.components.FormToggle
import com.dalritor.app.ui.components.ProfileAvatar
import com.dalritor.app.ui.theme.DalritorColors
import com.dalritor.app.ui.viewmodel.FinanceViewModel

/**
 * Joins the granted rights in a fixed order: add, edit, delete. For example, add and delete
 * without edit gives "добавлять, удалять". When none are granted, the view-only text is used.
 */
private fun rightsText(canAdd: Boolean, canEdit: Boolean, canDelete: Boolean): String =
    listOf(canAdd to "добавлять", canEdit to "изменять", canDelete to "удалять")
        .filter { it.first }.joinToString(", ") { it.second }.ifEmpty { "только просмотр" }

/**
 * Body of the "Аккаунт" sheet: the PlumID account, the household, cloud sync and a local backup.
 * Failures the calls report are shown as text in the sheet.
 */
@Composable
fun AccountSheetContent(
    vm: FinanceViewModel,
    authVm: PlumAuthViewModel,
    onSignIn: () -> Unit,
    onDismiss: () -> Unit
) {
    // Every value is collected as Compose state, so any change in either view model recomposes the
    // whole sheet.
    val signedIn by authVm.isPlumSignedIn.collectAsState()
    val name by authVm.currentUserName.collectAsState()
    val email by authVm.currentUserEmail.collectAsState()
    val avatar by authVm.currentUserAvatar.collectAsState()
    val userId by authVm.currentUserId.collectAsState()
    val token by authVm.authToken.collectAsState()
    val household by authVm.household.collectAsState()
    val members by authVm.members.collectAsState()
    val isOwner by authVm.isHouseholdOwner.collectAsState()
    val canAdd by authVm.canAdd.collectAsState()
    val canEdit by authVm.canEdit.collectAsState()
    val canDelete by authVm.canDelete.collectAsState()
    val loadError by authVm.householdLoadError.collectAsState()
    val state by vm.uiState.collectAsState()
    val isSyncing by vm.isSyncing.collectAsState()
    val syncError by vm.syncError.collectAsState()
    val cloudVersion by vm.appSettings.cloudVersion.collectAsState()
    // message and error are shared by the invite, leave and backup actions. Each callback
    // overwrites error, but only invite and leave touch message.
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var backupInfo by remember { mutableStateOf<String?>(null) }
    // The invite form starts with add and edit allowed and delete off. These values are kept only
    // while the sheet stays composed.
    var inviteEmail by remember { mutableStateOf("") }
    var inviteAdd by remember { mutableStateOf(true) }
    var inviteEdit by remember { mutableStateOf(true) }
    var inviteDelete by remember { mutableStateOf(false) }
    val dim = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Signed out: the sign-in prompt replaces the profile, household and sync sections. The
        // backup section below still shows.
        if (!signedIn) {
            DalritorSection {
                Text("Войдите через PlumID, чтобы вести бюджет вместе с семьёй и хранить данные в облаке.", color = dim)
                Button(onClick = onSignIn, modifier = Modifier.fillMaxWidth()) { Text("Войти через PlumID") }
            }
        } else {
            DalritorSection {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ProfileAvatar(avatarURL = avatar, displayName = name, size = 56.dp)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(name ?: "PlumID", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        email?.let { Text(it, color = dim) }
                    }
                }
                // Signing out also closes the sheet, so it never shows a signed-out state left
                // over from this session.
                OutlinedButton(
                    onClick = { authVm.signOut(); onDismiss() },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Выйти", color = DalritorColors.danger) }
            }

            DalritorSection("Семья") {
                FormLabeledRow("Семья", household?.name ?: "Нет")
                // The owner is labelled as owner regardless of the three flags. Everyone else sees
                // their flags spelled out by rightsText.
                FormLabeledRow("Мои права", if (isOwner) "владелец" else rightsText(canAdd, canEdit, canDelete))
                members.forEach { m ->
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))
                    Text(m.displayName, fontWeight = FontWeight.SemiBold)
                    val role = if (m.role == "owner") "владелец" else "участник"
                    val invited = if (m.status == "invited") " · приглашён" else ""
                    Text(listOfNotNull(m.invitedEmail, role + invited).joinToString(" · "), color = dim)
                    // Only the owner gets controls, and never for their own row or for another
                    // owner's row. Everyone else sees a read-only rights line.
                    if (isOwner && m.userId != userId && m.role != "owner") {
                        // Each toggle sends all three flags, replacing just the one it controls
                        // with the new value and keeping the member's other two as they are.
                        FormToggle("Добавлять", m.canAdd) { authVm.updateMemberPermissions(m.id, it, m.canEdit, m.canDelete) }
                        FormToggle("Изменять", m.canEdit) { authVm.updateMemberPermissions(m.id, m.canAdd, it, m.canDelete) }
                        FormToggle("Удалять", m.canDelete) { authVm.updateMemberPermissions(m.id, m.canAdd, m.canEdit, it) }
                        FormDeleteButton("Удалить из семьи") { authVm.removeMember(m.id) }
                    } else {
                        Text("Права: " + rightsText(m.canAdd, m.canEdit, m.canDelete), color = dim)
                    }
                }
                if (isOwner) {
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))
                    Text("Пригласить участника", fontWeight = FontWeight.SemiBold)
                    FormTextField("E-mail", inviteEmail, { inviteEmail = it }, placeholder = "name@example.com")
                    FormToggle("Может добавлять", inviteAdd) { inviteAdd = it }
                    FormToggle("Может изменять", inviteEdit) { inviteEdit = it }
                    FormToggle("Может удалять", inviteDelete) { inviteDelete = it }
                    // The button is enabled only while the text contains '@', which is the only
                    // check made here. In the callback, error takes the failure's message or a
                    // fallback, and is cleared on success.
                    Button(
                        onClick = {
                            authVm.inviteMember(inviteEmail, inviteAdd, inviteEdit, inviteDelete) { result ->
                                error = result.exceptionOrNull()?.let { it.message ?: "Не удалось пригласить" }
                                // The message reads inviteEmail before the next line clears it.
                                // Swapping these two lines would show an empty address.
                                message = if (result.isSuccess) "Приглашение отправлено: ${inviteEmail.trim()}" else null
                                if (result.isSuccess) inviteEmail = ""
                            }
                        },
                        enabled = inviteEmail.contains('@'),
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Пригласить") }
                } else if (household != null) {
                    // Members who are not the owner can leave, but only when a household exists.
                    // The owner gets the invite form instead.
                    OutlinedButton(
                        onClick = {
                            authVm.leaveHousehold { result ->
                                error = result.exceptionOrNull()?.let { it.message ?: "Не удалось выйти из семьи" }
                                message = if (result.isSuccess) "Вы покинули семью" else null
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Покинуть семью", color = DalritorColors.danger) }
                }
                // A household loading error is shown inside the household section, separately from
                // the shared error text.
                loadError?.let { Text(it, color = DalritorColors.danger) }
            }

            DalritorSection("Синхронизация") {
                // While a sync runs, a fixed in-progress text replaces the status from uiState.
                FormLabeledRow("Статус", if (isSyncing) "Синхронизация…" else state.syncStatus)
                FormLabeledRow("Версия в облаке", "$cloudVersion")
                syncError?.let { Text(it, color = DalritorColors.danger) }
                // Values are copied into locals so the null checks smart-cast. Delegated state
                // properties cannot be smart-cast. The tap does nothing if either value is
                // missing. canPush is true when any of the three rights is held.
                Button(
                    onClick = {
                        val id = userId
                        val t = token
                        if (id != null && t != null) vm.pushSync(id, t, canPush = canAdd || canEdit || canDelete)
                    },
                    enabled = !isSyncing,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Отправить в облако сейчас") }
            }
        }

        // The backup is available signed in or not.
        DalritorSection("Резервная копия") {
            Button(
                onClick = {
                    vm.saveLocalBackup { saved ->
                        saved.onSuccess { path ->
                            error = null
                            // The size is requested only after a successful save. If that second
                            // call fails, the size reads as unknown, but the save still counts as
                            // done.
                            vm.exportBackupJsonSize { size ->
                                backupInfo = "Сохранено: $path\nРазмер: " +
                                    (size.getOrNull()?.let { "$it символов" } ?: "неизвестен")
                            }
                        }.onFailure { backupInfo = null; error = it.message ?: "Не удалось сохранить копию" }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Сохранить копию на устройстве") }
            backupInfo?.let { Text(it, color = dim) }
        }

        // Shown below all sections, so a result stays visible whichever section triggered it.
        message?.let { Text(it, color = DalritorColors.success) }
        error?.let { Text(it, color = DalritorColors.danger) }
    }
}
