/*
 * Disposable effect result that, on dispose, removes the held global layout listener from the
 * decor view's tree observer, ending its layout callbacks.
 */
package me.jalvavia.ui.reports

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

class GlobalLayoutListenerDisposable(
    private val decorView: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener,
) : DisposableEffectResult {
    override fun dispose() {
        decorView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}
