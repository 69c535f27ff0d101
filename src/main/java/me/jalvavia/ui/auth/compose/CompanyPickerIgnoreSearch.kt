package me.jalvavia.ui.auth.compose

/** Search change handler that does nothing. */
@Suppress("unused")
internal val CompanyPickerIgnoreSearch: (String) -> Unit = {
}
