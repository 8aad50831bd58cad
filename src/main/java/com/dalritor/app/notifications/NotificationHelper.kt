/*
 * Schedules, posts and cancels local notifications on a single channel, and keeps a count of
 * scheduled alarms and their request codes in private shared preferences. scheduleTest sets an
 * exact wake-up alarm that targets DalritorNotificationReceiver, raises the count and stores the
 * request code. When the alarm fires, the receiver calls showNotification, which posts the
 * notification and lowers the count. cancelAll looks up the stored codes to cancel the pending
 * alarms, then clears both keys. Scheduling and posting create the channel first, so notify always
 * has a channel to post to.
 */
package com.dalritor.app.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.dalritor.app.R
import java.util.UUID

/**
 * Минимальный helper для локальных уведомлений:
 * - ensureChannel
 * - расписать тестовую задержку
 * - показать уведомление
 * - проверить разрешение (33+)
 */
object NotificationHelper {
    /**
     * The builder in showNotification posts under this id, so ensureChannel must have created a
     * channel with the same id.
     */
    private const val CHANNEL_ID = "dalritor_default"
    private const val PREFS = "dalritor_notifications"
    private const val KEY_PENDING = "pending_count"
    /**
     * KEY_SCHEDULED holds request codes as decimal strings, which cancelAll parses back with
     * toInt.
     */
    private const val KEY_SCHEDULED = "scheduled_codes"

    // intent extras
    const val EXTRA_TITLE = "title"
    const val EXTRA_BODY = "body"
    /**
     * Carries the Int passed to notify. The receiver reads it with getIntExtra.
     */
    const val EXTRA_NOTIFICATION_ID = "notification_id"

    fun hasPermission(context: Context): Boolean {
        // Below Android 13, POST_NOTIFICATIONS is not a runtime permission, so posting needs no
        // grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Схедулит уведомление через Alarm и возвращает его id.
     */
    fun scheduleTest(context: Context, delayMs: Long = 120_000L): String {
        ensureChannel(context)
        // Each call gets a fresh UUID. Its hashCode serves as both the notification id and the
        // request code, so repeated calls normally create separate alarms instead of updating one.
        val id = UUID.randomUUID().toString()

        val intent = Intent(context, DalritorNotificationReceiver::class.java).apply {
            putExtra(EXTRA_TITLE, "Dalritor — тест")
            putExtra(EXTRA_BODY, "Уведомления работают!")
            putExtra(EXTRA_NOTIFICATION_ID, id.hashCode())
        }

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same code
        // and an equal intent. FLAG_IMMUTABLE meets the mutability requirement on newer Android.
        val pending = PendingIntent.getBroadcast(
            context,
            id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP takes wall-clock time, so the delay is added to currentTimeMillis; with the
        // 120_000 default it fires about two minutes later, even while idle.
        alarm.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + delayMs,
            pending
        )

        // Counts scheduled alarms; showNotification lowers it again. The request code is kept so
        // cancelAll can cancel the alarm.
        incrementPending(context)
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The code is stored as a string, so a hashCode of -42 becomes "-42". The + operator
        // builds a new set rather than changing the one that getStringSet returned.
        sp.edit().putStringSet(KEY_SCHEDULED, sp.getStringSet(KEY_SCHEDULED, emptySet()).orEmpty() + id.hashCode().toString()).apply()
        // Returns the UUID string, not the Int code that the alarm and the notification use.
        return id
    }

    /**
     * Passes fromAlarm = false so that an immediate show leaves the scheduled-alarm count
     * unchanged.
     */
    fun showNow(context: Context) =
        showNotification(context, "Dalritor — тест", "Уведомления работают!", fromAlarm = false)

    /**
     * fromAlarm defaults to true because the receiver passes no flag. Calls with the same title
     * and no id replace each other's notification.
     */
    fun showNotification(context: Context, title: String, body: String, notificationId: Int = title.hashCode(), fromAlarm: Boolean = true) {
        ensureChannel(context)

        // Without permission, this returns before notify and before decrementPending, so the count
        // stays as it is.
        if (!hasPermission(context)) return

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.app_logo)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()

        NotificationManagerCompat.from(context).notify(notificationId, notification)
        if (fromAlarm) decrementPending(context)
    }

    fun pendingCount(context: Context): Int {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Returns 0 when the key is absent.
        return sp.getInt(KEY_PENDING, 0).coerceAtLeast(0)
    }

    fun cancelAll(context: Context) {
        NotificationManagerCompat.from(context).cancelAll()
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Отменяет показанные уведомления и запланированные alarms (по сохранённым request code)
        // и сбрасывает pending-счётчик.
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Extras play no part in PendingIntent matching, so a bare intent with the stored code
        // finds the scheduled alarm. FLAG_NO_CREATE returns null when no match exists, and that
        // code is then skipped.
        sp.getStringSet(KEY_SCHEDULED, emptySet()).orEmpty().forEach { code ->
            PendingIntent.getBroadcast(
                context, code.toInt(), Intent(context, DalritorNotificationReceiver::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )?.let { alarm.cancel(it) }
        }
        // Both keys are reset even when some codes matched nothing.
        sp.edit().putInt(KEY_PENDING, 0).remove(KEY_SCHEDULED).apply()
    }

    /**
     * A public entry point for creating the channel before anything is scheduled or shown.
     */
    fun createChannel(context: Context) = ensureChannel(context)

    private fun ensureChannel(context: Context) {
        // Runs on every schedule and show. Creating a channel under an existing id does not add a
        // second channel.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Dalritor",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    private fun incrementPending(context: Context) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Counting starts from 0 when the key is absent.
        sp.edit().putInt(KEY_PENDING, sp.getInt(KEY_PENDING, 0) + 1).apply()
    }

    private fun decrementPending(context: Context) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Clamps at zero, so a decrement after cancelAll has reset the count turns 0 - 1 back into
        // 0.
        sp.edit().putInt(KEY_PENDING, (sp.getInt(KEY_PENDING, 0) - 1).coerceAtLeast(0)).apply()
    }
}
