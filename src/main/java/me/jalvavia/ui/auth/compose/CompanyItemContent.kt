/*
 * Renders one lazy-list company row by index. The schema line is used as the subtitle only for
 * companies whose id is in readAlike, and a click reports that company through onSelect.
 */
package me.jalvavia.ui.auth.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import me.jalvavia.data.model.auth.Company

internal class CompanyItemContent(
    private val items: List<Company>,
    private val readAlike: Set<Int>,
    private val onSelect: (Company) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the list lookup throws.
        val company = items[index]
        CompanyRow(
            company = company,
            subtitle = if (company.id in readAlike) companySchemaLine(company) else null,
            onClick = { onSelect(company) },
        )
    }
}
