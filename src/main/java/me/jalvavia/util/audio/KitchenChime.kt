package me.jalvavia.util.audio

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin

/**
 * The kitchen ready-chime: two soft notes (G5, a short rest, then C6).
 * A calm chime — not a siren: it triggers on every single dish, so a
 * busy shift must not turn into a jangling wall of sound.
 *
 * Synthesized at runtime rather than shipped as an audio asset: the APK carries
 * no binary, the tone can be re-tuned here without re-encoding a file, and there
 * is no asset-packaging failure mode — a resource that forgets to ship produces
 * a SILENT kitchen, the one failure an alert system must never have.
 *
 * Pure functions only: the audio playback in [KitchenAlertPlayer] stays a thin
 * shell.
 */
internal object KitchenChime {

    /**
     * Used both for rendering and for the AudioTrack format. The two must agree, or the chime's
     * pitch and length change.
     */
    const val SAMPLE_RATE = 44_100

    private const val AMPLITUDE = 0.35 // -9 dBFS — audible at a kitchen counter, never startling
    private const val ATTACK_SECONDS = 0.008 // linear rise: no click on the attack

    private data class Note(val frequencyHz: Double, val durationMs: Int)

    // G5 → C6, a rising fourth, with a short gap so it reads as two chimes,
    // not one held note.
    const val NOTE_1_HZ = 783.99
    const val NOTE_2_HZ = 1_046.50
    /**
     * render() lays these notes end to end in list order; a 0 Hz entry is a rest.
     */
    private val NOTES = listOf(
        Note(NOTE_1_HZ, durationMs = 130),
        Note(0.0, durationMs = 45), // rest
        Note(NOTE_2_HZ, durationMs = 230),
    )

    /** Total chime length in milliseconds. */
    val DURATION_MS: Long = NOTES.sumOf { it.durationMs }.toLong()

    /**
     * Integer math truncates: 130 ms gives 5,733, 45 ms gives 1,984 (from 1,984.5), and 230 ms
     * gives 10,143. SAMPLE_RATE * durationMs overflows Int past about 48,695 ms.
     */
    private fun samplesFor(durationMs: Int): Int = SAMPLE_RATE * durationMs / 1_000

    /**
     * Renders the chime as 16-bit mono PCM at [SAMPLE_RATE]. Each struck note is
     * an exponentially decaying sine under a linear attack; the rests between notes
     * stay silent.
     */
    fun render(): ShortArray {
        // 17,860 samples for the current notes. Summing the same truncated counts keeps every
        // offset inside the array.
        val totalSamples = NOTES.sumOf { samplesFor(it.durationMs) }
        val out = ShortArray(totalSamples)
        var offset = 0
        for (note in NOTES) {
            val count = samplesFor(note.durationMs)
            if (note.frequencyHz > 0.0) {
                // Radians per sample, e.g. 2π × 783.99 / 44,100 ≈ 0.1117 for the first note.
                val step = 2.0 * PI * note.frequencyHz / SAMPLE_RATE
                for (i in 0 until count) {
                    // The ramp spans 352.8 samples and reaches 1.0 from sample 353 on.
                    val attack = min(1.0, i / (SAMPLE_RATE * ATTACK_SECONDS))
                    // Exponential fall: each note rings out like a struck chime.
                    val decay = exp(-4.0 * i / count)
                    val value = sin(step * i) * attack * decay * AMPLITUDE
                    // The peak stays under 0.35 × 32,767 ≈ 11,468, so the cast cannot wrap; toInt
                    // truncates toward zero.
                    out[offset + i] = (value * Short.MAX_VALUE).toInt().toShort()
                }
            }
            // Rests contribute nothing: the ShortArray is already zeroed.
            offset += count
        }
        return out
    }

    /** Sample offsets where each note starts, followed by the end of the last note. */
    val noteBoundaries: List<Int> = buildList {
        // These use the same truncated counts as render(), so they index its output exactly: 0,
        // 5,733, 7,717, 17,860.
        var offset = 0
        add(offset)
        for (note in NOTES) {
            offset += samplesFor(note.durationMs)
            add(offset)
        }
    }
}
