package me.jalvavia.ui.lezaljke

import androidx.compose.ui.graphics.Color

/** Slot fill + rim for a state and theme; the rim differs between light and dark. */
internal fun chairColors(state: ChairState, dark: Boolean): ChairColors = when (state) {
    // Fill is the same in both themes; only the rim follows dark, lighter on dark backgrounds.
    ChairState.MINE -> ChairColors(
        fill = Color(0xFF2F6099),
        rim = if (dark) Color(0xFFA8CDEF) else Color(0xFF1E3A5F),
    )
    ChairState.OTHER -> ChairColors(
        fill = Color(0xFF64748B),
        rim = if (dark) Color(0xFFCBD5E1) else Color(0xFF334155),
    )
    ChairState.FREE -> ChairColors(
        fill = Color(0xFF3C863C),
        rim = if (dark) Color(0xFFA3E0A3) else Color(0xFF2C682C),
    )
}
