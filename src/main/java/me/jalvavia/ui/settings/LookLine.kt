package me.jalvavia.ui.settings

/**
 * Jedan red podešavanja izgleda: veličina i boldnost, svaka sa svojim
 * povratnim pozivom.
 */
internal data class LookLine(
    val label: String,
    val description: String,
    val size: Int,
    val sizeAuto: Boolean,
    val onSize: (Int?) -> Unit,
    val weight: Int,
    val weightAuto: Boolean,
    val onWeight: (Int?) -> Unit,
    val nullable: Boolean = true,
)
