package me.jalvavia.ui.common

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.util.clock.ClockSkewNotifier
import me.jalvavia.util.log.FileLogger

/**
 * The clock-skew card, drawn over the screen while [ClockSkewNotifier] holds a warning (the backend
 * refused a deposit for the device clock). It offers the system date settings and a dismiss; the
 * first time it reaches the operator in an armed span is written to [FileLogger].
 */
@Composable
fun ClockSkewOverlay() {
    val info = ClockSkewNotifier.state.collectAsState().value ?: return
    val context = LocalContext.current

    rememberScreenSeen(
        "ClockSkewOverlay",
        null,
        onShown = {
            val shown = ClockSkewNotifier.markShown()
            if (shown >= 0) {
                FileLogger.i(
                    "ClockSkewOverlay",
                    "CLOCK_SKEW_SHOWN direction=${info.direction} — reached the operator after ${shown / 1000}s armed",
                )
            }
        },
    )

    // The scrim swallows taps, so nothing behind the card can be pressed until it is answered.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            .pointerInput(Unit) { },
        contentAlignment = Alignment.Center,
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(0.88f),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = AppIcons.time,
                    contentDescription = null,
                    modifier = Modifier.size(44.dp),
                    tint = MaterialTheme.colorScheme.error,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = info.message,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 18.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(16.dp))
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        runCatching {
                            context.startActivity(Intent(Settings.ACTION_DATE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }.onFailure { FileLogger.w("ClockSkewOverlay", "date settings not opened: ${it.message}") }
                    },
                    content = ComposableLambdas.ClockSkewOverlayKt.setDateTimeLabel,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { ClockSkewNotifier.dismiss() },
                    content = ComposableLambdas.ClockSkewOverlayKt.understoodLabel,
                )
            }
        }
    }
}
