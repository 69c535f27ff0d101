/*
 * Remembers a nullable query string, null at first, that rememberSaveable restores after
 * configuration changes.
 */
package me.jalvavia.ui.articles

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@Suppress("DEPRECATION")
@Composable
private fun ShownQuery(): MutableState<String?> =
    rememberSaveable { mutableStateOf(null) }
