package me.jalvavia.ui.auth.compose

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

/**
 * When the effect leaves composition, paints the status bar with the current value of [bar].
 */
internal class PageColouredStatusBarDisposable(
    private val view: View,
    private val bar: State<Color>
) : DisposableEffectResult {
    override fun dispose() {
        // bar is read at dispose time, not at construction, so the latest colour is painted.
        paintStatusBar(view, bar.value)
    }
}
