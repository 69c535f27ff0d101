package me.jalvavia.ui.common

import android.app.Activity
import android.widget.Toast
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.auth.NavigationAdminPages

/**
 * Enforces navigation-group page permissions (`access.admin` / `adminPages.*`).
 *
 * @return `true` if the page may load, `false` if access was denied and the activity was finished.
 */
fun Activity.guardAdminPage(page: (NavigationAdminPages) -> Boolean): Boolean {
    // With no navigation settings, nothing is restricted and the page loads.
    val settings = JalvaViaApplication.instance.sessionManager.getNavigationSettings() ?: return true
    // Only an explicit false denies access. A null access or a null admin value allows it.
    if (settings.access?.admin == false) {
        Toast.makeText(this, "Vaša korisnička grupa nema pristup ovoj stranici.", Toast.LENGTH_SHORT).show()
        finish()
        return false
    }
    // Without adminPages, every page is allowed.
    val adminPages = settings.adminPages ?: return true
    if (!page(adminPages)) {
        Toast.makeText(this, "Vaša korisnička grupa nema pristup ovoj stranici.", Toast.LENGTH_SHORT).show()
        finish()
        return false
    }
    return true
}
