/*
 * Enumerates three inactive-terminal states, each carrying a fixed title and a message asking the
 * user to contact an administrator.
 */
package me.jalvavia.ui.terminal

enum class InactiveLook(
    val title: String,
    val message: String
) {
    LICENCE_EXPIRED(
        title = "Licenca je istekla",
        message = "Licenca terminala je istekla. Kontaktirajte administratora da je obnovi."
    ),
    NOT_YET_ACTIVE(
        title = "Licenca terminala još nije aktivna",
        message = "Licenca terminala još nije aktivna. Kontaktirajte administratora."
    ),
    /**
     * One entry covers both an inactive and a deleted terminal.
     */
    BLOCKED(
        title = "Terminal je neaktivan",
        message = "Terminal je neaktivan ili obrisan. Kontaktirajte administratora."
    )
}
