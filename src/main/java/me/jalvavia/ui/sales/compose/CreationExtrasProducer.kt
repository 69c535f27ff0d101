package me.jalvavia.ui.sales.compose

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

// The caller's extras producer wins; the activity's default extras are the fallback.
class CreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    /**
     * The fallback applies only when no producer is given, since the producer's result is
     * non-null.
     */
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
