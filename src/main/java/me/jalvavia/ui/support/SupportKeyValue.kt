package me.jalvavia.ui.support

/** The small key-value store [SupportStore] writes to; a null value in [edit] removes the key. */
interface SupportKeyValue {
    fun get(key: String): String?

    fun edit(values: Map<String, String?>)
}
