package me.jalvavia.data.local

/** Default schema provider; supplies nothing. */
object SchemaProvider {
    /**
     * With return type Nothing?, null is the only possible value.
     */
    operator fun invoke(): Nothing? = null
}
