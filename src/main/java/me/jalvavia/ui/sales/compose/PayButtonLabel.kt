/*
 * Draws the pay button's fixed bold, centered label at a caller-supplied size in sp, for use
 * inside a row.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.PayButtonLabel(labelSp: Int) {
    // Text that needs more than two lines is clipped instead of making the button taller.
    Text(
        text = "IZABERI NAČIN PLAĆANJA",
        fontSize = labelSp.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        maxLines = 2,
    )
}
