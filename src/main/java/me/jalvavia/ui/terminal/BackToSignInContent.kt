package me.jalvavia.ui.terminal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.jalvavia.ui.common.AppIcons

/**
 * Sadržaj dugmeta "Nazad na prijavu".
 */
val BackToSignInContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = AppIcons.logout,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(8.dp))
    Text("Nazad na prijavu")
}
