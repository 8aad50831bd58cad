/*
 * A Compose developer screen for testing notifications, seeding or wiping finance data, and
 * toggling two stored flags, with each action's outcome written to a log line at the bottom.
 * DeveloperScreen keeps two local state values, the log message and the scheduled-notification
 * count. The button handlers update them after calling NotificationHelper, FinanceViewModel or
 * AppSettings. The count is read once on entry and reloaded after a permission result or a
 * scheduled test, while cancelling sets it to zero without asking the helper. The flag switches
 * read from AppSettings flows and write back through its setters, so they reflect the stored
 * values.
 */
package com.dalritor.app.ui.settings

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dalritor.app.data.AppSettings
import com.dalritor.app.notifications.NotificationHelper
import com.dalritor.app.ui.components.DalritorSection
import com.dalritor.app.ui.viewmodel.FinanceViewModel

/**
 * Material3's TopAppBar is experimental, hence the opt-in; the caller supplies the view model,
 * settings and back callback, though onBack is not invoked in this body.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeveloperScreen(
    financeViewModel: FinanceViewModel,
    appSettings: AppSettings,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Both local values live in remember, so they survive recomposition but start over when the
    // screen leaves composition.
    var log by remember { mutableStateOf("Готово") }
    var pendingCount by remember { mutableIntStateOf(0) }
    // collectAsState() with no initial value only applies to a StateFlow, so the switches start
    // from the flow's current value instead of a placeholder.
    val developerMode by appSettings.developerModeEnabled.collectAsState()
    val cloudSync by appSettings.cloudSyncEnabled.collectAsState()

    // The launcher is registered once during composition and reused by the button below; its
    // callback receives only whether the single permission was granted.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        log = if (granted) "Разрешение получено" else "Отказано"
        // The count is reloaded here so the displayed number matches the helper after the dialog
        // closes.
        pendingCount = NotificationHelper.pendingCount(context)
    }

    // Keyed on Unit, this runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        pendingCount = NotificationHelper.pendingCount(context)
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Для разработчика") }) },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The permission status is queried directly during composition instead of being held
            // in state, so it is only re-read when this part recomposes.
            DalritorSection("Уведомления", content = {
                Text(if (NotificationHelper.hasPermission(context)) "Разрешение есть" else "Нет разрешения")
                RowValue("Запланировано", "$pendingCount")
                Button(
                    onClick = {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // POST_NOTIFICATIONS is a runtime permission only from API 33
                            // (Tiramisu); on older versions the branch below only writes a log
                            // message.
                            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            log = "Нужен Android 13+"
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Запросить разрешение") }
                OutlinedButton(
                    onClick = {
                        NotificationHelper.createChannel(context)
                        log = "Канал создан"
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Создать канал") }
                Button(
                    onClick = {
                        val id = NotificationHelper.scheduleTest(context)
                        pendingCount = NotificationHelper.pendingCount(context)
                        log = "Поставлено в очередь: $id"
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Тест через 2 минуты") }
                Button(
                    onClick = {
                        NotificationHelper.showNow(context)
                        log = "Показано сразу"
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Показать сразу") }
                OutlinedButton(
                    onClick = {
                        NotificationHelper.cancelAll(context)
                        pendingCount = 0
                        log = "Очередь очищена"
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Отменить все") }
            })
            // Both calls go through the view model, and the log reports the action as soon as the
            // call returns.
            DalritorSection("Данные", content = {
                Button(
                    onClick = {
                        financeViewModel.injectTestSms()
                        log = "Тестовые SMS добавлены"
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Загрузить тестовые SMS") }
                OutlinedButton(
                    onClick = {
                        financeViewModel.clearAllData()
                        log = "Все данные удалены"
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Удалить все данные") }
            })
            // Each switch passes its new Boolean to the matching AppSettings setter, and the
            // collected flow then drives the displayed state.
            DalritorSection("Флаги", content = {
                SettingSwitch("Developer mode", "Показ служебных разделов", developerMode) {
                    appSettings.setDeveloperModeEnabled(it)
                }
                SettingSwitch("Cloud sync", "Зарезервировано для следующего этапа", cloudSync) {
                    appSettings.setCloudSyncEnabled(it)
                }
            })
            // The log shows only the most recent message, because every handler overwrites it.
            DalritorSection("Лог", content = {
                Text(log, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            })
        }
    }
}

/**
 * Shows a label and a value at opposite ends of one full-width row, with the value dimmed to 60%
 * opacity of onSurface.
 */
@Composable
private fun RowValue(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label)
        Text(value, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
    }
}
