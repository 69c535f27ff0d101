// Stand-in for the ZCS SmartPos SDK's DriverManager (the vendor jar is not published). This host has no ZCS
// hardware: getInstance() works, but there is no printer and the system device cannot init the SDK.
package com.zcs.sdk;

public class DriverManager {
    private static final DriverManager INSTANCE = new DriverManager();
    private final Sys sys = new Sys();

    public static DriverManager getInstance() {
        return INSTANCE;
    }

    /** No printer on this device. */
    public Printer getPrinter() {
        return null;
    }

    public Sys getBaseSysDevice() {
        return sys;
    }
}
