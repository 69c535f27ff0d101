/*
 * The stations a KDS line can be routed to, chosen by KdsOrderLine.station.
 */
package me.jalvavia.data.model.table

enum class KdsStation { MEAL, DRINK }
