package me.jalvavia.ui.support

import android.content.Context
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jalvavia.JalvaViaApplication
import me.jalvavia.util.log.FileLogger

/**
 * What the support surfaces remember between openings, scoped to the signed-in company's [schema]:
 * the last fetched contact (kept per day), today's sent question and the unsent draft.
 */
class SupportHomeModel(
    private val store: SupportStore,
    private val schema: () -> String?,
    private val fetchContact: suspend () -> SupportContact?,
    private val today: () -> LocalDate = { LocalDate.now() },
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    fun sentToday(): SentSupportQuestion? = store.sentToday(schema(), today(), zone)

    fun cachedContact(): SupportContact? = store.contact(schema())?.toContact()

    fun draft(): SupportDraft? = store.draft(schema())

    fun contactSeen(contact: SupportContact) {
        schema()?.let { store.saveContact(it, contact, today()) }
    }

    fun saveDraft(topic: SupportTopic?, message: String) {
        schema()?.let { store.saveDraft(it, SupportDraft(topic, message)) }
    }

    /** Keeps the accepted question for the rest of the day and drops the draft. */
    fun questionSent(topic: SupportTopic, message: String, contact: SupportContact) {
        val s = schema() ?: return
        store.saveSent(s, SentSupportQuestion(nowMs(), topic, message, contact.kind, contact.name))
        store.clearDraft()
    }

    fun sentClock(atMillis: Long): String = supportSentClock(atMillis, zone)

    /** Fetches the contact once a day; a failed fetch keeps the copy on the device. */
    suspend fun refreshIfStale(): SupportRefresh {
        val s = schema() ?: return SupportRefresh.NO_FIRM
        if (store.contact(s)?.day == today().toString()) return SupportRefresh.FRESH_TODAY
        val fresh = try {
            fetchContact()
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            null
        }
        if (fresh == null) return SupportRefresh.KEPT_AFTER_FAILURE
        store.saveContact(s, fresh, today())
        return SupportRefresh.FETCHED
    }
}

/** The app's one [SupportHomeModel], over the `atlas_support` prefs and the support endpoint. */
object SupportHome {
    val model: SupportHomeModel by lazy {
        val app = JalvaViaApplication.instance
        SupportHomeModel(
            store = SupportStore(PrefsSupportKeyValue(app.getSharedPreferences(SupportStore.PREFS_NAME, Context.MODE_PRIVATE))),
            schema = { app.sessionManager.getSchemaName() },
            fetchContact = {
                val resp = withContext(Dispatchers.IO) { app.apiClient.supportService.getContact().execute() }
                resp.body()?.data?.takeIf { resp.isSuccessful }?.let { SupportContact.from(it) }
                    .also { if (it == null) FileLogger.w("Support", "[support] home refresh failed HTTP ${resp.code()}") }
            },
        )
    }
}
