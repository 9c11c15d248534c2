/*
 * Turns text with inline color markup into plain text plus a list of colored character ranges, and
 * draws that text with those ranges recolored. A run built as "/c" + hex color + "/i" + text +
 * "/c", as wrapColor produces, becomes plain text with a span {start, end, color}. of parses a
 * whole string, and split then wraps the plain text to a pixel width and cuts each span into
 * line-relative offsets. draw paints a line once in the current color and repaints each span
 * through a narrowed clip, so spans must hold offsets into the same text they are drawn with.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ColoredText {

    public String text;
    /**
     * Each element is an int[3] of start offset, exclusive end offset and color, counted in
     * characters of text; null when no colored run was found.
     */
    private Vector spans;

    private ColoredText(String text, Vector spans) {
        this.spans = null;
        this.text = text;
        this.spans = spans;
    }

    private ColoredText(String text, String marker, String separator) {
        this.spans = null;
        // The first pass handles "/a" runs: anything between "/a" and "/b" is dropped and what
        // follows is kept, with no spans recorded because the marker is not "/c"; the color pass
        // then runs on that result.
        this.text = parseMarkup(text, "/a", "/b");
        this.text = parseMarkup(this.text, marker, separator);
    }

    /**
     * Splits s1 on marker; for each piece containing separator it keeps only what follows, and for
     * the "/c" marker it records that range and the hex color before the separator. For
     * "/cff0000/iRed/c tail" the pieces are "ff0000/iRed" and " tail", giving "Red tail" with span
     * {0, 3, 0xff0000}.
     */
    private String parseMarkup(String s1, String marker, String separator) {
        StringBuffer stringbuffer = new StringBuffer();
        if (marker == null || s1 == null || s1.equals("")) {
            return s1;
        }
        Vector vector = new Vector();
        int i = marker.length();
        do {
            // Each pass of the loop consumes up to two markers, so an opening and closing pair is
            // cut out together; empty pieces between adjacent markers are skipped.
            int j = s1.indexOf(marker);
            if (j != -1) {
                String s4 = s1.substring(0, j);
                if (s4.length() > 0) {
                    vector.addElement(s4);
                }
                s1 = s1.substring(j + i);
            }
            int k = s1.indexOf(marker);
            if (k != -1) {
                String s5 = s1.substring(0, k);
                if (s5.length() > 0) {
                    vector.addElement(s5);
                }
                s1 = s1.substring(k + i);
            }
        } while (s1.indexOf(marker) != -1);
        if (s1.length() > 0) {
            vector.addElement(s1);
        }
        // l counts output characters excluding newlines, which is the unit the span offsets use.
        int l = 0;
        for (int i1 = 0; i1 < vector.size(); i1++) {
            String s6 = (String) vector.elementAt(i1);
            int j1 = s6.indexOf(separator);
            if (j1 == -1) {
                stringbuffer.append(s6);
                l += s6.length() - countOccurrences(s6, "\n");
                continue;
            }
            Vector vector1 = null;
            if (marker == "/c") {
                if (spans == null) {
                    spans = new Vector();
                }
                vector1 = spans;
            }
            String s7 = s6.substring(j1 + i);
            int k1 = s7.length();
            int l1 = k1 - countOccurrences(s7, "\n");
            // A colored piece with nothing but newlines after the separator is dropped entirely,
            // its text included.
            if (l1 > 0) {
                int ai[] = new int[3];
                ai[0] = l;
                ai[1] = l + l1;
                try {
                    ai[2] = Integer.parseInt(s6.substring(0, j1), 16);
                } catch (Exception exception) {
                    // An unparsable color falls back to 0xffde26; this includes the 8-digit hex
                    // that wrapColor produces for a negative int, which overflows parseInt.
                    ai[2] = 0xffde26;
                }
                if (vector1 != null) {
                    vector1.addElement(ai);
                }
                stringbuffer.append(s7);
                l += l1;
            }
        }

        return stringbuffer.toString();
    }

    /**
     * Returns null for null text, otherwise one entry per wrapped line. Each source span is
     * intersected with each line's [pos, pos + length) range and rebased: span {2, 7} over two
     * 5-character lines becomes {2, 5} on the first line and {0, 2} on the second.
     */
    public static ColoredText[] split(String text, int maxWidth) {
        if (text == null) {
            return null;
        }
        ColoredText source = of(text);

        String[] lines = Strings.wrapLines(source.text, Strings.font, maxWidth);

        Vector sourceSpans = source.spans;
        Vector[] spans = new Vector[lines.length];
        if (sourceSpans != null) {
            int pos = 0;
            for (int i = 0; i < lines.length; i++) {
                int lineEnd = pos + lines[i].length();
                for (int j = 0; j < sourceSpans.size(); j++) {
                    int[] span = (int[]) sourceSpans.elementAt(j);
                    int spanStart = span[0];
                    int spanEnd = span[1];
                    int color = span[2];

                    if (isOverlap(spanStart, spanEnd, pos, lineEnd)) {
                        int realStart = spanStart < pos ? pos : spanStart;
                        int realEnd = spanEnd > lineEnd ? lineEnd : spanEnd;
                        int startIdx = realStart - pos;
                        int endIdx = realEnd - pos;

                        if (spans[i] == null) {
                            spans[i] = new Vector();
                        }

                        int[] spanData = new int[3];
                        spanData[0] = startIdx;
                        spanData[1] = endIdx;
                        spanData[2] = color;
                        spans[i].addElement(spanData);
                    }
                }
                // Line starts are accumulated from line lengths, so the wrapped lines must cover
                // the parsed text in order with no gaps.
                pos += lines[i].length();
            }
        }

        ColoredText[] result = new ColoredText[lines.length];
        for (int i = 0; i < lines.length; i++) {
            result[i] = new ColoredText(lines[i], spans[i]);
        }

        return result;
    }

    public static ColoredText of(String text) {
        return new ColoredText(text, "/c", "/i");
    }

    private static int markerLength = "/z".length();

    /**
     * Without spans the anchor goes straight to drawString. With spans it is first converted to a
     * top-left point, because the span clip rectangles are measured from a left edge; only
     * HCENTER, RIGHT and BOTTOM adjust the point, and BOTTOM moves it by one line height.
     */
    public final void draw(Graphics g, int x, int y, int anchor) {
        int originalColor = g.getColor();

        if (this.text == null) return;

        if (this.spans != null) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            if ((anchor & Graphics.HCENTER) != 0) {
                x -= Strings.font.stringWidth(text) >> 1;
            }

            if ((anchor & Graphics.RIGHT) != 0) {
                x -= Strings.font.stringWidth(text);
            }

            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= Strings.lineHeight;
            }

            // This base pass uses the current color; 20 is TOP | LEFT.
            g.drawString(text, x, y, 20);

            int charPos = text.length();

            if (spans != null) {
                for (int i = 0; i < spans.size(); i++) {
                    int[] span = (int[]) spans.elementAt(i);
                    int startPos = span[0];
                    int endPos = span[1];

                    if (isOverlap(startPos, endPos, 0, charPos)) {
                        if (startPos < 0) startPos = 0;
                        if (endPos > charPos) endPos = charPos;

                        String textBeforeSpan = text.substring(0, startPos);
                        int spanX = Strings.font.stringWidth(textBeforeSpan);

                        String spanText = text.substring(startPos, endPos);
                        int spanWidth = Strings.font.stringWidth(spanText);

                        // clipRect intersects with the current clip, so the whole string is
                        // redrawn but only the span's columns show; the saved clip is restored
                        // before the next span.
                        g.clipRect(x + spanX, clipY, spanWidth, clipHeight);
                        g.setColor(span[2]);
                        g.drawString(text, x, y, 20);
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                }
            }
        } else {
            g.drawString(text, x, y, anchor);
        }

        g.setColor(originalColor);
    }

    /**
     * The ranges are half-open, so {0, 3} and {3, 5} do not overlap.
     */
    private static final boolean isOverlap(int start1, int end1, int start2, int end2) {
        return end1 > start2 && start1 < end2;
    }


    /**
     * Counts non-overlapping matches by resuming the search after each one, so "aaa" holds one
     * "aa".
     */
    private static final int countOccurrences(String text, String pattern) {
        int count = 0;
        int lastIndex = 0;
        int patternLength = pattern.length();
        while ((lastIndex = text.indexOf(pattern, lastIndex)) != -1) {
            lastIndex += patternLength;
            count++;
        }
        return count;
    }

    /**
     * Builds the markup that parseMarkup reads: wrapColor("Hi", 0xff0000) gives "/cff0000/iHi/c".
     */
    public static String wrapColor(String text, int color) {
        String tagPrefix = "/c";
        String tagSuffix = "/i";

        StringBuffer sb = new StringBuffer();
        sb.append(tagPrefix);
        sb.append(toHex(color));
        sb.append(tagSuffix);
        sb.append(text);
        sb.append(tagPrefix);

        return sb.toString();
    }

    private static final String toHex(int color) {
        String hexString = "";
        try {
            hexString = Integer.toHexString(color);
        } catch (Exception e) {}
        return hexString;
    }
}
