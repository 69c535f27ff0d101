// Stand-in for the ZCS SmartPos SDK's Sys device (the vendor jar is not published). No ZCS hardware here:
// sdkInit fails and no connect type is detected.
package com.zcs.sdk;

public class Sys {
    /** Returned by sdkInit when no ZCS hardware answers. */
    private static final int SDK_NO_DEVICE = -1001;

    /** How the SDK reaches the hardware. */
    public static final class ConnectType {
        private ConnectType() {}
    }

    Sys() {}

    public int sdkInit() {
        return SDK_NO_DEVICE;
    }

    public int sdkInit(ConnectType connectType) {
        return SDK_NO_DEVICE;
    }

    public static ConnectType getConnectType() {
        return null;
    }
}
