package me.jalvavia.data.sales

/** Partial EAN — the code field or the weight/count field is all zeros. */
enum class ScaleLabelProblem { NO_CODE, NO_QUANTITY }
