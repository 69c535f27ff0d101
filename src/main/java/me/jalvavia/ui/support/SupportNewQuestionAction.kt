/*
 * Remembers the view model's newQuestion reference, rebuilt only when the view model changes.
 */
package me.jalvavia.ui.support

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun rememberSupportNewQuestionAction(viewModel: SupportViewModel): () -> Unit =
    remember(viewModel) { viewModel::newQuestion }
