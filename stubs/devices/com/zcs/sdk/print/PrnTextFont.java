// Stand-in for the ZCS SmartPos SDK's printer fonts (the vendor jar is not published).
package com.zcs.sdk.print;

public enum PrnTextFont { SANS_SERIF, MONOSPACE }
