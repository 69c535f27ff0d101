package me.jalvavia.ui.sales.compose

/** Default content type: every item has none. */
internal object NullContentType : (@ParameterName(name = "item") Any?) -> Any? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
