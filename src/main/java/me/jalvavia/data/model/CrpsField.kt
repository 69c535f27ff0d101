package me.jalvavia.data.model

/** Polja javnog registra. */
enum class CrpsField { NAME, STREET, CITY, EMAIL, PHONE, VAT_NUMBER }
