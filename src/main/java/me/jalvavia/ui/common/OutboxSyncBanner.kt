/*
 * Shows a blue status band with a spinner that expands while the application's outbox processor
 * reports an active sync and shrinks when it stops, with its text built from the sync progress
 * counts.
 */
package me.jalvavia.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import me.jalvavia.JalvaViaApplication

/**
 * Compact banner shown while offline-queued bills are being synced.
 * Driven off the outbox processor's sync progress; collapses when sync is
 * no longer active.
 */
@Composable
fun OutboxSyncBanner(modifier: Modifier = Modifier) {
    val outboxProcessor = remember { JalvaViaApplication.instance.outboxProcessor }
    // Collecting syncProgress as state makes each new progress value recompose the banner, so
    // visibility and counts stay current.
    val progress by outboxProcessor.syncProgress.collectAsState()
    AnimatedVisibility(
        visible = progress.active,
        modifier = modifier,
        enter = expandVertically(),
        exit = shrinkVertically(),
    ) {
        // A total of zero gives a generic in-progress text; otherwise counts show, so 3 synced of
        // 5 with 1 failed reads "3/5 (1 neuspjelo)".
        val message = if (progress.totalEntries == 0) {
            "Sinhronizacija u toku…"
        } else if (progress.failedEntries > 0) {
            "Sinhronizacija: ${progress.syncedEntries}/${progress.totalEntries} (${progress.failedEntries} neuspjelo)"
        } else {
            "Sinhronizacija: ${progress.syncedEntries}/${progress.totalEntries} računa"
        }
        val showSpinner = true
        StatusBand(tone = BandTone.BLUE, text = message, busy = showSpinner)
    }
}
