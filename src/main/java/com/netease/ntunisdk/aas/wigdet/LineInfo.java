/*
 * An immutable record of one wrapped line. start and end are offsets into the paragraph, text is
 * the line's content, and every line of the paragraph repeats its lineCount. toString lists all
 * four fields for logs.
 */
package com.netease.ntunisdk.aas.wigdet;

/**
 * One wrapped line of a paragraph: its start and end offsets, its text and the paragraph's line
 * count.
 */
public final class LineInfo {
    public final int start;
    public final int end;
    public final String text;
    public final int lineCount;

    public LineInfo(int start, int end, String text, int lineCount) {
        this.start = start;
        this.end = end;
        this.text = text;
        this.lineCount = lineCount;
    }

    @Override
    public String toString() {
        return "LineInfo{start=" + start + ", end=" + end + ", text=" + text + ", lineCount=" + lineCount + "}";
    }
}
