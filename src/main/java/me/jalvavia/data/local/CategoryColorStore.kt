package me.jalvavia.data.local

/**
 * Schema-scoped category tile colours. Storage sits behind a small [Prefs] seam
 * so the adoption/cleanup logic is JVM-unit-testable.
 *
 * Legacy colours were stored under one global `category_color_{categoryId}` key per
 * category. They now live under `category_colors:{schema}:{id}`, so each schema keeps
 * its own colour picks. [adoptLegacy] copies the legacy keys into a schema's namespace
 * and removes them.
 */
class CategoryColorStore(private val prefs: Prefs) {

    /** categoryId → colour name for a schema (absent == default). */
    fun colorsFor(schema: String?): Map<Int, String> {
        // A null or blank schema has no namespace, so it never reads any stored colours.
        if (schema.isNullOrBlank()) return emptyMap()
        val base = keyPrefix(schema)
        val out = mutableMapOf<Int, String>()
        for ((k, v) in prefs.all()) {
            if (k.startsWith(base) && v is String) {
                // The trailing colon in the prefix keeps schemas apart: for schema "s", the key
                // "category_colors:s:12" maps to 12, but "category_colors:s:x:12" has a
                // non-integer suffix and is skipped.
                k.removePrefix(base).toIntOrNull()?.let { out[it] = v }
            }
        }
        return out
    }

    /** Set (or clear, with null or "DEFAULT") one category's colour for a schema. */
    fun set(schema: String, categoryId: Int, colorName: String?) {
        val key = keyPrefix(schema) + categoryId
        // "DEFAULT" is never stored; setting it deletes the key, just like null.
        if (colorName == null || colorName == NO_COLOR) prefs.write(emptyMap(), listOf(key))
        else prefs.write(mapOf(key to colorName), emptyList())
    }

    /**
     * Replace a schema's full colour map: persist the "DEFAULT"-free entries and drop
     * any stored keys for that schema that are absent from [colors]. Touches ONLY this
     * schema's keys.
     */
    fun replaceAll(schema: String, colors: Map<Int, String>) {
        val wanted = colors.filterValues { it != NO_COLOR }
        val base = keyPrefix(schema)
        val removes = prefs.all().keys.filter { k ->
            if (!k.startsWith(base)) return@filter false
            // Keys with non-integer suffixes are never removed here.
            val id = k.removePrefix(base).toIntOrNull() ?: return@filter false
            id !in wanted
        }
        val puts = wanted.mapKeys { (id, _) -> base + id }
        prefs.write(puts, removes)
    }

    /**
     * One-time migration of the legacy global keys into [schema]: copies each legacy
     * `category_color_{id}` value into the schema's namespace unless that key already
     * exists or the value is "DEFAULT", then removes the legacy keys. Guarded by the
     * global [ADOPTED_KEY] flag so it runs only once. Returns how many legacy keys were
     * found (0 if skipped/none).
     */
    fun adoptLegacy(schema: String): Int {
        // The flag is global, not per schema, so only the first schema adopted gets the legacy
        // colours. Later calls return 0.
        if (schema.isBlank() || prefs.getBoolean(ADOPTED_KEY)) return 0
        val all = prefs.all()
        val legacy = all.filter { (k, v) -> k.startsWith(LEGACY_PREFIX) && v is String && k.removePrefix(LEGACY_PREFIX).toIntOrNull() != null }
        val base = keyPrefix(schema)
        val puts = mutableMapOf<String, Any>(ADOPTED_KEY to true)
        for ((k, v) in legacy) {
            val target = base + k.removePrefix(LEGACY_PREFIX)
            // A colour the schema already has wins over the legacy one. "DEFAULT" values are not
            // copied, but their legacy keys are still removed.
            if (target !in all && v != NO_COLOR) puts[target] = v as String
        }
        // The flag and the legacy removals go in one write, so a rerun cannot copy stale values
        // again.
        prefs.write(puts, legacy.keys)
        return legacy.size
    }

    interface Prefs {
        fun all(): Map<String, *>
        fun getBoolean(key: String): Boolean
        fun write(puts: Map<String, Any>, removes: Collection<String>)
    }

    companion object {
        const val PREFIX = "category_colors:"
        const val LEGACY_PREFIX = "category_color_"
        const val ADOPTED_KEY = "category_colors_legacy_adopted"
        const val NO_COLOR = "DEFAULT"
        fun keyPrefix(schema: String) = "$PREFIX$schema:"
    }
}
