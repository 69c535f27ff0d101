package me.jalvavia.util.storage

import android.Manifest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.content.Context
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.log.ForegroundActivity

/**
 * Checks whether external storage is readable and, where it is not and asking can
 * still help, requests the external-storage permission on the foreground Activity.
 *
 * Each call reports the state as it is at the moment of the call: [ensure] raises
 * the dialog as its last act and never claims it was answered, so a grant shows up
 * only on a later call.
 *
 * Never throws.
 */
object ExternalStorageAccess {

    private const val TAG = "ExternalStorageAccess"
    private const val PREFS = "external_storage_access"
    private const val KEY_ASKED = "asked_once"

    /** Highest SDK on which asking for the permission is still useful. */
    const val MAX_USEFUL_SDK = 28

    /** Request code passed to `requestPermissions`. */
    const val REQUEST_CODE = 23070

    /** What is true of the device at the moment of the call that reports it. */
    enum class Verdict {
        /** External storage is readable. */
        GRANTED,

        /** The permission dialog was requested; not yet answered. */
        ASKED,

        /** Asked before and no rationale is shown any more. A dialog from the app will change nothing. */
        DENIED_PERMANENTLY,

        /** SDK above [MAX_USEFUL_SDK]. */
        NOT_APPLICABLE,

        /** Wanting to ask and holding no screen to put it on. */
        NO_FOREGROUND,

        /** The check itself threw. */
        ERROR,
    }

    /**
     * Checks external storage access and, when needed, asks for the permission.
     *
     * Returns BEFORE the dialog is answered.
     */
    fun ensure(context: Context): Verdict {
        return try {
            // Read before any dialog is raised, so a grant made in this call's dialog never shows
            // in this call's verdict.
            val granted = DeviceStorageProbe.externalReadable(context)
            val activity = ForegroundActivity.current()
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Defaults to false, so a first run can never be judged a permanent denial.
            val askedBefore = prefs.getBoolean(KEY_ASKED, false)
            // With no Activity this is false, but the verdict returns NO_FOREGROUND before the
            // rationale is consulted.
            val showRationale = activity?.shouldShowRequestPermissionRationale(
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) ?: false

            val verdict = verdict(
                sdkInt = Build.VERSION.SDK_INT,
                granted = granted,
                askedBefore = askedBefore,
                showRationale = showRationale,
                hasForegroundActivity = activity != null
            )

            // ASKED already implies an Activity, since the verdict gives NO_FOREGROUND without
            // one; the null check is still needed for the smart cast.
            if (verdict == Verdict.ASKED && activity != null) {
                // The permission request runs on the main thread.
                Handler(Looper.getMainLooper()).post {
                    // Checked when the posted block runs, because the Activity can finish between
                    // this call and the main loop reaching the block.
                    if (activity.isFinishing || activity.isDestroyed) {
                        FileLogger.w(TAG,
                            "EXTERNAL_ACCESS_NOT_RAISED — the Activity went away " +
                            "before the dialog could be shown; not counted as asked")
                        return@post
                    }
                    try {
                        activity.requestPermissions(
                            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                            REQUEST_CODE
                        )
                        // Counted as asked only once the request was actually made.
                        prefs.edit().putBoolean(KEY_ASKED, true).apply()
                        FileLogger.i(TAG,
                            "EXTERNAL_ACCESS_RAISED — the operator is looking at the permission dialog now")
                    } catch (e: Exception) {
                        FileLogger.w(TAG, "EXTERNAL_ACCESS_NOT_RAISED (non-fatal): " +
                            "${e.javaClass.simpleName}: ${e.message} — not counted as " +
                            "asked, so a later request can still try")
                    }
                }
            }

            val dialogNote = if (verdict == Verdict.ASKED)
                " — dialog requested; THIS reply has no external tree, fire it again once the operator taps Dozvoli"
            else ""
            FileLogger.i(TAG,
                "EXTERNAL_ACCESS $verdict sdk=${Build.VERSION.SDK_INT} granted=$granted " +
                "askedBefore=$askedBefore foreground=${activity != null}$dialogNote")
            // Returned before the posted request runs, so ASKED means only that the request was
            // scheduled.
            verdict
        } catch (e: Exception) {
            FileLogger.w(TAG, "EXTERNAL_ACCESS check failed (non-fatal): " +
                "${e.javaClass.simpleName}: ${e.message}")
            Verdict.ERROR
        }
    }

    /**
     * The decision, separated from every platform handle it reads.
     *
     * `shouldShowRequestPermissionRationale` returns `false` both on a first ask
     * and on a permanent denial, so a denial is only decided once we have asked.
     */
    internal fun verdict(
        sdkInt: Int,
        granted: Boolean,
        askedBefore: Boolean,
        showRationale: Boolean,
        hasForegroundActivity: Boolean,
    ): Verdict = when {
        // Order matters: a readable store reports GRANTED on any SDK, and above MAX_USEFUL_SDK a
        // missing Activity is never reported.
        granted -> Verdict.GRANTED
        sdkInt > MAX_USEFUL_SDK -> Verdict.NOT_APPLICABLE
        !hasForegroundActivity -> Verdict.NO_FOREGROUND
        // Only decidable once we have asked at least once.
        askedBefore && !showRationale -> Verdict.DENIED_PERMANENTLY
        else -> Verdict.ASKED
    }

    /** For tests only. */
    internal fun resetForTest(context: Context) {
        // Clearing the asked flag makes the next ensure treat the request as a first ask.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
