package me.jalvavia.ui.support

import android.content.SharedPreferences

/** Key-value store backed by [SharedPreferences]; a null value removes the key. */
class PrefsSupportKeyValue(private val prefs: SharedPreferences) : SupportKeyValue {
    override fun get(key: String): String? = prefs.getString(key, null)
    override fun edit(values: Map<String, String?>) {
        val e = prefs.edit()
        for ((k, v) in values) {
            if (v == null) e.remove(k) else e.putString(k, v)
        }
        // All removals and writes in the map are applied as one batch; apply() saves to disk
        // asynchronously and reports no failure.
        e.apply()
    }
}
