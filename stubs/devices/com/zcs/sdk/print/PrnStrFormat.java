// Stand-in for the ZCS SmartPos SDK's text format of a printed string (the vendor jar is not published).
package com.zcs.sdk.print;

import android.text.Layout;

public class PrnStrFormat {
    private int textSize;
    private Layout.Alignment ali;
    private PrnTextFont font;
    private PrnTextStyle style;

    public int getTextSize() { return textSize; }
    public void setTextSize(int textSize) { this.textSize = textSize; }
    public Layout.Alignment getAli() { return ali; }
    public void setAli(Layout.Alignment ali) { this.ali = ali; }
    public PrnTextFont getFont() { return font; }
    public void setFont(PrnTextFont font) { this.font = font; }
    public PrnTextStyle getStyle() { return style; }
    public void setStyle(PrnTextStyle style) { this.style = style; }
}
