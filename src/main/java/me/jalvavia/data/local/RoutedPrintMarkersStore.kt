package me.jalvavia.data.local

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import me.jalvavia.util.log.FileLogger

/**
 * Durable per-correlationId print markers for routed printing. Stored in
 * SharedPreferences, so they survive process death.
 *
 * Markers self-prune on write once older than 1h.
 *
 * ## Storage shape
 * One SharedPreferences blob: `marks` → `{correlationId: {ts: ms, ok: bool}}`.
 * Read/write wholesale so pruning is simple.
 */
class RoutedPrintMarkersStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    private val mapType = object : TypeToken<MutableMap<String, Marker>>() {}.type

    /** True if a print marker exists for this correlationId. */
    @Synchronized
    fun hasPrinted(correlationId: String): Boolean = readMarks().containsKey(correlationId)

    /** Records a print attempt. Also prunes any markers older than [PRUNE_AGE_MS]. */
    @Synchronized
    fun markPrinted(correlationId: String, ok: Boolean) {
        val now = System.currentTimeMillis()
        val marks = readMarks()
        marks[correlationId] = Marker(ts = now, ok = ok)
        // Pruning runs after the insert; the new marker has age 0, so it always survives.
        marks.entries.removeAll { now - it.value.ts > PRUNE_AGE_MS }
        prefs.edit().putString(KEY_MARKS, gson.toJson(marks)).apply()
        FileLogger.i(TAG, "markPrinted corrId=$correlationId ok=$ok (${marks.size} markers)")
    }

    private fun readMarks(): MutableMap<String, Marker> {
        val blob = prefs.getString(KEY_MARKS, null) ?: return mutableMapOf()
        return try {
            // fromJson returns null for a blob of "null", so that case falls back to an empty map.
            gson.fromJson<MutableMap<String, Marker>>(blob, mapType) ?: mutableMapOf()
        } catch (e: Exception) {
            FileLogger.w(TAG, "Corrupt markers blob — resetting: ${e.message}")
            // The next markPrinted overwrites the corrupt blob, so every earlier marker is lost.
            mutableMapOf()
        }
    }

    data class Marker(val ts: Long, val ok: Boolean)

    companion object {
        private const val TAG = "RoutedPrintMarkers"
        private const val PREFS_NAME = "routed_print_markers"
        private const val KEY_MARKS = "marks"

        // Prune markers older than 1 hour so the blob never grows unbounded.
        private const val PRUNE_AGE_MS = 60L * 60 * 1000
    }
}
