package me.jalvavia.ui.sales.compose

import me.jalvavia.JalvaViaApplication

/**
 * Current offline flag of the application's connectivity probe, handed to the scale label lookup.
 */
internal object OfflineStatusProbe : () -> Boolean {
	override fun invoke(): Boolean {
		// Reads the current flag on every call instead of keeping one snapshot.
		return JalvaViaApplication.Companion.instance.connectivityProbe.isOffline.value
	}
}
