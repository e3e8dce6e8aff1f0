package com.evtavan.headunitrevived.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.evtavan.headunitrevived.R

/** The ongoing notification of the app's connected-device services, on their one channel. */
object ServiceNotification {
    const val CHANNEL_ID = "headunit_service_v2"

    /** The services' channel; [App][com.evtavan.headunitrevived.App] makes it at the app's start. */
    fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    fun build(context: Context, text: String, title: String = context.getString(R.string.app_name)): Notification {
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .build()
    }

    /** Puts [service] in the foreground as a connected-device service. */
    fun startForeground(service: Service, id: Int, notification: Notification) = ServiceCompat.startForeground(
        service, id, notification,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0
    )
}
