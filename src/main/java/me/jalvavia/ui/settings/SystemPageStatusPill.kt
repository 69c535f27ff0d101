/*
 * Composable wrapper that renders a status pill whose text and tone are both fixed when the object
 * is built.
 */
package me.jalvavia.ui.settings

import androidx.compose.runtime.Composable
import me.jalvavia.ui.common.TonePill
import me.jalvavia.ui.common.WebTone

internal class SystemPageStatusPill(private val statusText: String, private val tone: WebTone) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        TonePill(text = statusText, tone = tone)
        return
    }
}
