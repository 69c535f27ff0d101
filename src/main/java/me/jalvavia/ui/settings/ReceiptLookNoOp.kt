package me.jalvavia.ui.settings

// silent no-op (intentional)
private class ReceiptLookNoOp : (Long) -> Unit {
        /**
         * The Long argument is ignored, and calling this changes no state.
         */
        override fun invoke(it: Long) {}
}
