/*
 * Singleton function that returns a company's integer id field.
 */
package me.jalvavia.ui.auth.compose

import me.jalvavia.data.model.auth.Company

internal object CompanyIdSelector : (Company) -> Int {
    override fun invoke(c: Company): Int = c.id
}
