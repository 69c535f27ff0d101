package me.jalvavia.util.platform

import me.jalvavia.util.printer.CiontekPrinter
import me.jalvavia.util.printer.IncarPrinter
import me.jalvavia.util.printer.MockPrinter
import me.jalvavia.util.printer.SerialPortPrinter
import me.jalvavia.util.printer.SunmiPrinter
import me.jalvavia.util.printer.ThermalPrinterInterface
import me.jalvavia.util.printer.ZcsPrinter

/**
 * Stable, log-friendly name for a [ThermalPrinterInterface] implementation,
 * derived from its concrete class. Falls back to the class's simple name for
 * unknown implementations. Returns `"none"` for a null printer.
 */
fun printerDriverName(printer: ThermalPrinterInterface?): String = when (printer) {
    // Branch order matters: null is checked first. Each `is` also matches subclasses, so a
    // subclass reports its parent's name, not its own.
    null -> "none"
    is MockPrinter -> "mock"
    is ZcsPrinter -> "zcs"
    is SunmiPrinter -> "sunmi"
    is CiontekPrinter -> "ciontek"
    is IncarPrinter -> "incar"
    is SerialPortPrinter -> "serial"
    else -> printer.javaClass.simpleName
}
