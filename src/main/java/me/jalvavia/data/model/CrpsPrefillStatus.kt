/*
 * Five states of a Crps prefill lookup, from idle to its outcomes.
 */
package me.jalvavia.data.model

enum class CrpsPrefillStatus { IDLE, LOADING, FOUND, NOT_FOUND, UNAVAILABLE }
