/*
 * Declares four fixed sections, each carrying a user-facing label string.
 */
package me.jalvavia.ui.settings.salesscreen

enum class EditorSection(val label: String) {
    MODE("Način"),
    LAYOUT("Raspored"),
    TILES("Pločice"),
    COLORS("Boje"),
}
