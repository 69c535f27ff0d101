package me.jalvavia.ui.reports

/**
 * Headers are keyed by position, so sections sharing a label stay distinct.
 */
private sealed class SheetEntry(val key: Any) {

    class Header(val label: String, index: Int) : SheetEntry("section-$index")

    class Item(val row: PickerRow) : SheetEntry(row.key)
}
