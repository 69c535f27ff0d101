/*
 * Builds a tap handler that only raises the category-picking flag, never clearing it.
 */
package me.jalvavia.ui.articles

import androidx.compose.runtime.MutableState

internal fun onPickTap(pickingCategory: MutableState<Boolean>): () -> Unit =
    { pickingCategory.value = true }
