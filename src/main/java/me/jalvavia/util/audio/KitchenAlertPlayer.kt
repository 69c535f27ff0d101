package me.jalvavia.util.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import me.jalvavia.util.log.FileLogger

/**
 * Plays the kitchen "ready!" chime (and vibrates the handset), honoring the
 * device ringer mode so the owner's silent/vibrate preference is respected.
 *
 * Best-effort by design: any failure to play or vibrate (audio focus denied,
 * a DND policy, a device without a vibrator) is logged and swallowed — an alert
 * that can't reach the operator must never take the serving flow down with it.
 *
 * Silent mode suppresses both chime and vibration. In vibrate mode the chime is
 * suppressed and only the vibration goes out.
 */
class KitchenAlertPlayer(
    private val context: Context,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /** A ready-tap arrived while the previous chime was still playing and was dropped — stacked attempts mean the lock never released. */
    @Volatile private var consecutiveDrops = 0

    /** The chime, rendered once on first play. */
    private val pcm: ShortArray by lazy { KitchenChime.render() }

    /**
     * Locked in playChime on the caller's thread and unlocked only in the playback coroutine's
     * finally block, so it stays held for the whole chime rather than for one call.
     */
    private val playing = Mutex()

    /**
     * Looked up on every access; null when the service is absent or is not an AudioManager.
     */
    private val audioManager: AudioManager? get() = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    @Suppress("DEPRECATION")
    private val vibrator: Vibrator?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.let {
                it.defaultVibrator
            }
        } else {
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }

    fun alert(reason: String) {
        // Null when there is no audio service; planFor then falls to its default branch, so the
        // chime still plays.
        val ringerMode = audioManager?.ringerMode
        // Probed defensively: a throwing vibrator service must not take the chime down
        // with it. An unknown (null) vibrator counts as none.
        val hasVibrator = runCatching { vibrator?.hasVibrator() == true }.getOrDefault(false)
        val plan = planFor(ringerMode = ringerMode, hasVibrator = hasVibrator)

        if (plan.isSilent) {
            // A tap with zero delivery must not be a mystery: silence looks identical
            // to a broken app. Say which preference cost us the signal.
            FileLogger.i(TAG, "$reason — suppressed (ringer=${ringerLabel(ringerMode)}, vibrator=$hasVibrator)")
            return
        }

        // Log what actually went out: "is this broken?" is answerable from the logs.
        // The volume matters as much as the ringer mode: this chime plays on the
        // NOTIFICATION stream, and "chime plays but is inaudible" is one bad slider
        // away with the ringer mode showing NORMAL. Zero volume is flagged outright.
        val volume = if (plan.sound) " vol=${streamVolume()}" else ""
        FileLogger.i(
            TAG,
            "$reason — ringer=${ringerLabel(ringerMode)} sound=${plan.sound} vibration=${plan.vibration}$volume",
        )
        if (plan.vibration) vibrate()
        if (plan.sound) playChime()
    }

    /**
     * The chime stream's volume, for diagnostics — read defensively because an
     * audio service that throws must not take the alert down with it.
     */
    private fun streamVolume(): String = runCatching {
        // This return leaves streamVolume itself because runCatching is inline, so it yields
        // "unknown" directly.
        val manager = audioManager ?: return "unknown"
        val current = manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
        val max = manager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)
        // For example, 0 of a max of 7 gives "0/7 (SILENT …)", and 4 of 7 gives "4/7".
        if (current == 0) "0/$max (SILENT — the chime plays into nothing)" else "$current/$max"
    }.getOrDefault("unknown")

    private fun vibrate() {
        val v = vibrator ?: return
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index -1 plays the pattern once. Timings alternate off and on, starting
                // with off: no wait, a 60 ms buzz, a 95 ms pause, then a 110 ms buzz, 265 ms in
                // all.
                v.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN, -1), NOTIFICATION_ATTRIBUTES)
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(VIBRATION_PATTERN, -1, NOTIFICATION_ATTRIBUTES)
            }
        }.onFailure { FileLogger.w(TAG, "vibration failed: ${it.javaClass.simpleName}") }
    }

    private fun playChime() {
        // One chime at a time: a burst of ready-taps must not turn into overlapping
        // ringtones.
        if (!playing.tryLock()) {
            // Counts refusals since the last chime that actually started.
            consecutiveDrops += 1
            // A third consecutive refusal suggests the lock will not release, which no
            // single tap-level log line reveals, so it is logged as a warning.
            if (consecutiveDrops >= 3) {
                FileLogger.w(TAG, "chime dropped $consecutiveDrops times in a row — the playback lock looks stuck, no sound is reaching the operator")
            } else {
                FileLogger.d(TAG, "chime already sounding — this one dropped")
            }
            return
        }
        // Reset only once the lock is held, so the count measures back-to-back refusals.
        consecutiveDrops = 0
        scope.launch {
            var track: AudioTrack? = null
            try {
                // The first access renders the chime here, on the scope's dispatcher (Default
                // unless one is injected), not on the caller's thread.
                val samples = pcm
                // A STATIC track: the whole chime is one small buffer, written once and
                // played — no streaming loop.
                track = AudioTrack.Builder()
                    .setAudioAttributes(NOTIFICATION_ATTRIBUTES)
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(KitchenChime.SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build(),
                    )
                    .setBufferSizeInBytes(samples.size * 2) // 16-bit PCM: two bytes a sample
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()

                // MODE_STATIC needs the whole buffer written before play. The current 17,860
                // samples fill the 35,720 bytes sized above.
                track.write(samples, 0, samples.size)
                // Playback proceeds on its own. The delay that follows (405 ms chime + 200 ms =
                // 605 ms) only keeps the lock held, so overlapping taps are dropped.
                track.play()
                // Hold the lock for the chime's length, then release in `finally`.
                delay(KitchenChime.DURATION_MS + 200)
            } catch (e: Exception) {
                // Any exception from building, writing or playing lands here; the lock is still
                // released below.
                FileLogger.w(TAG, "chime failed to play: ${e.javaClass.simpleName}: ${e.message}")
            } finally {
                // Stop and release are guarded separately, so a throwing stop still releases the
                // track and the unlock always runs.
                runCatching { track?.stop() }
                runCatching { track?.release() }
                // Unlocking after release means the next chime never builds its track while this
                // one is still held.
                playing.unlock()
            }
        }
    }

    companion object {
        private const val TAG = "KitchenAlert"

        /** What a single `alert()` should produce. `isSilent` means the tap would be invisible. */
        internal data class AlertPlan(val sound: Boolean, val vibration: Boolean) {
            val isSilent: Boolean get() = !sound && !vibration
        }

        /**
         * Decides what a tap should produce, given the ringer mode and whether the
         * device has a vibrator — separated out so the matrix is testable.
         *
         * SILENT produces nothing. VIBRATE produces vibration only, if the device has
         * a vibrator. Any other mode, including an unavailable one, plays the chime and
         * vibrates where a vibrator exists.
         */
        internal fun planFor(ringerMode: Int?, hasVibrator: Boolean): AlertPlan = when (ringerMode) {
            // Silent mode drops vibration too, even when a vibrator exists.
            AudioManager.RINGER_MODE_SILENT -> AlertPlan(sound = false, vibration = false)
            // Without a vibrator this plan is silent, and alert only logs the suppression.
            AudioManager.RINGER_MODE_VIBRATE -> AlertPlan(sound = false, vibration = hasVibrator)
            else -> AlertPlan(sound = true, vibration = hasVibrator)
        }

        /**
         * Null and unlisted modes get distinct labels, so logs show whether the service was
         * missing or returned an unexpected value.
         */
        internal fun ringerLabel(mode: Int?): String = when (mode) {
            AudioManager.RINGER_MODE_SILENT -> "SILENT"
            AudioManager.RINGER_MODE_VIBRATE -> "VIBRATE"
            AudioManager.RINGER_MODE_NORMAL -> "NORMAL"
            null -> "unavailable"
            else -> "unknown($mode)"
        }

        /** A short buzz pattern: unmistakable in a pocket or on a counter. */
        private val VIBRATION_PATTERN = longArrayOf(0L, 60L, 95L, 110L)

        // `by lazy`: AudioAttributes.Builder is android.jar API; it is only built on first use.
        private val NOTIFICATION_ATTRIBUTES: AudioAttributes by lazy {
            // Shared by the vibration and the AudioTrack, so both go out as notification-event
            // sonification.
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        }
    }
}
