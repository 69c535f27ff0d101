/*
 * Shows the screen a user sees when their company is inactive. It is a centred, scrollable column
 * with the logo, a red status tile, an optional title, message and distributor contact card taken
 * from CompanyBlockerCopy, a device identity card, a back-to-login button and a toggle that
 * reveals an error code. CompanyInactiveContent holds the only local state, the details toggle,
 * and remembers the device id and model. It calls the private DistributorContactCard only when the
 * copy reports a contact card. Navigation and dialling stay with the caller through the
 * onBackToLogin and onCall callbacks; this code only invokes them.
 */
package me.jalvavia.ui.auth.compose

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.jalvavia.JalvaViaApplication
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.PrimaryActionButton
import me.jalvavia.ui.common.WebTone
import me.jalvavia.ui.common.boldAmountText
import me.jalvavia.util.log.FileLogger

/**
 * A null copy skips the title, message and contact card together, leaving a 20dp gap above the
 * device card, so the buttons still render.
 */
@Composable
fun CompanyInactiveContent(
    copy: CompanyBlockerCopy?,
    onBackToLogin: () -> Unit,
    onCall: (String) -> Unit,
) {
    // Plain remember, not rememberSaveable, so the expanded state returns to collapsed whenever
    // this composable leaves composition.
    var showDetails by remember { mutableStateOf(false) }
    // Wrapped in remember so the key store is read once per composition, not on every
    // recomposition.
    val deviceId = remember { JalvaViaApplication.instance.secureKeyStore.getDeviceId() }
    // Manufacturer and model are joined with one space into the label passed to DeviceIdCard.
    val deviceModel = remember { "${Build.MANUFACTURER} ${Build.MODEL}" }
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // heightIn(min = maxHeight) makes the scrolling column at least as tall as the box.
        // Arrangement.Center can then centre short content vertically, while verticalScroll still
        // lets taller content scroll.
        Column(
            modifier = Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
        // Caps the content at 480dp so on wide screens it stays a narrow centred column instead of
        // stretching edge to edge.
        Column(
            modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            JalvaViaLogo(size = 64.dp)
            Spacer(Modifier.height(18.dp))
            StatusTile(icon = AppIcons.company, tone = WebTone.RED)
            Spacer(Modifier.height(16.dp))
            if (copy != null) {
                Text(
                    copy.title,
                    style = MaterialTheme.typography.headlineLarge,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.semantics { heading() },
                )
                // An empty message is dropped together with its 6dp spacer, so the title is not
                // followed by a blank gap.
                if (copy.message.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        copy.message,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
                // With a contact card the gap is 16dp above it and 12dp below. Without one a
                // single 20dp spacer stands in, keeping the device card at a similar distance.
                if (copy.hasContactCard) {
                    Spacer(Modifier.height(16.dp))
                    DistributorContactCard(copy = copy, onCall = onCall)
                    Spacer(Modifier.height(12.dp))
                } else {
                    Spacer(Modifier.height(20.dp))
                }
            } else {
                // No copy available — no card, just the buttons.
                Spacer(Modifier.height(20.dp))
            }
            // The onCopy lambda here only writes a log line tagged with this error code; it
            // receives no value from the card.
            DeviceIdCard(
                deviceModel = deviceModel,
                deviceId = deviceId,
                onCopy = {
                    FileLogger.i("CompanyInactive", "DEVICE_ID_COPIED on COMPANY_INACTIVE")
                },
            )
            Spacer(Modifier.height(16.dp))
            PrimaryActionButton(text = "Nazad na prijavu", onClick = onBackToLogin)
            Spacer(Modifier.height(4.dp))
            // Hidden technical details — dormant chip by default, one tap expands.
            TextButton(onClick = { showDetails = !showDetails }) {
                // The label swaps with showDetails, and each tap flips it.
                Text(if (showDetails) "Sakrij detalje" else "Detalji")
            }
            // The fixed error code appears only while the details are expanded.
            if (showDetails) {
                Text(
                    "Kod greške: COMPANY_INACTIVE",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        }
    }
}

@Composable
private fun DistributorContactCard(copy: CompanyBlockerCopy, onCall: (String) -> Unit) {
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(14.dp)
    // Read once into a local so the displayed number, the dialNumber check and the onCall argument
    // all use the same value.
    val phone = copy.contactPhone
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(shape)
            .background(colors.surface)
            .border(1.5.dp, colors.primary.copy(alpha = 0.5f), shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Contact info on the left, call button on the right.
        Column(modifier = Modifier.weight(1f)) {
            copy.contactName?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Bold,
                    color = colors.onSurface,
                )
            }
            // orEmpty turns a null debtAmount into an empty string, so boldAmountText always gets
            // a non-null String alongside the amount line.
            copy.amountLine?.let {
                Text(
                    boldAmountText(it, copy.debtAmount.orEmpty(), colors.onSurface),
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant,
                )
            }
            phone?.let {
                Text(it, style = MaterialTheme.typography.bodyLarge, color = colors.onSurface)
            }
        }
        // The call button needs both a non-null phone and a non-null dialNumber(phone). A number
        // dialNumber rejects is still shown as text but gets no button. onCall receives the raw
        // phone string, not the dialNumber result.
        if (phone != null && dialNumber(phone) != null) {
            Surface(
                onClick = { onCall(phone) },
                modifier = Modifier.size(48.dp),
                shape = CircleShape,
                color = colors.primary.copy(alpha = 0.12f),
                contentColor = colors.primary,
            ) {
                // fillMaxSize followed by 12dp padding inside the 48dp circle leaves a 24dp glyph
                // (48 − 2×12).
                Icon(
                    AppIcons.phone,
                    contentDescription = "Pozovi",
                    modifier = Modifier.fillMaxSize().padding(12.dp),
                )
            }
        }
    }
}
