/*
 * Draws a blocking low-storage prompt for as long as LowStorageNotifier.state holds a value, and
 * draws nothing while it is null. The composable reads that state once per composition, and the
 * logging, relief and dismiss callbacks all use that captured info. Visibility events go through
 * rememberScreenSeen to markShown and markHidden, and their results decide whether anything is
 * logged. The relief button calls StorageRelief and keeps the trim result in local state so the
 * next recomposition can show it. The dismiss button hands control back to
 * LowStorageNotifier.dismiss, which reports how long the prompt is suppressed.
 */
package me.jalvavia.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.storage.LowStorageNotifier
import me.jalvavia.util.storage.StorageRelief

/**
 * Near-full-screen prompt drawn over the app while [LowStorageNotifier] reports
 * low storage. Tells the operator why (storage full or an update waiting for
 * space), offers a relief action (cache trim plus the system storage screen)
 * and a dismiss that suppresses the prompt for a while. Shown, hidden, relief
 * and dismiss events are written to [FileLogger].
 */
@Composable
fun LowStorageOverlay() {
    // A null state returns before any UI is emitted, so the overlay exists only while the notifier
    // holds an info value. A new value recomposes it with fresh numbers.
    val info = LowStorageNotifier.state.collectAsState().value ?: return
    val context = LocalContext.current

    // While true, the relief button is disabled and its label switches to the in-progress text.
    var relieving by remember { mutableStateOf(false) }
    // Result of the last cache trim, shown under the copy when available.
    var lastTrim by remember { mutableStateOf<StorageRelief.Result?>(null) }

    // Logs when the prompt actually reaches the operator and when it goes away.
    rememberScreenSeen(
        "LowStorageOverlay",
        null,
        onShown = {
            val shown = LowStorageNotifier.markShown()
            if (shown >= 0) {
                // Logged only when markShown returns a non-negative value, which is then divided
                // by 1000 for the message. For example, 42500 is logged as 42s.
                FileLogger.i(
                    "LowStorageOverlay",
                    "LOW_STORAGE_PROMPT_SHOWN: ${info.freeMb}MB free (source=${info.source}) — " +
                        "reached the operator after ${shown / 1000}s armed",
                )
            }
        },
        onHidden = {
            if (LowStorageNotifier.markHidden()) {
                // The reason is chosen by reading the notifier state at hide time. A non-null
                // value means the prompt went away while still armed. Null means it was dismissed
                // or storage recovered.
                FileLogger.i(
                    "LowStorageOverlay",
                    "LOW_STORAGE_PROMPT_HIDDEN: reason=${if (LowStorageNotifier.state.value != null) "screen left while still armed — operator did not act" else "taken down (dismissed or recovered)"}",
                )
            }
        },
    )

    // Full-screen backdrop + card. The scrim also swallows taps so nothing
    // behind the prompt can be pressed.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.88f))
            .pointerInput(Unit) { /* swallow touches while storage is fatal */ },
        contentAlignment = Alignment.Center,
    ) {
        // The card is capped to the viewport height; the copy scrolls inside it
        // while the buttons stay outside the scroller.
        val cardHeightCap = maxHeight * 0.9f
        // The card takes 88% of the width and at most 90% of the viewport height. On an 800dp-tall
        // screen that cap is 720dp.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .heightIn(max = cardHeightCap),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            // The outer column stacks the scrolling copy above the two buttons, so the buttons
            // stay reachable however long the text gets.
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Column(
                    // weight(1f,false): the scroller takes exactly the space the
                    // sections need, and only scrolls once they exceed the cap.
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The error tint marks the severity visually.
                    Icon(
                        imageVector = AppIcons.storage,
                        contentDescription = null, // decorative — severity is conveyed by the card text
                        modifier = Modifier.size(44.dp),
                        tint = MaterialTheme.colorScheme.error,
                    )
                    Spacer(Modifier.height(12.dp))
                    // The source decides both the title and the body text. Only UPDATE_DEFERRED
                    // selects the update wording, and every other source gets the storage-full
                    // wording.
                    val isUpdate = info.source == LowStorageNotifier.Source.UPDATE_DEFERRED
                    val title = if (isUpdate)
                        "Potreban je prostor za ažuriranje"
                    else
                        "Memorija uređaja je puna"
                    Text(
                        text = title,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(10.dp))
                    // Both variants include the free and total megabytes and the percentage label
                    // from the same info snapshot. Only the update text says the app keeps working
                    // normally in the meantime.
                    val body = if (isUpdate) {
                        "Novo ažuriranje čeka, ali nema dovoljno prostora da se instalira. " +
                            "Slobodno je samo ${info.freeMb} MB od ${info.totalMb} MB (${info.freePctLabel}).\n\n" +
                            "Oslobodite prostor pa će se ažuriranje ponuditi automatski. " +
                            "Kasa radi normalno do tada."
                    } else {
                        "Slobodno je samo ${info.freeMb} MB od ${info.totalMb} MB (${info.freePctLabel}). " +
                            "Zbog toga štampanje i sinhronizacija mogu prestati da rade.\n\n" +
                            "Dodirnite dugme ispod da oslobodite prostor — otvoriće se podešavanja memorije, " +
                            "gdje možete obrisati nepotrebne fajlove i aplikacije."
                    }
                    // This uses the muted onSurfaceVariant colour so the title stays the dominant
                    // line.
                    Text(
                        text = body,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                    )
                    // Outcome of the automatic cache trim, once one has run.
                    lastTrim?.takeIf { it.available }?.let { trim ->
                        val freedMb = trim.freedBytes / (1024 * 1024)
                        // This block renders only after a trim result exists and reports
                        // available. It converts freedBytes to megabytes by dividing by 1048576,
                        // so 5242880 bytes shows as 5 MB. A value of 0 or less shows the "could
                        // not free space" line instead.
                        Spacer(Modifier.height(12.dp))
                        Text(
                            text = if (freedMb > 0)
                                "Automatski oslobođeno: $freedMb MB"
                            else
                                "Automatsko čišćenje nije moglo osloboditi prostor na ovom uređaju.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                // This spacer sits outside the scroller, so it always separates the copy from the
                // buttons.
                Spacer(Modifier.height(16.dp))
                // The handler logs the request, runs the cache trim, then tries to open the system
                // storage screen. The trim result is stored in lastTrim whether or not the screen
                // opens.
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !relieving,
                    onClick = {
                        relieving = true
                        FileLogger.i(
                            "LowStorageOverlay",
                            "STORAGE_RELIEF_REQUESTED by operator (free=${info.freeMb}MB source=${info.source})",
                        )
                        // Trim the cache first, then open the system storage
                        // screen; log loudly if there is none to open.
                        lastTrim = StorageRelief.requestSystemCacheTrim(context)
                        val opened = StorageRelief.openSystemStorageManager(context)
                        if (opened == null) {
                            // A null return from openSystemStorageManager is logged at error
                            // level, since the operator then has no screen to free space in. The
                            // trim result is still kept and shown.
                            FileLogger.e(
                                "LowStorageOverlay",
                                "STORAGE_RELIEF_DEAD_END — no system storage screen available; operator has no in-app route",
                            )
                        }
                        relieving = false
                    },
                ) {
                    // The label follows the same relieving flag that controls enabled.
                    Text(if (relieving) "Oslobađanje…" else "Oslobodi prostor")
                }
                // This gives a small gap between the primary and secondary actions.
                Spacer(Modifier.height(8.dp))
                // For the log, episode() is read before dismiss() and dismissals() after it. The
                // suppression time returned by dismiss is divided by 60000 for minutes, so 300000
                // is logged as 5min. The episode description is appended only when episode() is
                // not null.
                OutlinedButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        val episode = LowStorageNotifier.episode()
                        val suppressedMs = LowStorageNotifier.dismiss()
                        FileLogger.i(
                            "LowStorageOverlay",
                            "STORAGE_RELIEF_DISMISSED by operator (free=${info.freeMb}MB) — " +
                                "dismissal #${LowStorageNotifier.dismissals()}, " +
                                "suppressed for ${suppressedMs / 60000}min" +
                                (episode?.let { " (${it.describe()})" } ?: ""),
                        )
                    },
                ) {
                    // The label states the suppression length as fixed text and does not read the
                    // value that dismiss() returns.
                    Text(
                        "Zatvori za ~5 min",
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 18.sp,
                    )
                }
            }
        }
    }
}
