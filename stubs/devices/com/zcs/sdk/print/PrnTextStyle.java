// Stand-in for the ZCS SmartPos SDK's printer text styles (the vendor jar is not published).
package com.zcs.sdk.print;

public enum PrnTextStyle { NORMAL, BOLD }
