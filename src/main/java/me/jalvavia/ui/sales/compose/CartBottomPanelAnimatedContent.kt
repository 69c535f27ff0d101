/*
 * Draws the expanded cart panel as a fixed-height, opaque column whose whole area is taken by a
 * scrolling list. The class is built once with all of the panel's state and callbacks, then
 * invoked inside an AnimatedVisibility block. invoke passes the same values on to a
 * CartBottomPanelLazyContent, which becomes the LazyColumn's content lambda, so every list row is
 * defined there and not here.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.sync.SyncVatGroup

/**
 * The constructor values are held unchanged. A new instance is needed to show a different cart,
 * segment state or expanded flag.
 */
internal class CartBottomPanelAnimatedContent(
    private val expandedHeight: Dp,
    private val expandedBackground: Color,
    private val cartListBottomInset: Dp,
    private val listGutter: Dp,
    private val restoredCartAt: String?,
    private val cart: List<CartItem>,
    private val pendingNewSegment: Boolean,
    private val segmentsEnabled: Boolean,
    private val onEmptyRestoredCart: () -> Unit,
    private val isSubmitting: Boolean,
    private val onItemClick: (CartItem) -> Unit,
    private val uiScale: Float,
    private val zeroVatGroups: List<SyncVatGroup>,
    private val onRemoveItem: (CartItem) -> Unit,
    private val onNewSegment: () -> Unit,
    private val isExpanded: Boolean,
    private val onToggleExpanded: () -> Unit
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // These locals shadow the callback fields of the same names, so the
        // CartBottomPanelLazyContent call below reads the locals. They hold the same references as
        // the fields.
        val onEmptyRestoredCart = this.onEmptyRestoredCart
        val onItemClick = this.onItemClick
        val onRemoveItem = this.onRemoveItem
        val onNewSegment = this.onNewSegment
        val onToggleExpanded = this.onToggleExpanded
        // The column always has the height expandedHeight, whatever the cart size. The list inside
        // scrolls when its rows need more room.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(expandedHeight)
                .background(expandedBackground)
                // Keeps taps on the panel from reaching the content behind it
                .pointerInput(Unit) { detectTapGestures { } },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives the list all the column height left over, which is the whole column
            // because it is the only child. The bottom padding is 12dp plus cartListBottomInset,
            // so the last row can scroll clear of the inset area. For example, an inset of 56dp
            // gives 68dp of bottom padding. The side gutters pad both edges equally.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentPadding = PaddingValues(
                    start = listGutter,
                    top = 16.dp,
                    end = listGutter,
                    bottom = 12.dp + cartListBottomInset,
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = CartBottomPanelLazyContent(
                    restoredCartAt,
                    cart,
                    pendingNewSegment,
                    segmentsEnabled,
                    onEmptyRestoredCart,
                    isSubmitting,
                    onItemClick,
                    uiScale,
                    zeroVatGroups,
                    onRemoveItem,
                    onNewSegment,
                    isExpanded,
                    onToggleExpanded,
                ),
            )
        }
    }
}
