package me.jalvavia.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jalvavia.data.local.offline.OfflineDataStore
import me.jalvavia.data.model.sync.SyncArticleNote
import me.jalvavia.data.remote.ArticlesService
import me.jalvavia.util.log.FileLogger
import java.util.concurrent.atomic.AtomicInteger

/**
 * Source of truth for **article notes**: the preset list fetched from the API
 * and cached in [OfflineDataStore].
 *
 * ## Concurrency
 *
 * The refresh and the store-as-preset calls are resolved **independently**:
 * neither blocks the other, and a failed call keeps whatever is cached rather
 * than blanking the list.
 */
class ArticleNoteRepository(
    private val articlesService: ArticlesService,
    private val offlineDataStore: OfflineDataStore,
) {
    /**
     * Bumped on every local write to [offlineDataStore]. A refresh started
     * before a save must not overwrite the cache once it completes — otherwise
     * a stale snapshot could erase a preset that was just saved.
     */
    private val localWrites = AtomicInteger(0)

    /** The cached preset list. */
    fun cached(): List<SyncArticleNote> = offlineDataStore.getArticleNotes()

    /**
     * Re-reads the preset list from the API and caches it.
     *
     * Returns the fresh list, or `null` when the call failed. When a local
     * write landed while it was in flight, the cache is already ahead of the
     * response, so the cached list is returned instead and the response is
     * dropped. A `null` result leaves the cache untouched.
     *
     * Runs on [Dispatchers.IO].
     */
    suspend fun refresh(): List<SyncArticleNote>? = withContext(Dispatchers.IO) {
        // The counter is read before the network call, so any save that finishes while the request
        // is in flight changes it and is caught by the check below.
        val writesBefore = localWrites.get()
        try {
            val response = articlesService.getArticleNotes().execute()
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                FileLogger.w(TAG, "Article note refresh failed — keeping cache (HTTP ${response.code()})")
                return@withContext null
            }
            val fresh = body.data
            // A changed counter means the cache holds a preset this response may not include, so
            // the cached list is returned and the older snapshot is dropped.
            synchronized(localWrites) {
                if (localWrites.get() != writesBefore) {
                    FileLogger.i(TAG, "Article note refresh discarded — a preset was saved while it was in flight")
                    return@withContext cached()
                }
                offlineDataStore.saveArticleNotes(fresh)
            }
            FileLogger.i(TAG, "Article notes refreshed from API (count=${fresh.size})")
            fresh
        } catch (e: Exception) {
            FileLogger.w(TAG, "Article note refresh failed — keeping cache (${e.javaClass.simpleName})")
            null
        }
    }

    /**
     * Promotes [text] to a preset and returns the updated list.
     *
     * Once the server accepts the note, it is merged into the cached list
     * (replacing any entry with the same id), sorted by id and cached.
     *
     * Returns the updated list, or `null` when the call failed — in which
     * case the note was *not* promoted.
     *
     * Runs on [Dispatchers.IO].
     */
    suspend fun savePreset(text: String): List<SyncArticleNote>? = withContext(Dispatchers.IO) {
        try {
            val posted = articlesService
                .createArticleNote(ArticlesService.CreateArticleNoteRequest(text))
                .execute()
            // The body can be null on an error response, so both the status and the data must pass
            // before the note counts as accepted.
            val saved = posted.body()?.data
            if (!posted.isSuccessful || saved == null) {
                FileLogger.w(TAG, "Article note save rejected (HTTP ${posted.code()})")
                return@withContext null
            }

            // Removing the same id first keeps one entry per id. For example, cached ids [1, 3]
            // plus saved id 2 give [1, 2, 3].
            val merged = (cached().filterNot { it.id == saved.id } + saved).sortedBy { it.id }
            synchronized(localWrites) {
                offlineDataStore.saveArticleNotes(merged)
                // The counter is bumped after the store write, so a refresh that is still in flight
                // sees the change and discards its response.
                localWrites.incrementAndGet()
            }
            FileLogger.i(TAG, "Article note saved as preset (id=${saved.id})")
            merged
        } catch (e: Exception) {
            FileLogger.w(TAG, "Article note save failed (${e.javaClass.simpleName})")
            null
        }
    }

    companion object {
        private const val TAG = "ArticleNoteRepository"

        /** Maximum length of a preset's text. */
        const val MAX_PRESET_LENGTH = 200

        /**
         * Normalises text for preset storage: trims the ends and collapses
         * every run of whitespace to a single space.
         */
        fun normalize(text: String): String = text.trim().replace(Regex("\\s+"), " ")
    }
}
