/*
 * Runs a foreground service that keeps the process alive with an ongoing, silent, low-priority
 * notification while the terminal connection is in use. Callers go through start and stop in the
 * companion. onCreate creates the notification channel before calling startForeground, because on
 * Android O and later a service started with startForegroundService must enter the foreground soon
 * after it is created. The service does no work of its own and cannot be bound.
 */
package me.jalvavia.util.mqtt

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import me.jalvavia.R
import me.jalvavia.util.log.FileLogger

class MqttForegroundService : Service() {

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "MQTT foreground service created")
        FileLogger.i(TAG, "MQTT foreground service created")
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, buildNotification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "MQTT foreground service started")
        // START_STICKY asks the system to recreate the service after killing it. The intent on
        // such a restart can be null, and nothing here reads it.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "MQTT foreground service destroyed")
        FileLogger.w(TAG, "MQTT foreground service destroyed")
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android O. On earlier versions NotificationCompat ignores the
        // channel id, so the notification is posted without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Terminal Connection",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Keeps the terminal connected for remote commands"
                setShowBadge(false)
            }
            getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("JalvaVia")
            .setContentText("Terminal connected")
            .setSmallIcon(R.mipmap.ic_launcher_monochrome)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    companion object {
        private const val TAG = "MqttForegroundService"
        private const val CHANNEL_ID = "mqtt_service"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            val intent = Intent(context, MqttForegroundService::class.java)
            // From O onward this path obliges onCreate to call startForeground in time, and
            // onCreate does so straight after creating the channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MqttForegroundService::class.java))
        }
    }
}
