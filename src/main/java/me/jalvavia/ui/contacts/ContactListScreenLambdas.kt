/*
 * Holds one stored lazy-list item lambda that the contact list screen can reuse, drawing
 * GroupedRowsSkeleton with 8 dp of top padding.
 */
package me.jalvavia.ui.contacts

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.jalvavia.ui.common.GroupedRowsSkeleton

// Shared composable lambdas used by the contact list screen.
internal object ContactListScreenLambdas {
    internal val skeletonItem: @Composable LazyItemScope.() -> Unit = {
        GroupedRowsSkeleton(
            2,
            Modifier.padding(top = 8.dp),
            true,
        )
    }
}
