package me.jalvavia.ui.settings

/** Poštanski broj: tačno 5 cifara. */
private val ZIP_CODE = Regex("^\\d{5}$")

/**
 * A blank value counts as valid. A filled value is trimmed first, so " 12345 " passes.
 */
private fun zipError(value: String): String? =
    if(value.isNotBlank() && !ZIP_CODE.matches(value.trim())) {
        "Poštanski broj ima 5 cifara"
    } else {
        null
    }

/**
 * Prikazuje greške polja tek kad je obrazac „dirty" — i to samo ona grupa koja
 * je dirty.
 */
fun CompanySettingsUiState.withFieldErrors(): CompanySettingsUiState = copy(
    companyNameError = if(companyDirty) {
        when {
            companyName.isBlank() -> "Unesite naziv firme"
            // This is reached only for non-blank names. A trimmed length under 2, such as " A ",
            // is rejected.
            companyName.trim().length < 2 -> "Naziv firme mora imati bar 2 znaka"
            else -> null
        }
    } else {
        null
    },
    companyStreetError = if(companyDirty && companyStreet.isBlank()) {
        "Unesite ulicu i broj"
    } else {
        null
    },
    companyCityError = if(companyDirty && companyCity.isBlank()) {
        "Unesite grad"
    } else {
        null
    },
    companyZipError = if(companyDirty) {
        zipError(companyZipCode)
    } else {
        null
    },
    buNameError = if(buDirty && buName.isBlank()) {
        "Unesite naziv poslovne jedinice"
    } else {
        null
    },
    buZipError = if(buDirty) {
        zipError(buZipCode)
    } else {
        null
    },
)
