/*
 * Handles the alarm broadcast from NotificationHelper.scheduleTest and posts a notification from
 * its extras, filling in defaults for missing ones.
 */
package com.dalritor.app.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DalritorNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra(NotificationHelper.EXTRA_TITLE) ?: "Dalritor"
        val body = intent.getStringExtra(NotificationHelper.EXTRA_BODY) ?: ""
        // Without an id extra, this falls back to title.hashCode(), the same default that
        // showNotification uses.
        val id = intent.getIntExtra(NotificationHelper.EXTRA_NOTIFICATION_ID, title.hashCode())
        NotificationHelper.showNotification(context, title, body, id)
    }
}
