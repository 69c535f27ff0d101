/*
 * Gson request body naming the schemaName to switch to.
 */
package me.jalvavia.data.model.auth

import com.google.gson.annotations.SerializedName

data class SwitchCompanyRequest(
    @SerializedName("schemaName") val schemaName: String
)
