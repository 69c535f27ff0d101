/*
 * Snapshot of the printer settings whose data-class equality decides whether a built printer is
 * out of date.
 */
package me.jalvavia.util.platform

import me.jalvavia.data.local.SettingsManager

/**
 * Snapshot of printer configuration.
 * Port and baud rate are only kept for serial printers.
 */
data class PrinterSettings(
    val type: SettingsManager.PrinterType,
    val port: SettingsManager.SerialPortPath?,
    val baud: SettingsManager.BaudRate?
) {
    override fun toString(): String {
        if (port == null) return type.name
        return "${type.name} ${port.path} @ ${baud?.rate}"
    }

    companion object {
        /**
         * Nulls port and baud for non-serial types, so serial-only edits never count as a change
         * while another type is selected.
         */
        fun of(
            type: SettingsManager.PrinterType,
            port: SettingsManager.SerialPortPath,
            baud: SettingsManager.BaudRate
        ) = if (type == SettingsManager.PrinterType.SERIAL)
            PrinterSettings(type, port, baud)
        else
            PrinterSettings(type, null, null)
    }
}
