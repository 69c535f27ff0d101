package me.jalvavia.util.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import me.jalvavia.util.log.FileLogger

/** The "install unknown apps" permission that the package installer needs for an OTA APK. */
object InstallPermission {

    fun isGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /** Opens this app's "install unknown apps" page in the system settings. */
    fun openSettings(context: Context) {
        try {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            FileLogger.w("InstallPermission", "Install-permission settings unavailable: ${e.message}")
        }
    }
}

/** Whether the install permission is granted, read again each time the screen resumes (back from settings). */
@Composable
fun rememberInstallPermissionGranted(): Boolean {
    val context = LocalContext.current
    var granted by remember { mutableStateOf(InstallPermission.isGranted(context)) }
    LifecycleResumeEffect(context) {
        granted = InstallPermission.isGranted(context)
        onPauseOrDispose { }
    }
    return granted
}
