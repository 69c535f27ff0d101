// Stand-in for the Sunmi inner-printer library's per-call result callback (no registry serves the library).
// The app always passes null.
package com.sunmi.peripheral.printer;

public abstract class InnerResultCallback {
}
