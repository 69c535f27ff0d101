/*
 * Gson model of optional dark-mode colour strings for the background, card, primary, muted and
 * border roles, with foreground variants for primary and muted.
 */
package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

/**
 * All fields default to null, so absent keys leave them unset.
 */
data class DarkModeColorsRemote(
    @SerializedName("background")        val background: String? = null,
    @SerializedName("card")              val card: String? = null,
    @SerializedName("primary")           val primary: String? = null,
    @SerializedName("primaryForeground") val primaryForeground: String? = null,
    @SerializedName("muted")             val muted: String? = null,
    @SerializedName("mutedForeground")   val mutedForeground: String? = null,
    @SerializedName("border")            val border: String? = null
)
