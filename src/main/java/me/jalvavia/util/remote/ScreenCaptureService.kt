package me.jalvavia.util.remote

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import me.jalvavia.R

/**
 * Foreground service that holds the `mediaProjection` foreground-service type and
 * the user-visible notification while a remote screen-sharing session is active.
 */
class ScreenCaptureService : Service() {

    companion object {
        private const val TAG = "ScreenCaptureService"
        private const val CHANNEL_ID = "screen_capture"
        private const val NOTIFICATION_ID = 2

        @Volatile
        var isRunning: Boolean = false
            private set

        fun start(context: Context) {
            val intent = Intent(context, ScreenCaptureService::class.java)
            // Below O a plain startService is used, and no foreground deadline applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ScreenCaptureService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "Screen capture service created")

        createNotificationChannel()

        try {
            // startForeground runs in onCreate, before any command is handled, because on O and
            // later a service begun with startForegroundService must enter the foreground within a
            // short deadline or the system stops the app.
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                buildNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            )
            // Set only after startForeground succeeded, so it means the service is in the
            // foreground, not merely created.
            isRunning = true
            Log.i(TAG, "Screen capture service foreground started")
        } catch (e: SecurityException) {
            // Some devices refuse a mediaProjection foreground service; stop instead of
            // running without it.
            Log.e(TAG, "Failed to start foreground service (device may block mediaProjection FGS)", e)
            isRunning = false
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The system will not recreate the service after process death; it runs again only through
        // a fresh start call.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
        Log.i(TAG, "Screen capture service destroyed")
    }

    private fun createNotificationChannel() {
        // Notification channels exist only on O and later; creating an existing channel again does
        // no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Screen Capture",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Remote screen capture for support"
                setShowBadge(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("JalvaVia")
            .setContentText("Remote screen sharing active")
            .setSmallIcon(R.mipmap.ic_launcher_monochrome)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
