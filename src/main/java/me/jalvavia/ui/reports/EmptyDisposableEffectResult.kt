/*
 * Disposable effect result whose dispose does nothing, for effects that need no cleanup.
 */
package me.jalvavia.ui.reports

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposableEffectResult : DisposableEffectResult {
    override fun dispose() {}
}
