package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.jalvavia.R
import me.jalvavia.ui.common.AppIcons

/** The "add article" button label: a plus icon and the text, in [textStyle]. */
@Composable
internal fun RowScope.AddProductLabel(iconSize: Dp, textStyle: TextStyle) {
    Icon(AppIcons.add, contentDescription = null, modifier = Modifier.size(iconSize))
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.article_add), style = textStyle, maxLines = 1)
}
