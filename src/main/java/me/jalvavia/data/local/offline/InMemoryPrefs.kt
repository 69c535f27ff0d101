package me.jalvavia.data.local.offline

import android.content.SharedPreferences

/**
 * SharedPreferences kept in memory only: the last fallback of the encrypted offline store when it
 * cannot be opened. Its contents do not outlive the process.
 */
class InMemoryPrefs : SharedPreferences {
    private val values = mutableMapOf<String, Any?>()
    private val listeners = mutableSetOf<SharedPreferences.OnSharedPreferenceChangeListener>()

    override fun getAll(): Map<String, *> = synchronized(values) { values.toMap() }
    override fun getString(key: String?, defValue: String?): String? = get(key) ?: defValue
    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String?, defValues: Set<String>?): Set<String>? = get<Set<String>>(key) ?: defValues
    override fun getInt(key: String?, defValue: Int): Int = get(key) ?: defValue
    override fun getLong(key: String?, defValue: Long): Long = get(key) ?: defValue
    override fun getFloat(key: String?, defValue: Float): Float = get(key) ?: defValue
    override fun getBoolean(key: String?, defValue: Boolean): Boolean = get(key) ?: defValue
    override fun contains(key: String?): Boolean = synchronized(values) { values.containsKey(key) }
    override fun edit(): SharedPreferences.Editor = Editor()
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        listeners += listener
    }
    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        listeners -= listener
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> get(key: String?): T? = synchronized(values) { values[key] } as T?

    private inner class Editor : SharedPreferences.Editor {
        private val puts = mutableMapOf<String, Any?>()
        private var clear = false

        override fun putString(key: String, value: String?) = apply { puts[key] = value }
        override fun putStringSet(key: String, values: Set<String>?) = apply { puts[key] = values?.toSet() }
        override fun putInt(key: String, value: Int) = apply { puts[key] = value }
        override fun putLong(key: String, value: Long) = apply { puts[key] = value }
        override fun putFloat(key: String, value: Float) = apply { puts[key] = value }
        override fun putBoolean(key: String, value: Boolean) = apply { puts[key] = value }
        override fun remove(key: String) = apply { puts[key] = null }
        override fun clear() = apply { clear = true }

        override fun commit(): Boolean {
            // As in Android: clear() first, then the puts; a null put (or remove) deletes the key.
            synchronized(values) {
                if (clear) values.clear()
                puts.forEach { (k, v) -> if (v == null) values.remove(k) else values[k] = v }
            }
            puts.keys.forEach { key -> listeners.toList().forEach { it.onSharedPreferenceChanged(this@InMemoryPrefs, key) } }
            return true
        }

        override fun apply() {
            commit()
        }
    }
}
