/*
 * Keeps one price-list selection per schema and terminal as a JSON string in a private
 * SharedPreferences file, keyed by the scope that scopeKey builds. Callers get a scope from
 * scopeKey and pass it to read, save or clear, and a null scope turns each of these into a no-op.
 * Each save stamps the write time and then prunes old entries, so no more than eight selections
 * stay stored. Entries that cannot be read are deleted when they are read.
 */
package me.jalvavia.data.local

import android.content.Context
import android.content.SharedPreferences
import me.jalvavia.data.sales.StoredPriceListSelection
import me.jalvavia.util.log.FileLogger
import org.json.JSONObject

/**
 * Cross-session durability for the tablet's selected price list.
 *
 * Persists a selection (price list id + the business-day key it was chosen under),
 * scoped per schema + terminal, in plain `SharedPreferences` as a small JSON blob.
 */
class PriceListSelectionStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** `null` when no terminal is assigned (no durable selection possible). */
    fun scopeKey(schemaName: String?, posTerminalId: Int): String? =
        if (!schemaName.isNullOrBlank() && posTerminalId > 0) "$schemaName#$posTerminalId" else null

    /**
     * A stored blob that fails to parse, or that lacks either field, is logged and deleted, so the
     * next read returns null instead of failing again.
     */
    fun read(scope: String?): StoredPriceListSelection? {
        if (scope == null) return null
        val blob = prefs.getString(keyFor(scope), null) ?: return null
        return try {
            val o = JSONObject(blob)
            StoredPriceListSelection(
                priceListId = o.getInt(FIELD_PRICE_LIST_ID),
                businessDayKey = o.getString(FIELD_BUSINESS_DAY),
            )
        } catch (e: Exception) {
            FileLogger.w(TAG, "[PriceList] dropping unreadable stored selection: ${e.message}")
            prefs.edit().remove(keyFor(scope)).apply()
            null
        }
    }

    fun save(scope: String?, priceListId: Int, businessDayKey: String) {
        if (scope == null) return
        val blob = JSONObject()
            .put(FIELD_PRICE_LIST_ID, priceListId)
            .put(FIELD_BUSINESS_DAY, businessDayKey)
            .put(FIELD_SAVED_AT, System.currentTimeMillis())
        prefs.edit().putString(keyFor(scope), blob.toString()).apply()
        // Pruning runs after the put, so the new key is counted among the entries. Passing it as
        // keep ensures it is never removed, even if its timestamp ties with another.
        pruneTo(MAX_SCOPES, keep = keyFor(scope))
    }

    fun clear(scope: String?) {
        if (scope == null) return
        prefs.edit().remove(keyFor(scope)).apply()
    }

    private fun keyFor(scope: String) = "$KEY_PREFIX$scope"

    /** Bounded memory: drop oldest selection entries past [max]. */
    private fun pruneTo(max: Int, keep: String) {
        // Example: with 10 selection keys and max 8, the two oldest by savedAt are removed from
        // the other nine. Entries with no readable savedAt count as 0, so they go first.
        val all = prefs.all.keys.filter { it.startsWith(KEY_PREFIX) }
        if (all.size <= max) return
        val editor = prefs.edit()
        all.filter { it != keep }
            .map { k ->
                k to (try {
                    JSONObject(prefs.getString(k, "{}") ?: "{}").optLong(FIELD_SAVED_AT, 0L)
                } catch (_: Exception) {
                    0L
                })
            }
            .sortedBy { it.second }
            .take(all.size - max)
            .forEach { editor.remove(it.first) }
        editor.apply()
    }

    companion object {
        const val PREFS_NAME = "price_list_selection"
        private const val KEY_PREFIX = "selection_"
        private const val FIELD_PRICE_LIST_ID = "priceListId"
        private const val FIELD_BUSINESS_DAY = "businessDayKey"
        private const val FIELD_SAVED_AT = "savedAt"
        private const val MAX_SCOPES = 8
        private const val TAG = "PriceListSelectionStore"
    }
}
