/*
 * Renders a scaled preview of already sorted orders inside an animated-visibility block. A top
 * spacer sits above a lazy list whose height is capped, so longer lists scroll in place. The rows
 * come from SortedOrdersLazyContent, which receives the same list and scale and is applied to the
 * list scope.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import me.jalvavia.data.model.invoice.InvoiceListResponse

/**
 * Spacer, height cap and item gaps scale with uiScale, but the 2dp vertical padding does not; at
 * uiScale 1.5 that gives a 12dp spacer, a 300dp cap and 9dp gaps. Content can only be called from
 * an AnimatedVisibilityScope receiver.
 */
class OrdersPreviewAnimatedContent(private val uiScale: Float, private val sortedOrders: List<InvoiceListResponse>) { @Composable fun AnimatedVisibilityScope.Content() { Column(horizontalAlignment = Alignment.Start) { Spacer(Modifier.height((8 * uiScale).dp)); LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = (200 * uiScale).dp), contentPadding = PaddingValues(vertical = 2.dp), verticalArrangement = Arrangement.spacedBy((6 * uiScale).dp)) { SortedOrdersLazyContent(sortedOrders, uiScale)(this) } } } }
