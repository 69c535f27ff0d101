package me.jalvavia.ui.reports

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.jalvavia.ui.common.AppIcons

// Shared composable lambda instances used by the reports screen.
internal object `ComposableSingletons$ReportsScreenKt` {

    /**
     * Each key identifies this lambda's group in the composition, so keys must stay unique and
     * unchanged for the runtime to match groups across recompositions. With tracked = false,
     * callers are not recorded for invalidation if the block is replaced.
     */
    internal val lambda_1: @Composable () -> Unit = composableLambdaInstance(
        key = 939096074,
        tracked = false,
        block = `ComposableSingletons$ReportsScreenKt$1`.INSTANCE
    ) as @Composable () -> Unit

    /**
     * Block suffixes don't follow property order: lambda_2 uses $3 and lambda_10 uses $2. Match
     * blocks by name, not position.
     */
    internal val lambda_2: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = 1262547199,
        tracked = false,
        block = `ComposableSingletons$ReportsScreenKt$3`.INSTANCE
    ) as @Composable LazyItemScope.() -> Unit

    internal val lambda_3: @Composable () -> Unit = composableLambdaInstance(
        key = 515099906,
        tracked = false,
        block = `ComposableSingletons$ReportsScreenKt$4`.INSTANCE
    ) as @Composable () -> Unit

    internal val lambda_4: @Composable () -> Unit = composableLambdaInstance(
        key = 2003712241,
        tracked = false,
        block = `ComposableSingletons$ReportsScreenKt$5`.INSTANCE
    ) as @Composable () -> Unit

    internal val lambda_5: @Composable () -> Unit = composableLambdaInstance(
        key = -508862582,
        tracked = false,
        block = `ComposableSingletons$ReportsScreenKt$6`.INSTANCE
    ) as @Composable () -> Unit

    internal val lambda_6: @Composable () -> Unit = composableLambdaInstance(
        key = -1786547893,
        tracked = false,
        block = `ComposableSingletons$ReportsScreenKt$7`.INSTANCE
    ) as @Composable () -> Unit

    internal val lambda_7: @Composable () -> Unit = composableLambdaInstance(
        key = -1735352548,
        tracked = false,
        block = `ComposableSingletons$ReportsScreenKt$8`.INSTANCE
    ) as @Composable () -> Unit

    /**
     * This is a plain composable lambda with no composableLambdaInstance wrapper, so it has no
     * group key here.
     */
    internal val lambda_8: @Composable () -> Unit = @Composable {
        // Screen readers announce the content description for this 24 dp icon.
        Icon(
            imageVector = AppIcons.remove,
            contentDescription = "Umanji",
            modifier = Modifier.size(size = 24.dp)
        )
    }

    internal val lambda_9: @Composable () -> Unit = composableLambdaInstance(
        key = -1128493601,
        tracked = false,
        block = `ComposableSingletons$ReportsScreenKt$10`.INSTANCE
    ) as @Composable () -> Unit

    /**
     * The RowScope receiver means this block can only be invoked inside a Row-like content slot.
     */
    internal val lambda_10: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 360587099,
        tracked = false,
        block = `ComposableSingletons$ReportsScreenKt$2`.INSTANCE
    ) as @Composable RowScope.() -> Unit
}
