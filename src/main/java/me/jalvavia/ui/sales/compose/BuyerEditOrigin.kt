package me.jalvavia.ui.sales.compose

/** Where the buyer editor was launched from — drives where the follow-up feedback is shown. */
enum class BuyerEditOrigin {
    /** Feedback is shown as a snackbar. */
    STRIP,
    /** From the Payment Details drawer; feedback is kept as the state's payment notice. */
    PAYMENT_DETAILS,
}
