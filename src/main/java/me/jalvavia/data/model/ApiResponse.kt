package me.jalvavia.data.model

/**
 * The `{message, data}` envelope of every backend reply; the terminal endpoints use the same class.
 */
typealias ApiResponse<T> = me.jalvavia.data.model.terminal.ApiResponse<T>
