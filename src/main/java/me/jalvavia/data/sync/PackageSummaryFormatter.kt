package me.jalvavia.data.sync

/** One summary line per package: name, disabled state and code/data/cache sizes. */
private val PackageSummaryFormatter: (Map<String, Any>) -> CharSequence = { p ->
    val state = if (p["enabled"] == false) " (DISABLED)" else ""
    "${p["pkg"]}$state code=${p["codeKB"]}KB data=${p["dataKB"]}KB cache=${p["cacheKB"]}KB"
}
