// Stand-in for the NYX/Incar printer service's text format (not published).
package net.nyx.printerservice.print;

public class PrintTextFormat {
    private int textSize;
    private int style;

    public void setTextSize(int textSize) { this.textSize = textSize; }
    /** 1 = bold. */
    public void setStyle(int style) { this.style = style; }
}
