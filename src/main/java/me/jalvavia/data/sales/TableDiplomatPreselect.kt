package me.jalvavia.data.sales

/**
 * Result of tableDiplomatPreselect: leave the buyer alone or resolve one id.
 */
sealed interface TableDiplomatPreselect {

    /** NE TREBA DODIRNUTI KUPCA. [reason] govori ZAŠTO, ako je poznato. */
    data class Skip(val reason: String?) : TableDiplomatPreselect

    /** Treba razriješiti [contactId] (i provjeriti je li partner diplomata). */
    data class Resolve(val contactId: Int) : TableDiplomatPreselect

}
