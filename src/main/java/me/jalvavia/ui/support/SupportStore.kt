package me.jalvavia.ui.support

import java.time.LocalDate
import java.time.ZoneId

/**
 * On-device memory for the support surfaces: the cached contact, today's sent question and the
 * unsent draft. Every read is scoped by the schema, so one merchant's data never shows under
 * another on a shared device.
 */
class SupportStore(private val kv: SupportKeyValue) {

    companion object {
        /** Name of the prefs file. */
        const val PREFS_NAME = "atlas_support"

        private const val C_SCHEMA = "contact_schema"
        private const val C_KIND = "contact_kind"
        private const val C_NAME = "contact_name"
        private const val C_PHONE = "contact_phone"
        private const val C_DAY = "contact_day"

        private const val S_SCHEMA = "sent_schema"
        private const val S_AT = "sent_at"
        private const val S_TOPIC = "sent_topic"
        private const val S_MESSAGE = "sent_message"
        private const val S_KIND = "sent_kind"
        private const val S_NAME = "sent_name"

        private const val D_SCHEMA = "draft_schema"
        private const val D_TOPIC = "draft_topic"
        private const val D_MESSAGE = "draft_message"
    }

    /**
     * The cached contact for this schema, together with the day it was saved, or null when there
     * is none for this schema or its kind or day is missing.
     */
    fun contact(schema: String?): CachedSupportContact? {
        // The store keeps one contact slot for the whole device. A contact saved under another
        // schema reads as null here but stays stored until the next save overwrites it.
        if (schema == null || kv.get(C_SCHEMA) != schema) return null
        val kind = kv.get(C_KIND) ?: return null
        val day = kv.get(C_DAY) ?: return null
        return CachedSupportContact(SupportRecipientKind.fromWire(kind), kv.get(C_NAME), kv.get(C_PHONE), day)
    }

    fun saveContact(schema: String, contact: SupportContact, day: LocalDate) {
        // Schema, fields and day are written in one edit call, so the schema key always labels the
        // fields written with it.
        kv.edit(
            mapOf(
                C_SCHEMA to schema,
                C_KIND to contact.kind.wire,
                C_NAME to contact.name,
                C_PHONE to contact.phone,
                C_DAY to day.toString(),
            ),
        )
    }

    /**
     * Today's question for this shop, or null. An entry that was not sent today (or has no valid
     * time) is cleared; an entry from a different schema is left in place and ignored.
     */
    fun sentToday(schema: String?, today: LocalDate, zone: ZoneId): SentSupportQuestion? {
        // Without a saved schema there is nothing to expire, so nothing is cleared.
        val saved = kv.get(S_SCHEMA) ?: return null
        val atMillis = kv.get(S_AT)?.toLongOrNull()
        // Expiry runs before the schema check, so a stale entry is cleared whichever shop asks.
        // For example, a question sent yesterday at 23:50 is gone on today's first read.
        if (atMillis == null || localDay(atMillis, zone) != today) {
            clearSent()
            return null
        }
        // Another shop's entry from today is kept, so that shop still sees its receipt when it
        // comes back.
        if (saved != schema) return null
        return SentSupportQuestion(
            atMillis = atMillis,
            topic = SupportTopic.fromWire(kv.get(S_TOPIC)),
            message = kv.get(S_MESSAGE) ?: "",
            kind = SupportRecipientKind.fromWire(kv.get(S_KIND)),
            name = kv.get(S_NAME),
        )
    }

    fun saveSent(schema: String, question: SentSupportQuestion) {
        kv.edit(
            mapOf(
                S_SCHEMA to schema,
                S_AT to question.atMillis.toString(),
                S_TOPIC to question.topic.wire,
                S_MESSAGE to question.message,
                S_KIND to question.kind.wire,
                S_NAME to question.name,
            ),
        )
    }

    private fun clearSent() {
        kv.edit(
            listOf(S_SCHEMA, S_AT, S_TOPIC, S_MESSAGE, S_KIND, S_NAME).associateWith { null },
        )
    }

    /** The saved draft for this schema, or null when there is none or it is empty. */
    fun draft(schema: String?): SupportDraft? {
        if (schema == null || kv.get(D_SCHEMA) != schema) return null
        val draft = SupportDraft(
            topic = kv.get(D_TOPIC)?.let { SupportTopic.fromWire(it) },
            message = kv.get(D_MESSAGE) ?: "",
        )
        // A stored draft that is empty counts as no draft.
        return draft.takeUnless { it.isEmpty }
    }

    fun saveDraft(schema: String, draft: SupportDraft) {
        // An empty draft clears the slot instead of being saved.
        if (draft.isEmpty) {
            clearDraft()
            return
        }
        kv.edit(
            mapOf(
                D_SCHEMA to schema,
                D_TOPIC to draft.topic?.wire,
                D_MESSAGE to draft.message,
            ),
        )
    }

    fun clearDraft() {
        kv.edit(mapOf(D_SCHEMA to null, D_TOPIC to null, D_MESSAGE to null))
    }
}
