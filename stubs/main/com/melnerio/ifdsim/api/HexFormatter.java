// Stand-in for the IFDSIM simulator's client API (not served): hex layout of SCData.
package com.melnerio.ifdsim.api;

/**
 * Formats bytes as upper-case hex.
 */
public class HexFormatter {

    private final int indent;
    private final int bytesPerLine;
    private final int gap;

    /**
     * @param indent blanks in front of each line
     * @param bytesPerLine bytes per line, 0 for one line
     * @param gap blanks between two bytes
     */
    public HexFormatter(int indent, int bytesPerLine, int gap) {
        this.indent = indent;
        this.bytesPerLine = bytesPerLine;
        this.gap = gap;
    }

    String format(short[] data, int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            boolean lineStart = i == 0 || bytesPerLine > 0 && i % bytesPerLine == 0;
            if (lineStart) {
                if (i > 0) {
                    sb.append('\n');
                }
                sb.append(" ".repeat(indent));
            } else {
                sb.append(" ".repeat(gap));
            }
            sb.append(String.format("%02X", data[i]));
        }
        return sb.toString();
    }
}
