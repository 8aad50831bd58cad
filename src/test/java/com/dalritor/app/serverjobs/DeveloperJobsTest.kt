/*
 * Each test drives the developer tools through Compose from the fresh app state that ServerJobTest
 * builds, then checks the result outside the UI. Checks go to SharedPreferences, Robolectric's
 * shadow AlarmManager and NotificationManager, or the finance repository. openDeveloperTools sets
 * the developer-mode flag directly in AppSettings before continuing locally, so it skips the
 * settings switch that developerModeAndCloudSyncFlag exercises.
 */
package com.dalritor.app.serverjobs

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.performClick
import java.math.BigDecimal
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 45–48: developer mode and the cloud-sync flag, notifications, test SMS, delete all data. */
class DeveloperJobsTest : ServerJobTest() {
    private fun openDeveloperTools() {
        app.appSettings.setDeveloperModeEnabled(true)
        continueLocally()
        tap("Профиль")
        tap("Для разработчика")
        waitText("Лог")
    }

    @Test
    fun developerModeAndCloudSyncFlag() {
        continueLocally()
        tap("Профиль")
        tap("Настройки")
        switchOf("Режим разработчика").performClick()
        back()
        waitText("Для разработчика")
        assertFalse(has("Доходы"))
        tap("Для разработчика")
        // Turning developer mode on in Settings is what makes "Для разработчика" reachable here.
        switchOf("Cloud sync").performClick()
        // eventually idles Compose between checks, so coroutines launched by the switch get to
        // write the flag.
        eventually(5_000) { app.appSettings.cloudSyncEnabled.value }
        // Both flags must also be persisted under these keys in "app_settings", not only held in
        // the in-memory state.
        assertTrue(app.getSharedPreferences("app_settings", 0).getBoolean("cloudSync", false))
        assertTrue(app.getSharedPreferences("app_settings", 0).getBoolean("developerMode", false))
    }

    @Test
    fun notificationsPermissionChannelScheduleShowAndCancel() {
        // The permission is granted up front, so the in-app request resolves as granted and shows
        // "Разрешение получено".
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        openDeveloperTools()
        tap("Запросить разрешение")
        waitText("Разрешение получено")
        tap("Создать канал")
        assertNotNull(notifications.getNotificationChannel("dalritor_default"))
        // The clock is read before the tap so the trigger must land 120 s ± 1 s later. For
        // example, before = 1_000_000 needs triggerAtMs in 1_119_000..1_121_000.
        val before = System.currentTimeMillis()
        tap("Тест через 2 минуты")
        waitText("Поставлено в очередь", substring = true)
        val alarm = alarms.scheduledAlarms.single()
        assertTrue(alarm.triggerAtMs - before in 119_000..121_000)
        alarms.fireAlarm(alarm)
        // Firing only sends the alarm's intent; idling the main looper runs what posts the
        // notification.
        shadowOf(Looper.getMainLooper()).idle()
        // "android.title" is the notification extras key for the title.
        assertEquals("Dalritor — тест", shadowOf(notifications).allNotifications.single().extras.getString("android.title"))
        tap("Показать сразу")
        eventually(5_000) { shadowOf(notifications).size() == 2 }
        // A second alarm is scheduled so "Отменить все" has both a pending alarm and two shown
        // notifications to clear, as the next lines check.
        tap("Тест через 2 минуты")
        waitText("Запланировано")
        tap("Отменить все")
        waitText("Очередь очищена")
        assertEquals(0, shadowOf(notifications).size())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun loadTestSms() {
        openDeveloperTools()
        tap("Загрузить тестовые SMS")
        // The test SMS load ends as exactly three spending records, two of which are named on the
        // "Сегодня" tab below.
        eventually(5_000) { runBlocking { app.financeRepository.getSpendingRecords() }.size == 3 }
        tap("Сегодня")
        waitText("Пятёрочка")
        waitText("Яндекс Такси")
    }

    @Test
    fun deleteAllData() {
        // The goal is seeded through the repository before the UI opens, so the delete must clear
        // data written outside the screens.
        runBlocking { app.financeRepository.addGoal("Отпуск", BigDecimal("50000")) }
        openDeveloperTools()
        tap("Удалить все данные")
        waitText("Все данные удалены")
        eventually(5_000) { runBlocking { app.financeRepository.goals.first() }.isEmpty() }
        tap("Копилка")
        waitGone("Отпуск")
    }
}
