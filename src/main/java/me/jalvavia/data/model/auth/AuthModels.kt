package me.jalvavia.data.model.auth

// Missing settings, access or admin page flags allow the page; only an explicit false denies it.
fun NavigationSettings?.isAdminPageAllowed(page: NavigationAdminPages.() -> Boolean?): Boolean {
    if (this == null) return true
    val access = this.access
    if (access != null && !access.admin) return false
    val adminPages = this.adminPages ?: return true
    return adminPages.page() != false
}

/**
 * Null settings or null access allow sales; a present access object decides by its sales flag.
 */
fun NavigationSettings?.isSalesAllowed(): Boolean {
    return this?.access?.sales != false
}
