package me.jalvavia.data.model.report

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Payment type breakdown (Cash, Card, Non-cash, Other).
 */
data class PaymentBreakdown(
    @SerializedName("BANKNOTE")
    val banknote: PaymentBreakdownEntry?,

    @SerializedName("CARD")
    val card: PaymentBreakdownEntry?,

    @SerializedName("BUSINESSCARD")
    val businessCard: PaymentBreakdownEntry?,

    @SerializedName("SVOUCHER")
    val svoucher: PaymentBreakdownEntry?,

    @SerializedName("COMPANY")
    val company: PaymentBreakdownEntry?,

    @SerializedName("ORDER")
    val order: PaymentBreakdownEntry?,

    @SerializedName("ADVANCE")
    val advance: PaymentBreakdownEntry?,

    @SerializedName("ACCOUNT")
    val account: PaymentBreakdownEntry?,

    @SerializedName("FACTORING")
    val factoring: PaymentBreakdownEntry?,

    @SerializedName("OTHER")
    val other: PaymentBreakdownEntry?,

    @SerializedName("OTHER-CASH")
    val otherCash: PaymentBreakdownEntry?
) : Serializable
