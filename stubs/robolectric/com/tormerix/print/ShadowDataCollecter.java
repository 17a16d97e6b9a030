package com.tormerix.print;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for libbw_printer_collecter, the native text rasteriser behind DataCollecter: a
 * Robolectric shadow (listed in robolectric.properties, which also makes Robolectric instrument
 * DataCollecter, so its System.loadLibrary passes) that turns GB18030 text into 384-dot printer
 * lines, 48 bytes each. Formats 0, 1 and 2 are 16, 24 and 32 dots high, 10, 11 and 12 the same in
 * bold. A character is a plain box in its cell (half the height wide for one byte, the height for
 * two or more): hollow, or solid when bold; spaces stay blank. Lines break at '\n' and at the paper
 * edge and are aligned left, centre or right (align 0, 1, 2); lineSpace blank lines follow each
 * line, except the last one in the NoFeed form.
 */
@Implements(value = DataCollecter.class, isInAndroidSdk = false)
public class ShadowDataCollecter {
    private static final int DOTS = 384;

    @Implementation
    protected static byte[] GetPrintDataByFontType(int format, byte[] content, int clen, int lineSpace, int align,
                                                    int intensity, int fontType) {
        return render(format, content, clen, lineSpace, align, true);
    }

    @Implementation
    protected static byte[] GetPrintDataByFontTypeNoFeed(int format, byte[] content, int clen, int lineSpace,
                                                          int align, int intensity, int fontType) {
        return render(format, content, clen, lineSpace, align, false);
    }

    private static byte[] render(int format, byte[] content, int clen, int lineSpace, int align, boolean feed) {
        int height = format % 10 == 0 ? 16 : format % 10 == 2 ? 32 : 24;
        // Each line is a list of cells {width, ink}; a one-byte (ASCII) character is half as wide.
        List<List<int[]>> lines = new ArrayList<>();
        List<int[]> line = new ArrayList<>();
        lines.add(line);
        int used = 0;
        for (int cp : new String(content, 0, clen, Charset.forName("GB18030")).codePoints().toArray()) {
            int w = cp < 0x80 ? height / 2 : height;
            if (cp == '\n' || used + w > DOTS) {
                lines.add(line = new ArrayList<>());
                used = 0;
                if (cp == '\n') continue;
            }
            line.add(new int[]{w, Character.isWhitespace(cp) ? 0 : 1});
            used += w;
        }
        int rows = height + lineSpace;
        byte[] out = new byte[(rows * lines.size() - (feed ? 0 : lineSpace)) * 48];
        for (int l = 0; l < lines.size(); l++) {
            int width = 0;
            for (int[] cell : lines.get(l)) width += cell[0];
            int x = align == 1 ? (DOTS - width) / 2 : align == 2 ? DOTS - width : 0;
            for (int[] cell : lines.get(l)) {
                if (cell[1] == 1) box(out, x + 1, l * rows + 2, cell[0] - 2, height - 4, format >= 10);
                x += cell[0];
            }
        }
        return out;
    }

    private static void box(byte[] out, int left, int top, int width, int height, boolean solid) {
        for (int y = top; y < top + height; y++) {
            for (int x = left; x < left + width; x++) {
                boolean edge = y == top || y == top + height - 1 || x == left || x == left + width - 1;
                if (solid || edge) {
                    out[y * 48 + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
    }
}
