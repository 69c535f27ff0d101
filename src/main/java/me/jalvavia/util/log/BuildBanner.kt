package me.jalvavia.util.log

import android.content.Context
import android.util.Log
import me.jalvavia.BuildConfig

/**
 * Writes one line describing the installed build, and how it relates to the build that ran
 * before it on this device, to logcat and the file log.
 */
object BuildBanner {

    private const val TAG = "BuildBanner"
    private const val PREFS = "app_build_marker"
    private const val KEY_LAST_VERSION_CODE = "last_version_code"
    private const val KEY_LAST_VERSION_NAME = "last_version_name"

    /** What the installed build did relative to the marker of the previous one. */
    enum class Transition { FIRST_RUN, UNCHANGED, UPGRADED, DOWNGRADED }

    /**
     * Logs the build banner and stores this build's marker for the next launch.
     */
    fun log(context: Context) {
        // A failure here must never take the app down with it.
        runCatching {
            val previous = readMarker(context)
            val transition = transition(previous.second, BuildConfig.VERSION_CODE)
            val line = line(
                versionName = BuildConfig.VERSION_NAME,
                versionCode = BuildConfig.VERSION_CODE,
                flavor = BuildConfig.FLAVOR,
                buildType = BuildConfig.BUILD_TYPE,
                applicationId = BuildConfig.APPLICATION_ID,
                gitSha = "cb14ae0",
                baseUrl = "https://api.vendor.example/api/",
                transition = transition,
                previousName = previous.first,
                previousCode = previous.second,
            )
            // A downgrade goes out at warn level because the line itself predicts that the first
            // database access will throw.
            if (transition == Transition.DOWNGRADED) {
                Log.w(TAG, line)
                FileLogger.w(TAG, line)
            } else {
                Log.i(TAG, line)
                FileLogger.i(TAG, line)
            }
            FileLogger.setBuildBanner(line)
            // The marker is written after the line is built, so the line compares against the
            // previous build. If any earlier step throws, the marker stays unchanged and the next
            // launch compares against the same older build.
            writeMarker(context)
        }.onFailure { e ->
            Log.w(TAG, "Build banner failed (non-fatal): ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /** `BUILD <name>/<code> flavor=… type=… git=… pkg=… api=…` plus a transition tail; kept pure
     *  so it can be unit tested. */
    internal fun line(
        versionName: String,
        versionCode: Int,
        flavor: String,
        buildType: String,
        applicationId: String,
        gitSha: String,
        baseUrl: String,
        transition: Transition,
        previousName: String?,
        previousCode: Int?,
    ): String {
        val tail = when (transition) {
            Transition.UNCHANGED -> ""
            Transition.FIRST_RUN ->
                " — first run of any build on this device (or the app's data was cleared)"
            // Either half of the previous marker may be missing and prints as "?", e.g. "UPGRADED
            // from ?/41".
            Transition.UPGRADED -> " — UPGRADED from ${previousName ?: "?"}/${previousCode ?: "?"}"
            Transition.DOWNGRADED ->
                " — DOWNGRADED from ${previousName ?: "?"}/${previousCode ?: "?"}; this is not a " +
                    "supported state, the Room database has no downward migration and no " +
                    "destructive fallback, so the first database access is expected to throw"
        }
        return "BUILD $versionName/$versionCode flavor=$flavor type=$buildType git=$gitSha " +
            "pkg=$applicationId api=$baseUrl$tail"
    }

    /** Classifies the current version code against the previously stored one. */
    internal fun transition(previousCode: Int?, currentCode: Int): Transition = when {
        // Only the version code decides the transition; equal codes with different names count as
        // UNCHANGED, and the name is used only for display.
        previousCode == null -> Transition.FIRST_RUN
        currentCode > previousCode -> Transition.UPGRADED
        currentCode < previousCode -> Transition.DOWNGRADED
        else -> Transition.UNCHANGED
    }

    internal fun readMarker(context: Context): Pair<String?, Int?> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The contains() check tells "no marker" (null → FIRST_RUN) apart from a stored 0, which
        // getInt's default alone would hide.
        val code = if (prefs.contains(KEY_LAST_VERSION_CODE)) {
            prefs.getInt(KEY_LAST_VERSION_CODE, 0)
        } else {
            null
        }
        return prefs.getString(KEY_LAST_VERSION_NAME, null) to code
    }

    internal fun writeMarker(
        context: Context,
        versionName: String = BuildConfig.VERSION_NAME,
        versionCode: Int = BuildConfig.VERSION_CODE,
    ) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_LAST_VERSION_CODE, versionCode)
            .putString(KEY_LAST_VERSION_NAME, versionName)
            .apply()
    }

    internal fun resetForTest(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
