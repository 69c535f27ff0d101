package me.jalvavia.ui.articles

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import me.jalvavia.R

@Composable
private fun LeaveIconButton(
    leave: () -> Unit
) {
    // Only calls leave; any check for unsaved changes must happen inside the supplied callback.
    IconButton(onClick = leave) {
        Icon(
            painterResource(R.drawable.ic_arrow_back),
            contentDescription = stringResource(R.string.cd_back)
        )
    }
}
