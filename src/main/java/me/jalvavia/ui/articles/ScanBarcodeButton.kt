/*
 * A compact scan button that starts the barcode scanner through ScanBarcodeAction, using the
 * launcher passed in. Scan results go back to whoever registered that launcher. This button only
 * launches the scan.
 */
package me.jalvavia.ui.articles

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

import me.jalvavia.ui.common.AppIcons

@Composable
internal fun ScanBarcodeButton(
    scanBarcode: ManagedActivityResultLauncher<ScanOptions,
            ScanIntentResult>
) {
    IconButton(
        onClick = ScanBarcodeAction(scanBarcode),
        modifier = Modifier.size(36.dp)
    ) {
        Icon(
            imageVector = AppIcons.scan,
            contentDescription = "Skeniraj barkod",
            modifier = Modifier.size(18.dp)
        )
    }
}
