/*
 * Gson model of optional button colour strings, grouped as background and text pairs for the
 * primary, secondary, danger and success styles.
 */
package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so any key missing from the JSON stays null.
 */
data class ButtonColorsRemote(
    @SerializedName("primaryBg")      val primaryBg: String? = null,
    @SerializedName("primaryText")    val primaryText: String? = null,
    @SerializedName("secondaryBg")    val secondaryBg: String? = null,
    @SerializedName("secondaryText")  val secondaryText: String? = null,
    @SerializedName("dangerBg")       val dangerBg: String? = null,
    @SerializedName("dangerText")     val dangerText: String? = null,
    @SerializedName("successBg")      val successBg: String? = null,
    @SerializedName("successText")    val successText: String? = null
)
