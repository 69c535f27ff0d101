package me.jalvavia.ui.terminal

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.jalvavia.data.local.SecureKeyStore
import me.jalvavia.ui.auth.compose.DeviceIdCard
import me.jalvavia.ui.auth.compose.JalvaViaLogo
import me.jalvavia.ui.auth.compose.StatusTile
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.PrimaryActionButton
import me.jalvavia.ui.common.WebTone
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.terminal.TerminalState

/**
 * The blocker Početna shows while the terminal is not active: what the state means, the device's ID
 * for the administrator, a re-check and — where the state allows — registering again or leaving for
 * Prijava.
 */
@Composable
fun ProvisioningScreen(
    state: TerminalState,
    secureKeyStore: SecureKeyStore,
    onCheckApprovalStatus: () -> Unit,
    modifier: Modifier = Modifier,
    onLogout: (() -> Unit)? = null,
    onReprovision: (() -> Unit)? = null,
) {
    val deviceId = remember { secureKeyStore.getDeviceId() }
    val deviceModel = remember { "${Build.MANUFACTURER} ${Build.MODEL}" }
    val look = blockerLook(state)
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                JalvaViaLogo(size = 64.dp)
                Spacer(Modifier.height(18.dp))
                StatusTile(icon = look.icon, tone = look.tone)
                Spacer(Modifier.height(16.dp))
                Text(
                    look.title,
                    style = MaterialTheme.typography.headlineLarge,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.semantics { heading() },
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    look.message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(20.dp))
                DeviceIdCard(
                    deviceModel = deviceModel,
                    deviceId = deviceId,
                    onCopy = { FileLogger.i("ProvisioningScreen", "DEVICE_ID_COPIED on ${state.javaClass.simpleName}") },
                )
                Spacer(Modifier.height(16.dp))
                // Nothing to re-check while the registration request itself is on its way.
                if (state !is TerminalState.Provisioning) {
                    PrimaryActionButton(text = look.action, onClick = onCheckApprovalStatus, icon = AppIcons.refresh)
                }
                onReprovision?.let {
                    Spacer(Modifier.height(4.dp))
                    TextButton(onClick = it) { Text("Registruj terminal ponovo") }
                }
                onLogout?.let {
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = it, modifier = Modifier.fillMaxWidth(), content = BackToSignInContent)
                }
            }
        }
    }
}

private class BlockerLook(val icon: ImageVector, val tone: WebTone, val title: String, val message: String, val action: String)

private fun blockerLook(state: TerminalState): BlockerLook = when (state) {
    TerminalState.Initializing ->
        BlockerLook(AppIcons.terminal, WebTone.INDIGO, "Pokretanje terminala", "Provjeravamo status ovog uređaja…", "Pokušaj ponovo")
    TerminalState.Provisioning ->
        BlockerLook(AppIcons.terminal, WebTone.INDIGO, "Registracija terminala", "Uređaj se prijavljuje serveru…", "Provjeri status")
    TerminalState.WaitingForApproval ->
        BlockerLook(
            AppIcons.waiting, WebTone.AMBER, "Čeka se odobrenje",
            "Administrator treba da odobri ovaj uređaj. Pošaljite mu ID uređaja ispod.", "Provjeri status",
        )
    TerminalState.Revoked ->
        BlockerLook(
            AppIcons.blocked, WebTone.RED, "Terminal je opozvan",
            "Administrator je opozvao pristup ovog uređaja. Kontaktirajte administratora.", "Provjeri ponovo",
        )
    TerminalState.KeyMissed ->
        BlockerLook(
            AppIcons.keyMissing, WebTone.RED, "Ključ terminala nije prepoznat",
            "Server ne prepoznaje ključ ovog uređaja. Registrujte terminal ponovo.", "Provjeri ponovo",
        )
    is TerminalState.Error -> BlockerLook(AppIcons.error, WebTone.RED, "Greška", state.message, "Pokušaj ponovo")
    is TerminalState.Inactive -> {
        val inactive = when (state.reason) {
            "license_expired" -> InactiveLook.LICENCE_EXPIRED
            "not_yet_active" -> InactiveLook.NOT_YET_ACTIVE
            else -> InactiveLook.BLOCKED
        }
        BlockerLook(AppIcons.blocked, WebTone.RED, inactive.title, inactive.message, "Provjeri ponovo")
    }
    TerminalState.Active -> BlockerLook(AppIcons.success, WebTone.GREEN, "Terminal je aktivan", "", "Nastavi")
}
