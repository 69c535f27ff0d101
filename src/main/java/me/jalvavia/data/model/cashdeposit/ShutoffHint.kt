/*
 * Hint about a shutoff, parsed by Gson and implementing Serializable so an instance can go through
 * Java serialization; all fields default to null.
 */
package me.jalvavia.data.model.cashdeposit

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ShutoffHint(
    @SerializedName("date")       val date: String? = null,
    @SerializedName("daysLeft")   val daysLeft: Int? = null,
    @SerializedName("reason")     val reason: String? = null,
    @SerializedName("amountLine") val amountLine: String? = null,   // отображаемая строка суммы
    @SerializedName("debtAmount") val debtAmount: String? = null,   // сырая сумма
    @SerializedName("contact") val contact: Contact? = null
) : Serializable {
    /**
     * Contact name and phone for the shutoff; also Serializable, because a ShutoffHint that holds
     * one is serialized with it.
     */
    data class Contact(
        @SerializedName("name")  val name: String? = null,
        @SerializedName("phone") val phone: String? = null
    ) : Serializable
}
