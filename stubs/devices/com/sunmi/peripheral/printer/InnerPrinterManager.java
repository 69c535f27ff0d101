// Stand-in for the Sunmi inner-printer library's InnerPrinterManager (no registry serves the library).
// There is no Sunmi printer service on this host, so binding to it does not start.
package com.sunmi.peripheral.printer;

import android.content.Context;

public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    /** False: the Sunmi printer service is not installed here, so nothing is bound and no callback comes. */
    public boolean bindService(Context context, InnerPrinterCallback callback) {
        return false;
    }

    public void unBindService(Context context, InnerPrinterCallback callback) {
    }
}
