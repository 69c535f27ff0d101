package me.jalvavia.ui.contacts

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class BackButton(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        // Calls onBack on every click; this class holds no state of its own.
        IconButton(onClick = onBack, content = `ComposableSingletons$ContactDetailScreenKt`.INSTANCE.`getLambda_2$app_prodRelease`())
    }

}
