package me.jalvavia.ui.sales.compose

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import me.jalvavia.JalvaViaApplication
import me.jalvavia.ui.auth.compose.LoginComposeActivity
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasDialog
import me.jalvavia.ui.common.DialogAction
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The sales screen's logout (shown when the settings put it there): asked first when the settings
 * say so, then it ends the app session as Podešavanja does.
 */
@Composable
internal fun rememberSalesLogout(): () -> Unit {
    val context = LocalContext.current
    val confirm by JalvaViaApplication.instance.settingsManager.showLogoutConfirmDialog.collectAsState()
    var asking by remember { mutableStateOf(false) }
    if (asking) {
        AtlasDialog(
            title = "Odjava",
            onDismiss = { asking = false },
            message = "Da li želite da se odjavite?",
            confirmAction = DialogAction("Odjavi se", { asking = false; logOutToSignIn(context) }),
            dismissAction = DialogAction("Otkaži", { asking = false }),
            icon = AppIcons.logout,
        )
    }
    return { if (confirm) asking = true else logOutToSignIn(context) }
}

/**
 * Ends the app session as Početna does (the sales screen's and Podešavanja's logout): the server is told (its answer
 * is not awaited), the refresh cookie and the session are cleared, and Prijava replaces every screen.
 */
internal fun logOutToSignIn(context: Context) {
    val app = JalvaViaApplication.instance
    val sessionManager = app.sessionManager
    app.apiClient.authService.logout(mapOf("audience" to "app")).enqueue(object : Callback<Void> {
        override fun onResponse(call: Call<Void>, response: Response<Void>) {}
        override fun onFailure(call: Call<Void>, t: Throwable) {}
    })
    // Power users and users who skip the PIN give up the terminal too.
    val clearTerminal = sessionManager.isPowerUser() || sessionManager.canSkipPin()
    app.apiClient.cookieJar.clearByName("app_rt")
    sessionManager.clearAppSession(clearTerminal)
    context.startActivity(Intent(context, LoginComposeActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    })
    (context as? Activity)?.finish()
}
