package me.jalvavia.ui.common

// Shared constant `{ null }` lambda used by `items()` when no content type is given.
val ItemsKeyDefault: (Any?) -> Any? = { null }
