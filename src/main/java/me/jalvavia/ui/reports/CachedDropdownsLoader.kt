/*
 * Reads cached dropdown data through the view model; the result may be null.
 */
package me.jalvavia.ui.reports

private fun loadCachedDropdowns(vm: ReportsViewModel): ReportsViewModel.CachedDropdowns? =
    vm.loadDropdownsFromCache()
