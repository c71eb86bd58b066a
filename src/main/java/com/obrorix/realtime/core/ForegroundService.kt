/*
 * Runs as a foreground service: on creation it builds an ongoing notification that opens
 * MainActivity when tapped and promotes itself with startForeground. On Android O and later the
 * notification needs a channel, so createChannel registers one and returns its id before the
 * builder uses it. Older versions pass an empty id that NotificationCompat ignores. Binding
 * returns a plain Binder that exposes no methods of its own.
 */
package com.obrorix.realtime.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import com.obrorix.e4realtime.R
import com.obrorix.realtime.ui.activities.MainActivity

class ForegroundService : Service() {
    private val binder : Binder = Binder()

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        Logger.instance.debug("ForegroundService • onCreate", null)

        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel()
        } else {
            // When not supported, this value is ignored, yet parameter is mandatory.
            ""
        }

        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)
        val notification = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_icon_realtime)
                .setContentText("Streaming Service is active.")
                .setContentIntent(pendingIntent)
                .build()
        // startForeground requires a non-zero id, and the same id identifies this notification if
        // it is later updated or removed.
        startForeground(1337, notification)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannel() : String {
        val name = "E4 realtime"
        val channel = NotificationChannel("obrorix_e4_foreground_streaming", name, NotificationManager.IMPORTANCE_DEFAULT)
        channel.setLightColor(Color.BLUE)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
        return "obrorix_e4_foreground_streaming"
    }
}
