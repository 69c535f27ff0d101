/*
 * Starts the barcode scanner through the caller's launcher, using a fixed prompt, a beep on scan,
 * and rotation left unlocked.
 */
package me.jalvavia.ui.articles

import androidx.activity.compose.ManagedActivityResultLauncher

import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

internal class ScanBarcodeAction(
    private val scanBarcode: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>
) : () -> Unit {
    override fun invoke() {
        // A fresh ScanOptions is built on each tap, so no settings carry over between scans.
        val options =
            ScanOptions()
                .setPrompt("Skenirajte barkod artikla").setBeepEnabled(true)
                .setOrientationLocked(false)
        scanBarcode.launch(options)
    }
}
