/*
 * Holds four composable lambdas, each drawing a single Text label: two "Settings" titles and two
 * "Done" labels. Each is built once, when the object initialises, and cast to Function2<Composer,
 * Int, Unit>, the composer-and-int function shape of composable content.
 */
package me.jalvavia.ui.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp

/**
 * This suppression covers the unchecked cast applied to every field below.
 */
@Suppress("UNCHECKED_CAST")
internal object SettingsScreenLambdas {
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(1648989502, false, @Composable {
        Text(text = "Settings", style = MaterialTheme.typography.titleSmall)
    }) as Function2<Composer, Int, Unit>
    /**
     * This shows the same text in the same style as lambda_1 and is a separate instance.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(-678394521, false, @Composable {
        Text(text = "Settings", style = MaterialTheme.typography.titleSmall)
    }) as Function2<Composer, Int, Unit>
    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(-1608340541, false, @Composable {
        // Unlike the other three, this one sets a fixed 30 sp size and the theme's primary colour
        // instead of a typography style.
        Text(text = "Done", fontSize = 30.sp, color = MaterialTheme.colorScheme.primary)
    }) as Function2<Composer, Int, Unit>
    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(132694061, false, @Composable {
        Text(text = "Done", style = MaterialTheme.typography.titleSmall)
    }) as Function2<Composer, Int, Unit>
}
