package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.ui.sales.compose.SalesLook

/**
 * Nacrt u kome se mijenja izgled, odvojen od uživo primijenjenog [SalesLook]-a.
 *
 * Izmjene se drže samo kao RAZLIKE po poljima u [edits], a [base] pamti vrijednosti
 * polja kakve su bile kad su prvi put izmijenjena.
 */
data class SalesLookDraft(
    val base: SalesLook,
    val edits: Map<LookField, Any?> = emptyMap(),
) {
    /** Ono što korisnik vidi: uživo vrijednosti sa primijenjenim svojim izmjenama. */
    fun effective(live: SalesLook): SalesLook {
        // Edits are laid over live, so unedited fields follow changes made elsewhere.
        var look = live
        for ((field, value) in edits) look = look.with(field, value)
        return look
    }

    /**
     * Primjenjuje promjenu nad onim što je vidljivo i bilježi SAMO polja koja su se
     * razlikovala, vrijednošću koju je napravio.
     */
    fun edit(live: SalesLook, change: (SalesLook) -> SalesLook): SalesLookDraft {
        val visible = effective(live)
        val next = change(visible)
        val merged = edits.toMutableMap()
        // Only fields the change actually altered are recorded, compared against visible rather
        // than live.
        for (field in LookField.entries) {
            val value = next.get(field)
            if (value != visible.get(field)) merged[field] = value
        }
        // Bazičnu vrijednost ažuriramo za dodana polja.
        var newBase = base
        (merged.keys - edits.keys).forEach { field -> newBase = newBase.with(field, live.get(field)) }
        // Izmjene jednake uživo vrijednosti više nisu razlika.
        return copy(
            base = newBase,
            edits = merged.filter { (field, value) -> value != live.get(field) },
        )
    }

    /** Polja koja se razlikuju od onoga što je uživo. */
    fun changes(live: SalesLook): List<LookField> =
        edits.keys.filter { field -> edits[field] != live.get(field) }

    /** Broj promjena za prikaz; polja sa istim natpisom broje se kao jedna promjena. */
    fun changeCount(live: SalesLook): Int = changes(live).map { it.label }.distinct().size

    fun isDirty(live: SalesLook): Boolean = changes(live).isNotEmpty()

    /** Sekcije koje diraju moje promjene. */
    fun dirtySections(live: SalesLook): Set<EditorSection> =
        changes(live).map { it.section }.toSet()

    /**
     * Polja koja je neko drugi mijenjao dok uređujemo.
     */
    fun conflicts(live: SalesLook): List<LookField> =
        edits.keys.filter { field -> live.get(field) != base.get(field) }

    /**
     * Izbor u sukobu: zadrži MOJU vrijednost. Baza preuzima uživo vrijednosti
     * sukobljenih polja, a izmjene ostaju.
     */
    fun keepMine(live: SalesLook): SalesLookDraft {
        var newBase = base
        // Setting base to live clears these conflicts, while edits still override live in
        // effective.
        conflicts(live).forEach { field -> newBase = newBase.with(field, live.get(field)) }
        return copy(base = newBase)
    }

    /**
     * Izbor u sukobu: prihvati tuđu vrijednost i odbaci svoju. Sukobljena polja se
     * skidaju iz izmjena.
     */
    fun takeTheirs(live: SalesLook): SalesLookDraft {
        val conflicted = conflicts(live).toSet()
        var newBase = base
        conflicted.forEach { field -> newBase = newBase.with(field, live.get(field)) }
        // Dropping the edits lets effective show the live values.
        return copy(base = newBase, edits = edits - conflicted)
    }
}
