package me.jalvavia.ui.sales.compose

import java.time.LocalDate
import java.time.YearMonth

import me.jalvavia.data.model.Contact

/** Payment-context details. */
data class PaymentDetailsData(val customer: Contact?, val note: String?, val paymentDate: LocalDate, val transactionDate: LocalDate, val taxPeriod: YearMonth)
