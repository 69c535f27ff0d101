/*
 * Logs screen, keyguard-unlock and app foreground/background events to the file log, each stamped
 * with the current screen, lock and MQTT state. start() seeds ScreenState from PowerManager, then
 * registers a broadcast receiver and activity lifecycle callbacks. These feed ScreenState,
 * AppVisibility and ForegroundActivity before logging.
 */
package me.jalvavia.util.log

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.PowerManager

class DeviceStateLogger(
    private val app: Application,
    private val isMqttConnected: () -> Boolean,
) {

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_ON -> { ScreenState.onChanged(true); log("Screen ON") }
                Intent.ACTION_SCREEN_OFF -> { ScreenState.onChanged(false); log("Screen OFF") }
                Intent.ACTION_USER_PRESENT -> log("Keyguard UNLOCKED")
            }
        }
    }

    private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
        // AppVisibility returns true only when the started-activity count goes from 0 to 1, or
        // when the last one stops. Moving between two activities therefore logs nothing.
        override fun onActivityStarted(activity: Activity) { if (AppVisibility.onActivityStarted()) log("App FOREGROUND") }
        override fun onActivityStopped(activity: Activity) { if (AppVisibility.onActivityStopped()) log("App BACKGROUND") }

        override fun onActivityResumed(activity: Activity) { ForegroundActivity.onResumed(activity) }
        override fun onActivityPaused(activity: Activity) { ForegroundActivity.onPaused(activity) }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    fun start() {
        // Capture the current screen state before registering for changes.
        val pm = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Without a PowerManager, ScreenState is not seeded and first learns the state from the
        // next screen broadcast.
        if (pm != null) ScreenState.onStarted(pm.isInteractive)
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a runtime-registered receiver must declare whether it is exported. A
            // not-exported receiver still gets these system broadcasts.
            app.registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            app.registerReceiver(screenReceiver, filter)
        }
        app.registerActivityLifecycleCallbacks(activityCallbacks)
        FileLogger.i(TAG, "DeviceStateLogger started")
    }

    private fun log(event: String) {
        val km = app.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        val pm = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Screen and lock are read again at log time rather than taken from the broadcast.
        val screen = if (pm?.isInteractive == true) "ON" else "OFF"
        val locked = km?.isKeyguardLocked == true
        // If the MQTT check throws, it is logged as down rather than losing the event line.
        val mqtt = runCatching { isMqttConnected() }.getOrDefault(false)
        FileLogger.i(TAG, "$event — screen=$screen locked=$locked mqtt=${if (mqtt) "up" else "down"}")
    }

    private companion object {
        const val TAG = "DeviceState"
    }
}
