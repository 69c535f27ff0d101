/*
 * Company details for reports, where only the name is non-nullable.
 */
package me.jalvavia.data.model.report

import java.io.Serializable

data class CompanyInfo(
    val name: String,
    val address: String?,
    val city: String?,
    val pib: String?
) : Serializable
