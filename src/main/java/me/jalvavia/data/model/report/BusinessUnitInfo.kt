/*
 * Immutable, Serializable record of a business unit's nullable name, location and enuCode.
 */
package me.jalvavia.data.model.report

import java.io.Serializable

data class BusinessUnitInfo(
    val name: String?,
    val address: String?,
    val city: String?,
    val enuCode: String?
) : Serializable
