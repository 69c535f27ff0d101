/*
 * Defines shared composable lambdas for the tables screen: icon-only slots that carry content
 * descriptions, button contents that pair an icon with a medium-weight label, and a rounded 48dp
 * placeholder row. As top-level values, each is created once, so callers pass the same lambda
 * instance as a slot instead of building a new one at every call site.
 */
package me.jalvavia.ui.tables.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.SkeletonBox

internal val transferTableIcon: @Composable () -> Unit = @Composable {
        Icon(AppIcons.transfer, "Prenos stola")
}

internal val transferUserIcon: @Composable () -> Unit = @Composable {
        Icon(AppIcons.transferUser, "Prenos korisnika")
}

internal val refreshIcon: @Composable () -> Unit = @Composable {
        Icon(AppIcons.refresh, "Osvježi")
}

/**
 * The RowScope receiver lets this fill a row-based content slot. The icon's description is null
 * because the label text beside it already names the action.
 */
internal val transferTableButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(AppIcons.transfer, null)
        Spacer(Modifier.width(6.dp))
        Text("Prenos stola", fontWeight = FontWeight.Medium)
}

internal val transferUserButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(AppIcons.transferUser, null)
        Spacer(Modifier.width(6.dp))
        Text("Prenos korisnika", fontWeight = FontWeight.Medium)
}

internal val tableRowSkeleton: @Composable () -> Unit = @Composable {
        SkeletonBox(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(12.dp),
        )
}
