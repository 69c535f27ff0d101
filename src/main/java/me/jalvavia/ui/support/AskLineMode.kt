/*
 * Lists the three modes an ask line can be in.
 */
package me.jalvavia.ui.support

import androidx.annotation.VisibleForTesting

@VisibleForTesting
enum class AskLineMode { ASK, SENT, HIDDEN }
