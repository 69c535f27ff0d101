/*
 * Draws the top of the cash deposit dialog: a title, a small gap, then a one-line-style
 * description, with every size multiplied by uiScale. When allowDefer is true the title is drawn
 * by DialogHeader, which receives onDismiss as its close action. Otherwise the title is a plain
 * Text and onDismiss is not used anywhere in this class. Both branches are followed by the same
 * spacer and description, so only the title row differs between the two modes.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.R
import me.jalvavia.ui.common.DialogHeader

/**
 * Dialog header: the deposit title (as a header with a close action when deferral is allowed)
 * plus a short description.
 */
internal class CashDepositDialogBody(
        private val allowDefer: Boolean,
        private val onDismiss: () -> Unit,
        private val uiScale: Float
) : @Composable () -> Unit {
    /** Deposit title + description. */
    @Composable
    override fun invoke(): Unit {
        if (allowDefer) {
            DialogHeader(title = stringResource(R.string.cash_deposit_title), onClose = onDismiss, uiScale = uiScale)
        } else {
            // Example: at uiScale 1.5 the title is 30 sp and its row is at least 54 dp tall, with
            // the text centred vertically inside that minimum height.
            Text(
                stringResource(R.string.cash_deposit_title),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = (36 * uiScale).dp)
                    .wrapContentHeight(Alignment.CenterVertically),
                fontSize = (20 * uiScale).sp,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
                // Long titles wrap to at most two lines, then ellipsize.
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The scaled 2 dp gap follows either title branch, so spacing above the description is
        // identical in both modes.
        Spacer(modifier = Modifier.height((2 * uiScale).dp))
        // The bodySmall style goes through uiScaled with the same factor as the title, keeping the
        // description in step with the scaled header.
        Text(
            stringResource(R.string.cash_deposit_description),
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodySmall.uiScaled(uiScale),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
