/*
 * Gson-mapped record of the company, operator, business unit and POS terminal captured with an
 * invoice, plus its TCR code and daily order number.
 */
package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class InvoiceSnapshot(
    @SerializedName("company")
    val company: CompanySnapshot?,
    @SerializedName("operator")
    val operator: OperatorSnapshot?,
    @SerializedName("businessUnit")
    val businessUnit: BusinessUnitSnapshot?,
    @SerializedName("posTerminal")
    val posTerminal: TerminalSnapshot?,
    @SerializedName("tcrCode")
    val tcrCode: String?,
    @SerializedName("dailyOrderNumber")
    val dailyOrderNumber: Int? = null
) : Serializable {
    /**
     * Defers to the shared package-level helper, so this and InvoiceSnapshotData turn
     * dailyOrderNumber into a customer number the same way.
     */
    fun customerOrderNumber(): Int? = me.jalvavia.data.model.invoice.printableCustomerOrderNumber(dailyOrderNumber)
}
