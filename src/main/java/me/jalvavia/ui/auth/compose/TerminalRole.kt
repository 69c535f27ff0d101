package me.jalvavia.ui.auth.compose

/**
 * The kind of a terminal.
 *
 * @property label the human-readable name of the role.
 */
enum class TerminalRole(val label: String) {
    /**
     * Labels are literal display text, so editing one changes the name users see.
     */
    MAIN("Glavni"),
    FLY("Fly"),
    KITCHEN("Kuhinja");
}
