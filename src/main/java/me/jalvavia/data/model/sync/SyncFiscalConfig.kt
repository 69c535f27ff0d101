/*
 * Holds fiscal settings from sync JSON as non-null values, with keys matching property names and
 * Serializable for passing instances as serialized objects.
 */
package me.jalvavia.data.model.sync

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Unlike SyncContact, no field has a default value, so Kotlin callers must supply every one.
 */
data class SyncFiscalConfig(
    @SerializedName("softCode")
    val softCode: String,
    @SerializedName("maintainerCode")
    val maintainerCode: String,
    @SerializedName("isTestMode")
    val isTestMode: Boolean,
    @SerializedName("businessUnitCode")
    val businessUnitCode: String,
    @SerializedName("companyAddress")
    val companyAddress: String,
    @SerializedName("companyCity")
    val companyCity: String,
    @SerializedName("companyCountry")
    val companyCountry: String,
) : Serializable
