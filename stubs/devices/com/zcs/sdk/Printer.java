// Stand-in for the ZCS SmartPos SDK's Printer (the vendor jar is not published). DriverManager hands out
// none on this host; every call answers that the printer is not there.
package com.zcs.sdk;

import android.graphics.Bitmap;
import android.text.Layout;

import com.zcs.sdk.print.PrnStrFormat;

public class Printer {
    /** The answer of every call: the printer does not respond. */
    private static final int PRINTER_NOT_PRESENT = -1003;

    Printer() {}

    public int getPrinterStatus() {
        return PRINTER_NOT_PRESENT;
    }

    public boolean isSuppoerCutter() {
        return false;
    }

    public int openPrnCutter(byte mode) {
        return PRINTER_NOT_PRESENT;
    }

    public int setPrintAppendString(String text, PrnStrFormat format) {
        return PRINTER_NOT_PRESENT;
    }

    public int setPrintAppendStrings(String[] texts, int[] widths, PrnStrFormat[] formats) {
        return PRINTER_NOT_PRESENT;
    }

    public int setPrintAppendBitmap(Bitmap bitmap, Layout.Alignment alignment) {
        return PRINTER_NOT_PRESENT;
    }

    public int setPrintAppendQRCode(String data, int width, int height, Layout.Alignment alignment) {
        return PRINTER_NOT_PRESENT;
    }

    public int setPrintStart() {
        return PRINTER_NOT_PRESENT;
    }
}
