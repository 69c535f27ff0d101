/*
 * Click handler that copies the stored device ID to the clipboard as annotated text, then shows a
 * short toast confirming the copy.
 */
package me.jalvavia.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class SystemPageCopyDeviceId(
    private val clipboard: ClipboardManager,
    private val deviceId: String,
    private val context: Context
) : () -> Unit {

    override fun invoke() {
        clipboard.setText(AnnotatedString(deviceId))
        Toast.makeText(context, "Kopirano", Toast.LENGTH_SHORT).show()
    }
}
