/*
 * Holds prebuilt composable lambdas that callers pass as slot content: button labels, empty bar
 * and header content, a bottom-sheet drag handle and an add icon. They are grouped in nested
 * objects, one per screen or component. Each field is a mutable var on a singleton, so reassigning
 * it changes what every later caller receives.
 */
package me.jalvavia.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Each lambda is created once and shared by every caller rather than rebuilt on each
 * recomposition. Named apart from the ComposableSingletons$...Kt classes that the Compose
 * compiler generates for these files, so the two don't clash.
 */
object ComposableLambdas {
  internal object AtlasDatePickerKt {
    /**
     * The RowScope receiver lets this lambda be passed directly as a button's content slot.
     */
    internal var confirmLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("U redu",
        fontWeight = FontWeight.Medium)
    }

    internal var dismissLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("Otkaži",
        fontWeight = FontWeight.Medium)
    }

    internal var cancelLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("Otkaži",
        fontWeight = FontWeight.Medium)
    }

    internal var okLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("U redu",
        fontWeight = FontWeight.Medium)
    }
  }

  internal object AtlasFormKt {
    /**
     * Draws nothing, giving a row slot that adds no children.
     */
    internal var emptyBarContent: @Composable RowScope.() -> Unit = @Composable {}

    // Drag handle of a bottom sheet
    internal var sheetDragHandle: @Composable () -> Unit = @Composable {
      // Padding is applied before size, so the visible bar is 36 by 4 dp inside a 20 dp tall area.
      // The 2 dp corner radius is half the bar's height, which fully rounds its ends. Clipping
      // comes before the background, so the outline colour fills only the rounded shape.
      Box(modifier = Modifier.padding(top = 8.dp, bottom = 8.dp).size(width = 36.dp, height =
          4.dp).clip(RoundedCornerShape(2.dp)).background(MaterialTheme.colorScheme.outline))
    }

    internal var emptyHeaderContent: @Composable RowScope.() -> Unit = @Composable {}
  }

  internal object AtlasScreenKitKt {
    internal var addIcon: @Composable () -> Unit = @Composable {
      // The null content description marks the icon as decorative, so any label must come from the
      // enclosing control.
      Icon(imageVector = AppIcons.add, contentDescription = null)
    }
  }

  internal object ClockSkewOverlayKt {
    internal var setDateTimeLabel: @Composable RowScope.() -> Unit = @Composable {
      // Uses the default font weight, unlike the date picker labels, which use Medium.
      Text("Podesi datum i vrijeme")
    }

    internal var understoodLabel: @Composable RowScope.() -> Unit = @Composable {
      Text("Razumijem")
    }
  }
}
