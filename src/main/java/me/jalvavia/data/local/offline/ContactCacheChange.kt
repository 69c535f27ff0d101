package me.jalvavia.data.local.offline

import me.jalvavia.data.model.sync.SyncContact

/** What a partner save or delete did to the cached contact list. */
enum class ContactCacheChange { ADDED, UPDATED, REMOVED, NOT_CACHED }

/** The list with [saved] in place of the contact with its id, or appended when none had it. */
fun upsertCachedContact(contacts: List<SyncContact>, saved: SyncContact): Pair<List<SyncContact>, ContactCacheChange> {
    val at = contacts.indexOfFirst { it.id == saved.id }
    if (at < 0) return (contacts + saved) to ContactCacheChange.ADDED
    return contacts.toMutableList().also { it[at] = saved } to ContactCacheChange.UPDATED
}

/** The list without the contact [id], or null when no cached contact has that id. */
fun removeCachedContact(contacts: List<SyncContact>, id: Int): List<SyncContact>? =
    if (contacts.none { it.id == id }) null else contacts.filter { it.id != id }
