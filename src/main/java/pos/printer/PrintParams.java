/*
 * Carries per-item print settings: format and align codes, line spacing, zoom, font type and a
 * no-feed flag. Printer queues a copy of each instance, so later setter calls on the caller's
 * object (which PrintJob makes per item) do not alter items already queued. The three-argument
 * constructor leaves zoom and fontType at 0 and no-feed off.
 */
package pos.printer;

public class PrintParams {
    private boolean NoFeed = false;
    private int format;
    private int align;
    private int linespace;
    private int zoom;
    private int fontType;
    public PrintParams(int _format, int _align, int _linespace) {
        format = _format;
        align = _align;
        linespace = _linespace;
        zoom = 0;
        fontType = 0;
        NoFeed = false;
    }
    public PrintParams(int _format, int _align, int _linespace, int _zoom, int _fonttype, boolean _NoFeed) {
        format = _format;
        align = _align;
        linespace = _linespace;
        zoom = _zoom;
        fontType = _fonttype;
        NoFeed = _NoFeed;
    }
    /**
     * All six fields are primitives, so the copy shares no state with the original.
     */
    public PrintParams copy() {
        return new PrintParams(format, align, linespace, zoom, fontType, NoFeed);
    }

    public int getAlign() {
        return align;
    }

    public int getFontType() {
        return fontType;
    }

    public int getFormat() {
        return format;
    }

    public int getLinespace() {
        return linespace;
    }

    public int getZoom() {
        return zoom;
    }

    public boolean isNoFeed() {
        return NoFeed;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public void setLinespace(int linespace) {
        this.linespace = linespace;
    }

    @Override
    public String toString() {
        return "PrintParams [format=" + format + ", align=" + align + ", linespace=" + linespace + ", zoom=" + zoom
                + ", fontType=" + fontType + ", NoFeed=" + NoFeed + "]";
    }
    
}
