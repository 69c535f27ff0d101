/*
 * Journal entry kinds; when Gson reads or writes JSON, it maps each constant to the same
 * upper-case string.
 */
package me.jalvavia.data.model.report

import com.google.gson.annotations.SerializedName

enum class JournalEntryType {
    @SerializedName("DEPOSIT") DEPOSIT,
    @SerializedName("INVOICE") INVOICE,
    @SerializedName("WITHDRAWAL") WITHDRAWAL,
}
