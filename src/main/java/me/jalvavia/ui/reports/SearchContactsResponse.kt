package me.jalvavia.ui.reports

/** Searches contacts matching [q], up to 100 at a time. */
private fun ReportsViewModel.searchContactsResponse(q: String) =
    invoiceService.getContacts(perPage = 100, search = q).execute()
