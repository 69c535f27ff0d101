/*
 * Lists the report kinds, each pairing a string for the API with a label shown to users.
 */
package me.jalvavia.data.model.report

/**
 * Adding a report kind means adding a constant with both strings; values() returns the constants
 * in declaration order.
 */
enum class ReportType(val apiValue: String, val displayName: String) {
    BALANCE_SNAPSHOT("presek-stanja", "Presjek stanja"),
    DAILY("dnevni-izvestaj", "Dnevni izvještaj"),
    PERIODIC("periodicni-izvestaj", "Periodični izvještaj"),
    SALES_BY_PRODUCTS("prodaja-po-artiklima", "Prodaja po artiklima - grupama"),
    SALES_BY_PRODUCTS_BY_CASHIER("prodaja-po-artiklima-po-kasiru", "Prodaja po artiklima - po kasiru"),
    CUSTOMER_TURNOVER("promet-po-kupcu", "Promet po kupcu"),
    EMPLOYEE_TURNOVER("promet-po-zaposlenom", "Promet po kasiru"),
    ELECTRONIC_JOURNAL("elektronski-zurnal", "Elektronski žurnal"),
    OFFLINE_JOURNAL("offline-zurnal", "Offline žurnal"),
    CORRECTIVE_JOURNAL("korektivni-zurnal", "Korektivni žurnal")
}
