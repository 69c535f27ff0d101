package me.jalvavia.ui.auth.compose

import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion

/** Marks the sign-in note as a polite live region for accessibility services. */
internal val SignInNoteLiveRegion: SemanticsPropertyReceiver.() -> Unit = {
    liveRegion = LiveRegionMode.Polite
}
