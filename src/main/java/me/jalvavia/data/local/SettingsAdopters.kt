package me.jalvavia.data.local

import android.content.SharedPreferences

/*
 * The typed views that SettingsManager hands out over its prefs (invoiceSettings, appearance,
 * hotkeys). No code reads a setting through them, so each only carries the prefs it was built on.
 */
class InvoiceSettingsAdopter(val prefs: SharedPreferences)

class AppearanceAdopter(val prefs: SharedPreferences)

class HotkeysAdopter(val prefs: SharedPreferences)
