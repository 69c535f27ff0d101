// Stand-in for the Sunmi inner-printer library's connection callback (no registry serves the library).
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
