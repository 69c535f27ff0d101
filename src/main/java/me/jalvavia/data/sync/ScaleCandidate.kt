/*
 * Holds an id, a name and an optional SKU and unit code, compared by value as a data class.
 */
package me.jalvavia.data.sync

data class ScaleCandidate(
    val id: Int,
    val sku: String?,
    val name: String,
    val unitCode: String?,
)
