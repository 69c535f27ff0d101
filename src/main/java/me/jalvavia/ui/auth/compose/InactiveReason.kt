package me.jalvavia.ui.auth.compose

/**
 * Why an inactive company can't be accessed:
 *  - [DELETED]: the company has been deleted.
 *  - [NOT_YET_ACTIVE]: created but not yet activated.
 *  - [LICENCE_EXPIRED]: the licence has expired.
 */
enum class InactiveReason { DELETED, NOT_YET_ACTIVE, LICENCE_EXPIRED }
