package me.jalvavia.ui.sales.compose

import android.media.AudioManager
import android.media.ToneGenerator

/** Short terminal sounds of the sales screen. */
internal object TerminalSfxPlayer {

    private var closedTone: ToneGenerator? = null

    /** The "till is closed" sound: a short refusal tone when a tap is not allowed. */
    fun playCashRegisterClosed() {
        runCatching {
            val tone = closedTone
                ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80).also { closedTone = it }
            tone.startTone(ToneGenerator.TONE_PROP_NACK, 200)
        }
    }
}
