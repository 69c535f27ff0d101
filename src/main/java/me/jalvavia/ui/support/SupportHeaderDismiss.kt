package me.jalvavia.ui.support

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Zatvaranje lista je onemogućeno dok je slanje u toku. */
@Composable
internal fun rememberSupportHeaderDismiss(
    sending: Boolean,
    onDismiss: () -> Unit,
): () -> Unit = remember(sending, onDismiss) { { if (!sending) onDismiss() } }
