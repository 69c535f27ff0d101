/*
 * Gson-mapped snapshot of company, operator and business unit data, where every field defaults to
 * null so it can be built with no arguments.
 */
package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class InvoiceSnapshotData(
    @SerializedName("invOrdNum")
    val invOrdNum: Int? = null,
    @SerializedName("company")
    val company: CompanySnapshot? = null,
    @SerializedName("operator")
    val operator: OperatorSnapshot? = null,
    @SerializedName("businessUnit")
    val businessUnit: BusinessUnitSnapshot? = null,
    @SerializedName("dailyOrderNumber")
    val dailyOrderNumber: Int? = null
) : Serializable {
    /**
     * Uses the same helper as InvoiceSnapshot, so a given dailyOrderNumber comes out identically
     * from either type.
     */
    fun customerOrderNumber(): Int? = me.jalvavia.data.model.invoice.printableCustomerOrderNumber(dailyOrderNumber)
}
