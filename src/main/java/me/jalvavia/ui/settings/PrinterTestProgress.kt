package me.jalvavia.ui.settings

import androidx.compose.runtime.MutableFloatState

/** Supplies the current test progress to the progress indicator. */
internal fun printerTestProgress(progress: MutableFloatState): () -> Float = { progress.floatValue }
