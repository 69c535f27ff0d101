package me.jalvavia.ui.reports

/**
 * One laid-out picker entry: a full-span divider header or a row. Headers are keyed by
 * position (the entry count when the header is added), so sections sharing a label stay
 * distinct.
 */
sealed class SheetEntry(val key: Any) {

    class Header(val label: String, index: Int) : SheetEntry("section-$index")

    class Item(val row: PickerRow) : SheetEntry(row.key)
}
