/*
 * Gson maps these nullable Boolean flags from the JSON keys shown, and being Serializable lets
 * them travel inside NavigationSettings.
 */
package me.jalvavia.data.model.auth

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every flag defaults to null, so a key missing from the JSON leaves null, which callers must tell
 * apart from false.
 */
data class NavigationAdminPages(
    @SerializedName("pregled") val pregled: Boolean? = null,
    @SerializedName("racuni") val racuni: Boolean? = null,
    @SerializedName("izvjestaji") val izvjestaji: Boolean? = null,
    @SerializedName("artikli") val artikli: Boolean? = null,
    @SerializedName("prometRobe") val prometRobe: Boolean? = null,
    @SerializedName("racunovodstvo") val racunovodstvo: Boolean? = null,
    @SerializedName("partneri") val partneri: Boolean? = null,
    @SerializedName("podesavanja") val podesavanja: Boolean? = null
) : Serializable
