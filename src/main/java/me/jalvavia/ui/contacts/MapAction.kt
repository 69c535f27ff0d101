package me.jalvavia.ui.contacts

import android.content.Context

internal class MapAction(private val filled: String, private val context: Context) : () -> Unit {
    override fun invoke() {
        // filled is a non-null String, so every click reaches openMap.
        openMap(context, filled)
    }
}
