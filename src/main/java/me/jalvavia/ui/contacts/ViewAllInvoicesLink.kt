/*
 * Shows a small clickable text link in the primary color that opens the contact's full invoice
 * list through ViewAllInvoicesClick.
 */
package me.jalvavia.ui.contacts

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.data.model.Contact

/** Link that opens the partner's full invoice list. */
@Composable
internal fun ViewAllInvoicesLink(
    context: Context,
    contact: Contact,
) {
    // clip comes before clickable, so the tap ripple is bounded by the rounded shape. padding
    // comes after clickable, so the touch area includes the space around the text.
    Text(
        text = "Svi računi ›",
        color = MaterialTheme.colorScheme.primary,
        fontSize = 13.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = ViewAllInvoicesClick(context, contact))
            .padding(horizontal = 6.dp, vertical = 4.dp),
    )
}
