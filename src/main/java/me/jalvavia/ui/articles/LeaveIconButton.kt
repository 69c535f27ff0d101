/*
 * A back-arrow icon button that runs the caller's leave callback when tapped. It uses the back
 * string as its accessibility description.
 */
package me.jalvavia.ui.articles

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import me.jalvavia.R
import me.jalvavia.ui.common.AppIcons

@Composable
internal fun LeaveIconButton(
    leave: () -> Unit
) {
    IconButton(onClick = leave) {
        Icon(
            AppIcons.back,
            contentDescription = stringResource(R.string.back)
        )
    }
}
