/*
 * Gson model holding the single apiKey string read from a JSON response.
 */
package me.jalvavia.data.model.terminal

import com.google.gson.annotations.SerializedName

data class ApiKeyRollResponse(@SerializedName("apiKey") val apiKey: String)
